/*
 * Checks that listeners added through AbAppActionReceiver's static methods are called only for the
 * broadcast they were added for.
 */
package com.telnevex.core.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbAppActionReceiverTest {

    @Test
    public void eachListenerGetsOnlyTheBroadcastItWasAddedFor() {
        final List<String> calls = new ArrayList<>();
        // Only the time-tick callback is overridden, and the list records which callback ran.
        AbAppActionReceiver.addTimeTick(new DefaultAppActionListener() {
            @Override
            public void onReceiveTimeTick(Intent intent) {
                calls.add("tick");
            }
        });
        AbAppActionReceiver.addConnectivity(new DefaultAppActionListener() {
            @Override
            public void onReceiveConnectivityChange(Intent intent) {
                calls.add("net");
            }
        });
        // ExApplication.onCreate has registered the app's AppActionReceiver.
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Broadcasts are delivered through the main looper, so it has to run before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("[tick]", calls.toString());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The time-tick listener is not called for the connectivity change, so the list gains only
        // "net".
        assertEquals("[tick, net]", calls.toString());
    }
}
