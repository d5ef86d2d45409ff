/*
 * Shows a confirmation dialog for a quick-dish mock bill, displaying its total count and total
 * price and asking for the number of people. Builder stores the totals and two listeners before
 * show. onCreate then writes the totals into the fields once, and each button calls its listener
 * before cancelling the dialog. getPeopleCount reads the people field on demand, so it works only
 * after onCreate has bound mHolder.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.view.LabelEditText;

import java.math.BigDecimal;

public class SendQuickDishMockBillDialog extends AbDialog implements View.OnClickListener {

    public static class Holder implements ViewHolder {
        public View cancel_btn;
        public TextView title;
        public View confirm_btn;
        public LabelEditText total_count;
        public LabelEditText total_price;
        public LabelEditText people_number;
    }

    public static class Builder {
        private SendQuickDishMockBillDialog dialog;
        /**
         * The one-argument constructor passes theme 0, which Android resolves to the default
         * dialog theme. closeOnPause is registered only when the activity is an ExActivity.
         */
        public Builder(Activity activity, int theme) {
            this.dialog = new SendQuickDishMockBillDialog(activity, theme);

            if (activity instanceof ExActivity) {
                DialogUtils.closeOnPause((ExActivity) activity, this.dialog);
            }
        }
        public Builder(Activity activity) {
            this(activity, 0);
        }

        public void show(){

            // Skips showing when the activity is null or destroyed. Showing a dialog over a
            // destroyed activity fails because its window is gone.
            if(this.dialog.mActivity==null||this.dialog.mActivity.isDestroyed())
                return ;

            this.dialog.show();
        }

        public Builder setTotalPrice(BigDecimal totalPrice) {
            this.dialog.mTotalPrice = totalPrice;
            return this;
        }

        public Builder setTotalCount(BigDecimal totalCount) {
            this.dialog.mTotalCount = totalCount;
            return this;
        }

        public Builder setOnSureBtnClicked(DialogInterface.OnClickListener listener) {
            this.dialog.mOnSureClickListener = listener;
            return this;
        }

        public Builder setOnCancelBtnClicked(DialogInterface.OnClickListener listener) {
            this.dialog.mOnCancelClickListener = listener;
            return this;
        }
    }

    private Holder mHolder;

    private BigDecimal mTotalPrice;
    private BigDecimal mTotalCount;

    private DialogInterface.OnClickListener mOnSureClickListener;
    private DialogInterface.OnClickListener mOnCancelClickListener;


    private Activity mActivity;

    /**
     * Private, so instances are created only through Builder.
     */
    private SendQuickDishMockBillDialog(Activity context, int theme) {
        super(context, theme);
        mActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_dialog_cpff_send_quick_dish_mock_bill);
        this.mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        this.mHolder.confirm_btn.setOnClickListener(this);
        this.mHolder.cancel_btn.setOnClickListener(this);

        // The totals are read only here, so setters called after show have no visible effect.
        this.mHolder.total_count.setText(BigDecimalDisplay.toString(this.mTotalCount));
        this.mHolder.total_price.setText(BigDecimalDisplay.toString(this.mTotalPrice) + "元");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm_btn) {
            onConfirmBtnClicked();
        } else if (id == R.id.cancel_btn) {
            onCancelBtnClicked();
        }
    }

    /**
     * The listener runs before cancel, so it can still read state such as getPeopleCount.
     */
    private void onCancelBtnClicked() {
        this.mOnCancelClickListener.onClick(this, 0);
        this.cancel();
    }

    private void onConfirmBtnClicked() {
        this.mOnSureClickListener.onClick(this, 0);
        this.cancel();
    }

    /**
     * A blank field counts as 1, and "3" gives 3. Text that Integer.valueOf rejects shows an alert
     * and returns null, so callers must handle a null result.
     */
    public Integer getPeopleCount() {
        String peopleNumberTxt = mHolder.people_number.getText().toString().trim();
        if("".equals(peopleNumberTxt)) peopleNumberTxt = "1";
        try {
            return Integer.valueOf(peopleNumberTxt);
        }catch (Exception e) {
            AlertUtil.alert(mActivity, "输入人数错误");
            return null;
        }
    }

}
