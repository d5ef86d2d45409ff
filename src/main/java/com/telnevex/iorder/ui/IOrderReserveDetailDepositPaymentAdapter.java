/*
 * A BaseAdapter over the caller's payment list that keeps the single selection as an index.
 * getView compares each position with that index to pick the selected or normal styling.
 * getSelectedItem checks the index against the list's current size, so a stale index left after
 * the list shrinks yields null instead of throwing.
 */
package com.telnevex.iorder.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Payment;

import java.util.List;

/**
 * 订金付款方式表格：单选。checked(position) 选中一项（取代之前的选中项），getSelectedItem() 返回选中的
 * 付款方式，未选时为 null。调用方改选中后自己调用 notifyDataSetChanged()。
 */
public class IOrderReserveDetailDepositPaymentAdapter extends BaseAdapter {

    private final ExActivity mActivity;
    /**
     * The caller's list, held as is; getCount and getItem read it live.
     */
    private final List<Payment> mPayments;
    /**
     * -1 means nothing is selected.
     */
    private int mSelectedPosition = -1;

    public IOrderReserveDetailDepositPaymentAdapter(ExActivity activity, List<Payment> payments) {
        this.mActivity = activity;
        this.mPayments = payments;
    }

    /**
     * The value is not range checked. An out-of-range index simply matches no cell and makes
     * getSelectedItem return null. Nothing is redrawn until notifyDataSetChanged is called.
     */
    public void checked(int position) {
        mSelectedPosition = position;
    }

    public Payment getSelectedItem() {
        // For example, with 3 payments and index 3, this returns null.
        if (mSelectedPosition < 0 || mSelectedPosition >= mPayments.size()) {
            return null;
        }
        return mPayments.get(mSelectedPosition);
    }

    @Override
    public int getCount() {
        return mPayments.size();
    }

    @Override
    public Payment getItem(int position) {
        return mPayments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvPayment;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_reserve_deposit_payment, parent, false);
            tvPayment = (TextView) convertView.findViewById(R.id.tv_payment);
            // The tag holds the TextView itself, so a recycled cell skips findViewById.
            convertView.setTag(tvPayment);
        } else {
            tvPayment = (TextView) convertView.getTag();
        }
        // Both branches set background and color, since a recycled cell keeps its old styling.
        if (position == mSelectedPosition) {
            tvPayment.setBackgroundResource(R.drawable.bg_iorder_block_selected_v2);
            tvPayment.setTextColor(RUtils.getColor(R.color.iorder_primary_color));
        } else {
            tvPayment.setBackgroundResource(R.drawable.bg_iorder_block_normal_v2);
            tvPayment.setTextColor(RUtils.getColor(R.color.gray3));
        }
        // The cell shows the payment's getMc text.
        tvPayment.setText(getItem(position).getMc());
        return convertView;
    }
}
