/*
 * Shows gift reasons as tappable text rows and keeps one selection in an AtomicInteger shared with
 * the caller, who can read the chosen index later. Tapping a row stores its position and redraws
 * the list, so only that row appears selected.
 */
package com.telnevex.iorder.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevex.iorder.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class GiftReasonAdapter extends BaseAdapter {
    final BillInfoActivity billInfoActivity;
    /**
     * Raw list; getItem casts each element to String, so every entry must be a String.
     */
    final List giftReasons;
    final AtomicInteger selectPosition;

    GiftReasonAdapter(BillInfoActivity billInfoActivity, List giftReasons, AtomicInteger selectPosition) {
        this.billInfoActivity = billInfoActivity;
        this.giftReasons = giftReasons;
        this.selectPosition = selectPosition;
    }

    @Override
    public int getCount() {
        return giftReasons.size();
    }

    @Override
    public String getItem(int position) {
        return (String) giftReasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Views are recycled, so the text, click listener and selected state are set again on
            // every call to avoid showing a previous row's state.
            convertView = View.inflate(billInfoActivity.getExActivity(), R.layout.iorder_bill_info_present_dish_reason_entity, null);
        }
        TextView tvName = convertView.findViewById(R.id.text);
        tvName.setText(getItem(position));
        tvName.setOnClickListener(v -> {
                    // The position captured here is the row's position at bind time, which the
                    // shared counter then holds until another tap.
                    selectPosition.set(position);
                    notifyDataSetChanged();
                }
        );
        // A stored value that matches no position leaves every row unselected.
        tvName.setSelected(selectPosition.get() == position);
        return convertView;
    }
}
