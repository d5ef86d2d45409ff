package com.qualenix.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.qualenix.spring.annotation.Component;
import com.qualenix.spring.annotation.Configuration;
import com.qualenix.spring.core.InstanceFactory;
import com.telnevex.core.app.AppIdProvider;
import com.telnevex.core.app.AppIdTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpringInitializerTest {

    static final List<String> created = new ArrayList<>();

    // The app's own AppIdProviderImpl does not compile yet (it needs ConfigShopManager), so a
    // provider of the same kind stands here.
    @Component
    public static class ShopAppIdProvider implements AppIdProvider {
        public ShopAppIdProvider() {
            created.add("component");
        }

        @Override
        public String get() {
            return "7";
        }
    }

    @Configuration
    public static class ShopConfiguration {
        public ShopConfiguration() {
            created.add("configuration");
        }
    }

    public static class NotAComponent implements Runnable {
        @Override
        public void run() {
        }
    }

    @Test
    public void componentsUnderThePrefixAreCreatedOnceAndFoundByType() {
        assertNull(AppIdTool.appId());

        SpringInitializer.init(RuntimeEnvironment.getApplication(), "com.qualenix.spring.");
        SpringInitializer.init(RuntimeEnvironment.getApplication(), "com.qualenix.spring.");

        assertEquals(List.of("configuration", "component"), created);
        assertEquals("7-cache", AppIdTool.wrap("cache"));
        assertSame(InstanceFactory.get(AppIdProvider.class), InstanceFactory.get(ShopAppIdProvider.class));
        assertNull(InstanceFactory.get(Runnable.class));
    }
}
