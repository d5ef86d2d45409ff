/*
 * Builds and sends the app's HTTP calls to the order server and turns any failure into a
 * ReturnCode. The XML paths build a DOM document, serialize it to a UTF-8 string and post it. In
 * request the document is a root with Head and Body sections; in requestV2 it is a flat root.
 * requestApiV3 instead puts the parameters in the URL query and posts a JSON body. All traffic
 * goes through request(url, postContentType, postData, contentType), which checks connectivity,
 * logs with passwords masked and holds the static mReqLock, so calls run one after another. The
 * Session overloads fill in credentials and device fields, then wrap either the response or the
 * mapped exception in an HttpResult.
 */
package com.telnevex.iorder.http;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.config.Config;
import com.telnevex.core.remote.HttpURLConnectionUtil;
import com.telnevex.core.utils.MD5Utils;
import com.telnevex.core.utils.NetworkUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ThreadUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.ex.ClientUserException;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.UtilPackage;
import com.qualenix.logger.LogF;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class BaseHttpAccessImpl {

    /**
     * Names a server method. toString returns the name: request writes it into the Method or
     * method element, and requestApiV3 appends it to the URL path. The one-argument constructor
     * gives caching off with time -1.
     */
    public static class Method {
        public String name = "";
        public CacheConfig cacheConfig;

        public Method(String methodName) {
            this.name = methodName;
            cacheConfig = new CacheConfig();
        }

        public Method(String methodName, CacheConfig c) {
            this.name = methodName;
            this.cacheConfig = c;
        }

        @Override
        public String toString() {
            return name;
        }

        public static class CacheConfig {
            public boolean cache = false;

            public long time = -1;

            public CacheConfig() {
            }

            public CacheConfig(boolean cache, long time) {
                this.cache = cache;

                this.time = time;
            }
        }
    }

    /**
     * For V3 API errors, the server-supplied title becomes the message and the method name is
     * dropped. Any other exception uses its own message and the method name.
     */
    protected static ReturnCode dealException(final Exception e, Method method) {
        if (e instanceof ServerExceptionV3Api) {
            ServerExceptionV3Api v3e = (ServerExceptionV3Api) e;
            return dealException(e, v3e.getTitle(), "");
        } else {
            return dealException(e, e.getMessage(), method.name);
        }
    }

    /**
     * When errMsg is empty, the exception's simple class name is used instead. For example, a
     * SocketTimeoutException with no message gives msg "SocketTimeoutException".
     * UnknownHostException, ConnectTimeoutException and SocketTimeoutException are IOExceptions,
     * so they must be tested before the IOException branch.
     */
    public static ReturnCode dealException(final Exception e, final String errMsg, final String methodName) {
        String msg = errMsg;
        if (StringUtil.isEmpty(errMsg)) {
            msg = e.getClass().getSimpleName();
        }
        // The case-insensitive text check runs before any type test. A connect failure reported by
        // any exception type therefore maps to CONNECT_TIMEOUT with a fixed user-facing message.
        if (msg != null && msg.toLowerCase().contains("failed to connect")) {
            return ReturnCode.CONNECT_TIMEOUT.copy("连接服务器失败，请检查网络");
        }
        // Most branches prefix a newline to msg before formatting. The JSON, client-user and
        // unknown branches pass the raw exception message instead, which can be null.
        if (e instanceof UnknownHostException) {
            return ReturnCode.SERVER_UNUSABLE.format("\n" + msg);
        } else if (e instanceof JSONException) {
            return ReturnCode.JSON_ERROR.format(e.getMessage());
        } else if (e instanceof ConnectTimeoutException) {
            return ReturnCode.CONNECT_TIMEOUT.format("\n" + msg);
        } else if (e instanceof SocketTimeoutException) {
            return ReturnCode.SOCKET_TIMEOUT.format("\n" + msg);
        } else if (e instanceof ServerExceptionV3Api) {
            return ReturnCode.SERVER_EXCEPTION_V3.format("\n" + msg);
        } else if (e instanceof ServerException) {
            return ReturnCode.SERVER_EXCEPTION.format("\n" + msg);
        } else if (e instanceof IOException) {
            return ReturnCode.NETWORK_IO_ERROR.format("\n" + msg);
        } else if (e instanceof ClientUserException) {
            return ReturnCode.CLIENT_USER_EXCEPTION.format(e.getMessage());
        } else {
            return ReturnCode.UNKOWN_ERROR.format(e.getMessage());
        }
    }

    /**
     * Recursively adds one child element per map key, named after the key. A nested HashMap
     * becomes nested elements. For a List, the keys of every HashMap item are added under the same
     * single element, so list items are merged rather than repeated. A null value leaves an empty
     * element. Sibling order follows HashMap iteration, and a key that is not a valid XML name
     * makes createElement throw.
     */
    private static void addBodyDataToElement(Document document, Element body, HashMap<String, Object> mapBody) {
        for (String key : mapBody.keySet()) {
            Object objValue = mapBody.get(key);

            Element item;

            item = document.createElement(key);

            body.appendChild(item);

            if (objValue instanceof HashMap) {
                HashMap<String, Object> hmValue = (HashMap<String, Object>) objValue;

                addBodyDataToElement(document, item, hmValue);
            } else if (objValue instanceof List) {
                List list = (List) objValue;
                for (Object value : list) {
                    if (value instanceof HashMap) {

                        HashMap<String, Object> hmValue = (HashMap<String, Object>) value;

                        addBodyDataToElement(document, item, hmValue);
                    } else {
                        item.setTextContent(objValue.toString());
                    }
                }
            } else if (objValue != null) {
                item.setTextContent(objValue.toString());
            }
        }
    }

    /**
     * Serializes the whole DOM with a default identity Transformer into a string, with UTF-8
     * declared as the output encoding.
     */
    private static String preparePostData(Document document) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        StringWriter strWriter = new StringWriter();

        DOMSource domSource = new DOMSource(document);

        StreamResult result = new StreamResult(strWriter);

        transformer.transform(domSource, result);

        return strWriter.toString();
    }

    /**
     * Builds the v1 envelope. For example, method "Login" with head {Type=Request} gives root >
     * Head(Method "Login", Type "Request") > Body(mapBody entries). The whole document is posted
     * as one string. Parser or transformer failures become unchecked exceptions with a fixed
     * message.
     */
    protected static String request(String url, Method method, HashMap<String, String> mapHead, HashMap<String, Object> mapBody) throws IOException {

        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            // root
            Element root = (Element) document.appendChild(document.createElement("root"));

            // head
            Element head = (Element) root.appendChild(document.createElement("Head"));

            // method
            Element meMethod = document.createElement("Method");
            meMethod.setTextContent(method.toString());
            head.appendChild(meMethod);

            // set head params
            for (String key : mapHead.keySet()) {
                head.appendChild(document.createElement(key)).setTextContent(mapHead.get(key));
            }

            // body
            Element body = (Element) root.appendChild(document.createElement("Body"));
            // set body params
            addBodyDataToElement(document, body, mapBody);
            String xmlStr = preparePostData(document);

            // "POST" fills the postContentType slot. Only the proxy path reads it, where a null
            // value would be replaced by GET.
            return request(url, "POST", xmlStr);
        } catch (ParserConfigurationException pe) {
            throw new RuntimeException("XML解析器配置失败");
        } catch (TransformerException te) {
            throw new RuntimeException("XML解析失败");
        }
    }

    /**
     * Builds the flat v2 envelope: a lowercase method element, every mapParams entry and every
     * mapBody entry all sit directly under root. A body key equal to a param key therefore yields
     * two sibling elements with the same name.
     */
    protected static String requestV2(String url, Method method, HashMap<String, String> mapParams, HashMap<String, Object> mapBody) throws IOException {

        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            // root
            Element root = (Element) document.appendChild(document.createElement("root"));

            // method
            Element meMethod = document.createElement("method");
            meMethod.setTextContent(method.toString());
            root.appendChild(meMethod);

            // set params
            for (String key : mapParams.keySet()) {
                root.appendChild(document.createElement(key)).setTextContent(mapParams.get(key));
            }

            // set body params
            addBodyDataToElement(document, root, mapBody);
            String xmlStr = preparePostData(document);

            return request(url, "POST", xmlStr);
        } catch (ParserConfigurationException pe) {
            throw new RuntimeException("XML解析器配置失败");
        } catch (TransformerException te) {
            throw new RuntimeException("XML解析失败");
        }
    }

    /**
     * True when "192." or "172." appears anywhere in the URL string.
     */
    static boolean isLANRequest(String url) {
        return url != null && (url.contains("192.") || url.contains("172."));
    }

    protected static String request(String url, String postContentType, String postData) throws IOException {
        return request(url, postContentType, postData, null);
    }

    /**
     * Fails fast with ClientUserException when the device reports no network. Otherwise it logs
     * the URL and body, with passwords masked and newlines stripped, then sends the request under
     * the lock. PublicRequestControl decides between a direct post and a proxied call, which gets
     * a fresh random UUID and 2 as its last argument.
     */
    protected static String request(String url, String postContentType, String postData, String contentType) throws IOException {

        if (!NetworkUtils.isAvailable(ExApplication.get())) {
            throw new ClientUserException("网络不可用，请检查网络");
        }

        // The clock starts before the lock is taken, so the logged speed includes time spent
        // waiting behind other requests.
        long reqTime = System.currentTimeMillis();

        long threadId = Thread.currentThread().getId();

        logHttpAccess("Thread" + threadId + " Url: " + hidePassword(url));
        logHttpAccess("Thread" + threadId + " Request:\n" + hidePassword(replaceNewLine(postData)));
        // Static lock, so every request through this class, including the 10 ms pause after
        // success, runs one at a time.
        synchronized (mReqLock) {
            ServerException se = null;
            String json = null;
            try {
                if (PublicRequestControl.canUseOriginRequest(url)) {
                    logHttpAccess("Thread" + threadId + " use local request");
                    json = HttpURLConnectionUtil.postContent(url, postData, contentType);
                } else {
                    // 公共请求 代理请求
                    String deviceId = UUID.randomUUID().toString();
                    // Only the proxy path defaults a null postContentType to GET.
                    if (postContentType == null) {
                        postContentType = "GET";
                    }
                    logHttpAccess("Thread" + threadId + " use public request");
                    json = HttpURLConnectionUtil.requestRemoteServer(url, postContentType, postData, contentType, deviceId, 2);
                }
            } catch (ServerException seex) {
                json = seex.getResponse();
                // 产生这个错误不一定就是要打日志的
                if (StringUtil.isEmpty(json)) {
                    logHttpAccess("Thread" + threadId + " server exception: " + seex.getMessage());

                    // An empty-bodied 404 gets only the debug line; other codes are also logged as
                    // errors.
                    if (seex.getResponseCode() != 404) {
                        LogF.eThrowable("http", "HttpAccess", seex);
                    }
                }
                se = seex;
            } catch (Exception e) {
                logHttpAccess("Thread" + threadId + " exception: " + e.getMessage());
                LogF.eThrowable("http", "HttpAccess", e);
                // Any non-server exception is logged and rethrown at once, skipping the timing
                // log.
                throw e;
            } finally {
                logHttpAccess("Thread" + threadId + " finally");
            }

            long receiveTime = System.currentTimeMillis();
            long speedTime = (receiveTime - reqTime);
            logHttpAccess("Thread" + threadId + " resp speed " + speedTime + " millis");
            logHttpAccess("Thread" + threadId + " resp content: " + replaceNewLine(json));

            // The ServerException is rethrown only after the response has been logged, with its
            // response still attached.
            if (se != null) {
                throw se;
            } else {
                // A successful call holds the lock for an extra 10 ms before returning, which
                // spaces out consecutive requests.
                ThreadUtil.sleep(10);
                return json;
            }
        }
    }

    /**
     * Strips CRLF, CR and LF so a multi-line body logs on one line; null passes through.
     */
    private static String replaceNewLine(String text) {
        if (text == null) {
            return null;
        } else {
            return text.replace("\r\n", "").replace("\r", "").replace("\n", "");
        }
    }

    // 日志中隐藏密码
    private static String hidePassword(String text) {
        if (text == null) {
            return null;
        }
        // Masks <password> element text case-insensitively, which also covers the lowercase v2
        // element, and the p query value up to the next "&". For example, "x?u=1&p=abc&k=2"
        // becomes "x?u=1&p=***&k=2".
        return text.replaceAll("(?i)(<password>)[^<]*(</password>)", "$1***$2")
                .replaceAll("([?&]p=)[^&]*", "$1***");
    }

    private static void logHttpAccess(String content) {
        LogF.d("http", "HttpAccess", content);
    }

    private final static Object mReqLock = new Object();

    /**
     * Client type sent as DeviceType in v1 heads and as client_type in v2 params. It is set once
     * when the class loads; the first matching flavor check wins, with plain Android as the
     * fallback.
     */
    protected static String DeviceType;

    static {
        if (UtilPackage.isCpff()) {
            DeviceType = "Android_cpff";
        } else if (UtilPackage.isIOrder()) {
            DeviceType = "Android_iOrder";
        } else if (UtilPackage.isBooking()) {
            DeviceType = "Android_booking";
        } else {
            DeviceType = "Android";
        }
    }

    /**
     * Credentials come from mapBody only when it holds both OperatorID and Password; both are then
     * removed from the body and moved into the head. Otherwise a logged-in session supplies them,
     * and a lone body key stays in the body. mapBody is changed in place. Every exception is
     * caught and returned as an error HttpResult instead of propagating.
     */
    protected static HttpResult<String> request(Session session, String url, Method method, HashMap<String, Object> mapBody) {
        try {
            HashMap<String, String> mapHead = new HashMap<>();

            //EXOrder属性处理
            if (mapBody.containsKey("OperatorID") && mapBody.containsKey("Password")) {
                mapHead.put("OperatorID", mapBody.remove("OperatorID").toString());
                mapHead.put("Password", mapBody.remove("Password").toString());
            } else if (session != null && session.isLogin()) {
                mapHead.put("OperatorID", session.getOperatorID());
                mapHead.put("Password", session.getPwd());
            }

            mapHead.put("Type", "Request");
            mapHead.put("DeviceType", DeviceType);

            if ("Android_cpff".equals(DeviceType)) {
                // The v1 head rewrites self_service_tea_balance to self_service_balance; requestV2
                // sends the mode unchanged.
                String mode = CpffSettingFragment.getCpffMainShowMode().replace("self_service_tea_balance", "self_service_balance");
                mapHead.put("Mode", mode);
            }

            mapHead.put("DeviceID", getDeviceId());

            return new HttpResult<String>(request(url, method, mapHead, mapBody));
        } catch (Exception e) {
            e.printStackTrace();
            return new HttpResult<String>(dealException(e, method));
        }
    }

    /**
     * Body credentials are used when either key is present or no session is logged in. Each key
     * found is removed from mapBody on its own, and OperatorID fills both operator_id and account.
     * Otherwise the session supplies them. In both cases a non-empty password is sent as its MD5
     * and an empty one is sent unhashed.
     */
    protected static HttpResult<String> requestV2(Session session, String url, Method method, HashMap<String, Object> mapBody) {
        try {
            HashMap<String, String> mapParams = new HashMap<>();

            //EXOrder属性处理
            if ((session == null || !session.isLogin())
                    || (mapBody.containsKey("OperatorID") || mapBody.containsKey("Password"))) {
                if (mapBody.containsKey("OperatorID")) {
                    String id = mapBody.remove("OperatorID").toString();
                    mapParams.put("operator_id", id);
                    mapParams.put("account", id);
                }
                if (mapBody.containsKey("Password")) {
                    String pwd = mapBody.remove("Password").toString();
                    if (StringUtil.isNotEmpty(pwd)) {
                        pwd = MD5Utils.MD5(pwd);
                    }
                    mapParams.put("password", pwd);
                }
            } else {
                mapParams.put("operator_id", session.getOperatorID());
                mapParams.put("account", session.getOperatorID());

                String pwd = session.getPwd();
                if (StringUtil.isNotEmpty(pwd)) {
                    pwd = MD5Utils.MD5(pwd);
                }
                mapParams.put("password", pwd);
            }

            mapParams.put("client_type", DeviceType);
            if ("Android_cpff".equals(DeviceType)) {
                String mode = CpffSettingFragment.getCpffMainShowMode();
                mapParams.put("mode", mode);
            }

            mapParams.put("device_id", getDeviceId());

            return new HttpResult<String>(requestV2(url, method, mapParams, mapBody));
        } catch (Exception e) {
            return new HttpResult<String>(dealException(e, method));
        }
    }

    /**
     * Same as the URL overload, using the configured v1 API URL.
     */
    protected static HttpResult<String> request(Session session, Method method, HashMap<String, Object> mapBody) {
        String url = ServerAddressUtils.getServerAPIURL();
        return request(session, url, method, mapBody);
    }

    /**
     * Same as the URL overload, using the configured v2 API URL.
     */
    protected static HttpResult<String> requestV2(Session session, Method method, HashMap<String, Object> mapBody) {
        String url = ServerAddressUtils.getServerAPIURLV2();
        return requestV2(session, url, method, mapBody);
    }

    /**
     * Derives the v3 URL from the v2 API URL by removing every "/API" and appending the method
     * name, so a base ending in "/API/" plus method "orders" gives ".../orders". A session adds u
     * with the operator id and p with the MD5 of a non-empty password. Each mapParam value is then
     * URL-encoded in UTF-8, while keys are appended as they are; for example, k = "a b" becomes
     * "k=a+b".
     */
    protected static String requestApiV3(Session session, Method method, Map<String, String> mapParam, Object body) throws IOException {
        String contentType = null;

        String url = ServerAddressUtils.getServerAPIURLV2().replace("/API", "");
        url += method.name;

        { // url 参数拼接
            StringBuilder sbParams = new StringBuilder();

            if (session != null) {
                sbParams.append("&").append("u").append("=").append(session.getOperatorID());
                String pwdMd5;
                {
                    if (StringUtil.isNotEmpty(session.getPwd())) {
                        pwdMd5 = MD5Utils.MD5(session.getPwd());
                    } else {
                        pwdMd5 = session.getPwd();
                    }
                }
                sbParams.append("&").append("p").append("=").append(pwdMd5);
            }

            for (Map.Entry<String, String> entry : mapParam.entrySet()) {
                try {
                    sbParams.append("&").append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            // Every part starts with "&", so the first character is dropped before "?" is added.
            // With no session and no params, no query string is added.
            if (sbParams.length() > 0) {
                url += "?" + sbParams.substring(1);
            }
        }

        // A null body posts an empty string with no content type; otherwise the body is sent as
        // JSON.
        String postData = "";
        if (body != null) {
            postData = GsonUtil.toJson(body);
            contentType = "application/json";
        }
        try {
            return request(url, "POST", postData, contentType);
        } catch (ServerException seex) {
            String json = seex.getResponse();
            if (StringUtil.isNotEmpty(json)) {
                Map<String, String> map = GsonUtil.toStringMap(json);
                String title = map.get("title");
                String status = map.get("status");// 有可能为null
                throw new ServerExceptionV3Api(seex, title, status);
            } else {
                throw seex;
            }
        }
    }

    /**
     * The device id comes from the static Config value, separate from the per-call UUID used on
     * the proxy path.
     */
    private static String getDeviceId() {
        return Config.Device_ID;
    }

}
