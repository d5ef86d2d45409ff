/*
 * Shows the ordering screen for one open bill and switches between three panels: the bill's dish
 * list, a dish search and a selection view. The bill arrives as a parcelable extra set by into and
 * is kept for the panels, which receive this activity and can read it through getOpenBillInfo.
 * Each bottom-bar button hides all panels and then shows one. Back first closes an open search or
 * selection panel and finishes only when neither is showing. onBillDishListChanged refreshes the
 * count badge and the dish-list panel, and a sold-out event on the main thread refreshes the
 * search results.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.event.OnSoldOutChangedEvent;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.handler.CpffSingleTableDishListHandler;
import com.telnevex.iorder.ui.handler.CpffSingleTableSearchHandler;
import com.telnevex.iorder.ui.handler.CpffSingleTableSelectHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;

import java.math.BigDecimal;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 关联UI： 点餐列表、搜索、筛选
 */
public class CpffSingleTableBillInfoActivity extends ExActivity {

    /**
     * Read once in onCreate from the "bill" extra; its bill number is the key for the dish-count
     * lookup behind the badge.
     */
    private OpenBillInfo openBillInfo;

    private Holder mHolder;

    private CpffSingleTableDishListHandler mDishListHandler;
    private CpffSingleTableSearchHandler mSearchHandler;
    private CpffSingleTableSelectHandler mSelectHandler;

    /**
     * The extra key "bill" must match the key read back in onCreate.
     */
    public static void into(final ExActivity exActivity, final OpenBillInfo openBillInfo) {
        Intent intent = new Intent();
        intent.putExtra("bill", openBillInfo);
        intent.setClass(exActivity, CpffSingleTableBillInfoActivity.class);
        exActivity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(exActivity);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_single_table_bill_info);

        // Runs after setContentView, because the views it binds come from that layout.
        mHolder = InjectHandler.init(this, Holder.class);

        // Must be set before the handlers are built and before onBillDishListChanged, which reads
        // its bill number.
        openBillInfo = getIntent().getParcelableExtra("bill");

        //初始化控件
        mDishListHandler = new CpffSingleTableDishListHandler(this);
        mSearchHandler = new CpffSingleTableSearchHandler(this);
        mSelectHandler = new CpffSingleTableSelectHandler(this);

        // Initial refresh, so the badge and the list show the dishes already taken on this bill as
        // soon as the screen opens.
        onBillDishListChanged();
    }

    /**
     * Delivered on the main thread; the null check covers an event that arrives before onCreate
     * has created the search handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoldOutChangedEvent(final OnSoldOutChangedEvent e) {
        if (mSearchHandler != null) {
            mSearchHandler.notifySearchListChanged();
        }
    }

    ///////////////////////////////////////通用/////////////////////////////////////////

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware Back key takes the same path as the on-screen back button, and
            // returning true keeps the default finish from also running.
            on_back_btn_click();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when the press was used to close a panel. Search is checked before selection,
     * so if both are showing, each press closes only one of them.
     */
    private boolean onBack() {
        if (mSearchHandler.isShow()) {
            mSearchHandler.hide();
            return true;
        }
        if (mSelectHandler.isShow()) {
            mSelectHandler.hide();
            return true;
        }
        return false;
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    public OpenBillInfo getOpenBillInfo() {
        return openBillInfo;
    }

    ///////////////////////////////////////底部主按钮///////////////////////////////////////

    private void hideAll() {
        // Hides every panel first, so each show call below leaves exactly one panel visible.
        mDishListHandler.hide();
        mSearchHandler.hide();
        mSelectHandler.hide();
    }

    public void on_take_dish_search_btn_click() {

        hideAll();
        mSearchHandler.show();
    }

    public void on_take_dish_select_btn_click() {
        hideAll();
        mSelectHandler.show();
    }

    public void on_bill_dish_list_btn_click() {

        hideAll();
        mDishListHandler.show();
    }

    public void on_call_waiter_pay_btn_click() {
        AlertUtil.alert(getExActivity(), "on_call_waiter_pay_btn_click");
    }

    public void on_back_btn_click() {
        // Finishes only when there was no search or selection panel to close; a visible dish-list
        // panel does not stop the finish.
        if (!onBack()) {
            finishThis();
        }
    }

    public void onBillDishListChanged() {
        refreshDishListBtnCount();
        mDishListHandler.onBillDishListChanged();
    }

    private void refreshDishListBtnCount() {

        // Example: a count of 3 is formatted by BigDecimalDisplay and the badge becomes visible.
        // Zero or a negative count clears the text and sets GONE, so the badge also takes no
        // layout space.
        final BigDecimal billDishCount = TakeDishManager.getBillDishCount(openBillInfo.getBillNO());
        if (billDishCount.compareTo(BigDecimal.ZERO) > 0) {
            mHolder.bill_dish_count_tip.setText(BigDecimalDisplay.toString(billDishCount));
            mHolder.bill_dish_count_tip.setVisibility(View.VISIBLE);
        } else {
            mHolder.bill_dish_count_tip.setText("");
            mHolder.bill_dish_count_tip.setVisibility(View.GONE);
        }
    }

    public static class Holder implements VHolder {
        //control
        @VInjectClick
        public View take_dish_search_btn;
        @VInjectClick
        public View take_dish_select_btn;
        @VInjectClick
        public View bill_dish_list_btn;
        @VInjectClick
        public View back_btn;
        @VInjectClick
        public View call_waiter_pay_btn;
        public TextView bill_dish_count_tip;
        //layout
        public View root_view;
        public View dish_list;

        public View bottom_bar_1_text;

        public View title;
    }
}
