/*
 * A SimpleAdapter whose getView first lets the superclass inflate or recycle the row and bind the
 * map data, then wires that row's del_btn to the current position. The listener field is read only
 * when a click happens, so it can be set or replaced after rows are already on screen.
 */
package com.telnevex.iorder.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.R;

import java.util.List;
import java.util.Map;

/**
 * 已付款列表的适配器：在 SimpleAdapter 的绑定之外，每行的删除按钮（del_btn）把该行的位置交给
 * OnBillPaidDelClickListener，由它删除这笔付款。
 */
public class PaySimpleAdapter extends SimpleAdapter {

    public interface OnBillPaidDelClickListener {
        void onPaidDelClick(int position);
    }

    /**
     * May stay null; delete clicks are then ignored.
     */
    private OnBillPaidDelClickListener mOnBillPaidDelClickListener;

    public PaySimpleAdapter(ExActivity activity, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(activity, data, resource, from, to);
    }

    public void setOnBillPaidDelClickListener(OnBillPaidDelClickListener listener) {
        this.mOnBillPaidDelClickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        View delBtn = view.findViewById(R.id.del_btn);
        // Rows whose layout has no del_btn are returned as bound, with no click handling.
        if (delBtn != null) {
            // Replaced on every bind, because a recycled row would otherwise keep a handler that
            // reports the position it was first built for.
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnBillPaidDelClickListener != null) {
                        mOnBillPaidDelClickListener.onPaidDelClick(position);
                    }
                }
            });
        }
        return view;
    }
}
