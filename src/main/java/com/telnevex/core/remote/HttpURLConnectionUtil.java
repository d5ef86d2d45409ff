/*
 * Sends HTTP requests through HttpURLConnection and Apache HttpClient. For form posts, request
 * either calls the URL directly with a retry on connect failures, or wraps the call in a JSON
 * envelope for a relay URL that answers with the target's status and a Base64 body. requestContent
 * also passes a successful response's Date header to HostTime. The connection factories are
 * synchronized because they also write JVM-wide system properties. The request paths close their
 * streams in finally, and the paths that register the connection with HttpURLConnectionHelper also
 * remove it there.
 */
package com.telnevex.core.remote;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.Base64;
import com.telnevex.core.utils.IOUtils;
import com.telnevex.core.utils.NetworkUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ThreadUtil;
import com.telnevex.iorder.ex.ClientUserException;
import com.telnevex.iorder.http.BaseHttpAccessImpl;
import com.telnevex.iorder.http.PublicRequestControl;
import com.telnevex.iorder.http.ServerException;
import com.telnevex.iorder.http.result.RemoteData;
import com.telnevex.iorder.http.result.RemoteResult;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.os.HttpURLConnectionHelper;
import com.qualenix.logger.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpURLConnectionUtil {
    private static final String UTF8 = "utf-8";
    private static final HostnameVerifier DO_NOT_VERIFY = (hostname, session) -> true;

    /**
     * Builds a form body by URL-encoding each name and value as UTF-8 and joining the pairs with
     * &. For example, (a,1),(b,x y) gives a=1&b=x+y. An empty list gives an empty string, and a
     * null value makes URLEncoder throw.
     */
    private static String getQuery(List<NameValuePair> pairs) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : pairs) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getName(), UTF8));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), UTF8));
        }
        return result.toString();
    }

    /**
     * PublicRequestControl decides the route. A direct call gets one retry. Otherwise the form
     * body goes through the relay with a fresh random key, which is reused on its retries, and up
     * to two retries on a zero status.
     */
    public static String request(String url, List<NameValuePair> data) throws IOException {
        if(PublicRequestControl.canUseOriginRequest(url)){
            return requestWithRetry(url, data, 1);
        }
        else{
            String key = UUID.randomUUID().toString();
            return requestRemoteServer(url, "POST", getQuery(data), null, key, 2);
        }
    }

    /**
     * Retries only when the exception message, lowercased, contains connect failed or connect
     * timed out. Every other failure is rethrown at once, including the network check above,
     * because its message contains neither phrase.
     */
    private static String requestWithRetry(String url, List<NameValuePair> data,
                                           int tryCount) throws IOException {
        try {
            if (!NetworkUtils.isAvailable(ExApplication.get())) {
                throw new IOException("网络不可用");
            }
            return requestWithCharset(url, data, UTF8);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "null";
            }
            msg = msg.toLowerCase();
            boolean isConnectFailed = msg.contains("connect failed");
            boolean isConnectTimeOut = msg.contains("connect timed out");
            if (!isConnectFailed && !isConnectTimeOut) {
                throw e;
            }

            // Waits 1 s after a failed connect and 100 ms after a connect timeout.
            long waitMillis = isConnectFailed
                    ? 1000L
                    : 100L;

            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e1) {
                // Restores the interrupt flag and gives up with the original error instead of
                // retrying.
                Thread.currentThread().interrupt();
                throw e;
            }

            // The sleep comes before this check, so even the last failure waits once before it is
            // rethrown. With tryCount 1 there are two attempts: the first retries with 0, and the
            // second throws.
            if (tryCount <= 0) {
                throw e;
            } else {
                tryCount--;
                return requestWithRetry(url, data, tryCount);
            }
        }
    }

    /**
     * Sends the call through the relay. The body is Base64-encoded into a RemoteRequestItem and
     * posted as JSON to the address from ServerAddressUtils. The reply is a RemoteResult whose
     * data holds the target's status code and its Base64-encoded body.
     */
    public static String requestRemoteServer(String url, String method,
                                                          String content, String mimeType,
                                                          String key, int errorTryCount)
            throws IOException {
        BufferedWriter out = null;
        OutputStream os = null;
        InputStream in = null;
        try {
            String contentBase64 = "";
            // Null or empty content gives an empty Base64 field. getBytes uses the platform
            // default charset.
            if (StringUtil.isNotEmpty(content)) {
                contentBase64 = Base64.encode(content.getBytes());
            }
            // A null mimeType defaults to form encoding, which matches the body getQuery produces
            // for request.
            if (mimeType == null) {
                mimeType = "application/x-www-form-urlencoded";
            }
            String json = GsonUtil.toJson(
                    new RemoteRequestItem(key, url, method, mimeType, contentBase64));
            String remoteUrl = ServerAddressUtils.getInternetAccessUrl();
            // Uses a 2 s connect timeout and a 10 s read timeout for the relay hop.
            HttpURLConnection conn = createRemoteConnection(remoteUrl, 2000, 10000);
            os = conn.getOutputStream();
            out = new BufferedWriter(new OutputStreamWriter(os, UTF8));
            out.write(json);
            out.flush();
            // The writer and the stream are closed before connect so that the whole JSON body is
            // sent. The finally block closes them again quietly.
            out.close();
            os.close();

            conn.connect();
            int responseCode = conn.getResponseCode();

            // A non-2xx status from the relay itself raises ServerException with the relay's error
            // body.
            if (responseCode < 200 || responseCode >= 300) {
                in = conn.getErrorStream();
                String result = IOUtils.toString(in, UTF8);
                throw new ServerException(responseCode, url, content, result, ": 外网请求，code(" + responseCode + "), url(" + url + ")，请稍后再试");
            }
            in = conn.getInputStream();
            String result = IOUtils.toString(in, UTF8);
            RemoteResult rr = GsonUtil.fromJson(result, RemoteResult.class);
            // A nonzero result in the envelope means the relay refused the call. Its message and
            // code go into the exception.
            if (rr.getResult() != 0) {
                throw new ServerException(responseCode, url, content, result, ":外网请求," + rr.getMessage() + ", code =" + rr.getResult());
            }

            RemoteData remoteData = rr.getData();
            String base64 = rr.getData().getContent();
            byte[] data = Base64.decode(base64);
            int statusCode = remoteData.getStatusCode();
            // The decoded body is returned only for a 2xx target status, using the platform
            // default charset. Any other nonzero status raises ServerException.
            if (statusCode >= 200 && statusCode < 300) {
                return new String(data);
            } else if (statusCode != 0) {
                throw new ServerException(statusCode, url, content, null, ": 外网请求，code(" + statusCode + "), url(" + url + ")，请稍后再试");
            } else {
                // A target status of 0 is retried after 3 s with the same key, with one less try
                // each time. When the count reaches 0, ClientUserException is thrown, so a
                // starting count of 2 allows three attempts.
                if (errorTryCount <= 0) {
                    throw new ClientUserException("连接不上服务器，外网请求");
                }
                ThreadUtil.sleep(3000);
                return requestRemoteServer(url, method, content, mimeType, key, --errorTryCount);
            }
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Posts the form pairs straight to the URL and returns the body only on HTTP 200. Any other
     * code, including other 2xx codes, raises ServerException with the error stream text.
     */
    private static String requestWithCharset(String url, List<NameValuePair> data,
                                             String charset) throws IOException {
        BufferedWriter out = null;
        OutputStream os = null;
        InputStream in = null;
        try {
            String requestData = getQuery(data);
            // The string length works as Content-Length because URL-encoded text is ASCII. An
            // empty body has length 0, so no Content-Length header is sent.
            HttpURLConnection conn = createHttpURLConnection(url, "POST", 5000, 20000, requestData.length());
            // The registration made here is undone in finally even when the request fails.
            HttpURLConnectionHelper.set(conn);
            os = conn.getOutputStream();
            out = new BufferedWriter(new OutputStreamWriter(os, charset));
            out.write(requestData);
            out.flush();
            out.close();
            os.close();

            conn.connect();
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                return IOUtils.toString(in, charset);
            } else {
                in = conn.getErrorStream();
                String result = IOUtils.toString(in, charset);
                throw new ServerException(code, url, requestData, result);
            }
        } finally {
            HttpURLConnectionHelper.remove();
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Opens a connection and applies the method and timeouts. It also writes the timeouts into
     * JVM-wide system properties, which is why concurrent callers are serialized.
     */
    private synchronized static HttpURLConnection createHttpURLConnection(String url,
                                                                          String method,
                                                                          int connectTimeout,
                                                                          int readTimeout,
                                                                          int contentLength)
            throws IOException {
        HttpURLConnection conn;
        URL console = new URL(url);
        if (url.startsWith("https")) {
            HttpsURLConnection httpsCont = (HttpsURLConnection) console.openConnection();
            conn = httpsCont;
        } else {
            conn = (HttpURLConnection) console.openConnection();
        }
        conn.setRequestMethod(method);
        // A timeout of zero or less leaves both the connection's own value and the system property
        // untouched.
        if (connectTimeout > 0) {
            System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(connectTimeout));
            conn.setConnectTimeout(connectTimeout);
        }
        if (readTimeout > 0) {
            System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(readTimeout));
            conn.setReadTimeout(readTimeout);
        }
        // Only POST enables output and sets the form content type. Content-Length is sent only for
        // a positive length, and Connection: close asks the server to end the connection after the
        // response.
        if ("POST".equalsIgnoreCase(method)) {
            //置允许写入POST数据
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            System.setProperty("http.keepAlive", "true");
            if (contentLength > 0) {
                conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
            }
            conn.setRequestProperty("Connection", "close");
        }
        return conn;
    }

    public static void trustAllHosts() {
        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    }
                }
        };
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            Log.eThrowable("HttpUrlConnectionUtil", e);
        }
    }

    /**
     * Connection to the relay. It always uses POST with a JSON content type and output enabled,
     * updates the global timeout properties as createHttpURLConnection does, and sets
     * http.keepAlive to false for the whole process.
     */
    public synchronized static HttpURLConnection createRemoteConnection(String url,
                                                                        int connectTimeout,
                                                                        int readTimeout)
            throws IOException {
        HttpURLConnection conn;
        URL console = new URL(url);
        conn = (HttpURLConnection) console.openConnection();
        conn.setRequestMethod("POST");
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(connectTimeout));
        conn.setConnectTimeout(connectTimeout);
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(readTimeout));
        conn.setReadTimeout(readTimeout);
        //置允许写入POST数据
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/json");
        System.setProperty("http.keepAlive", "false");
        return conn;
    }

    /**
     * Posts the content as text/plain UTF-8 with a User-Agent header through a new Apache
     * HttpClient. Connect and pool timeouts are 3 s and the socket timeout is 5 s. The body is
     * returned whatever the status code, and try-with-resources closes the response and the
     * client.
     */
    public static String postContent2(String url, BaseHttpAccessImpl.Method method, String content) throws IOException {
        String charset = "utf-8";
        StringEntity entity = new StringEntity(content, charset);
        entity.setContentType(ContentType.create("text/plain", charset).toString());
        HttpPost request = new HttpPost(url);
        request.setEntity(entity);
        request.addHeader("User-Agent", "IOrder/V1");

        try (CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(3000)
                        .setConnectionRequestTimeout(3000)
                        .setSocketTimeout(5000)
                        .build())
                .build();
             CloseableHttpResponse response = client.execute(request)) {
            return EntityUtils.toString(response.getEntity());
        }
    }

    /**
     * A GET with no body, so neither Content-Length nor an output stream is set up.
     */
    public static String getContent(String url) throws IOException {
        return requestContent(url, "GET", null);
    }

    public static String postContent(String url, String content) throws IOException {
        return postContent(url, content, null);
    }

    public static String postContent(String url, String content, String contentType) throws IOException {
        return requestContent(url, "POST", content, contentType);
    }

    public static String requestContent(String url, String method, String content) throws IOException {
        return requestContent(url, method, content, null);
    }

    /**
     * General request. Non-null content becomes a UTF-8 StringEntity. Its byte length is sent as
     * Content-Length, its content type replaces the form type set by createHttpURLConnection, and
     * its bytes are written to the output stream. Any 2xx returns the body, and other codes raise
     * ServerException.
     */
    public static String requestContent(String url, String method, String content, String contentType) throws IOException {
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        OutputStream os = null;
        InputStream is = null;

        int contentLength = 0;

        StringEntity entity = null;

        try {
            if (content != null) {
                entity = new StringEntity(content, UTF8);
                if (contentType != null) {
                    entity.setContentType(contentType);
                }
                // The length counts encoded bytes, not characters: café gives 5 bytes in UTF-8.
                // The value is cast to int.
                contentLength = (int) entity.getContentLength();
            }

            conn = createHttpURLConnection(url, method, 2000, 10000, contentLength);
            HttpURLConnectionHelper.set(conn);
            // Sends the target URL again as a custom reqUrl request header.
            conn.addRequestProperty("reqUrl", url);
            if (entity != null) {
                conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                Header contentEncodingHeader = entity.getContentEncoding();
                String enc = UTF8;
                // When the entity has no encoding header, Content-Encoding is sent as utf-8.
                if (contentEncodingHeader != null) {
                    enc = contentEncodingHeader.getValue();
                }
                conn.addRequestProperty("Content-Encoding", enc);
                os = conn.getOutputStream();
                out = new DataOutputStream(os);
                entity.writeTo(out);
                out.close();
            }

            conn.connect();
            int code = conn.getResponseCode();
            if (code < HttpURLConnection.HTTP_OK || code >= 300) {
                is = conn.getErrorStream();
                String result = IOUtils.toString(is, UTF8);
                throw new ServerException(code, url, content, result);
            } else {
                is = conn.getInputStream();
                // HostTime is updated only on a successful reply, and only when the Date header
                // parses to a positive time.
                long serverTime = getHeaderFieldDate(conn);
                if (serverTime > 0) {
                    HostTime.update(serverTime);
                }
                return IOUtils.toString(is, UTF8);
            }
        } finally {
            HttpURLConnectionHelper.remove();
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(conn);
        }
    }

    private static long getHeaderFieldDate(HttpURLConnection conn) {
        return getHeaderFieldDate(conn.getHeaderField("Date"));
    }

    /**
     * Parses an HTTP Date header with the legacy Date.parse, adding GMT when it is missing so that
     * the value is read as UTC. A null header fails on contains, and an unparsable one fails in
     * parse; both end in the catch and give -1.
     */
    private static long getHeaderFieldDate(String headerDate) {
        try {
            String format = headerDate.contains("GMT")
                    ? headerDate
                    : headerDate + " GMT";
            return Date.parse(format);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads the content length with a HEAD request and falls back to GET when the server answers
     * 501. A 200 or 202 returns getContentLength, which is -1 when the length is unknown. Any
     * other status is returned negated, so 404 gives -404, and any exception also returns -404.
     */
    public static int getContentLength(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("HEAD");
            conn.connect();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                IOUtils.closeQuietly(conn);
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                code = conn.getResponseCode();
            }
            if (code == HttpURLConnection.HTTP_ACCEPTED || code == HttpURLConnection.HTTP_OK) {
                return conn.getContentLength();
            } else {
                return 0 - code;
            }
        } catch (Exception e) {
            return -404;
        } finally {
            IOUtils.closeQuietly(conn);
        }
    }

    /**
     * Collects response headers in index order until getHeaderField returns null. A repeated key
     * replaces the earlier value but keeps its first position in the LinkedHashMap.
     */
    private static Map<String, String> getHttpResponseHeader(HttpURLConnection http) throws UnsupportedEncodingException {
        Map<String, String> header = new LinkedHashMap<>();
        for (int i = 0; ; i++) {
            String mine = http.getHeaderField(i);
            if (mine == null)
                break;
            header.put(http.getHeaderFieldKey(i), mine);
        }
        return header;
    }

    /**
     * Opens a stream on the URL with default settings. The caller must close it.
     */
    public static InputStream openUrl(String url) throws IOException {
        URL destUrl = new URL(url);
        // 打开连接
        return destUrl.openStream();
    }

    /**
     * Posts an empty form body and uses the given charset for the request writer and the response
     * text. Because the body is empty, no Content-Length is sent.
     */
    public static String requestUrl(String url, String charset) throws IOException {
        return requestWithCharset(url, new ArrayList<>(), charset);
    }
}
