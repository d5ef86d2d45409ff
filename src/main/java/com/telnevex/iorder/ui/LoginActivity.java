/*
 * Drives the login screen. onCreate builds the views and top bar, then shows the service agreement
 * and privacy prompt. Accepting it starts an update check and a shop config upgrade whose
 * completion fills the form through refreshUI; refusing it exits the app. The login button
 * validates the operator ID, calls HttpAccess.login on a background task and parses the XML head
 * of the reply. A result of "1" stores the session and opens the home screen. A shop change,
 * registered as a ConfigShopManager callback, clears the cached session and refills the form.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevex.app.ConfigShop;
import com.telnevex.app.ConfigShopManager;
import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.apphelper.AppHelper;
import com.telnevex.core.apphelper.AppHelperConfig;
import com.telnevex.core.config.Config;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ThreadUtil;
import com.telnevex.core.utils.UtilCallback;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.call.CallListenReceiver;
import com.telnevex.iorder.db.trade.PayTrade;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.tool.IOrderDefaultHost;
import com.telnevex.iorder.tool.ServiceAgreementPrivacyPolicy;
import com.telnevex.iorder.ui.handler.LoginMoreItemHandler;
import com.telnevex.iorder.ui.handler.PreOrderChecker;
import com.telnevex.iorder.ui.handler.ReserveHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.ui.handler.UpdateVersionHandler;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.utils.image.ImageLoader;
import com.telnevex.iorder.view.CustomFontTextView;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.qualenix.logger.Log;
import com.jaeger.library.StatusBarUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends ExActivity implements View.OnClickListener {

    private Holder mHolder;
    private WmfTopBar mWmfTopBar;
    private LoginMoreItemHandler mLoginMoreItemHandler;
    private String mOperatorID;

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
    }

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_login_v1);
        // Makes the status bar translucent over the rl_body view so the layout draws behind it.
        StatusBarUtil.setTranslucentForImageView(this, 0, findViewById(R.id.rl_body));
        // Fills the public Holder fields from the decor view; every later method reads its widgets
        // through mHolder.
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        mWmfTopBar = new WmfTopBar(getWindow().getDecorView(), "");
        mWmfTopBar.hideCenterTextRightIcon();
        mWmfTopBar.hideLeftBtn0();
        mWmfTopBar.showRightBtn0Text(CustomFontTextView.Icon.setting.text(), 28);
        // The top bar's right button reaches onClick, where the more-button id opens the popup
        // menu.
        mWmfTopBar.setOnRightBtn0ClickListener(this);

        // Each toggle is saved at once under remember_password, which rememberPassword reads back
        // when the form is refreshed.
        mHolder.cb_remember_password.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
            sp.edit().putBoolean("remember_password", isChecked).apply();
        });

        mLoginMoreItemHandler = new LoginMoreItemHandler(getExActivity());

        //服务协议和隐私策略
        ServiceAgreementPrivacyPolicy.showIfNeed(this, authed -> {
            if (authed) {
                //同意服务协议和隐私策略
                ExApplication.get().onServiceAgreementPrivacyPolicyAuth();

                //申请权限
                onServiceAndAgreementAuthed();
            } else {
                //退出应用程序
                ExitAppUtil.exitAppImmediately(this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the shop-change callback that loadSupportShopList registers.
        ConfigShopManager.removeOnConfigChangedCallback(onConfigShopChangedCallback);
    }

    /**
     * Serves both as the registered config listener and as the result callback of the shop picker,
     * so either path clears the session cache before the form is refilled.
     */
    private final UtilCallback<ConfigShop> onConfigShopChangedCallback = (newShop-> {
        //更换门店时清除用户SESSION
        SessionHandler.clearCache();
        refreshUI();
    });

    private void refreshUI() {
        mHolder.tv_version_name.setText("v" + Config.VERSION_NAME);

        boolean rememberPassword = rememberPassword();
        mHolder.cb_remember_password.setChecked(rememberPassword);

        mHolder.login_btn.setOnClickListener(this);

        mOperatorID = SessionHandler.readOperatorID();
        mHolder.operator_id.setText(mOperatorID);
        // Places the cursor after the operator ID's last character.
        mHolder.operator_id.setSelection(mOperatorID.length());

        // The stored password is read every time, but it is shown only when remember_password is
        // set; otherwise the field is emptied.
        String password = SessionHandler.readPassword();
        if (rememberPassword) {
            mHolder.password.setText(password);
            mHolder.password.setSelection(password.length());
        }else{
            mHolder.password.setText("");
        }
        loadImageLogo();

        mHolder.tv_version_name.setOnClickListener(view -> versionNameClick(view));

        loadSupportShopList();
    }

    private void loadSupportShopList() {
        ConfigShop currentShop = ConfigShopManager.currentShop();
        // The shop row starts hidden and is shown with the shop's name only when ConfigShopManager
        // has a current shop.
        mHolder.ll_shop_name.setVisibility(View.GONE);
        if(currentShop != null){
            mHolder.ll_shop_name.setVisibility(View.VISIBLE);
            mHolder.tv_shop_name.setText(currentShop.getShopName());
        }

        // The row, the name and the arrow all open the same shop picker.
        mHolder.ll_shop_name.setOnClickListener(view -> onViewShopNameClick(view));
        mHolder.tv_shop_name.setOnClickListener(view -> onViewShopNameClick(view));
        mHolder.tv_shop_name_arrow.setOnClickListener(view -> onViewShopNameClick(view));

        ConfigShopManager.addOnConfigChangedCallback(onConfigShopChangedCallback);
    }

    public void onViewShopNameClick(View view) {
        ConfigShopManager.select(getExActivity(), mHolder.ll_shop_name, onConfigShopChangedCallback);
    }

    private Map<String, Object> versionNameClickStats = new HashMap<>();

    /**
     * Counts rapid taps on the version label in versionNameClickStats. Each tap reads the stored
     * count before incrementing it, so the check sees 11 on the twelfth tap of a burst. For
     * example, taps 1 to 12 read 0 to 11, and tap 12 fires versionNameClickMoreThan10.
     */
    final void versionNameClick(View view) {
        String continuousClickCntKey = "continuousClickCnt";
        String lastClickMillsKey = "lastClickMills";
        Integer continuousClickCnt = (Integer) versionNameClickStats.get(continuousClickCntKey);
        Long lastClickMills = (Long) versionNameClickStats.get(lastClickMillsKey);
        Long currentMills = System.currentTimeMillis();
        if(continuousClickCnt == null) continuousClickCnt=0;
        //连续两击间隔大于1秒钟都认为不是连续击打
        if(lastClickMills == null || currentMills - lastClickMills > 1000){
            continuousClickCnt=0;
        }
        if(continuousClickCnt > 10){
            versionNameClickMoreThan10();
            //进行下一次
            continuousClickCnt = -1;
        }
        versionNameClickStats.put(continuousClickCntKey, continuousClickCnt+1);
        versionNameClickStats.put(lastClickMillsKey, currentMills);
    }

    private void versionNameClickMoreThan10() {
        // The simulated ringing broadcast is sent only in the booking variant; other builds ignore
        // the taps.
        if (UtilPackage.isBooking()) {
            //10秒后模拟一个来电，用于测试来电弹屏功能
            AlertUtil.toast("10秒后模拟10000000000来电");
            ExApplication.postDelayed(()-> CallListenReceiver.broadcast(getApplicationContext(), CallListenReceiver.CallState.RINGING, "10000000000"),10000);
        }
    }

    @Override
    protected void onResumeFirst() {
        super.onResumeFirst();
        // The 500 ms delay lets the screen settle before focus moves to the password field. This
        // happens only when mOperatorID has already been read by refreshUI.
        ExApplication.postDelayed(()->{
            //操作员编号以入过，将焦点定位到密码
            if(StringUtil.isNotEmpty(mOperatorID)) {
                mHolder.password.requestFocus();
            }
        }, 500);
    }

    private void onServiceAndAgreementAuthed() {
        // Tells the application first, then runs this screen's own start-up steps.
        ExApplication.get().onPermissionGrant();
        onPermissionGrant();
    }

    public boolean rememberPassword() {
        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        // Defaults to false, so the password is hidden until the box has been checked once.
        return sp.getBoolean("remember_password", false);
    }

    public void loadImageLogo() {
        // The logo comes from the current server base URL with LogoV1.png appended, so it changes
        // whenever the server address does.
        String logoUrl = ServerAddressUtils.getServerBaseURL() + "LogoV1.png";
        ImageLoader.load(logoUrl, (bitmap -> {
            // Null or recycled bitmaps are ignored and the logo view keeps its previous
            // visibility.
            if (bitmap == null || bitmap.isRecycled()) return;
            mHolder.img_logo.setVisibility(View.VISIBLE);
            mHolder.img_logo.setImageBitmap(bitmap);
        }));
    }

    private void onPermissionGrant() {
        //检测更新
        UpdateVersionHandler.checkAndUpdate(getExActivity());

        // refreshUI runs in this callback whether or not the upgrade succeeded, because the
        // success flag is not checked.
        ConfigShopManager.upgrade(success -> {
            //打印文件
            ConfigShopManager.printDataDataFiles();

            refreshUI();
        });

        //上报设备到主机
        IOrderDefaultHost.checkIn(this);
    }

    @Override
    public void onBackPressed() {
        // The dialog's confirm action exits the app immediately; it is built with the cancelable
        // argument set to true.
        AlertUtil.alert(this, "确定要退出" + RUtils.getString(R.string.app_name)+"吗？", (dialog, which)-> ExitAppUtil.exitAppImmediately(getExActivity()), true);
    }

    private void onPermissionGrantFailure() {
        // Built with both flags set to false, and its only action exits the app.
        AlertUtil.alert(this, "授权失败", "部分权限授权失败\n请退出后重试\n如果还是不行请安装后重试", (dialog, which)-> ExitAppUtil.exitAppImmediately(getExActivity()), false, false);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.login_btn) {
            onLoginBtnClicked();
        }else if(v.getId() == R.id.top_bar_right_more_btn) {
            mLoginMoreItemHandler.showRightMorePopupMenu(v);
        }
    }

    private void onLoginBtnClicked() {
        final String operator_id = mHolder.operator_id.getText().toString();
        final String password = mHolder.password.getText().toString();
        // String.matches must cover the whole input, so only exactly four digits pass. For
        // example, "0123" passes, while "123" and "12345" get the format error.
        if(!operator_id.matches("[0-9]{4,4}")) {
            alert("员工编号格式错误");
            return;
        }
        new AsyncTask<Integer, Void, HttpResult<String>>(){

            @Override
            protected void onPreExecute() {
                showProgressDialog("登录中...");
            }

            @Override
            protected HttpResult<String> doInBackground(Integer... params) {
                return HttpAccess.login(operator_id, password);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                closeProgressDialog(); //关闭登录等待对话框
                // HTTP success does not mean the login was accepted; that is decided by
                // head.Result below.
                if(result.isSuccess()) {
                    // Post-login housekeeping runs as soon as the HTTP call succeeds, before
                    // head.Result is checked.
                    onLoginSuccess();
                    String document = result.getData();
                    XMLHead head = XMLHead.parse(document);
                    // Only "1" counts as a valid login. ResultMsg carries the user name on success
                    // and the error text otherwise.
                    if ("1".equals(head.Result)) {
                        Session session = new Session();
                        session.operatorID = operator_id;
                        session.pwd = password;
                        session.usrName = head.ResultMsg;
                        // The stored session holds the operator ID and password that
                        // SessionHandler.readOperatorID and readPassword return on the next
                        // refresh.
                        SessionHandler.storeSession(session);
                        intoHomeActivity();
                    } else {
                        closeProgressDialog(); //关闭登录等待对话框
                        alert(head.ResultMsg);
                    }
                }else{
                    closeProgressDialog(); //关闭登录等待对话框
                    alert(result.getMsg());
                }
            }
        }.execute(0);
    }

    /**
     * 登录成功后的处理工作
     */
    private void onLoginSuccess() {
        // Runs once per successful HTTP login, on the main thread in onPostExecute. The deleteOld
        // calls take a count of days: 60 for payment and reserve records, and 1 for pre-order
        // check data.
        TakeDishManager.init();

        //配置AppHelper
        configAppHelper();

        //删除60天前的支付流水记录
        PayTrade.deleteOld(60);

        //删除60天前的订平台餐数据
        ReserveHandler.deleteOld(60);

        //删除1天前的审核入场数据
        PreOrderChecker.deleteOld(1);
    }

    private void intoHomeActivity() {
        // The login screen stays alive after the home screen starts. It is finished 1000 ms later,
        // and only if it is not already finishing, so the transition animation can play.
        IOrderHomeActivity.into(getExActivity(), (v)-> {
            ActivityAnimationSwitcherUtils.start(getExActivity());
            ExApplication.postDelayed(()->{
                if(!isFinishing()) {
                    finish();//finish当前登录窗口
                }
            }, 1000);
        });
    }

    /**
     * Called with the outcome of a server address change. The logo is always reloaded from the new
     * base URL, while system parameters are synced only when result is true.
     */
    public void onSettingServerAddress(Boolean result) {
        loadImageLogo();

        if(result) {
            DbIdentifierUtils.syncSystemParam();
        }
    }

    /**
     * Widget references filled by ViewHolderUtils.initViewHolder in onCreate.
     */
    public static class Holder implements ViewHolder {
        public EditText operator_id;
        public EditText password;
        public TextView login_btn;
        public TextView mac_id;
        public TextView tv_version_name;
        public CheckBox cb_remember_password;
        public ImageView img_logo;

        public View ll_shop_name;
        public TextView tv_shop_name;
        public View tv_shop_name_arrow;

    }

    public static void configAppHelper() {
        // The empty callback means the outcome is ignored; the task itself retries until
        // configuration succeeds.
        new ConfigTask((success)->{

        }).execute();
    }

    /**
     * 设置AppHelper导航信息
     *
     */
    private static AppHelperConfig getAppHelperConfig() {
        AppHelperConfig config = new AppHelperConfig();
        String serverAddress = ServerAddressUtils.getSettingServerAddress();
        String serverPort = ServerAddressUtils.getServerPort();

        //serverPort转int
        int serverPortInt = 8100;
        // Any parse failure of the configured port, including a null or empty string, keeps the
        // 8100 default.
        try { serverPortInt = Integer.parseInt(serverPort); } catch (Exception e){}

        config.setPingServerHost(serverAddress);
        config.setPingServerPort(serverPortInt);

        // Internet reachability is probed against the configured access URL on fixed port 80,
        // separately from the shop server ping.
        config.setPingInternetHost(ServerAddressUtils.getInternetAccessUrl());
        config.setPingInternetPort(80);

        return config;
    }

    static class ConfigTask extends AsyncTask<Void, Void, Boolean> {

        UtilCallback<Boolean> callback;
        public ConfigTask(UtilCallback<Boolean> callback) {
            this.callback = callback;
        }

        /**
         * 配置AppHelper，失败时每3秒重试直到成功
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            AppHelperConfig config = getAppHelperConfig();
            // The loop exits only when AppHelper.config returns true, with a 3000 ms sleep between
            // tries. The task's thread stays here until then, and true is the only value it
            // returns.
            while(!AppHelper.config(config)){
                Log.d("AppHelperConfig", "config failed");
                ThreadUtil.sleep(3000);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Delivered on the main thread after the loop ends, so the callback always receives
            // true.
            callback.callback(success);
        }
    }

}
