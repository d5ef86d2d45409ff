/*
 * Renders the groups of a package as a list of cards, each with the group's name, how many
 * portions it still needs, a done marker once the need is met, a clear button and a nested
 * flow-laid list of the group's dishes. Each bind builds a fresh PackageDishAdapter for the group
 * and hands it the shared dish click listener, so dish taps go straight to the caller. The clear
 * button finds its group through the row position stored in its tag and passes that group to the
 * listener set by setClearGroupListener.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.iorder.R;
import com.telnevex.iorder.db.PackageDishGroup;
import com.telnevex.iorder.dialog.SelectTcDialog;
import com.telnevex.iorder.ui.UtilCallback;
import com.library.flowlayout.FlowLayoutManager;

import java.util.List;

public class PackageGroupAdapter extends RecyclerView.Adapter<PackageGroupAdapter.MyHolder> {

    private Context mContext;
    private Paint mPaint;
    private List<PackageDishGroup> groups;

    private OnDishItemClickListener mDishItemListener;

    /**
     * Receives the group whose clear button was tapped; while it is null, taps on the clear button
     * do nothing.
     */
    private UtilCallback<PackageDishGroup> mClearGroupListener;


    public PackageGroupAdapter(Context mContext, List<PackageDishGroup> groups, OnDishItemClickListener dishItemListener) {
        this.mContext = mContext;
        this.groups = groups;
        this.mDishItemListener = dishItemListener;
        mPaint = new Paint();
        mPaint.setTextSize(40);
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.iorder_select_tc_group_item, parent, false);
        return new MyHolder(itemView);
    }

    public void setClearGroupListener(UtilCallback<PackageDishGroup> clearGroupListener) {
        mClearGroupListener = clearGroupListener;
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        final PackageDishGroup group = groups.get(position);
        // The click listener is attached once per holder, so the row's current position is kept in
        // the tag for it to read at click time.
        holder.tv_clear_select.setTag(position);

        holder.tvTitle.setText(group.getShowName());

        // The selected count can be fractional, so the remaining count is kept as a float.
        float selectCount = SelectTcDialog.getGroupSelectedCount(group);
        if (0 == group.getNeedSelectCount()) { //未设置
            holder.ll_left_count.setVisibility(View.GONE);
            holder.fav_selected_done.setVisibility(View.GONE);
        } else {
            // A remainder of zero or less means the group's need is met, so the done marker shows
            // instead.
            float leftCount = group.getNeedSelectCount() - selectCount;
            if (leftCount > 0) {
                holder.ll_left_count.setVisibility(View.VISIBLE);
                holder.fav_selected_done.setVisibility(View.GONE);

                // Whole remainders drop the decimal part: a need of 3 with 1 selected gives 2.0,
                // shown as "2", while 1.5 selected gives 1.5, shown as "1.5".
                String leftCountStr = String.valueOf(leftCount);
                int leftCountInt = (int) leftCount;
                if (leftCount == leftCountInt) {
                    leftCountStr = String.valueOf(leftCountInt);
                }
                holder.tvLeftCount.setText("还差" + leftCountStr + "份");
            } else {
                holder.fav_selected_done.setVisibility(View.VISIBLE);
                holder.ll_left_count.setVisibility(View.GONE);
            }
        }
        // Clearing is offered only when the group allows picking dishes and at least part of one
        // is already picked.
        if (group.canSelectDish() && selectCount > 0) {
            holder.tv_clear_select.setVisibility(View.VISIBLE);
        } else {
            holder.tv_clear_select.setVisibility(View.GONE);
        }

        // The nested list gets a new layout manager and adapter on every bind, so a recycled card
        // never keeps another group's dishes.
        FlowLayoutManager lm = new FlowLayoutManager();
        holder.recycler_dishes.setLayoutManager(lm);
        holder.recycler_dishes.setFocusableInTouchMode(false);
        final PackageDishAdapter adapter = new PackageDishAdapter(mContext, group);
        holder.recycler_dishes.setAdapter(adapter);
        adapter.setOnItemClickListener(mDishItemListener);
    }

    @Override
    public int getItemCount() {
        return this.groups.size();
    }


    /**
     * Inner class, so its click handler reads the adapter's current listener and group list.
     */
    public class MyHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private View fav_selected_done;
        private View ll_left_count;
        private TextView tvLeftCount;
        private RecyclerView recycler_dishes;
        private TextView tv_clear_select;

        public MyHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            fav_selected_done = itemView.findViewById(R.id.fav_selected_done);
            ll_left_count = itemView.findViewById(R.id.ll_left_count);
            tvLeftCount = (TextView) itemView.findViewById(R.id.tv_left_count);
            recycler_dishes = (RecyclerView) itemView.findViewById(R.id.recycler_dishes);
            tv_clear_select = (TextView) itemView.findViewById(R.id.tv_clear_select);

            tv_clear_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at tap time, so a listener set after the rows were bound still
                    // receives clicks.
                    if (null != mClearGroupListener) {
                        int position = (Integer) v.getTag();
                        mClearGroupListener.callback(groups.get(position));
                    }
                }
            });
        }
    }
}
