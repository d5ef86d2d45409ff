/*
 * Shows the dishes picked for an open bill in a grid, with their total count and amount, lets the
 * customer edit one item, and sends the whole list to the server. into() starts the screen with
 * the bill and VIP customer as extras. onCreate reads them, binds the views and loads the bill's
 * dishes off the UI thread through TakeDishManager; each reload refills the shared list, the
 * adapter and the totals bar. Confirm goes through send_bill_dish_list, which may ask for a card
 * password first, then calls UtilSendDishList with a Session built from the self-service operator
 * settings. mHideProductPrice hides prices in both the totals bar and every grid cell.
 */
package com.telnevex.iorder.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.core.viewinject.VInjectItemClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.UtilClearSelectBillDish;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.Key9Dialog;
import com.telnevex.iorder.dialog.TakeDishDetailDialog;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.handler.CpffSelfServiceTimerHandler;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.ui.handler.TakeDishRemark;
import com.telnevex.iorder.utils.CardFocusUtil;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 已点菜列表页
 */
public class CpffSelfServiceSendDishListActivity extends CpffExActivity {

    /**
     * The extras are stored under the keys "bill" and "vip", which onCreate reads back. The
     * transition animation is applied after startActivity.
     */
    public static void into(final ExActivity activity, OpenBillInfo billInfo, VipCustomer vipCustomer) {
        Intent intent = new Intent();
        intent.putExtra("bill", billInfo);
        intent.putExtra("vip", vipCustomer);
        intent.setClass(activity, CpffSelfServiceSendDishListActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    /**
     * Bound in onCreate by InjectHandler; the annotated fields line up with the on_<field>_click
     * and on_grid_view_item_click methods in this class.
     */
    private Holder mHolder;

    private OpenBillInfo mOpenBillInfo;
    private String mOperatorId;
    private String mOperatorPwd;
    private String mTableNo;

    /**
     * One list instance is shared with the adapter for the life of the screen. Reloads clear and
     * refill it in place, so the adapter's reference never goes stale.
     */
    private List<TakeDishInfo> mTakeDishInfoList;
    private SelfServiceBillDishListAdapter mSelfServiceBillDishListAdapter;
    /**
     * False until onResume reads the setting; read by countTotalStatus and by the adapter's
     * getView.
     */
    private boolean mHideProductPrice = false;
    private VipCustomer mVipCustomer;

    /**
     * Passes a null list, so the dishes are read from the database by bill number only at send
     * time, after any password prompt.
     */
    public static void send_bill_dish_list(final ExActivity activity, final OpenBillInfo mOpenBillInfo, final VipCustomer mVipCustomer, final UtilCallback<String> callback) {
        send_bill_dish_list(activity, mOpenBillInfo, null, mVipCustomer, callback);
    }

    /**
     * When the VIP customer needs a password, sending happens only from the dialog's confirm
     * listener, with the typed text as the card password. Otherwise it happens at once with a null
     * password. A null list selects the overload that reads the dishes from the database.
     */
    public static void send_bill_dish_list(final ExActivity activity, final OpenBillInfo mOpenBillInfo,
                                           final List<TakeDishInfo> list,
                                           final VipCustomer mVipCustomer, final UtilCallback<String> callback) {
        if (mVipCustomer != null && mVipCustomer.needPwd()) {
            new Key9Dialog.Builder(activity, R.style.Theme_CPFF_Light_Dialog)
                    .setTitle("请输入您设置的卡密码")
                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .setConfirmListener(new Key9Dialog.ConfirmBtnClickListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog, String text, String textHint) {
                            // The password dialog is closed before the send starts.
                            dialog.cancel();
                            if (list == null) {
                                onSendDishListBtnClicked(activity, mOpenBillInfo, mVipCustomer, text, callback);
                            } else {
                                onSendDishListBtnClicked(activity, mOpenBillInfo, list, mVipCustomer, text, callback);
                            }

                        }
                    }).show();
        } else {
            if (list == null) {
                onSendDishListBtnClicked(activity, mOpenBillInfo, mVipCustomer, null, callback);
            } else {
                onSendDishListBtnClicked(activity, mOpenBillInfo, list, mVipCustomer, null, callback);
            }
        }


    }

    private static void onSendDishListBtnClicked(final ExActivity activity, final OpenBillInfo mOpenBillInfo, final VipCustomer mVipCustomer, final String vipCardPwd, final UtilCallback<String> callback) {
        // Reads every stored dish row whose billNO matches. A null result becomes an empty list,
        // so the send still runs with no dishes.
        List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "billNO=?", mOpenBillInfo.getBillNO());
        if (list == null) {
            list = new ArrayList<TakeDishInfo>();
        }

        onSendDishListBtnClicked(activity, mOpenBillInfo, list, mVipCustomer, vipCardPwd, callback);
    }

    private static void onSendDishListBtnClicked(final ExActivity activity, final OpenBillInfo mOpenBillInfo, final List<TakeDishInfo> list, final VipCustomer mVipCustomer, final String vipCardPwd, final UtilCallback<String> callback) {
        // These three fixed values are passed to UtilSendDishList unchanged on every send.
        final String billRequest = "";
        final String bcPrice = "0";
        final String xsCount = "1";

        final String billNO = mOpenBillInfo.getBillNO();
        String tableNO = mOpenBillInfo.getTableNO();
        String peopleNumber = mOpenBillInfo.getCustomerNum();
        String reqid = TakeDishManager.getReqId(billNO);

        String operator = CpffSettingFragment.get_cpff_self_service_operator();
        String operatorPwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();

        // The session comes from the self-service operator settings, not from any caller-supplied
        // login.
        Session session = new Session(operator, operatorPwd);

        // Only the card number (KH) is sent; it is null when there is no VIP customer.
        String vipCard = mVipCustomer != null ? mVipCustomer.KH : null;

        UtilSendDishList.execute(activity, session, reqid, list, tableNO, billNO, peopleNumber, billRequest, bcPrice, xsCount, vipCard, vipCardPwd, new UtilCallback<String>() {
            @Override
            public void callback(String result) {
                // A result is treated as success only when it starts with "success:". The rest of
                // the text becomes the message shown to the customer. For example, "success:total
                // 30" shows "total 30".
                String prefix = "success:";

                if (result.startsWith(prefix)) {
                    // Clearing the bill's selection and starting the timer run before the
                    // isFinishing check, so they happen even when the activity is closing.
                    UtilClearSelectBillDish.execute(activity, billNO);

                    // 启动计时器
                    CpffSelfServiceTimerHandler.startTimer();

                    // No dialog is shown on a finishing activity, and in that case the caller's
                    // callback is not called either.
                    if (activity.isFinishing()) {
                        return;
                    }

                    boolean mHideProductPrice = CpffSettingFragment.cpff_self_service_hide_product_price();

                    // In tea mode the caller is notified at once, and refreshBillList is not set.
                    // Otherwise the caller is notified only after the user taps OK, which also
                    // sets refreshBillList.
                    if (!CpffSettingFragment.isSelfServiceTeaMode()) {
                        String msg = mHideProductPrice ? "点菜成功！" : result.replace(prefix, "");
                        AlertUtil.alert(activity, "点菜成功！", msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        CpffSelfServiceActivity.refreshBillList = true;
                                        callback.callback("success");
                                    }
                                }, false, false
                        );
                    } else {
                        callback.callback("success");
                    }
                } else {
                    // On failure the whole result string is shown as the alert text, and the
                    // caller's callback is never called.
                    if (activity.isFinishing()) {
                        return;
                    }
                    AlertUtil.alert(activity, result);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cpff_self_service_send_dish_list);
        // The bill extra is required: tableName is dereferenced below, so a missing bill throws
        // there.
        mOpenBillInfo = getIntent().getParcelableExtra("bill");
        mVipCustomer = (VipCustomer) getIntent().getSerializableExtra("vip");
        mOperatorId = CpffSettingFragment.get_cpff_self_service_operator();
        mOperatorPwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();

        mTableNo = CpffSettingFragment.get_cpff_self_service_table_no();

        mHolder = InjectHandler.init(this, Holder.class);

        mHolder.top_bar_left_title.setText(mOpenBillInfo.tableName + "确认下单");

        // The list must exist before the adapter is built, because the adapter keeps this same
        // reference.
        mTakeDishInfoList = new ArrayList<TakeDishInfo>();
        mSelfServiceBillDishListAdapter = new SelfServiceBillDishListAdapter(this, mTakeDishInfoList);

        mHolder.grid_view.setVisibility(View.VISIBLE);
        mHolder.grid_view.setAdapter(mSelfServiceBillDishListAdapter);

        loadBillDishListInUI();
        // The wait-flag checkbox is hidden on this screen.
        mHolder.wait_flag_cb.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread each time the screen comes back. The grid and totals reflect the new value only
        // on their next reload or redraw.
        mHideProductPrice = CpffSettingFragment.cpff_self_service_hide_product_price();
    }

    /**
     * doInBackground wraps the loaded list in an HttpResult. onSuccess then refills the shared
     * list, redraws the grid and recomputes the totals, with a progress message shown meanwhile.
     */
    private void loadBillDishListInUI() {
        new HttpAsyncTask<Void, Void, List<TakeDishInfo>>(getExActivity()) {
            @Override
            protected HttpResult<List<TakeDishInfo>> doInBackground() {
                return new HttpResult<List<TakeDishInfo>>(loadBillDishList());
            }

            @Override
            protected void onSuccess(List<TakeDishInfo> billDishes) {
                mTakeDishInfoList.clear();
                mTakeDishInfoList.addAll(billDishes);
                mSelfServiceBillDishListAdapter.notifyDataSetChanged();
                // Totals are computed only after the list has been refilled, so they match what
                // the grid shows.
                countTotalStatus();
            }
        }.setProgressMsg("刷新中...").execute();
    }

    private void countTotalStatus() {
        BigDecimal totalCount = getTotalBillDishCount();
        BigDecimal totalAmount = getTotalBillDishAmount();
        mHolder.total_count.setText(BigDecimalDisplay.toString(totalCount));
        mHolder.total_amount.setText(BigDecimalDisplay.toString(totalAmount));

        if (mHideProductPrice) {
            mHolder.cpff_self_service_total_amount_ll.setVisibility(View.GONE);
        } else {
            mHolder.cpff_self_service_total_amount_ll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sums count times price over all listed dishes. For example, 2 × 12.5 plus 1 × 8 gives 33. An
     * empty list gives zero.
     */
    private BigDecimal getTotalBillDishAmount() {
        BigDecimal bigDecimal = BigDecimal.ZERO;
        for (TakeDishInfo mTakeDishInfo : mTakeDishInfoList) {
            bigDecimal = bigDecimal.add(mTakeDishInfo.getCount().multiply(mTakeDishInfo.getPrice()));
        }
        return bigDecimal;
    }

    /**
     * Sums the raw counts, so 2 + 1 gives 3. Fractional counts are kept as they are.
     */
    private BigDecimal getTotalBillDishCount() {
        BigDecimal bigDecimal = BigDecimal.ZERO;
        for (TakeDishInfo mTakeDishInfo : mTakeDishInfoList) {
            bigDecimal = bigDecimal.add(mTakeDishInfo.getCount());
        }
        return bigDecimal;
    }

    private List<TakeDishInfo> loadBillDishList() {
        return TakeDishManager.getTakeDishInfoList(mOpenBillInfo.getBillNO());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and closes the screen with the animation. Other keys first go
        // through CardFocusUtil.clear and then to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            return true;
        } else {
            CardFocusUtil.clear(mHolder.top_bar_left_title, keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    /**
     * The callback runs only on a successful send. For a VIP customer it also closes
     * CpffSelfServiceActivity, then it closes this screen.
     */
    public void on_bottom_confirm_btn_click() {
        send_bill_dish_list(getExActivity(), mOpenBillInfo, mVipCustomer, new UtilCallback<String>() {
            @Override
            public void callback(String s) {
                if (mVipCustomer != null) {
                    ExitActivity.finishActivity(new Class[]{CpffSelfServiceActivity.class});
                }
                finishThis();
            }
        });
    }

    /**
     * position indexes mTakeDishInfoList directly, which is the same list the adapter shows. The
     * dialog cannot be dismissed by touching outside it.
     */
    public void on_grid_view_item_click(final int position) {
        final TakeDishInfo item = mTakeDishInfoList.get(position);

        TakeDishDetailDialog.Builder builder = new TakeDishDetailDialog.Builder(getExActivity())
                .setDishListItem(item)
                .setOpenBillInfo(mOpenBillInfo);

        builder.setShowWaitFlag(false)
                .setTitle("修改(" + item.getName() + ")")
                .setOnOkBtnClickListener(new TakeDishDetailDialog.OnOkBtnClickListener() {
                    @Override
                    public void onOk(Dialog dialog, TakeDishInfo editResult) {
                        // The dialog is locked while the balance is checked. When the balance is
                        // not enough, the method returns here and the dialog stays open.
                        DialogUtils.MakeNotCancelDialog(dialog);

                        boolean isBalanceEnough = true;
                        if (mVipCustomer != null) {
                            // 检查余额
                            isBalanceEnough = mVipCustomer.checkBalance(getExActivity(),
                                    item.getPrice(),
                                    item.getSelectedCount(),
                                    editResult.getPrice(),
                                    editResult.getSelectedCount(), getTotalBillDishAmount());
                        }

                        if (!isBalanceEnough) {
                            return;
                        }

                        // Saves the edit and flags the bill list for refresh. It then unlocks and
                        // closes the dialog and reloads the grid so the totals include the change.
                        TakeDishManager.saveDish(editResult);
                        CpffSelfServiceActivity.refreshBillList = true;

                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                        loadBillDishListInUI();

                    }
                })
                .setOnCancelBtnClickListener(new TakeDishDetailDialog.OnCancelBtnClickListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Writes "1" when the box is checked and "0" otherwise to every listed dish, saves each one,
     * and then reloads.
     */
    public void on_wait_flag_cb_click() {
        String flag = "0";
        if (mHolder.wait_flag_cb.isChecked()) {
            flag = "1";
        }

        for (TakeDishInfo takeDishInfo : mTakeDishInfoList) {
            takeDishInfo.setPrintFlag(flag);
            TakeDishManager.saveDish(takeDishInfo);
        }

        loadBillDishListInUI();
    }

    public void on_bottom_back_btn_click() {
        finishThis();
    }

    /**
     * When the screen times out, every activity except CpffMainActivity is closed. The timeout
     * length comes from the self-service settings.
     */
    @Override
    public void onScreenTimeOut(long screen_time_out) {
        ExitAppUtil.finishActivityWithout(CpffMainActivity.class);
    }

    @Override
    public long getScreenTimeOut() {
        return CpffSettingFragment.get_cpff_self_service_screen_time_out();
    }

    public static class Holder implements VHolder {
        public TextView top_bar_left_title;
        public View top_bar_container;
        public View bottom_bar_container;
        public TextView total_count;
        public TextView total_amount;
        public View cpff_self_service_total_amount_ll;
        @VInjectClick
        public CheckBox wait_flag_cb;
        @VInjectClick
        public View bottom_back_btn;
        @VInjectClick
        public View back_btn;
        @VInjectClick
        public View bottom_confirm_btn;
        @VInjectItemClick
        public GridView grid_view;
    }

    /**
     * A non-static inner class, so getView reads the activity's current mHideProductPrice on each
     * bind.
     */
    public class SelfServiceBillDishListAdapter extends BaseAdapter {
        private Context context;
        private List<TakeDishInfo> mList;
        private Drawable mDefImageDrawable;
        private int _12dip;

        public SelfServiceBillDishListAdapter(Context context, List<TakeDishInfo> list) {
            this.context = context;
            this.mList = list;
            mDefImageDrawable = context.getResources().getDrawable(R.drawable.cpff_icon);
            // The value is 12dp converted to pixels; it is used as the top padding when a dish has
            // no remark.
            _12dip = ViewUtils.getDipPx(context.getResources(), 12);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public TakeDishInfo getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is simply the row position.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            EntityHolder entityHolder;
            // New rows inflate the item layout and keep their EntityHolder in the view tag;
            // recycled rows reuse that holder.
            if (view == null) {
                view = View.inflate(context, R.layout.cpff_self_service_send_dish_item, null);
                entityHolder = InjectHandler.init(view, EntityHolder.class);
                view.setTag(entityHolder);
            } else {
                entityHolder = (EntityHolder) view.getTag();
            }
            entityHolder.position = position;
            final TakeDishInfo item = getItem(position);
            // The wait flag takes precedence over the no-print flag, so at most one tag is shown
            // after the name.
            String flagStr = "";
            if (item.isWaitFlag()) {
                flagStr = "[等叫]";
            } else if (item.isNoPrintFlag()) {
                flagStr = "[不打印]";
            }

            entityHolder.plu_name_tv.setText(item.getName() + flagStr);
            // Unit price and subtotal go through toYuan, while the count goes through toString
            // followed by the unit text.
            entityHolder.unit_price_tv.setText(String.format("单价:%s", BigDecimalDisplay.toYuan(item.getPrice())));
            entityHolder.count_tv.setText(String.format("共%s%s", BigDecimalDisplay.toString(item.getCount()), item.getUnitStr()));
            entityHolder.xj_tv.setText(String.format("小计：%s", BigDecimalDisplay.toYuan(item.getPrice().multiply(item.getCount()))));
            String cookWay = item.getCookWay();
            // With a cooking remark, the remark is shown and the top padding is removed. Without
            // one, the remark is hidden and 12dp of top padding is added instead.
            if (StringUtil.isNotEmpty(cookWay)) {
                entityHolder.center_text_con.setPadding(0, 0, 0, 0);
                entityHolder.cus_req.setVisibility(View.VISIBLE);
                entityHolder.cus_req.setText(new TakeDishRemark(context, cookWay));
            } else {
                entityHolder.cus_req.setVisibility(View.GONE);
                entityHolder.center_text_con.setPadding(0, _12dip, 0, 0);
            }

            setDishImage(entityHolder.plu_iv, item.getDishNO());

            // This is applied on every bind because recycled rows may still carry the other
            // visibility.
            if (mHideProductPrice) {
                entityHolder.unit_price_tv.setVisibility(View.GONE);
                entityHolder.xj_tv.setVisibility(View.GONE);
            } else {
                entityHolder.unit_price_tv.setVisibility(View.VISIBLE);
                entityHolder.xj_tv.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Each bind stores a fresh token on the ImageView. A late callback from an earlier bind of
         * a recycled view sees a different token and drops its bitmap. A null bitmap falls back to
         * the default icon.
         */
        private void setDishImage(final ImageView image, String dishNO) {

            final Object token = new Object();
            image.setTag(R.id.plu_iv, token);
            DishImageHandler.read(dishNO, new UtilCallback<Bitmap>() {
                @Override
                public void callback(Bitmap bitmap) {
                    if (image.getTag(R.id.plu_iv) != token) {
                        return;
                    }
                    if (bitmap == null) {
                        image.setImageDrawable(mDefImageDrawable);
                    } else {
                        image.setImageBitmap(bitmap);
                    }
                }
            });

        }

    }

    /**
     * Per-row view holder, filled by InjectHandler when a row is inflated; position is updated on
     * every bind.
     */
    public static class EntityHolder implements VHolder {
        public int position;
        public ImageView plu_iv;
        public TextView plu_name_tv;
        public TextView count_tv;
        public TextView unit_price_tv;
        public TextView xj_tv;
        public View center_text_con;
        public TextView cus_req;
    }

    /**
     * The top-bar back button closes the screen the same way as the bottom back button and the
     * back key.
     */
    public void on_back_btn_click() {
        finishThis();
    }
}
