/*
 * Offers the login screen's "more" actions, either as a themed PopupMenu or, when that class
 * cannot be loaded, as a list dialog. Both paths pass the chosen entry's visible title to
 * onMoreItemClick, which dispatches by exact string match, so entry titles and the switch labels
 * must stay identical.
 */
package com.telnevex.iorder.ui.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.PopupMenu;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.config.Config;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.tool.ServiceAgreementPrivacyPolicy;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.UtilPackage;

import java.util.ArrayList;
import java.util.List;

public class LoginMoreItemHandler extends BaseHandler {
    public LoginMoreItemHandler(ExActivity activity) {
        super(activity);
    }

    public void showRightMorePopupMenu(View view) {
        // Fall back to a plain dialog where PopupMenu is not available
        try {
            // Class.forName throws ClassNotFoundException when the platform lacks PopupMenu, and
            // that exception alone selects the dialog path.
            Class.forName("android.widget.PopupMenu");
            showPopupMenuForMore(view);
        } catch (ClassNotFoundException e) {
            showAlertDialogItemsForMore();
        }
    }

    private void showAlertDialogItemsForMore() {
        // The list keeps the titles so the dialog's click index maps back to the same text the
        // popup path dispatches; insertion order is display order.
        final List<String> listItems = new ArrayList<>();
        listItems.add("设置服务器");
        listItems.add("显示设备信息");
        // Only phone builds get the agreement entry.
        if (UtilPackage.isPhoneApp()) {
            listItems.add("服务协议和隐私政策");
        }
        AlertDialog.createBuilder(activity)
                .setTitle("请选择")
                .setItems(listItems.toArray(new String[]{}), (dialog, which) -> {
                    onMoreItemClick(listItems.get(which));
                })
                .setPositiveButton("取消", (dialog, which) -> {
                })
                .show();
    }

    private void showPopupMenuForMore(View view) {
        // Wrapping the activity in the popup style theme styles the menu without changing the
        // activity's own theme.
        Context context = new ContextThemeWrapper(activity, R.style.IOrderPopupMenuStyle);
        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenuInflater().inflate(R.menu.iorder_login_more, popup.getMenu());
        // Entries are removed after inflation, so the resource declares them and only phone builds
        // keep them.
        if (!UtilPackage.isPhoneApp()) {
            popup.getMenu().removeItem(R.id.item_2);
            popup.getMenu().removeItem(R.id.item_3);
        }
        popup.setOnMenuItemClickListener(item -> {
            onMoreItemClick(item.getTitle().toString());
            return true;
        });
        popup.show();
    }

    /**
     * A title matching no case does nothing.
     */
    private void onMoreItemClick(String item) {
        switch (item) {
            case "设置服务器":
                onSetServerAddress();
                break;
            case "显示设备信息":
                onShowDeviceInfo();
                break;
            case "参数设置":
                Intent mIntent = new Intent();
                // The explicit component targets the system settings app's wireless screen;
                // startActivity throws ActivityNotFoundException if the device has no such
                // activity.
                ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                mIntent.setComponent(comp);
                mIntent.setAction("android.intent.action.VIEW");
                activity.startActivity(mIntent);
                break;
            case "服务协议和隐私政策":
                ServiceAgreementPrivacyPolicy.forceShow(activity);
                break;
        }
    }

    private void onSetServerAddress() {
        ServerAddressUtils.onServerSettingBtnClicked(activity);
    }

    private void onShowDeviceInfo() {
        // Metrics come from the application's resources and follow the device ID line as one
        // comma-separated line, e.g. "屏幕:1080x1920,density:3.0,densityDpi:480,...".
        DisplayMetrics dm = ExApplication.get().getResources().getDisplayMetrics();
        StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append("设备ID:").append(Config.Device_ID);
        deviceInfo.append('\n').append("屏幕:").append(dm.widthPixels).append("x").append(dm.heightPixels);
        deviceInfo.append(",").append("density:").append(dm.density);
        deviceInfo.append(",").append("densityDpi:").append(dm.densityDpi);
        deviceInfo.append(",").append("xdpi:").append(dm.xdpi);
        deviceInfo.append(",").append("ydpi:").append(dm.ydpi);
        deviceInfo.append(",").append("scaledDensity:").append(dm.scaledDensity);
        AlertUtil.alert(activity, deviceInfo.toString());
    }
}
