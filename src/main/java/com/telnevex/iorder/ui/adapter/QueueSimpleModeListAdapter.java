/*
 * Shows queue entries in a plain list, each row with the prefix, an optional description, the
 * number currently called and how many tables are waiting. Row views are filled into an
 * EntityHolder by InjectHandler and reused through the view tag. Rows are stretched so the list
 * fills the screen height, less an allowance that grows with the entry count, split evenly between
 * entries.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.QueueMainActivity;
import com.telnevex.iorder.utils.DensityUtil;

import java.util.List;

public class QueueSimpleModeListAdapter extends BaseAdapter {

    private ExActivity mActivity;

    private List<QueueMainActivity.QueueInfo> mDataList;

    public QueueSimpleModeListAdapter(ExActivity activity, List<QueueMainActivity.QueueInfo> dataList) {
        mActivity = activity;
        mDataList = dataList;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public QueueMainActivity.QueueInfo getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntityHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.queue_main_tv_simple_entity, parent, false);
            holder = InjectHandler.init(this, convertView, EntityHolder.class);
            // The height is computed only when a row view is first inflated, using the count at
            // that moment; a reused view keeps its stored height.
            holder.itemHeight = getItemHeight(mActivity, getCount());
            convertView.setTag(holder);
        } else {
            holder = (EntityHolder) convertView.getTag();
        }

        // A height of zero, which comes from an empty list, leaves the layout's own height in
        // place.
        if (holder.itemHeight > 0) {
            ViewGroup.LayoutParams lp = holder.root_view.getLayoutParams();
            lp.height = holder.itemHeight;
        }

        final QueueMainActivity.QueueInfo item = getItem(position);
        holder.tv_table_name.setText(item.Prefix);
        holder.tv_people_count.setText("(" + item.Describe + ")");
        if (StringUtil.isEmpty(item.Describe)) {
            holder.tv_people_count.setVisibility(View.GONE);
        } else {
            holder.tv_people_count.setVisibility(View.VISIBLE);
        }

        // The called number is the prefix followed by the current number, so prefix A and number
        // 12 show as A12; with no current number the field is blanked.
        if (item.CurrentNum != null) {
            holder.tv_cur_call_number.setText(item.Prefix + item.CurrentNum);
        } else {
            holder.tv_cur_call_number.setText("");
        }

        // A queue with no one waiting shows an empty field rather than a zero.
        if (item.QueueLength > 0) {
            holder.tv_cur_wait_count.setText(item.QueueLength + "桌");
        } else {
            holder.tv_cur_wait_count.setText("");
        }
        return convertView;
    }


    /**
     * Subtracts dp2px(105 + count) from the screen height and splits the rest evenly: a 1080 px
     * screen, a count of 5 and dp2px returning 220 give (1080 - 220) / 5 = 172 px per row, with
     * integer division dropping any remainder.
     */
    private int getItemHeight(Context context, int count) {
        if (count <= 0) {
            return 0;
        }
        int screenHeightPx = DensityUtil.getScreenHeight(context);
        int usedPx = DensityUtil.dp2px(context, 105 + count);
        int listTotalHeight = screenHeightPx - usedPx;
        return listTotalHeight / count;
    }


    /**
     * The view fields are never assigned in this adapter, so they come from InjectHandler.init;
     * itemHeight is the adapter's own cached row height.
     */
    public static class EntityHolder implements VHolder {
        public LinearLayout root_view;
        public TextView tv_table_name;
        public TextView tv_people_count;
        public TextView tv_cur_call_number;
        public TextView tv_cur_wait_count;

        public int itemHeight;
    }

}
