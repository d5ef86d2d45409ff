/*
 * Shows table groups for reservations, each row with the group name, the counts of reserved,
 * in-use and free tables, an optional count tip bar and a four-column grid of the group's tables.
 * The reserved and in-use counts come from static lookups on IOrderReserveMainActivity keyed by
 * the group's BH, and the free count is whatever remains of the group's tables. Each bind creates
 * a new ReserveTableAdapter for the group's grid.
 */
package com.telnevex.iorder.ui.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.ui.IOrderReserveMainActivity;

import java.util.List;

public class ReserveGroupAdapter extends RecyclerView.Adapter<ReserveGroupAdapter.Holder> {

    private ExActivity mContext;
    private List<TableGroup> mGroups;

    /**
     * Starts true and is read during each bind, so a change shows on rows bound after it is made.
     */
    private boolean showCountTip = true;

    public ReserveGroupAdapter(ExActivity context, List<TableGroup> groups) {
        mContext = context;
        mGroups = groups;
    }

    public void setShowCountTip(boolean showCountTip) {
        this.showCountTip = showCountTip;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_reserve_main, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {

        final TableGroup group = mGroups.get(position);

        holder.tvGroupName.setText(group.getMc());

        List<DishTable> tables = group.getDishTables();
        // With no tables, the reserved, in-use and free counts are hidden.
        if (tables == null || tables.isEmpty()) {
            holder.tvReservedCount.setVisibility(View.GONE);
            holder.tv_used_count.setVisibility(View.GONE);
            holder.tvLeftCount.setVisibility(View.GONE);
        } else {
            holder.tvReservedCount.setVisibility(View.VISIBLE);
            holder.tv_used_count.setVisibility(View.VISIBLE);
            holder.tvLeftCount.setVisibility(View.VISIBLE);
            // Reserved and in-use counts are looked up by BH rather than worked out from the
            // tables list.
            int count = IOrderReserveMainActivity.getGroupReservedCount(group.BH);
            holder.tvReservedCount.setText(String.valueOf(count));
            int usedCount = IOrderReserveMainActivity.getGroupUsedTableCount(group.BH);
            holder.tv_used_count.setText(String.valueOf(usedCount));
            // Free tables are the total minus reserved minus in use: 10 tables with 3 reserved and
            // 2 in use gives 5.
            int leftCount = tables.size() - count - usedCount;
            holder.tvLeftCount.setText(String.valueOf(leftCount));
        }
        // Applied on every bind, whether or not the group has any tables.
        holder.ll_count_tip.setVisibility(showCountTip?View.VISIBLE:View.GONE);
        // A fresh four-column grid and adapter on each bind keep a recycled row from showing
        // another group's tables.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 4);
        holder.recyclerTable.setLayoutManager(layoutManager);
        ReserveTableAdapter adapter = new ReserveTableAdapter(mContext, group);
        holder.recyclerTable.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    /**
     * Looks up each view once when the holder is created; every later bind reuses these
     * references.
     */
    class Holder extends RecyclerView.ViewHolder {

        public TextView tvGroupName;
        public RecyclerView recyclerTable;
        public TextView tvReservedCount;
        public TextView tvLeftCount;
        public TextView tv_used_count;
        public View ll_count_tip;

        Holder(View itemView) {
            super(itemView);
            tvGroupName = (TextView) itemView.findViewById(R.id.tv_group_name);
            recyclerTable = (RecyclerView) itemView.findViewById(R.id.recycler_tables);
            tvReservedCount = (TextView) itemView.findViewById(R.id.tv_reserved_count);
            tvLeftCount = (TextView) itemView.findViewById(R.id.tv_left_count);
            tv_used_count = (TextView) itemView.findViewById(R.id.tv_used_count);
            ll_count_tip = itemView.findViewById(R.id.ll_count_tip);
        }
    }
}
