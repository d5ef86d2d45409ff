package com.telnevex.iorder.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnevex.iorder.model.XMLHead;
import com.telnevex.stub.server.RestaurantServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LOGIN against the restaurant server stand-in, the V1 exchange sent by hand. Temporary: it goes
 * when HttpAccessLoginTest (the same through HttpAccess.login) leaves pom.xml's testExcludes.
 */
@RunWith(RobolectricTestRunner.class)
public class RawLoginExchangeTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String login(String id, String password) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><root><Head><Method>LOGIN</Method>"
                + "<OperatorID>" + id + "</OperatorID><Password>" + password + "</Password><Type>Request</Type>"
                + "</Head><Body/></root>";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/OrderAPI").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rightPasswordLogsInAndWrongOneIsRefused() throws Exception {
        XMLHead ok = XMLHead.parse(login("1001", "1234"));
        assertTrue(ok.isSuccess());
        assertEquals("王经理", ok.getResultMsg());
        XMLHead refused = XMLHead.parse(login("1001", "9999"));
        assertFalse(refused.isSuccess());
        assertEquals("密码错误", refused.getResultMsg());
    }
}
