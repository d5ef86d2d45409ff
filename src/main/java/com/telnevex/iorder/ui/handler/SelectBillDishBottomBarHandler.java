/*
 * Drives a bill's bottom bar, whose views are bound into Holder from the root view given to the
 * constructor. Screen code uses the setters to change button texts, click listeners and which
 * parts are visible, and reads the amount typed into edt_bc_amount. checkToShow reads the dish
 * count for the current bill number, refreshes the summary text through an asynchronous read, and
 * plays the zoom-in animation when the count is above zero and the bar is not visible.
 */
package com.telnevex.iorder.ui.handler;

import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.utils.AnimationLoader;

import java.math.BigDecimal;

public class SelectBillDishBottomBarHandler extends BaseHandler {
    private String mBillNO;
    private Holder mHolder;
    private View mRootView;
    private BigDecimal mTotalPrice;

    public SelectBillDishBottomBarHandler(View rootView, String billNO) {
        // The root view's context must be an ExActivity, otherwise this cast throws.
        setActivity((ExActivity) rootView.getContext());
        mHolder = ViewHolderUtils.initViewHolder(rootView, Holder.class);
        mBillNO = billNO;
        mRootView = rootView;
        // The bar animates in right away on construction, before any count is checked.
        show();
    }

    /**
     * Only affects later checkToShow calls; the text shown now is not refreshed.
     */
    public void setBillNo(String val) {
        mBillNO = val;
    }

    public void setButtonText(String text) {
        mHolder.bottom_bar_btn_text.setText(text);
    }

    public void hideShoppingImage() {
        mHolder.fav_shopping_car.setVisibility(View.GONE);
    }

    public void showBcContainer() {
        mHolder.bill_bc_container.setVisibility(View.VISIBLE);
    }

    public void hideBcContainer() {
        mHolder.bill_bc_container.setVisibility(View.GONE);
    }

    public BigDecimal getBcAmount() {
        // Empty or blank input yields BigDecimal.ZERO. Other text goes to the BigDecimal
        // constructor, so "12.50" gives 12.50 and non-numeric text throws NumberFormatException.
        String text = mHolder.edt_bc_amount.getText().toString().trim();
        if (StringUtil.isEmpty(text)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(text);
    }

    public void setBillDjBtnText(String text) {
        mHolder.bill_dj_btn_text.setText(text);
    }

    public void setOnSendDishListBtnClickListener(View.OnClickListener clickListener) {
        mHolder.send_dish_list_btn.setOnClickListener(clickListener);
    }

    public void setBillDjBtnClickListener(View.OnClickListener clickListener) {
        mHolder.bill_dj_btn.setOnClickListener(clickListener);
    }

    //====== 首菜 ======
    public void setSendFirstBtnClickListener(View.OnClickListener clickListener) {
        mHolder.send_first_btn.setOnClickListener(clickListener);
    }

    public void showSendFirstBtn() {
        mHolder.send_first_btn.setVisibility(View.VISIBLE);
    }

    public void hideSendFirstBtn() {
        mHolder.send_first_btn.setVisibility(View.GONE);
    }

    public void showBillDjBtn() {
        mHolder.bill_dj_btn.setVisibility(View.VISIBLE);
    }

    public void hideBillDjBtn() {
        mHolder.bill_dj_btn.setVisibility(View.GONE);
    }

    public void show() {
        AnimationLoader.startAnimationShow(mRootView, R.anim.zoom_in);
    }

    private void checkShowCountAndTotalPrice() {
        // The map passed to the callback is read for "dish_length" and "total_price"; the total
        // fills the first %s and the dish count fills the second.
        TakeDishManager.UtilCountAndTotalPrice.read(mBillNO, countAndTotal -> {

            String text = "共：%s元，%s种菜";
            BigDecimal dishLength = countAndTotal.get("dish_length");
            BigDecimal totalPrice = countAndTotal.get("total_price");
            mHolder.bottom_bar_text.setText(String.format(text, BigDecimalDisplay.toString(totalPrice), BigDecimalDisplay.toString(dishLength)));
        });

    }

    public void hide() {
    }

    public boolean isShow() {
        return ViewUtils.isVisible(mRootView);
    }

    public void checkToShow() {
        // Decides visibility by comparing the count with zero. The summary text is refreshed
        // before that, whatever the outcome.
        BigDecimal count = TakeDishManager.getBillDishCount(mBillNO);
        checkShowCountAndTotalPrice();
        if (count.compareTo(BigDecimal.ZERO) > 0) {
            if (!isShow()) {
                show();
            }
        } else {
            if (isShow()) {
                hide();
            }
        }
    }


    /**
     * Filled by ViewHolderUtils.initViewHolder from the root view, and every setter above reads
     * from it.
     */
    public static class Holder implements ViewHolder {
        private TextView bottom_bar_text;
        private TextView bill_dj_btn_text;
        private View send_dish_list_btn;
        private View fav_shopping_car;
        private TextView bottom_bar_btn_text;
        private View bottom_bar;
        private View bill_dj_btn;

        private View bill_bc_container;
        private TextView edt_bc_amount;
        private View send_first_btn;
    }
}
