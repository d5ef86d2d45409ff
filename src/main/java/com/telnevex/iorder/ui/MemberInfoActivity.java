/*
 * Shows a member profile for the customer number passed in the "KHBH" extra. onCreate reads the
 * extra, binds the views and calls getMemberInfo, which looks the customer up through
 * UtilReadYHKNumber.checkCardNumber. On a hit, refreshMemberInfo fills the profile fields and can
 * start background tasks for the favourite dishes and the most recent bill. Editing the remark or
 * labels opens CustomerLabelEditDialog; confirmed changes go through update tasks, and each
 * success reloads the profile without the bill and dishes. The static isFinishing flag is cleared
 * in onCreate and set in onDestroy, so task results that arrive later are dropped.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.dialog.CustomerLabelEditDialog;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.DishSimpleInfo;
import com.telnevex.iorder.model.RecentBill;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.adapter.MemberLikeDishAdapter;
import com.telnevex.iorder.ui.async.UpdateCustomerLabelTask;
import com.telnevex.iorder.ui.async.UpdateCustomerRemarkTask;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.jaeger.library.StatusBarUtil;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员信息页
 *
 */
public class MemberInfoActivity extends ExActivity implements View.OnClickListener {

    /**
     * Static, so every instance shares it and the static nested task classes can read it. The four
     * task result handlers below return early while it is true.
     */
    public static boolean isFinishing = false;

    /**
     * 启动会员信息页
     *
     * @param activity
     * @param KHBH     客户编号
     */
    public static void into(ExActivity activity, String KHBH) {
        // The customer number travels as the "KHBH" extra, which getExtras reads back into
        // customerNo.
        Intent intent = new Intent(activity, MemberInfoActivity.class);
        intent.putExtra("KHBH", KHBH);
        activity.startActivity(intent);
    }

    /**
     * Kept so that onResume and a repeated edit click can re-run initFlowLayout on the dialog
     * already showing, instead of opening another one.
     */
    private CustomerLabelEditDialog dialog;
    private Holder mHolder;

    /**
     * InjectHandler.init fills these fields in onCreate. Fields marked VInjectClick match the
     * on_<field name>_click methods further down.
     */
    private static class Holder implements VHolder {
        //会员资料
        private TextView tv_nickname;//昵称
        private TextView tv_openCard_shop;//开卡门店
        private TextView tv_sex;
        private TextView tv_birthday;
        private TextView tv_vip_grade;//会员等级 VIP ，银卡。。。
        private TextView tv_czje;
        private TextView tv_flje;
        private TextView tv_credits;
        /*备注和标签*/

        @VInjectClick
        private TextView tv_remark;
        @VInjectClick
        private FlowLayout flow_tag;
        @VInjectClick
        public View tv_edit_remark;
        //点菜最常吃的菜
        private GridView gv_vip_dishes;

        //最近消费账单
        private View ll_resent_bill;
        private TextView tv_bill_time;//账单时间
        private TextView tv_meal_time_name;//餐别
        private TextView tv_bill_amount;//账单金额
        private TextView tv_people_count;//用餐人数
        private TextView tv_table_name;//桌码
        private TextView tv_operator_name;//经办人

    }

    private WmfTopBar mTopBar;

    /**
     * Read once in onCreate; only its customer label list is used, to seed the edit dialog.
     */
    private SystemParam mSystemParam;

    /**
     * The same list instance is handed to mDishAdapter. refreshMemberFavoriteList changes it in
     * place and notifies the adapter, so it must not be replaced.
     */
    private List<DishSimpleInfo> mDishes = new ArrayList<>();
    private MemberLikeDishAdapter mDishAdapter;

    private String customerNo;//客户编号

    /**
     * Set by refreshMemberInfo and null until the first lookup succeeds; the edit click does
     * nothing until then.
     */
    private VipCustomer mVipCustomer;//会员对象

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        TranslucentDecorUtil.set(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset because the flag is static and an earlier instance's onDestroy may have left it
        // true, which would make this instance discard all its task results.
        isFinishing = false;

        setContentView(R.layout.activity_member_info);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);


        // customerNo must be set before the getMemberInfo call at the end of onCreate, which
        // returns without doing anything when the number is empty.
        getExtras();
        // Injection must come first: the adapter binding below and every refresh method
        // dereference these views.
        mHolder = InjectHandler.init(this, Holder.class);
        mTopBar = new WmfTopBar(getWindow().getDecorView(), "");
        mTopBar.setTitle("会员信息");
        mTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, this);

        mSystemParam = SystemParamLoader.read();

        mDishAdapter = new MemberLikeDishAdapter(this, mDishes);
        mHolder.gv_vip_dishes.setAdapter(mDishAdapter);
        // The first load passes true, so the favourite dishes and the recent bill are fetched
        // along with the profile.
        getMemberInfo(customerNo, true);
    }



    @Override
    public void onClick(View v) {

        //点击工具栏左侧按钮关闭当前界面
        if (mTopBar.isLeftBtn0View(v)) {
            ActivityAnimationSwitcherUtils.finish(this);
        }

    }

    /**
     * 获取上个页面传递的参数
     */
    private void getExtras() {
        Intent intent = getIntent();
        customerNo = intent.getStringExtra("KHBH");
    }



    /**
     * 调用接口，获取客户信息
     *
     * @param customerNo         客户号
     * @param loadBillAndDishes 是否加载账单信息和最常吃的菜品
     */
    public void getMemberInfo(String customerNo, boolean loadBillAndDishes) {
        // An empty number skips the lookup entirely; the fields stay unset and no alert is shown.
        if (StringUtil.isEmpty(customerNo))
            return;

        Session session = SessionHandler.readSession();
        // The lookup result arrives in this callback. A null customer is reported with an alert;
        // otherwise the profile is rendered.
        UtilReadYHKNumber.checkCardNumber(this, session, customerNo, vipCustomer -> {
            if (vipCustomer != null) {
                // Falls back to the number that was searched, so refreshMemberInfo still has a key
                // to pass to the dish and bill loaders.
                if (StringUtil.isEmpty(vipCustomer.KHBH)) {
                    vipCustomer.KHBH = customerNo;
                }
                refreshMemberInfo(vipCustomer, loadBillAndDishes);

            } else {
                AlertUtil.alert(this, "未找到会员。");
            }
        });
    }

    /**
     * 刷新会员信息
     *
     * @param vip               VIP卡对象
     * @param refreshDishes 是否加载账单信息和最常吃的菜
     */
    public void refreshMemberInfo(VipCustomer vip, boolean refreshDishes) {
        // Stored first so that the edit dialog always starts from the latest values, including
        // after reloads triggered by successful updates.
        mVipCustomer = vip;
        // The update handlers call this with false, so only the profile fields are redrawn and the
        // bill and dish requests are not repeated.
        if (refreshDishes) {
            //加载最常吃的菜
            refreshMemberFavoriteList(vip.KHBH);
            //加载最近的账单
            refreshRecentBill(vip.KHBH);
        }

        mHolder.tv_nickname.setText(vip.XM);
        String sex = vip.XB;
        // An empty value is shown as 保密 rather than left blank.
        if (StringUtil.isEmpty(sex)) {
            sex = "保密";
        }
        mHolder.tv_sex.setText(sex);
        // These fields are written only when a value is present, so a reload with an empty value
        // keeps whatever was displayed before.
        if (StringUtil.isNotEmpty(vip.SR)) {
            mHolder.tv_birthday.setText(vip.SR);
        }
        if (StringUtil.isNotEmpty(vip.KLX)) {
            mHolder.tv_vip_grade.setText(vip.KLX);
        }
        if (vip.CZJE != null) {
            String CZJE = BigDecimalDisplay.toYuan(vip.CZJE);
            mHolder.tv_czje.setText(CZJE);
        }
        if (vip.FLJE != null) {
            String FLJE = BigDecimalDisplay.toYuan(vip.FLJE);
            mHolder.tv_flje.setText(FLJE);
        }
        // intValue drops any fraction, e.g. 12.9 is shown as 12.
        if (vip.JF != null) {
            String JF = vip.JF.intValue() + "";
            mHolder.tv_credits.setText(JF);
        }

        // Unlike the fields above, this text is cleared explicitly when empty, so a removed value
        // does not linger after a reload.
        if (StringUtil.isNotEmpty(vip.getBZ())) {
            mHolder.tv_remark.setText(vip.getBZ());
        } else {
            mHolder.tv_remark.setText("");
        }
        String tagStr = vip.getBQ();
        // Tag views are rebuilt from scratch on every call, so repeated reloads do not duplicate
        // them.
        mHolder.flow_tag.removeAllViews();
        if (StringUtil.isNotEmpty(tagStr)) {
            mHolder.flow_tag.setVisibility(View.VISIBLE);
            // For example, "a,b" yields two tags. String.split drops trailing empty strings, so
            // "a,b," also yields two, while ",a" yields an empty first tag.
            String[] tagList = tagStr.split(",");
            for (String s : tagList) {
                View item = View.inflate(this, R.layout.item_member_tag, null);
                TextView tvTag = item.findViewById(R.id.tv_tag);
                tvTag.setText(s);
                mHolder.flow_tag.addView(item, new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            mHolder.flow_tag.setVisibility(View.GONE);

        }

    }

    /**
     * 获取最近消费的一个账单详情
     *
     * @param customerNo 客户编号
     */
    private void refreshRecentBill(String customerNo) {
        // onPostExecute calls this callback only when both the request and the response head
        // succeed; a null bill then hides the whole bill section.
        new GetResentBillTask(recentBill -> {
            if (recentBill != null) {
                mHolder.ll_resent_bill.setVisibility(View.VISIBLE);

                String workDateStr = recentBill.getWorkDate();
                if (StringUtil.isNotEmpty(workDateStr)) {
                    //取 "T" 之前的日期部分
                    int index = workDateStr.indexOf("T");
                    String date = index >= 0 ? workDateStr.substring(0, index) : workDateStr;
                    mHolder.tv_bill_time.setText(date);
                }

                mHolder.tv_meal_time_name.setText(recentBill.getMealTimeName());
                mHolder.tv_bill_amount.setText(recentBill.getTotalAmount());
                // Converted to text so that a numeric count never reaches the setText overload
                // that takes a resource id.
                mHolder.tv_people_count.setText(String.valueOf(recentBill.getPeopleCount()));
                mHolder.tv_table_name.setText(recentBill.getTableName());
                mHolder.tv_operator_name.setText(recentBill.getWaiterName());

            } else {
                mHolder.ll_resent_bill.setVisibility(View.GONE);
            }
        }).execute(customerNo);
    }

    /**
     * 加载客户最常吃的菜品
     *
     * @param vipNumber 会员卡号
     */
    private void refreshMemberFavoriteList(String vipNumber) {
        new GetVipDishesTask(dishes -> {
            // A null or empty result leaves the current grid untouched.
            if (dishes != null && !dishes.isEmpty()) {
                List<DishSimpleInfo> subList = dishes;
                int stardIndex = 0;
                // Caps the grid at 20 dishes: a list of 35 shows its first 20, indices 0 to 19.
                if (dishes.size() > 20) {
                    subList = subList.subList(stardIndex, 20);
                }

                // Cleared and refilled in place because the adapter holds this same list.
                mDishes.clear();
                mDishes.addAll(subList);
                mDishAdapter.notifyDataSetChanged();
            }
        }).execute(vipNumber);
    }

    /**
     * 查询最近的账单
     */
    private static class GetResentBillTask extends AsyncTask<String, Void, HttpResult<String>> {
        private UtilCallback<RecentBill> callback;

        public GetResentBillTask(UtilCallback<RecentBill> callback) {
            this.callback = callback;
        }

        @Override
        protected HttpResult<String> doInBackground(String... params) {
            return HttpAccess.getCustomerResentBill(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResult<String> result) {
            // This static class has no reference to the activity, so the static flag is checked
            // instead before any view is touched.
            if (isFinishing)
                return;

            // A failed request, or a failed head without a message, ends without calling the
            // callback, so the bill section keeps its previous visibility.
            if (result != null && result.isSuccess()) {

                XMLHead head = XMLHead.parse(result.getData());

                if (head.isSuccess()) {
                    RecentBill bill = null;
                    // Any parse failure leaves bill null, which the callback treats as no bill and
                    // hides the section.
                    try {
                        bill = XPathUtils.format(RecentBill.class, head.getBodyNodeList("Bill"));
                    } catch (Exception e) {
                    }
                    callback.callback(bill);
                } else if (StringUtil.isNotEmpty(head.getResultMsg())) {
                    AlertUtil.toast(head.getResultMsg());
                }
            }
        }
    }

    /**
     * 获取会员最常吃的菜品
     */
    private static class GetVipDishesTask extends AsyncTask<String, Void, HttpResult<String>> {
        private UtilCallback<List<DishSimpleInfo>> callback;

        public GetVipDishesTask(UtilCallback<List<DishSimpleInfo>> callback) {
            this.callback = callback;
        }

        @Override
        protected HttpResult<String> doInBackground(String... params) {
            return HttpAccess.getCustomerFavoriteDishes(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResult<String> result) {
            if (isFinishing)
                return;

            if (result != null && result.isSuccess()) {

                XMLHead head = XMLHead.parse(result.getData());

                if (head.isSuccess()) {
                    // The whole parsed list goes to the callback; the cap of 20 is applied there.
                    List<DishSimpleInfo> list = XPathUtils.formatList(DishSimpleInfo.class, head.getBodyNodeList());
                    callback.callback(list);
                } else if (StringUtil.isNotEmpty(head.getResultMsg())) {
                    AlertUtil.toast(head.getResultMsg());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here on, the task results pending in the four handlers are dropped instead of
        // updating views.
        isFinishing = true;

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the activity returns to the foreground, a dialog that is still showing has its flow
        // layout re-initialised.
        if (dialog != null) {

            if (dialog.isShowing())
                dialog.initFlowLayout();
        }
    }

    /**
     * 编辑会员备注和标签
     */
    public void on_tv_edit_remark_click() {
        // Ignored until a profile has loaded, since the dialog is seeded from mVipCustomer.
        if (mVipCustomer != null) {
            // Captured once per dialog. The confirm callback compares the edited values against
            // these originals and sends only those that changed; an edited remark with untouched
            // labels issues a single remark update.
            String remark = mVipCustomer.getBZ();
            String label = mVipCustomer.getBQ();

            // A second click while the dialog is open refreshes its tags instead of stacking a new
            // dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.initFlowLayout();
            } else {
                dialog = new CustomerLabelEditDialog.Builder(this)
                        .setRemark(remark)//设置显示的备注
                        .setLabel(label)//设置显示的标签
                        .setSystemLabel(mSystemParam.getCustomerLabel())//设置系统客户标签
                        .setConfirmListener((memo, customerLabel) -> {//确认回调
                            //判断是否有修改内容
                            if (!remark.equals(memo)) {
                                // Both updates are keyed on the number the page was opened with,
                                // not on mVipCustomer.KHBH. They run independently, and each
                                // success triggers its own profile reload.
                                updateCustomerRemark(customerNo, memo);
                            }
                            if (!label.equals(customerLabel)) {
                                updateCustomerLabel(customerNo, customerLabel);
                            }

                        }).build();
                dialog.show();
            }

        }

    }

    /**
     * Clicks on the remark text and on the tag area open the same editor.
     */
    public void on_tv_remark_click() {
        on_tv_edit_remark_click();
    }

    public void on_flow_tag_click() {
        on_tv_edit_remark_click();
    }

    /**
     * 调用接口，编辑客户标签
     *
     * @param customerNo    客户号
     * @param customerLabel 标签
     */
    private void updateCustomerLabel(String customerNo, String customerLabel) {
        new UpdateCustomerLabelTask(result -> {
            if (isFinishing)
                return;

            // On success the profile is fetched again with false, so the new values appear without
            // reloading the bill and dishes. A head message is shown as an alert; any other
            // failure is silent.
            if (result != null && result.isSuccess()) {
                XMLHead head = XMLHead.parse(result.getData());
                if (head.isSuccess()) {
                    getMemberInfo(customerNo, false);
                } else if (StringUtil.isNotEmpty(head.getResultMsg())) {
                    AlertUtil.alert(getExActivity(), head.getResultMsg());
                }
            }
        }).execute(customerNo, customerLabel);

    }

    /**
     * 调用接口，更新会员备注
     *
     * @param customerNo     客户编号
     * @param customerRemark 会员备注
     */
    private void updateCustomerRemark(String customerNo, String customerRemark) {
        new UpdateCustomerRemarkTask(result -> {
            if (isFinishing)
                return;

            // Handled the same way as the label update: the profile reloads on success, and the
            // head message is shown as an alert otherwise.
            if (result != null && result.isSuccess()) {
                XMLHead head = XMLHead.parse(result.getData());
                if (head.isSuccess()) {
                    getMemberInfo(customerNo, false);
                } else if (StringUtil.isNotEmpty(head.getResultMsg())) {
                    AlertUtil.alert(getExActivity(), head.getResultMsg());
                }
            }
        }).execute(customerNo, customerRemark);
    }

}
