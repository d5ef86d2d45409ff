/*
 * Shows linked DishTable entries by name, each with a delete button, and the adapter itself is the
 * click listener for every button. A click finds the row's holder and asks for confirmation in a
 * dialog. It then either hands the table to an OnTableRemoveListener or, when none is set, removes
 * the table from the list and refreshes.
 */
package com.telnevex.iorder.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;

import java.util.List;

public class ConnectDishTableListAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity mActivity;

    private List<DishTable> mTables;
    private OnTableRemoveListener mOnTableRemoveListener;

    public interface OnTableRemoveListener{
        public void onRemove(DishTable table);
    }

    public ConnectDishTableListAdapter(Activity activity, List<DishTable> tables) {
        mActivity = activity;
        mTables = tables;
    }

    public void setOnTableRemoveListener(OnTableRemoveListener listener){
        mOnTableRemoveListener = listener;
    }

    @Override
    public int getCount() {
        return mTables.size();
    }

    @Override
    public DishTable getItem(int position) {
        return mTables.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public void onClick(View v) {
        // The clicked button is passed in, and getHolderByView climbs its parents until it reaches
        // the row whose tag holds the holder.
        ConnectDishTableEntityHolder holder = getHolderByView(v);
        if (holder != null){
            // holder.position is rewritten on each bind, so it names the row's current item even
            // after recycling.
            final DishTable table = getItem(holder.position);
            AlertUtil.confirm(mActivity, "确定要删除(" + table.getMc() + ")吗？", (dialog, which) -> {
                // When a listener is set, removal is left to it, and the adapter neither changes
                // mTables nor refreshes.
                if (mOnTableRemoveListener != null)
                    mOnTableRemoveListener.onRemove(table);
                else {
                    mTables.remove(table);
                    notifyDataSetChanged();
                }
            });
        }
    }

    private ConnectDishTableEntityHolder getHolderByView(View v){
        // The recursion stops at a null view, returning null, or at the first view whose tag is
        // non-null.
        if (v == null) return null;
        ConnectDishTableEntityHolder holder = (ConnectDishTableEntityHolder) v.getTag();
        if (holder == null) {
            return getHolderByView((View) v.getParent());
        }
        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConnectDishTableEntityHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout
                    .iorder_open_table_connect_table_item, null);
            holder = ViewHolderUtils.initViewHolder(convertView, ConnectDishTableEntityHolder.class);

            // The listener is attached once per inflated row; recycled rows keep it, and only
            // position changes on each bind.
            holder.delete_btn.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ConnectDishTableEntityHolder) convertView.getTag();
        }
        DishTable item = getItem(position);
        holder.table_name.setText(item.getMc());
        holder.position = position;
        return convertView;
    }

    public static class ConnectDishTableEntityHolder implements ViewHolder {
        public TextView table_name;
        public View delete_btn;

        public int position;
    }


}
