/*
 * Shows the dishes already ordered on one bill in a self-service grid, with a summary line, and
 * lets the user sign or return a dish after an operator check. into() starts the screen with the
 * bill and an optional VIP customer as extras, and onCreate binds an adapter to an empty list.
 * Each onResume reloads the bill's dishes over HTTP in a background task, refills that same list
 * in place and recomputes the summary. The back key, the back button and the confirm button all
 * finish the screen, and a screen timeout finishes every activity except CpffMainActivity.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.utils.CardFocusUtil;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.XPathUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CpffSelfServiceBillDishListActivity
    extends CpffExActivity {
    private List<BillDish> mBillDishList;
    private SelfServiceBillDishListAdapter mSelfServiceBillDishListAdapter;
    private BillInfo mBillInfo;
    private Holder mHolder;
    private String mTableNo;
    private String mOperatorId;
    private String mOperatorPwd;
    private VipCustomer mVipCustomer;

    /**
     * The extra keys "bill" and "vipCustomer" must match the reads in onCreate. A null customer is
     * allowed and only removes the card balance from the summary.
     */
    public static void into(ExActivity activity, VipCustomer vipCustomer,
                            BillInfo billInfo) {
        Intent intent = new Intent();
        intent.putExtra("bill", billInfo);
        intent.putExtra("vipCustomer", vipCustomer);
        intent.setClass(activity, CpffSelfServiceBillDishListActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_self_service_bill_dish_list);

        // Settings supply the operator id and password used later to re-read the card after a
        // return.
        mVipCustomer = (VipCustomer) getIntent().getSerializableExtra("vipCustomer");
        mBillInfo = getIntent().getParcelableExtra("bill");

        mOperatorId = CpffSettingFragment.get_cpff_self_service_operator();
        mOperatorPwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();

        mTableNo = CpffSettingFragment.get_cpff_self_service_table_no();

        mHolder = InjectHandler.init(this, Holder.class);
        // mBillInfo is dereferenced here, so the "bill" extra is required.
        mHolder.top_bar_left_title.setText(mBillInfo.getTMC() + "已点菜品");

        // This list instance is shared with the adapter, so later loads must change its contents
        // and never replace it.
        mBillDishList = new ArrayList<BillDish>();
        mSelfServiceBillDishListAdapter = new SelfServiceBillDishListAdapter(this, mBillDishList);
        mHolder.grid_view.setAdapter(mSelfServiceBillDishListAdapter);
    }

    private void loadBillDishListInUI() {
        // A failure from loadBillDishList is turned into an error result with code -1 and the
        // exception message instead of a dish list.
        new HttpAsyncTask<Void, Void, List<BillDish>>(getExActivity()) {
            @Override
            protected HttpResult<List<BillDish>> doInBackground() {
                try {
                    return new HttpResult<List<BillDish>>(loadBillDishList());
                } catch (IllegalAccessException e) {
                    return getErrorResult(-1, e.getMessage());
                }
            }

            @Override
            protected void onSuccess(List<BillDish> dishs) {
                // clear and addAll keep the adapter's list reference valid; notifying the adapter
                // redraws the grid, and the totals are then recomputed from the new contents.
                mBillDishList.clear();
                mBillDishList.addAll(dishs);
                mSelfServiceBillDishListAdapter.notifyDataSetChanged();
                countTotalStatus();
            }
        }.setProgressMsg("加载中...").execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list also reloads on the first resume after onCreate, and again whenever the user
        // returns from another screen.
        loadBillDishListInUI();
    }

    /**
     * Builds the bottom summary from the current list. For example, one line with DCS 2 at price
     * 10 and one with DCS 1 at price 5.5 give a count of 3 and an amount of 25.5. The card-balance
     * part is appended only when a customer is set and its balance is non-null.
     */
    private void countTotalStatus() {
        final BigDecimal totalCount = getTotalBillDishCount();
        final BigDecimal totalAmount = getTotalBillDishAmount();

        final BigDecimal cardBalance = mVipCustomer != null
            ? mVipCustomer.getBalance() : null;

        String text = "共%s项，总金额：%s";
        String card_balance = "，卡余额：%s";

        text = String.format(text,
            BigDecimalDisplay.toString(totalCount),
            BigDecimalDisplay.toYuan(totalAmount)
        );

        if (cardBalance != null) {
            text += String.format(card_balance,
                BigDecimalDisplay.toYuan(cardBalance));
        }

        mHolder.bottom_center_text.setText(text);
    }

    /**
     * Sums DCS times price over every line, so a line whose DCS is zero adds nothing to the
     * amount.
     */
    private BigDecimal getTotalBillDishAmount() {
        BigDecimal amount = BigDecimal.ZERO;
        for (BillDish b : mBillDishList) {
            amount = amount.add(b.getDCS().multiply(b.getPrice()));
        }
        return amount;
    }

    /**
     * Adds up DCS rather than counting lines, so a single line with DCS 2 contributes 2.
     */
    private BigDecimal getTotalBillDishCount() {
        BigDecimal count = BigDecimal.ZERO;
        for (BillDish b : mBillDishList) {
            count = count.add(b.getDCS());
        }
        return count;
    }

    /**
     * Fails at two levels: the HTTP call itself, then the ResultMsg status in the parsed XML head.
     * Either failure throws with its message, and on success the body nodes are mapped to BillDish
     * objects.
     */
    private List<BillDish> loadBillDishList()
        throws IllegalAccessException {
        final HttpResult<String> result = HttpAccess.getBillDishes(mBillInfo.getBH());

        if (!result.isSuccess()) {
            throw new IllegalAccessException(result.getMsg());
        }

        final XMLHead head = XMLHead.parse(result.getData());
        if (!head.isSuccess()) {
            throw new IllegalAccessException(head.ResultMsg);
        }

        return XPathUtils.formatList(BillDish.class, head.getBodyNodeList());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the screen closes through the animation helper. Every other
        // key first goes through CardFocusUtil.clear with the title view, then to default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            return true;
        }

        CardFocusUtil.clear(mHolder.top_bar_left_title, keyCode);
        return super.onKeyDown(keyCode, event);
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    public void on_bottom_confirm_btn_click() {
        finishThis();
    }

    public void on_back_btn_click() {
        finishThis();
    }

    @Override
    public long getScreenTimeOut() {
        return CpffSettingFragment.get_cpff_self_service_screen_time_out();
    }

    @Override
    public void onScreenTimeOut(long screenTimeOut) {
        ExitAppUtil.finishActivityWithout(CpffMainActivity.class);
    }

    public static class Holder
        implements VHolder {
        @VInjectClick
        public View back_btn;
        private GridView grid_view;
        public View top_bar_container;
        public TextView top_bar_left_title;
        public View bottom_bar_container;
        public TextView bottom_center_text;
        @VInjectClick
        public View bottom_confirm_btn;
    }

    /**
     * Inner, non-static class, so its callbacks can reload the list, recompute the summary and
     * replace mVipCustomer on the enclosing activity.
     */
    public class SelfServiceBillDishListAdapter
        extends BaseAdapter {

        private List<BillDish> mList;
        private ExActivity activity;
        private Drawable mDefImageDrawable;
        /**
         * The eight-digit color is AARRGGBB with alpha 0x60, so signed rows get a translucent
         * tint.
         */
        private int signBgColor = Color.parseColor("#60ff9900");

        public SelfServiceBillDishListAdapter(ExActivity activity, List<BillDish> list) {
            this.activity = activity;
            this.mList = list;
            this.mDefImageDrawable = activity.getResources().getDrawable(R.drawable.cpff_icon);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public BillDish getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntityHolder holder;
            // Rows are recycled: the holder is kept as the view's tag, and position is rewritten
            // on every bind so click handlers resolve the row's current item.
            if (convertView == null) {
                convertView =
                    View.inflate(activity, R.layout.cpff_self_service_bill_dish_item, null);
                holder = InjectHandler.init(this, convertView, EntityHolder.class);
                convertView.setTag(holder);
            } else {
                holder = ((EntityHolder) convertView.getTag());
            }

            holder.position = position;

            final BillDish billDish = getItem(position);

            // dish may be null here and is still passed to getTextColor. The toast only reports a
            // bill line that is missing from the local database and is not a spec dish.
            final Dish dish = Dish.findByBH(billDish.getCPH());
            if (dish == null && !Dish.isSpecDish(billDish.getCPH())) {
                Toast.makeText(activity, "数据库中没有找到菜品 " + billDish.getZWCM() + "(" + billDish.getCPH() + ")", Toast.LENGTH_LONG).show();
            }
            String nameAndStatus = UtilBillDishListItem.getDishName(billDish);
            // The status is shown in blue brackets before the name and rendered with
            // Html.fromHtml. Raw line breaks would be lost in HTML, so they become <br/>. "\r\n"
            // is replaced first, so a CRLF becomes one break and not two.
            String orderStatus = "<font color=blue>[" + billDish.getZTStr() + "]</font>";


            nameAndStatus = orderStatus + nameAndStatus;

            //将回车换行转为 HTML 换行
            nameAndStatus = nameAndStatus
                .replace("\r\n", "<br/>")
                .replace("\n", "<br/>")
                .replace("\r", "<br/>");

            holder.plu_name_tv.setText(Html.fromHtml(nameAndStatus));

            holder.unit_price_tv.setText(String.format("%s", BigDecimalDisplay.toYuan(billDish.getPrice())));
            holder.count_tv.setText(String.format(" x %s%s", BigDecimalDisplay.toString(billDish.getDCS()), billDish.getDW()));
            // The subtotal is price times DCS; for example, 12.5 x 2 gives 25.
            holder.xj_tv.setText(String.format("小计: %s", BigDecimalDisplay.toYuan(billDish.getPrice().multiply(billDish.getDCS()))));
            holder.tv_creation_time.setText(billDish.DCSJ);

            int textColor = UtilBillDishListItem.getTextColor(dish, billDish);
            holder.plu_name_tv.setTextColor(textColor);
            holder.unit_price_tv.setTextColor(textColor);
            holder.count_tv.setTextColor(textColor);
            holder.xj_tv.setTextColor(textColor);

            // Signed lines get the tint and lose the check button; unsigned lines are transparent
            // and show it.
            if (billDish.isSigned()) {
                holder.ll_bg.setBackgroundColor(signBgColor);
                holder.check_btn.setVisibility(View.GONE);
            } else {
                holder.ll_bg.setBackgroundColor(Color.TRANSPARENT);
                holder.check_btn.setVisibility(View.VISIBLE);
            }

            // When DCS is zero or below, both the back and the check buttons are hidden,
            // overriding what the signed branch set.
            if (billDish.getDCS().compareTo(BigDecimal.ZERO) > 0) {
                holder.back_btn.setVisibility(View.VISIBLE);
            } else {
                holder.back_btn.setVisibility(View.GONE);
                //如果退完了，就隐藏按钮
                holder.check_btn.setVisibility(View.GONE);
            }

            setDishImage(holder.plu_iv, billDish.getDishNO());

            return convertView;
        }

        /**
         * Each bind stores a fresh token on the image view. If the asynchronous read finishes
         * after the view was rebound to another dish, the tokens differ and the bitmap is dropped.
         * A null bitmap falls back to the default icon.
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

        /**
         * Walks up the parent chain from the clicked view, takes the first non-null tag as the
         * row's holder, and returns null once it runs past the root.
         */
        private EntityHolder findEntityHolder(View v) {
            if (v == null) {
                return null;
            }

            EntityHolder entityHolder = ((EntityHolder) v.getTag());
            if (entityHolder != null) {
                return entityHolder;
            }

            return findEntityHolder(((View) v.getParent()));
        }

        /**
         * Resolves the row, stops unless activity.isActivity() holds, and runs the operator check.
         * The session it returns is passed to BillInfoActivity.onSignDishClicked, whose callback
         * only redraws the grid and does not reload it.
         */
        public void on_check_btn_click(View view) {
            EntityHolder entityHolder = findEntityHolder(view);
            if (entityHolder == null) {
                return;
            }
            if (!activity.isActivity()) {
                return;
            }
            // The dish is captured before the asynchronous operator check, so a row rebound during
            // the check cannot change which dish is signed.
            final BillDish billDish = getItem(entityHolder.position);
            UtilSelfServiceCheckOperator
                .check(activity, new UtilCallback<Session>() {
                    @Override
                    public void callback(Session result) {
                        BillInfoActivity.onSignDishClicked(getExActivity(),
                            result, billDish, new UtilCallback<String>() {
                                @Override
                                public void callback(String result) {
                                    notifyDataSetChanged();
                                }
                            });
                    }
                });
        }

        /**
         * Same row and activity checks as signing, then the return goes through backBillDish with
         * the checked operator's session.
         */
        public void on_back_btn_click(View view) {
            EntityHolder entityHolder = findEntityHolder(view);
            if (entityHolder == null) {
                return;
            }
            if (!activity.isActivity()) {
                return;
            }
            final BillDish billDish = getItem(entityHolder.position);
            //退菜
            UtilSelfServiceCheckOperator
                .check(activity, new UtilCallback<Session>() {
                    @Override
                    public void callback(Session result) {
                        backBillDish(result, billDish);

                    }
                });
        }

        private void checkBillDish(Session operator, final BillDish billDish) {
            UtilBackBillDish.back(activity, operator, billDish, new UtilCallback<String>() {
                @Override
                public void callback(String s) {
                    loadBillDishListInUI();
                    //刷新卡余额
                    if (StringUtil.isNotEmpty(mBillInfo.CZKH)) {
                        UtilReadYHKNumber
                            .checkCardNumber(activity, new Session(mOperatorId, mOperatorPwd), mBillInfo.CZKH,
                                new UtilCallback<VipCustomer>() {
                                    @Override
                                    public void callback(VipCustomer vipCustomer) {
                                        mVipCustomer = vipCustomer;
                                        countTotalStatus();
                                    }
                                });
                    } else {
                        countTotalStatus();
                    }
                }
            });
        }

        /**
         * After the return, the list is reloaded; that asynchronous load recomputes the summary
         * when it succeeds. When the bill has a non-empty CZKH, the card is re-read using the
         * settings operator rather than the checked session, and the new customer replaces
         * mVipCustomer before the summary is recomputed again.
         */
        private void backBillDish(Session operator, final BillDish billDish) {
            UtilBackBillDish.back(activity, operator, billDish, new UtilCallback<String>() {
                @Override
                public void callback(String s) {
                    loadBillDishListInUI();
                    //刷新卡余额
                    if (StringUtil.isNotEmpty(mBillInfo.CZKH)) {
                        UtilReadYHKNumber
                            .checkCardNumber(activity, new Session(mOperatorId, mOperatorPwd), mBillInfo.CZKH,
                                new UtilCallback<VipCustomer>() {
                                    @Override
                                    public void callback(VipCustomer vipCustomer) {
                                        mVipCustomer = vipCustomer;
                                        countTotalStatus();
                                    }
                                });
                    } else {
                        countTotalStatus();
                    }
                }
            });
        }

    }

    /**
     * Per-row views injected by name. position is written by getView and read by the click
     * handlers through findEntityHolder.
     */
    public static class EntityHolder
        implements VHolder {
        public TextView plu_name_tv;
        public TextView unit_price_tv;
        public TextView count_tv;
        public TextView xj_tv;
        public TextView tv_creation_time;
        public ImageView plu_iv;
        @VInjectClick
        public View back_btn;
        @VInjectClick
        public View check_btn;
        public View ll_bg;
        public int position;
    }

}
