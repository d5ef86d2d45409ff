package com.qualenix.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualenix.spring.annotation.Component;
import com.qualenix.spring.annotation.Configuration;
import com.qualenix.spring.core.InstanceFactory;
import com.telnevex.core.app.AppIdProvider;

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

    public static class NotAComponent {
    }

    @Test
    public void componentsUnderThePrefixAreCreatedOnceConfigurationsFirst() {
        SpringInitializer.init(RuntimeEnvironment.getApplication(), "com.qualenix.spring.");
        SpringInitializer.init(RuntimeEnvironment.getApplication(), "com.qualenix.spring.");

        assertEquals(List.of("configuration", "component"), created);
        // Handed out by its own class and by the interface callers ask for (AppIdTool asks for
        // AppIdProvider).
        ShopAppIdProvider provider = InstanceFactory.get(ShopAppIdProvider.class);
        assertEquals("7", provider.get());
        assertTrue(InstanceFactory.get(AppIdProvider.class) != null);
        assertNull(InstanceFactory.get(NotAComponent.class));
    }
}
