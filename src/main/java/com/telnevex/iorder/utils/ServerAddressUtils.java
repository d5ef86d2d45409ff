package com.telnevex.iorder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.telnevex.app.ConfigShopManager;
import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.MD5Utils;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.LoginActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.view.LabelEditText;
import com.telnevex.os.AsyncTask;

public class ServerAddressUtils {
    // A run on a host of its own points the default at it with -Diorder.default_host (tests: pom.xml).
    private static final String DEFAULT_HOST = System.getProperty("iorder.default_host", "192.168.1.10");
    private static final String SERVER_PORT_KEY = "iorder_server_port", STORE_KEY = "iorder_server_host", DEFAULT_PORT = "8100";
    private static final String INTERNET_ACCESS_BASE_URL = "https://m.vendor.example/Api/Store/Agent/Http";
    private static final String IS_SET_ADDRESS_BEFORE_KEY = "is_set_address_before";

    /**
     * Cached URLs; null means the next getter call rebuilds from preferences.
     */
    private static String currentAddress;
    private static String currentAddressV2;//当前V2查询地址
    public static void clearCache(){
        currentAddress = null;
        currentAddressV2 = null;
    }

    /**
     * False until setSettingServerAddress has run at least once, because that is the only place
     * the flag is written.
     */
    public static Boolean isSetAddressBefore(Context context){
        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(context);
        return sp.getBoolean(IS_SET_ADDRESS_BEFORE_KEY,false);
    }

    /**
     * @return 获取服务器地址
     */
    public static String getServerAPIURL() {
        if (currentAddress == null) {
            SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
            String host = sp.getString(STORE_KEY, null);
            if (host == null) {
                sp.edit().putString(STORE_KEY, DEFAULT_HOST).apply();
                host = DEFAULT_HOST;
            }

            // The port is read fresh here but then frozen into the cached string, so a port change
            // must clear the cache, as saveServerPort does.
            currentAddress = getServerAPIURL(host);
        }

        return currentAddress;
    }

    /**
     * V2查询地址
     * @return 获取服务器地址
     */

    public static String getServerAPIURLV2() {
        // Same lookup as getServerAPIURL but with the /API suffix and its own cache field, so each
        // URL is rebuilt independently.
        if (currentAddressV2 == null) {
            SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
            String host = sp.getString(STORE_KEY, null);
            if (host == null) {
                sp.edit().putString(STORE_KEY, DEFAULT_HOST).apply();
                host = DEFAULT_HOST;
            }

            currentAddressV2 = getServerAPIURLV2(host);
        }

        return currentAddressV2;
    }

    /**
     * 获取服务器根地址
     */
    public static String getServerBaseURL() {
        return getServerAPIURL().replace("/OrderAPI", "/");
    }
    public static String getServerBaseURLV2() {
        return getServerAPIURLV2().replace("/API", "/");
    }

    /**
     * 请求V2查询地址
     */
    private static String getServerAPIURLV2(String domain) {
        return "http://" + domain + ":" +  getServerPort()+"/API";
    }

    /**
     * 线下
     */

    private static String getServerAPIURL(String domain) {
        return orderApiUrl("http://" + domain + ":" + getServerPort());
    }

    /**
     * Public so callers can append the order path to any base; getServerAPIURL(domain) builds its
     * URL through it.
     */
    public static String orderApiUrl(String host) {
        return host + "/OrderAPI";
    }

    /**
     * @return 本地点餐机服务器端口
     */
    public static String getServerPort() {
        // Read on every call, never cached; 8100 when nothing was saved.
        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        return sp.getString(SERVER_PORT_KEY, DEFAULT_PORT);
    }

    /**
     * 保存服务器端口，并清除缓存地址
     */
    public static void saveServerPort(String port) {
        // The cache is cleared first; apply() updates the in-memory preferences at once, so the
        // next getter sees the new port.
        clearCache();

        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        sp.edit().putString(SERVER_PORT_KEY, port).apply();
    }

    /**
     * 获取互联网报表访问地址
     */
    public static String getInternetAccessUrl() {
        String address = ServerAddressUtils.INTERNET_ACCESS_BASE_URL;
        SystemParam systemParam = SystemParamLoader.read();
        // Without system parameters the URL still carries a storeId but no sign.
        if (systemParam == null) {
            return address + "?storeId=-1";
        }

        String storeId = systemParam.getMobileReportStoreId();
        String secret = systemParam.getMobileReportAppSecret();
        if (StringUtil.isEmpty(storeId) || StringUtil.isEmpty(secret)) {
            //这里的-1是随便写的 主要是不能为空
            return address + "?storeId=-1";
        }
        // The sign is the lower-cased MD5 of the secret alone, not of the store id; storeId "12"
        // gives ?storeId=12&sign= followed by that digest.
        String sign = MD5Utils.MD5(secret).toLowerCase();
        address += "?storeId=" + storeId + "&sign=" + sign;
        return address;
    }

    /**
     * 是否开启互联网报表功能 包括但不限于此连接
     */
    public static boolean enableInternetAccess() {
        // The stored flag is consulted only when both the store id and the secret are non-empty.
        SystemParam systemParam = SystemParamLoader.read();
        if (systemParam == null) {
            return false;
        }
        String storeId = systemParam.getMobileReportStoreId();
        String secret = systemParam.getMobileReportAppSecret();
        if (StringUtil.isEmpty(storeId) || StringUtil.isEmpty(secret)) {
            return false;
        }
        return systemParam.enableInternetAccess();
    }

    /*--------------------------------------------点餐机修改服务器--------------------------------------------*/
    public static String getSettingServerAddress() {
        return getSettingServerAddress(DEFAULT_HOST);
    }

    /**
     * Unlike getServerAPIURL, this never writes the fallback back to preferences.
     */
    public static String getSettingServerAddress(String defaultHost) {
        return SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get())
                .getString(STORE_KEY, defaultHost);
    }

    /**
     * 手动设置服务器地址
     */
    public static void setSettingServerAddress(String host) {
        // Also sets the flag that isSetAddressBefore reads.
        clearCache();

        SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).edit().putString(STORE_KEY, host)
                .putBoolean(IS_SET_ADDRESS_BEFORE_KEY,true).apply();
    }

    public static void onServerSettingBtnClicked(final ExActivity activity, UtilCallback<Boolean> callback) {
        View view = View.inflate(activity, R.layout.iorder_login_set_server, null);
        final LabelEditText editText = view.findViewById(R.id.edit);
        editText.setText(getSettingServerAddress());
        editText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);

        LabelEditText edtPort = view.findViewById(R.id.edit_port);
        edtPort.setText(getServerPort());

        // Host and port are captured before anything is saved, because confirming overwrites the
        // stored port before the connection test runs.
        final String shopHost = getSettingServerAddress(), shopPort = getServerPort();
        final UtilCallback<SystemParam> fCallback = result -> {
            if (result != null) {
                // The typed port, and the host of a refused try, were saved under the shop current
                // when the dialog opened: that shop gets its own back, and the shop that the answer
                // selects gets the typed ones.
                String port = getServerPort();
                saveServerPort(shopPort);
                SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).edit().putString(STORE_KEY, shopHost).apply();
                ConfigShopManager.onConfigChanged(result);
                // saveServerPort also clears the cached URLs again after the config change.
                saveServerPort(port);
            }
            // This runs on every outcome, after any config change, so the typed host is stored
            // whether the test succeeded, failed or the dialog was closed.
            setSettingServerAddress(editText.getText().toString().replace(" ", "").trim());
            if (callback != null) {
                // This passes true only when the connection test returned system parameters;
                // closing or failing gives false. It runs once the typed host is stored.
                callback.callback(result != null);
            }
        };
        // Not cancelable, so only the two buttons end the dialog.
        AlertDialog.createBuilder(activity).setTitle("请输入服务器地址").setView(view).setNeedKeyboard(true).setCancelable(false).setPositiveButton("确定", (dialog, which) -> {
            // On success onPostExecute makes the dialog cancelable and cancels it. A failed test
            // calls fCallback with null, storing the typed host and reporting false, while the
            // dialog may stay up for another try.
            DialogUtils.MakeNotCancelDialog(dialog);
            // Spaces are removed anywhere in the text, so " 192.168.1. 20 " becomes 192.168.1.20.
            String host = editText.getText().toString().replace(" ", "").trim();
            String port = edtPort.getText().toString();
            String port1 = port.replace(" ", "").trim();
            if (StringUtil.isEmpty(port1)) {
                port1 = "8100";
            }
            setHostPort(activity, fCallback, dialog, host, port1);
        }).setNeutralButton("关闭", (dialog, which) -> {
            DialogUtils.MakeCanCancelDialog(dialog);
            // Closing reports null, so the typed host is still stored and the outer callback gets
            // false.
            fCallback.callback(null);
        }).show();
    }

    /**
     * Overload for callers without a dialog; on success there is then nothing to cancel.
     */
    public static void setHostPort(ExActivity activity, UtilCallback<SystemParam> fCallback, String host, String port1) {
        setHostPort(activity, fCallback, null, host, port1);
    }

    private static void setHostPort(ExActivity activity, UtilCallback<SystemParam> fCallback, DialogInterface dialog, String host, String port1) {
        // The port must be saved first, because the background request builds its URL through
        // getServerPort() from preferences.
        saveServerPort(port1);
        onUserSetNewServerHost(activity, dialog, host, fCallback);
    }

    public static void onServerSettingBtnClicked(ExActivity activity) {
        // The default callback refreshes the login helper, and passes the outcome on only when the
        // caller is a LoginActivity.
        onServerSettingBtnClicked(activity, result -> {
            LoginActivity.configAppHelper();
            if (activity instanceof LoginActivity) {
                LoginActivity loginActivity = (LoginActivity) activity;
                loginActivity.onSettingServerAddress(result);
            }
        });
    }

    /**
     * 刷新服务器地址
     */
    private static void onUserSetNewServerHost(final Activity activity, final DialogInterface dialog, final String newHost, final UtilCallback<SystemParam> callback) {
        // A progress box is shown before the request, the request runs in doInBackground, and the
        // result is handled in onPostExecute.
        new AsyncTask<Integer, Void, HttpResult<String>>() {
            AbProgressDialog progressDialog;//进度框

            protected void onPreExecute() {
                progressDialog = AbProgressDialog.show(activity, null, "正在测试连接...");
            }

            protected HttpResult<String> doInBackground(Integer... unuse) {
                // The URL is built from the candidate host directly, bypassing the cached address.
                return HttpAccess.getSystemParam(getServerAPIURL(newHost));
            }

            protected void onPostExecute(HttpResult<String> result) {
                progressDialog.cancel();
                // Transport failure and a failed XML head are handled alike: the callback gets
                // null and the message is alerted.
                if (!result.isSuccess()) {
                    if (callback != null) {
                        callback.callback(null);
                    }
                    AlertUtil.alert(activity, result.getMsg());
                    return;
                }

                // The caches are cleared once the server answered, even if its head then reports
                // failure.
                ServerAddressUtils.currentAddress = null;
                ServerAddressUtils.currentAddressV2 = null;

                XMLHead head = XMLHead.parse(result.getData());
                //获取返回结果
                if (!head.isSuccess()) {
                    if (callback != null) {
                        callback.callback(null);
                    }
                    AlertUtil.alert(activity, head.ResultMsg);
                    return;
                }
                // The body nodes of the reply are mapped into a SystemParam.
                SystemParam systemParam = XPathUtils.format(SystemParam.class, head.getBodyNodeList());

                if (dialog != null) {
                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                }

                // The callback runs after the dialog is closed, and the success toast follows it.
                if (callback != null) {
                    callback.callback(systemParam);
                }
                Toast.makeText(activity, "连接成功", Toast.LENGTH_LONG).show();
            }
        }.execute(0);
    }
    /*--------------------------------------------点餐机修改服务器--------------------------------------------*/
}
