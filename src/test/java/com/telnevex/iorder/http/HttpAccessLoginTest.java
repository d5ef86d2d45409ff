/*
 * Starts RestaurantServer on a free loopback port, points the app's saved server address and port
 * at it, and logs in through HttpAccess, once with the right password and once with a wrong one.
 */
package com.telnevex.iorder.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.stub.server.RestaurantServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** LOGIN through HttpAccess against the restaurant server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExApplication.class)
public class HttpAccessLoginTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port; getPort returns the one that was bound, and it is saved as a
        // string.
        server = RestaurantServer.start("127.0.0.1", 0);
        // login is given no address, so these saved settings have to be written before any login
        // call.
        ServerAddressUtils.setSettingServerAddress("127.0.0.1");
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void rightPasswordLogsInAndWrongOneIsRefused() {
        HttpResult<String> ok = HttpAccess.login("1001", "1234");
        assertTrue(ok.getMsg(), ok.isSuccess());
        XMLHead head = XMLHead.parse(ok.getData());
        assertTrue(head.isSuccess());
        assertEquals("王经理", head.getResultMsg());

        // A wrong password still brings a readable reply whose Head reports the failure, so
        // getData is parsed without checking the transport result first.
        XMLHead refused = XMLHead.parse(HttpAccess.login("1001", "9999").getData());
        assertFalse(refused.isSuccess());
        assertEquals("密码错误", refused.getResultMsg());
    }
}
