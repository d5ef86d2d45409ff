package com.telnevex.iorder.http;

import static org.junit.Assert.assertTrue;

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
 * LOGIN against the restaurant server stand-in. For now the V1 exchange is sent by hand; it goes
 * through HttpAccess.login once the HTTP layer compiles.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpAccessLoginTest {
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
        String ok = login("1001", "1234");
        assertTrue(ok, ok.contains("<Result>1</Result><ResultMsg>王经理</ResultMsg>"));
        String refused = login("1001", "9999");
        assertTrue(refused, refused.contains("<Result>0</Result><ResultMsg>密码错误</ResultMsg>"));
    }
}
