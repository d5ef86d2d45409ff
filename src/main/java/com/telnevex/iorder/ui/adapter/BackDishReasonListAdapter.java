/*
 * Shows a list of BackReason entries as text rows, each styled by the entry's isSelected flag; the
 * selection lives in the BackReason objects, so callers change it there and then refresh the
 * adapter.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.BackReason;

import java.util.List;

public class BackDishReasonListAdapter extends BaseAdapter {

    /**
     * The field holds the caller's list itself, and getCount, getItem and getView all read it
     * directly, so changes the owner makes show up after notifyDataSetChanged.
     */
    private List<BackReason> backReasonList;
    private Context context;


    public BackDishReasonListAdapter(List<BackReason> backReasonList,Context context) {
        this.backReasonList = backReasonList;
        this.context =context;
    }

    @Override
    public int getCount() {
        return backReasonList.size();
    }

    @Override
    public Object getItem(int position) {
        return backReasonList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated and its TextView cached in a new holder only when no recycled view is
        // offered; a recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_back_reason_list, parent
                    , false);
            viewHolder.tv_back_reason = (TextView) convertView.findViewById(R
                    .id.tv_back_reason);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BackReason backReason = backReasonList.get(position);
        // Both branches set the background and the text color, so a recycled row never keeps the
        // styling of the reason it showed before.
        if(backReason.isSelected()){
            viewHolder.tv_back_reason.setBackgroundResource(R.drawable
                    .bg_iorder_block_selected_v2);
            viewHolder.tv_back_reason.setTextColor(RUtils.getColor(R.color.iorder_primary_color));
        }else{
            viewHolder.tv_back_reason.setBackgroundResource(R.drawable.bg_iorder_block_normal_v2);
            viewHolder.tv_back_reason.setTextColor(RUtils.getColor(R.color.gray3));
        }
        viewHolder.tv_back_reason.setText(backReason.getMc());
        return convertView;
    }

    class ViewHolder {
        TextView tv_back_reason;

    }
}
