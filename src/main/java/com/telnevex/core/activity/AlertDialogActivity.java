/*
 * Shows a dialog-styled screen whose buttons act according to the integer action extra it was
 * started with. onCreate reads the action and the message view, then init labels the buttons and
 * wires their clicks per action: opening wireless settings, finishing, or calling exitSystem.
 * setHtmlMsg renders HTML into the message view, with images fetched by imgGetter. The back key is
 * swallowed, so only the buttons close the screen.
 */
package com.telnevex.core.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telnevex.core.utils.IOUtils;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.os.AsyncTask;
import com.qualenix.logger.Log;

import java.io.InputStream;

/**
 * 通常的提示信息，如登陆在其他地方，检测到新版本等，通过此Activity显示
 */
public class AlertDialogActivity extends ExActivity {
    // 登陆在其他地方
    public static final int LOGIN_IN_OTHER_PLACE = 1;
    // 检测到新版本
    public static final int CHECKED_NEW_VERSION = 2;

    // 检测到网络状态发生变化，提示用户
    public static final int NETWORK_STATUS_CHANGE = 3;

    // 提示用户新网络可用，提示用户是否打开网络设置界面
    public static final int NETWORK_AVAILABLE = 4;

    // 密码已经被修改
    public static final int YOUR_PASSWORD_ALREADY_MODIFYED = 5;

    private TextView msgView;

    private Integer action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        this.setContentView(getRLayoutID("mjkf_alert_dialog"));

        // A missing extra gives 0, which matches no constant, so both buttons keep their layout
        // text and do nothing when clicked.
        action = this.getIntent().getIntExtra("action", 0);
        msgView = (TextView) findViewById(getRID("alert_dialog_msg"));

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

        init();
    }

    private void init() {
        Button ok = (Button) findViewById(getRID("alert_dialog_ok"));
        Button exit = (Button) findViewById(getRID("alert_dialog_exit"));

        // Only NETWORK_AVAILABLE relabels the buttons; the other actions keep the layout's text.
        switch (action) {
            case LOGIN_IN_OTHER_PLACE:
                break;
            case NETWORK_STATUS_CHANGE:
                break;
            case NETWORK_AVAILABLE:
                ok.setText(getRString("sure"));
                exit.setText(getRString("cancel"));
                break;
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (action) {
                    case NETWORK_STATUS_CHANGE:
                        onPhotoCompressChange();
                        break;
                    case NETWORK_AVAILABLE:
                        // Opens the system wireless settings and closes this screen, so returning
                        // does not land back here.
                        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        finish();
                        break;
                }
            }
        });
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (action) {
                    case LOGIN_IN_OTHER_PLACE:
                        exitSystem();
                        break;
                    case CHECKED_NEW_VERSION:
                    case NETWORK_STATUS_CHANGE:
                        finish();
                        break;
                    case NETWORK_AVAILABLE:
                        finish();
                        break;
                    // Handled like LOGIN_IN_OTHER_PLACE through exitSystem; CHECKED_NEW_VERSION
                    // shares the finish branch with NETWORK_STATUS_CHANGE.
                    case YOUR_PASSWORD_ALREADY_MODIFYED:
                        exitSystem();
                }
            }
        });
    }

    public void setHtmlMsg(String htmlMsg) {
        // Looks the view up again if this runs before onCreate has assigned it.
        if (msgView == null) {
            msgView = (TextView) findViewById(getRID("alert_dialog_msg"));
        }
        // Html reads each img URL through imgGetter while it parses, so the parse runs off the main
        // thread, which may not touch the network, and the text is set on the main thread.
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... voids) {
                return Html.fromHtml(htmlMsg, imgGetter, null);
            }

            @Override
            protected void onPostExecute(Spanned text) {
                msgView.setText(text);
            }
        }.executeInMultiThread();
    }

    /**
     * The confirm button for NETWORK_STATUS_CHANGE just closes the screen.
     */
    private void onPhotoCompressChange() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed for every action, so leaving needs a button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Log.d("Image Path", source);
            // Html calls this for each img tag while parsing, on setHtmlMsg's background thread, so
            // the URL is read there. On any failure the image gets null, and the stream is closed
            // either way.
            InputStream is = null;
            try {
                is = HttpAccess.openUrl(source);//读取图片流
                Drawable d = Drawable.createFromStream(is, "");
                // Html image spans draw inside the drawable's bounds, so the bounds are set to its
                // intrinsic size. A null from createFromStream throws here and ends in the catch.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            } catch (Exception e) {
                return null;
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
    };
}
