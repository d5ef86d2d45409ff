/*
 * Tests the annotation scanner together with InstanceFactory. SpringInitializer.init scans the
 * classes under a package prefix and creates the ones marked @Configuration or @Component,
 * configurations first. It registers each instance so that InstanceFactory.get finds it by a type
 * it implements, and it never registers unmarked classes. The first test reaches the same scan
 * through the app's privacy-policy acceptance.
 */
package com.qualenix.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualenix.spring.annotation.Component;
import com.qualenix.spring.annotation.Configuration;
import com.qualenix.spring.core.InstanceFactory;
import com.telnevex.core.app.AppIdProvider;
import com.telnevex.core.app.AppIdTool;
import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.app.AppIdProviderImpl;
import com.telnevex.iorder.ui.handler.CpffIOrderUIAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpringInitializerTest {

    /**
     * The list is static so the constructors below can record the order they run in; nothing in
     * the shown code clears it between tests.
     */
    static final List<String> created = new ArrayList<>();

    /**
     * Implementing Runnable lets the test look this class up by that interface rather than by its
     * own type.
     */
    @Component
    public static class SampleComponent implements Runnable {
        public SampleComponent() {
            created.add("component");
        }

        @Override
        public void run() {
        }
    }

    @Configuration
    public static class SampleConfiguration {
        public SampleConfiguration() {
            created.add("configuration");
        }
    }

    /**
     * This class carries no annotation, so the scan leaves it out and get returns null for it.
     */
    public static class NotAComponent {
    }

    @Test
    public void theAppsOwnComponentsAreCreatedAndHandedOutByType() {
        // The app starts the scan of "com.telnevex.iorder." once the user has accepted the terms.
        ((ExApplication) RuntimeEnvironment.getApplication()).onServiceAgreementPrivacyPolicyAuth();

        assertTrue(InstanceFactory.get(AppIdProvider.class) instanceof AppIdProviderImpl);
        assertNotNull(InstanceFactory.get(CpffIOrderUIAdapter.class));
        // AppIdTool asks that provider: with no shop chosen yet, names keep no prefix.
        assertEquals("cache", AppIdTool.wrap("cache"));
    }

    @Test
    public void eachClassIsCreatedOnceConfigurationsFirst() {
        SpringInitializer.init(RuntimeEnvironment.getApplication(), "com.qualenix.spring.");
        // A second init over the same prefix creates nothing again, so the list still holds one
        // entry per class.
        SpringInitializer.init(RuntimeEnvironment.getApplication(), "com.qualenix.spring.");

        assertEquals(List.of("configuration", "component"), created);
        assertTrue(InstanceFactory.get(Runnable.class) instanceof SampleComponent);
        assertNull(InstanceFactory.get(NotAComponent.class));
    }
}
