/*
 * Tests the cashier client under Robolectric. consume must report an empty app_id through the
 * callback's failed method, as JSON with an errMsg field, and start no service.
 * InvokeUtil.getExplicitIntent must give null when nothing answers the action, and must name the
 * installed service once one does.
 */
package com.jalrarix.by.cashier3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalrarix.by.cashier3.util.InvokeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CashierHelperTest {

    @Test
    public void missingAppIdFailsAtOnceWithoutBinding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", "");
        // A one-element array lets the anonymous callback hand its argument back to the test
        // method.
        final String[] failed = new String[1];
        CashierHelper.consume(app, params, new CashierHelper.PayCallBack() {
            @Override
            public void success(String data) {
            }

            @Override
            public void failed(String errInfo) {
                failed[0] = errInfo;
            }
        });
        assertEquals("app_id不能为空", new JSONObject(failed[0]).getString("errMsg"));
        // The failing call started no service on the application.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cashierServiceIntentIsMadeExplicit() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.jalrarix.cashier.service.OUTER_INVOKE");
        // No cashier app installed: nothing to bind to.
        assertNull(InvokeUtil.getExplicitIntent(app, intent));

        ComponentName service = new ComponentName("com.jalrarix.cashier", "com.jalrarix.cashier.OuterService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // The package manager can resolve the action to this service only once the service is
        // registered together with an intent filter for that action.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.jalrarix.cashier.service.OUTER_INVOKE"));
        Intent explicit = InvokeUtil.getExplicitIntent(app, intent);
        assertEquals(service, explicit.getComponent());
        // The explicit intent names the component and still carries the original action.
        assertEquals("com.jalrarix.cashier.service.OUTER_INVOKE", explicit.getAction());
    }
}
