/*
 * Appends fixed device and app fields to a parameter list and signs it, and can strip them again.
 * add appends nine shared pairs, then GetSig sorts the whole caller list in place by name and
 * hashes it. The resulting sig pair is appended last. remove deletes pairs equal to those nine and
 * the last pair named sig.
 */
package com.telnevex.iorder.http;

import android.os.Build;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.config.Config;
import com.telnevex.core.utils.MD5Utils;
import com.telnevex.core.utils.MobileInfoUtil;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExtraParamUtil {
    /**
     * Each pair is built once when the class loads, from the application context, Build fields and
     * Config, and the same instances are reused by every call.
     */
    private static final BasicNameValuePair server_version = new BasicNameValuePair("server_version", "V1.0");

    private static final BasicNameValuePair machine_code = new BasicNameValuePair("machine_code", MobileInfoUtil.GetDeviceID(ExApplication.get()));

    private static final BasicNameValuePair machine_brand = new BasicNameValuePair("machine_brand", Build.BRAND);

    private static final BasicNameValuePair machine_model = new BasicNameValuePair("machine_model", Build.MODEL);

    private static final BasicNameValuePair machine_os_version = new BasicNameValuePair("machine_os_version", String.valueOf(Build.VERSION.RELEASE));

    private static final BasicNameValuePair machine_os = new BasicNameValuePair("machine_os", "Android");

    private static final BasicNameValuePair app_version_code = new BasicNameValuePair("app_version_code", String.valueOf(Config.VERSION_CODE));

    private static final BasicNameValuePair app_package_name = new BasicNameValuePair("app_package_name", ExApplication.get().getPackageName());

    private static final BasicNameValuePair app_version = new BasicNameValuePair("app_version", Config.VERSION_NAME);

    /**
     * Sorts the list in place, then joins each name=value with no separator between pairs and
     * appends a fixed suffix. The whole string is URL-encoded in UTF-8 and hashed with MD5. For
     * example, pairs b=2, a=1 give "a=1b=2" plus the suffix.
     */
    protected static String GetSig(List<BasicNameValuePair> datas) {
        kSort(datas);
        StringBuilder sb = new StringBuilder();
        for (BasicNameValuePair nvp : datas) {
            sb.append(nvp.getName());
            sb.append("=");
            sb.append(nvp.getValue());
        }
        try {
            return MD5Utils.MD5(URLEncoder.encode(sb.toString() + "#SIG_SALT_PLACEHOLDER", "utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Orders pairs by name with String.compareTo, so uppercase names come before lowercase.
     * Collections.sort is stable, so pairs with equal names keep their order.
     */
    protected static void kSort(List<BasicNameValuePair> data) {
        Collections.sort(data, new Comparator<BasicNameValuePair>() {
            @Override
            public int compare(BasicNameValuePair lhs, BasicNameValuePair rhs) {
                if (lhs == rhs) return 0;
                if (lhs == null || rhs == null) return -1;
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }

    public static void add(List<BasicNameValuePair> list) {
        list.add(server_version);
        list.add(machine_code);
        list.add(machine_brand);
        list.add(machine_model);
        list.add(machine_os_version);
        list.add(machine_os);
        list.add(app_version_code);
        list.add(app_package_name);
        list.add(app_version);
        // The signature covers the fixed pairs plus any caller pairs, since it is computed after
        // they are all added and sorted.
        list.add(new BasicNameValuePair("sig", GetSig(list)));
    }

    public static void remove(List<BasicNameValuePair> list) {
        list.remove(server_version);
        list.remove(machine_code);
        list.remove(machine_brand);
        list.remove(machine_model);
        list.remove(machine_os_version);
        list.remove(machine_os);
        list.remove(app_version_code);
        list.remove(app_package_name);
        list.remove(app_version);

        BasicNameValuePair sigObj = null;
        // Only the last pair named sig is kept and removed.
        for (BasicNameValuePair nvp : list) {
            if ("sig".equals(nvp.getName())) {
                sigObj = nvp;
            }
        }
        if (sigObj != null) {
            list.remove(sigObj);
        }
    }
}
