/*
 * Sends GET_TABLESTATUS through BaseHttpAccessImpl.request to an in-process JDK HttpServer, and
 * checks both the envelope the client builds and how its result is read. The server records each
 * request body and answers with the status and reply that the test set beforehand. A 200 reply is
 * a transport success whatever its Head says, and the Head's Result decides the outcome. A 500
 * status becomes a SERVER_EXCEPTION result.
 */
package com.telnevex.iorder.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.XPathUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * A V1 request through BaseHttpAccessImpl to a server on 127.0.0.1, and its reply read the way the
 * table screens read it (XMLHead, then XPathUtils into TableState).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExApplication.class)
public class BaseHttpAccessImplTest {
    private HttpServer server;
    private String url;
    /**
     * These fields are written on the server's handler thread and read on the test thread, so they
     * are volatile.
     */
    private volatile String request;
    private volatile int status;
    private volatile String reply;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/OrderAPI", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // status and reply must be set before a request is sent.
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which differs from the character count because
            // the reply holds Chinese text.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/OrderAPI";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    private HttpResult<String> getTableStatus() {
        HashMap<String, Object> body = new HashMap<>();
        body.put("OperatorID", "1001");
        body.put("Password", "8888");
        // An empty TableGroupID still goes into the Body as an empty element, which the check
        // below accepts in either its short or its long form.
        body.put("TableGroupID", "");
        return BaseHttpAccessImpl.request(null, url, new BaseHttpAccessImpl.Method("GET_TABLESTATUS"), body);
    }

    @Test
    public void successReplyIsParsedIntoTheAppsRecords() {
        status = 200;
        reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><Head><Type>Response</Type><Result>1</Result>"
                + "<ResultMsg>成功</ResultMsg></Head><Body>"
                + "<Table><TH>A01</TH><ZT>3</ZT><RS>4</RS><XFJE>128.50</XFJE></Table>"
                + "<Table><TH>A02</TH><ZT>1</ZT></Table></Body></root>";

        HttpResult<String> result = getTableStatus();

        // The message is passed along so that a failure shows why the request failed.
        assertTrue(result.getMsg(), result.isSuccess());
        // the envelope: credentials from the body move to the Head, the rest stays in the Body
        assertTrue(request, request.contains("<Head>") && request.contains("<Method>GET_TABLESTATUS</Method>"));
        assertTrue(request, request.contains("<OperatorID>1001</OperatorID>") && request.contains("<Password>8888</Password>"));
        assertTrue(request, request.contains("<Type>Request</Type>") && request.contains("<DeviceType>Android_iOrder</DeviceType>"));
        assertTrue(request, request.contains("<Body><TableGroupID/></Body>") || request.contains("<Body><TableGroupID></TableGroupID></Body>"));

        XMLHead head = XMLHead.parse(result.getData());
        assertTrue(head.isSuccess());
        assertEquals("成功", head.getResultMsg());
        // Each Table element becomes one TableState in document order; A02 has no RS or XFJE, so
        // only its ZT is checked.
        List<TableState> tables = XPathUtils.formatList(TableState.class, head.getBodyNodeList());
        assertEquals(2, tables.size());
        assertEquals("A01", tables.get(0).TH);
        assertEquals("3", tables.get(0).ZT);
        assertEquals("128.50", tables.get(0).XFJE);
        assertEquals("1", tables.get(1).ZT);
    }

    @Test
    public void resultOtherThanOneIsAFailureWithTheServersMessage() {
        status = 200;
        // This reply has no XML declaration, so the parser must accept one that starts directly
        // with root.
        reply = "<root><Head><Type>Response</Type><Result>0</Result><ResultMsg>操作员密码错误</ResultMsg></Head><Body/></root>";

        HttpResult<String> result = getTableStatus();

        // the transport succeeded; the failure is in the Head
        assertTrue(result.isSuccess());
        XMLHead head = XMLHead.parse(result.getData());
        assertFalse(head.isSuccess());
        assertEquals("操作员密码错误", head.getResultMsg());
    }

    @Test
    public void non2xxReplyIsAServerError() {
        status = 500;
        reply = "Internal Server Error";

        HttpResult<String> result = getTableStatus();

        assertFalse(result.isSuccess());
        assertEquals(ReturnCode.SERVER_EXCEPTION.getCode(), result.getCode());
        // The message carries the HTTP status, here 500.
        assertTrue(result.getMsg(), result.getMsg().contains("请求失败(500)"));
    }
}
