/*
 * Runs a dialog for finding a member card customer by typed keyword or scanned QR code, showing
 * the match and then handing it to a caller-supplied InputCallback for payment or binding. A
 * search runs in an HttpAsyncTask and its results flow into onLoadVipCustomer: no result gives an
 * alert, several results open a picker list, and one result is either shown in the member panel
 * or, after a QR scan, confirmed at once. The Builder writes fields that onCreate reads, so every
 * setter must run before show(). The callback must be set before any search or button press.
 */
package com.telnevex.iorder.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.dialog.AbDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.ReturnCode;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilReadYHKNumber;
import com.telnevex.iorder.ui.handler.QRCodeScanHandler;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectVipCustomerDialog extends AbDialog

        implements DialogInterface.OnCancelListener {

    private VipCustomer customer;

    private InputCallback callback;

    /**
     * Holds the password part of the last scanned code; it stays null for a manual search and is
     * passed unchanged to InputCallback.callback.
     */
    private String scanPwd = null;

    private String mBtnConfirmText = "支付";

    private boolean mShowBindBtn = true, mShowInputAmount = true;

    private BigDecimal payAmount;

    /**
     * mAction is set just before each InputCallback.callback call, so the callback can ask
     * isPayAction or isBindAction which button fired it.
     */
    private String mTitleText = "会员卡支付", mAction = "pay";

    private Holder mHolder;

    private ExActivity activity;

    public SelectVipCustomerDialog(ExActivity ctx, int theme) {
        super(ctx, theme);
        this.activity = ctx;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.iorder_pay_in_member_card_dialog);

        // The on_..._click methods below match the names of the @VInjectClick fields in Holder.
        mHolder = InjectHandler.init(this, Holder.class);

        // These values come from the Builder, so changing them after show() has no effect until a
        // member is loaded, when title and confirm text are applied again.
        mHolder.title.setText(mTitleText);
        mHolder.btn_confirm.setText(mBtnConfirmText);
        mHolder.btn_bind.setVisibility(mShowBindBtn ? View.VISIBLE : View.GONE);
        mHolder.rl_input_amount.setVisibility(mShowInputAmount ? View.VISIBLE : View.GONE);
        setOnCancelListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        int width = ViewUtils.dp2px(500);
        // Runs on every start, so the 500dp width is applied again whenever the dialog reappears.
        DialogUtils.setWidth(this, width, 1);
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    private void onLoadVipCustomer(List<VipCustomer> vipCustomers, boolean isQrCodeScan) {

        if (vipCustomers == null || vipCustomers.isEmpty()) {
            AlertUtil.alert(activity, "没有结果.");
        } else {

            // With several matches even a QR scan goes through the picker and is not confirmed
            // automatically. Only a single QR match skips the member panel and fires the pay
            // callback directly.
            if (vipCustomers.size() > 1) {
                //列表显示选择
                selectVipCustomer(vipCustomers);
            } else if (isQrCodeScan) {
                customer = vipCustomers.get(0);
                on_btn_confirm_click();
            } else {
                onLoadVipCustomer(vipCustomers.get(0));
            }
        }
    }

    /**
     * 一个号码对应多个会员
     */
    private void selectVipCustomer(List<VipCustomer> vipCustomers) {

        // For example, 8 matches give 5 rows plus a red footer. Row positions equal list indexes
        // because the rows are the first five customers in order and the footer is added as not
        // selectable.
        int maxShow = 5;
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < vipCustomers.size() && items.size() < maxShow; i++) {
            VipCustomer vipCustomer = vipCustomers.get(i);
            Map<String, Object> dataMap = new LinkedHashMap<>();
            dataMap.put("nickname", vipCustomer.XM);
            dataMap.put("telephone", vipCustomer.SJH);
            dataMap.put("card", vipCustomer.KH);
            dataMap.put("create_time", vipCustomer.QYSJ);

            String sex = vipCustomer.XB;
            String show = "";
            // Maps the stored sex value to a title, so any other value, including null, shows an
            // empty string.
            if ("男".equals(sex)) {
                show = "先生";
            } else if ("女".equals(sex)) {
                show = "女士";
            }
            dataMap.put("sex", show);

            items.add(dataMap);
        }

        ListView listView = new ListView(activity);
        listView.setAdapter(new SimpleAdapter(activity, items, R.layout.iorder_select_card_item, new String[]{"nickname", "telephone", "card", "create_time", "sex"}, new int[]{R.id.tv_nickname, R.id.tv_telephone, R.id.tv_card, R.id.tv_create_time, R.id.tv_sex}));
        if (vipCustomers.size() > 5) {
            TextView tvTip = new TextView(activity);
            tvTip.setTextSize(15);
            int inPadding = ViewUtils.getDipPx(activity.getResources(), 8);
            tvTip.setPadding(inPadding, inPadding, inPadding, inPadding);
            tvTip.setTextColor(Color.RED);
            tvTip.setText("请悉知：查询到超过5个会员卡，其他并未展示");
            listView.addFooterView(tvTip, null, false);
        }

        AlertDialog myDialog = AlertDialog.createBuilder(activity)

                .setTitle("查询到多个会员，请选择").setView(listView).setPositiveButton("取消", (dialog, which) -> {
                    // The dialog's only button is labelled cancel and just closes the picker; no
                    // member is chosen and the main dialog stays as it was.
                    DialogUtils.cancel(dialog);
                }).setCancelable(false).show();

        //选择会员
        listView.setOnItemClickListener((parent, view, position, id) -> {
            DialogUtils.cancel(myDialog);
            // Goes through the single-member path, so the customer is shown in the panel and not
            // confirmed even when the search came from a scan.
            onLoadVipCustomer(vipCustomers.get(position));
        });

    }

    private void onLoadVipCustomer(VipCustomer vipCustomer) {
        // Stored before the callback runs, so confirm and bind work even if an overridden
        // onLoadVipCustomer never calls back to fill the panel.
        this.customer = vipCustomer;

        callback.onLoadVipCustomer(this, vipCustomer, v -> {

            //设置会员信息
            mHolder.ll_member_info.setVisibility(View.VISIBLE);

            {
                // The amount line is hidden first and only shown when a due amount exists. The
                // input is cleared so its hint shows the due amount, and getInputPayAmount falls
                // back to that amount while the field stays empty.
                mHolder.tv_pay_amount.setVisibility(View.GONE);
                if (payAmount != null) {

                    mHolder.tv_pay_amount.setVisibility(View.VISIBLE);
                    mHolder.tv_pay_amount.setText("应付金额：" + BigDecimalDisplay.toYuan(payAmount));

                    //可实际支付修改
                    mHolder.et_pay_amount.setText("");
                    mHolder.et_pay_amount.setHint(BigDecimalDisplay.toString(payAmount));

                }
            }

            mHolder.tv_member_name.setText("会员名字：" + vipCustomer.XM);
            mHolder.tv_member_group.setText("会员类型：" + vipCustomer.KLX);
            mHolder.tv_member_card.setText("会员卡号：" + vipCustomer.KH);
            mHolder.tv_member_phone.setText("手机号码：" + vipCustomer.SJH);
            // Balance and points come from the loaded customer record; the points value is shown
            // as is with a suffix.
            mHolder.tv_member_balance.setText("储值余额：" + BigDecimalDisplay.toYuan(vipCustomer.getBalance()));
            mHolder.tv_member_credit.setText("剩余积分：" + vipCustomer.JF + "分");

            mHolder.title.setText(mTitleText);
            mHolder.btn_confirm.setText(mBtnConfirmText);

            mHolder.btn_confirm.setEnabled(true);
            mHolder.btn_bind.setEnabled(true);
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    public void on_btn_search_click() {
        String key = mHolder.et_keyword.getText().toString().trim();
        // Clears any password left from an earlier scan so a typed search never sends it.
        scanPwd = null;
        searchVipCustomer(key, false);
    }

    private void searchVipCustomer(String key, boolean isQrCodeScan) {

        new HttpAsyncTask<String, Void, List<VipCustomer>>(activity) {

            @Override
            protected HttpResult<List<VipCustomer>> doInBackground() {

                String param = firstParam();
                Session session = SessionHandler.readSession();
                try {
                    // An IllegalAccessException from the lookup is turned into a result with
                    // return code -1 and the exception message. Only onSuccess passes the list on.
                    List<VipCustomer> vipCustomers = UtilReadYHKNumber.searchVipCustomer(session, param);
                    return new HttpResult<>(vipCustomers);
                } catch (IllegalAccessException e) {
                    return new HttpResult<>(new ReturnCode(-1, e.getMessage()));
                }
            }

            @Override
            protected void onSuccess(List<VipCustomer> vipCustomers) {
                onLoadVipCustomer(vipCustomers, isQrCodeScan);
            }
        }.setProgressMsg("搜索中...").execute(key);

    }

    public void on_btn_close_click() {
        DialogUtils.cancel(this);
    }

    public void on_btn_confirm_click() {

        if (customer == null) {
            AlertUtil.toast(activity, "请选择会员");
            return;
        }

        // Set before the callback so isPayAction is true while it runs.
        mAction = "pay";
        callback.callback(this, customer, scanPwd);
    }

    public void on_btn_bind_click() {

        if (customer == null) {
            AlertUtil.toast(activity, "请选择会员");
            return;
        }

        mAction = "bind";
        callback.callback(this, customer, scanPwd);
    }

    public void on_btn_barcode_click() {
        QRCodeScanHandler.scan(activity, result -> {
            String inputKey = result;
            scanPwd = null;
            // For example "12345-6789" searches key "12345" with password "6789". With limit -1,
            // "a-b-c" uses only "a" and "b", and "a-" gives an empty password instead of null.
            if (result.contains("-")) {
                String[] resultArr = result.split("-", -1);
                inputKey = resultArr[0];
                scanPwd = resultArr[1];
            }

            searchVipCustomer(inputKey, true);
        });
    }

    public boolean isPayAction() {
        return "pay".equals(mAction);
    }

    public boolean isBindAction() {
        return "bind".equals(mAction);
    }

    /**
     * Returns the typed amount, or payAmount (which may be null) when the field is blank. Text
     * that is not a number makes the BigDecimal constructor throw NumberFormatException.
     */
    public BigDecimal getInputPayAmount() {
        String amountStr = mHolder.et_pay_amount.getText().toString().trim();
        BigDecimal inputPayAmount;
        if (StringUtil.isEmpty(amountStr)) {
            inputPayAmount = payAmount;
        } else {
            inputPayAmount = new BigDecimal(amountStr);
        }
        return inputPayAmount;
    }

    /**
     * Views are filled by InjectHandler.init in onCreate; the click-marked fields pair with the
     * public click methods of the same name.
     */
    public static class Holder implements VHolder {

        @VInjectClick
        public View btn_close;
        @VInjectClick
        public View btn_search;
        @VInjectClick
        public View btn_barcode;
        @VInjectClick
        public TextView btn_confirm;
        @VInjectClick
        public TextView btn_bind;

        public TextView title;

        public EditText et_keyword;

        public TextView et_pay_amount;

        public TextView tv_pay_amount;
        public View ll_member_info, rl_input_amount;

        public TextView tv_member_name, tv_member_group, tv_member_card, tv_member_phone, tv_member_balance, tv_member_credit;
    }

    public static class Builder {

        /**
         * The dialog is created at once and the setters write its fields directly, which works
         * only because onCreate reads them later, on show().
         */
        private SelectVipCustomerDialog dialog;

        public Builder(ExActivity context, int themeResId) {
            dialog = new SelectVipCustomerDialog(context, themeResId);
        }

        public void show() {
            dialog.show();
        }

        public Builder setPayAmount(BigDecimal payAmount) {
            dialog.payAmount = payAmount;
            return this;
        }

        public Builder setTitleText(String titleText) {
            dialog.mTitleText = titleText;
            return this;
        }

        public Builder setConfirmBtnText(String text) {
            dialog.mBtnConfirmText = text;
            return this;
        }

        public Builder setShowBindBtn(boolean show) {
            dialog.mShowBindBtn = show;
            return this;
        }

        public Builder setShowInputAmount(boolean show) {
            dialog.mShowInputAmount = show;
            return this;
        }

        public Builder setCallback(InputCallback callback) {
            dialog.callback = callback;
            return this;
        }
    }

    /**
     * callback receives the dialog, the chosen customer and the scanned password, or null when
     * none was scanned. The dialog is passed so the callback can read getInputPayAmount and the
     * action type.
     */
    public static abstract class InputCallback {

        public abstract void callback(SelectVipCustomerDialog dialog, VipCustomer vipCustomer, String pwd);

        /**
         * The default continues at once by calling the given callback with null, which fills the
         * member panel. An override can delay that call until extra data is ready, or skip it to
         * leave the panel unchanged.
         */
        public void onLoadVipCustomer(SelectVipCustomerDialog dialog, VipCustomer vipCustomer, final UtilCallback<Void> callback) {
            callback.callback(null);
        }
    }
}
