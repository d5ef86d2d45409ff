/*
 * Stand-in for the app maker's ad service (https://pos.vendor.example/ad/list, outside: neither it
 * nor any other https host may be reached from the tests). Registered for the test JVM as the
 * handler of https URLs (META-INF/services/java.net.spi.URLStreamHandlerProvider in the test
 * resources): a POST to the ad list answers as the service does for a place without ads,
 *   {"success": true, "adPlace": {"name": <adPlaceName>, "status": "ENABLE", "showType": "CAROUSEL", "adItemList": []}}
 * and every other https host is unknown (java.net.UnknownHostException), as on a phone without
 * internet.
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.net.spi.URLStreamHandlerProvider;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

public class AdService extends URLStreamHandlerProvider {
    static final String HOST = "pos.vendor.example";
    static final String LIST_PATH = "/ad/list";
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    /** The forms posted to the ad list in this JVM, in order. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        // The JVM's copy of this class, loaded by the system class loader, answers the requests;
        // a test sees its own copy (loaded by Robolectric) and asks the JVM's.
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (AdService.class.getClassLoader() == system) {
            return REQUESTS;
        }
        try {
            return (List<String>) system.loadClass(AdService.class.getName()).getMethod("requests").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost())) {
                    throw new UnknownHostException(url.getHost());
                }
                return new AdListConnection(url);
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        };
    }

    /** The ad service's answer to one request. */
    private static final class AdListConnection extends HttpsURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private byte[] reply;

        AdListConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() {
            return LIST_PATH.equals(url.getPath()) ? HTTP_OK : HTTP_NOT_FOUND;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (getResponseCode() != HTTP_OK) {
                throw new java.io.FileNotFoundException(url.toString());
            }
            if (reply == null) {
                String form = new String(body.toByteArray(), StandardCharsets.UTF_8);
                reply = adList(form).getBytes(StandardCharsets.UTF_8);
                REQUESTS.add(URLDecoder.decode(form, StandardCharsets.UTF_8));
            }
            return new ByteArrayInputStream(reply);
        }

        @Override
        public InputStream getErrorStream() {
            return getResponseCode() == HTTP_OK ? null : new ByteArrayInputStream(new byte[0]);
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return "TLS_AES_128_GCM_SHA256";
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return new Certificate[0];
        }
    }

    /** The place named by the form's adPlaceName, enabled, as a carousel without ads. */
    static String adList(String form) {
        String place = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("adPlaceName=")) {
                place = URLDecoder.decode(pair.substring("adPlaceName=".length()), StandardCharsets.UTF_8);
            }
        }
        JsonObject adPlace = new JsonObject();
        adPlace.addProperty("name", place);
        adPlace.addProperty("status", "ENABLE");
        adPlace.addProperty("showType", "CAROUSEL");
        adPlace.add("adItemList", new JsonArray());
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.add("adPlace", adPlace);
        return result.toString();
    }
}
