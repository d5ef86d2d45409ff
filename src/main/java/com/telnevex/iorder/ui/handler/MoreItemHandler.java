/*
 * Shows the activity's "more" menu and sends the chosen entry to a handler that opens a screen,
 * runs another handler, changes the password, or performs a shift handover. On API 23 and above,
 * or outside landscape, it uses an Android PopupMenu and falls back to an item-list dialog when
 * that class cannot be loaded. Both menus show the pending pre-order count from PreOrderChecker in
 * the pre-order label. The password change checks both fields and calls the server on a background
 * task, and on success it writes the new password into the stored Session. Shift handover is
 * reachable only from the popup and runs as a chain: a sold-status confirmation dialog, a local
 * shift ticket print, a server shift call, then delayed steps that finish all activities and
 * reopen login.
 */
package com.telnevex.iorder.ui.handler;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.telnevex.core.activity.AboutActivity;
import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.bean.KeyCharSequence;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dto.PrintTicketType;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.ConsumerSummaryActivity;
import com.telnevex.iorder.ui.IOrderDownloadCode2d;
import com.telnevex.iorder.ui.LoginActivity;
import com.telnevex.iorder.ui.ParamSettingActivity;
import com.telnevex.iorder.ui.SoldOutDishListActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.LocalPrintTicketUtil;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.os.AsyncTask;

public class MoreItemHandler extends BaseHandler {

    /**
     * Each dialog entry is tagged with one of these keys, and the click listener matches on the
     * key rather than on the label, so the pre-order label can carry a count while its key stays
     * fixed.
     */
    private static final String ITEM_KEY_SOLD_STATUS = "sold_status";
    private static final String ITEM_KEY_SOLD_OUT_LIST = "sold_out_list";
    private static final String ITEM_KEY_GET_PRE_BOOK = "get_pre_book";
    private static final String ITEM_KEY_CHANGE_PWD = "change_pwd";
    private static final String ITEM_KEY_RESTAURANT_TYPE = "restaurant_type";
    private static final String ITEM_KEY_PARAMS_SETTING = "params_setting";
    private static final String ITEM_KEY_FEEDBACK = "feedback";
    private static final String ITEM_KEY_DOWNLOAD_2D_CODE = "download_iorder";
    private static final String ITEM_KEY_ABOUT_US = "about_us";

    public MoreItemHandler(ExActivity activity) {
        super(activity);
    }

    /**
     * 显示更多按钮的 弹出菜单
     */
    public void showRightMorePopupMenu(final View view, int screenOrientation) {
        // 低版本横屏或不支持PopupMenu时，使用AlertDialog方式
        if (Build.VERSION.SDK_INT < 23 && Configuration.ORIENTATION_LANDSCAPE == screenOrientation) {
            // The item-list dialog is chosen without trying PopupMenu when the API level is below
            // 23 and the orientation passed in is landscape.
            showAlertDialogItemsForMore();
        } else {
            try {
                // This probes for PopupMenu at runtime. Only ClassNotFoundException leads to the
                // dialog fallback; any other error from showing the popup is not caught here.
                Class.forName("android.widget.PopupMenu");
                showPopupMenuForMore(view);
            } catch (ClassNotFoundException e) {
                showAlertDialogItemsForMore();
            }
        }
    }

    /**
     * 使用对话框列表显示更多
     */
    private void showAlertDialogItemsForMore() {
        // 显示预点单的数量
        final Integer preOrderCount = PreOrderChecker.getInstance(activity).getPreOrderCount();
        // The count appears in parentheses only when it is positive. For example, a count of 3
        // gives "查预点单(3)" and a count of 0 gives the bare label.
        final String preOrderLabel;
        if (preOrderCount > 0) preOrderLabel = "查预点单(" + preOrderCount + ")";
        else preOrderLabel = "查预点单";
        // The array is final so the anonymous listener can index it, and its order is the order
        // the rows are displayed in.
        final KeyCharSequence[] items;
        items = new KeyCharSequence[]{
                new KeyCharSequence(ITEM_KEY_SOLD_STATUS, "结算情况"),
                new KeyCharSequence(ITEM_KEY_SOLD_OUT_LIST, "沽清菜式"),
                new KeyCharSequence(ITEM_KEY_GET_PRE_BOOK, preOrderLabel),
                new KeyCharSequence(ITEM_KEY_CHANGE_PWD, "修改密码"),
                new KeyCharSequence(ITEM_KEY_RESTAURANT_TYPE, "餐厅类型"),
                new KeyCharSequence(ITEM_KEY_PARAMS_SETTING, "参数设置"),
                new KeyCharSequence(ITEM_KEY_FEEDBACK, "反馈建议"),
                new KeyCharSequence(ITEM_KEY_ABOUT_US, "关于我们"),
        };
        // The 取消 button's listener is empty, so that button runs no handler.
        AlertDialog.createBuilder(activity).setTitle("请选择").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position in items, so it selects the matching
                // KeyCharSequence, and the key comparisons below decide the action.
                KeyCharSequence kcs = items[which];
                if (ITEM_KEY_SOLD_STATUS.equals(kcs.getKey())) {
                    onSoldStatusClicked();
                } else if (ITEM_KEY_SOLD_OUT_LIST.equals(kcs.getKey())) {
                    onGuqingDishClicked();
                } else if (ITEM_KEY_GET_PRE_BOOK.equals(kcs.getKey())) {
                    onGetPreBookClicked();
                } else if (ITEM_KEY_CHANGE_PWD.equals(kcs.getKey())) {
                    onModifyPasswordClicked();
                } else if (ITEM_KEY_RESTAURANT_TYPE.equals(kcs.getKey())) {
                    onSelectRestaurantTypeClicked();
                } else if (ITEM_KEY_PARAMS_SETTING.equals(kcs.getKey())) {
                    onParameterSettingClicked();
                } else if (ITEM_KEY_FEEDBACK.equals(kcs.getKey())) {
                    onFeedbackItemClicked();
                } else if (ITEM_KEY_DOWNLOAD_2D_CODE.equals(kcs.getKey())) {
                    onDownload2dCodeClicked();
                } else if (ITEM_KEY_ABOUT_US.equals(kcs.getKey())) {
                    AboutActivity.into(activity);
                }
            }
        }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * ActivityAnimationSwitcherUtils.start is called right after startActivity to apply the screen
     * transition to the settings screen.
     */
    private void onParameterSettingClicked() {
        Intent intent = new Intent();
        intent.setClass(activity, ParamSettingActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    private void onSelectRestaurantTypeClicked() {
        CheckAndSelectIOrderModelHandler.show(activity);
    }

    /**
     * 修改密码
     */
    private void onModifyPasswordClicked() {
        // Inflates the two-field layout: edit holds the new password and edit1 holds its
        // confirmation.
        View view = View.inflate(activity, R.layout.iorder_modify_password, null);
        final EditText newPasswordEdit = (EditText) view.findViewById(R.id.edit);
        final EditText confirmPasswordEdit = (EditText) view.findViewById(R.id.edit1);

        AlertDialog.createBuilder(activity).setTitle("修改密码").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The dialog goes to MakeNotCancelDialog before validation, and to
                // MakeCanCancelDialog only after the task has started, so the two early returns
                // below skip that second call.
                DialogUtils.MakeNotCancelDialog(dialog);
                // The input is trimmed, so an entry made only of spaces counts as empty, and
                // leading or trailing spaces are never sent.
                final String value = newPasswordEdit.getText().toString().trim();
                if (StringUtil.isEmpty(value)) {
                    activity.alert("密码不能为空");
                    return;
                }

                String rePwd = confirmPasswordEdit.getText().toString().trim();
                // Both trimmed values must match exactly, case included, before any request is
                // made.
                if (!value.equals(rePwd)) {
                    activity.alert("两次输入密码不一致");
                    return;
                }
                // The password goes in as the single execute argument and is read back as
                // params[0]. The progress dialog opened in onPreExecute is closed first in
                // onPostExecute, whatever the outcome.
                new com.telnevex.os.AsyncTask<String, String, HttpResult<String>>() {
                    @Override
                    protected void onPreExecute() {
                        activity.showProgressDialog("修改中...");
                    }

                    @Override
                    protected HttpResult<String> doInBackground(String... params) {
                        String value = params[0];
                        return HttpAccess.changePassword(value);
                    }

                    @Override
                    protected void onPostExecute(HttpResult<String> result) {
                        activity.closeProgressDialog();
                        // Success has two levels: the HTTP result, then the parsed XMLHead. A
                        // transport failure shows result.getMsg(), and a rejected request shows
                        // the server's ResultMsg.
                        if (result.isSuccess()) {
                            XMLHead head = XMLHead.parse(result.getData());
                            if (head.isSuccess()) {

                                // 更新会话中保存的密码
                                Session session = SessionHandler.readSession();
                                // The whole session is read, only pwd is replaced, and it is
                                // stored back. This happens only after the server accepts the
                                // change, so a failed change leaves the saved password as it was.
                                session.pwd = value;
                                SessionHandler.storeSession(session);

                                activity.alert(head.ResultMsg);
                            } else {
                                activity.alert(head.ResultMsg);
                            }
                        } else {
                            activity.alert(result.getMsg());
                        }
                    }
                }.execute(value);
                DialogUtils.MakeCanCancelDialog(dialog);
            }
        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling also calls MakeCanCancelDialog, matching the path taken after a
                // request starts.
                DialogUtils.MakeCanCancelDialog(dialog);
            }
        }).setCancelable(false)
                .show();
    }

    /**
     * 使用PopupMenu显示更多
     */
    private void showPopupMenuForMore(View view) {
        // The popup is themed through a ContextThemeWrapper. The menu resource depends on
        // UtilPackage.isIOrder(), and whichever one is inflated must contain item_10, because its
        // title is set below without a null check.
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(activity, R.style.IOrderPopupMenuStyle), view);
        final int layoutId;
        if (UtilPackage.isIOrder()) {
            layoutId = R.menu.iorder_main_menu;
        } else {
            layoutId = R.menu.main_menu_all;
        }

        popup.getMenuInflater().inflate(layoutId, popup.getMenu());

        // 显示预点单的数量
        MenuItem item_10 = popup.getMenu().findItem(R.id.item_10);
        Integer preOrderCount = PreOrderChecker.getInstance(activity).getPreOrderCount();
        if (preOrderCount > 0) item_10.setTitle("查预点单(" + preOrderCount + ")");
        else item_10.setTitle("查预点单");

        // Items are matched by resource id. An id with no branch does nothing but is still
        // reported as handled, because true is returned for every item. item_00 starts the shift
        // handover at its confirmation phase.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.item_01) {
                    onSoldStatusClicked();
                } else if (item.getItemId() == R.id.item_0) {
                    onGuqingDishClicked();
                } else if (item.getItemId() == R.id.item_10) {
                    onGetPreBookClicked();
                } else if (item.getItemId() == R.id.item_1) {
                    onModifyPasswordClicked();
                } else if (item.getItemId() == R.id.item_20) {
                    onSelectRestaurantTypeClicked();
                } else if (item.getItemId() == R.id.item_2) {
                    onParameterSettingClicked();
                } else if (item.getItemId() == R.id.item_3) {
                    onFeedbackItemClicked();
                } else if (item.getItemId() == R.id.item_4) {
                    onDownload2dCodeClicked();
                } else if (item.getItemId() == R.id.item_5) {
                    AboutActivity.into(activity);
                } else if (item.getItemId() == R.id.item_00) {
                    onShiftItemClicked(false);
                } else if (item.getItemId() == R.id.item_30) {
                    ConsumerSummaryActivity.into(activity);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Shift handover runs in two phases. With false, it shows the sold-status confirmation; that
     * callback cancels the dialog it receives and re-enters with true. With true, it prints the
     * shift ticket and then calls the server.
     */
    private void onShiftItemClicked(boolean doPrint) {
        if (!doPrint) {
            IOrderSoldStatusHandler.execute(activity, "结算情况-交班时确认", "确认交班", new UtilCallback() {
                @Override
                public void callback(Object param) {
                    DialogUtils.cancel((DialogInterface) param);
                    onShiftItemClicked(true);
                }
            });
        } else {
            // The server shift call starts only from this print callback, so it runs after
            // LocalPrintTicketUtil reports back. The string the callback receives is ignored.
            LocalPrintTicketUtil.print(activity, PrintTicketType.SHIFT, null, new UtilCallback<String>() {
                @Override
                public void callback(String added) {
                    onPrintedShiftSuccess();
                }

                private void onPrintedShiftSuccess() {
                    new AsyncTask<Void, Void, HttpResult<String>>() {
                        private AbProgressDialog mProgressDialog;

                        @Override
                        protected void onPreExecute() {
                            mProgressDialog = AbProgressDialog.show(activity, "", "正在交班...");
                        }

                        @Override
                        protected HttpResult<String> doInBackground(Void... aVoid) {
                            return HttpAccess.shift();
                        }

                        @Override
                        protected void onPostExecute(HttpResult<String> httpResult) {
                            // The progress dialog is closed before the result is examined. There
                            // are four outcomes, each shown as a toast: transport failure, empty
                            // body, rejection, and success. Only success goes on to
                            // onShiftSuccess.
                            if (mProgressDialog != null) mProgressDialog.cancel();
                            if (httpResult.isSuccess()) {
                                String data = httpResult.getData();
                                if (StringUtil.isNotEmpty(data)) {
                                    XMLHeadV2 result = XMLHeadV2.parse(data);
                                    if (result.isSuccess()) {
                                        AlertUtil.toast(result.ResultMsg);
                                        onShiftSuccess();
                                    } else {
                                        AlertUtil.toast(result.ResultMsg);
                                    }
                                } else {
                                    AlertUtil.toast("服务器返回空");
                                }
                            } else {
                                AlertUtil.toast(httpResult.getMsg());
                            }
                        }
                    }.execute();
                }

                private void onShiftSuccess() {
                    // After 200 ms every activity is finished; intoLoginActivity then waits
                    // another 200 ms before starting LoginActivity. So login opens about 400 ms
                    // after the server confirms the shift.
                    ExApplication.get().uiHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ExitActivity.finishAllActivity(null);
                            intoLoginActivity();
                        }
                    }, 200);
                }

                private void intoLoginActivity() {
                    ExApplication.get().uiHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The login screen is started from the handler's own activity as its
                            // context.
                            Intent intent = new Intent();
                            intent.setClass(activity, LoginActivity.class);
                            activity.startActivity(intent);
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * 结算情况
     */
    private void onSoldStatusClicked() {
        // Shows the sold-status view alone, with no confirmation callback, unlike the shift path,
        // which passes a title, a button label and a callback.
        IOrderSoldStatusHandler.execute(activity);
    }

    private void onGuqingDishClicked() {
        SoldOutDishListActivity.into(activity);
    }

    /**
     * 查预点单
     */
    private void onGetPreBookClicked() {
        PreBookTicketHandler.execute(activity);
    }

    /**
     * iOrder扫描下载的时候生成二维码
     */
    public void onDownload2dCodeClicked() {
        Intent intent = new Intent();
        // The download link is the server base URL with a fixed path appended. It is passed under
        // the "url" extra to IOrderDownloadCode2d.
        String serverUrl = ServerAddressUtils.getServerBaseURL() + "apk/i.apk#mp.weixin.qq.com";
        intent.putExtra("url", serverUrl);
        intent.setClass(activity, IOrderDownloadCode2d.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    /**
     * TODO 反馈建议
     */
    public void onFeedbackItemClicked() {

    }
}
