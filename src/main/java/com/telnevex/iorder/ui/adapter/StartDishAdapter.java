/*
 * Shows a vertical list of dish groups, where each row holds the group name and a nested list of
 * that group's dishes drawn by StartDishItemAdapter. A click on a nested dish is passed on to the
 * one listener given through setItemClickListener. The relay reads that field when the click
 * happens, so a listener set after binding still gets clicks, and clicks are dropped while it is
 * null.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.iorder.R;
import com.telnevex.iorder.model.StartDishGroup;

import java.util.List;

public class StartDishAdapter extends RecyclerView.Adapter<StartDishAdapter.Holder> {

    private Context mContext;
    private List<StartDishGroup> groups;
    private StartDishItemAdapter.OnItemClickListener itemClickListener;

    public StartDishAdapter(Context mContext, List<StartDishGroup> groups){
        this.mContext = mContext;
        this.groups = groups;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_start_dish,parent,false);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        StartDishGroup mod = groups.get(position);
        holder.tvGroupName.setText(mod.getGroupName());
        // Each bind builds a new inner adapter and layout manager, so a recycled row shows the
        // dishes of the group it is now bound to rather than the ones it showed before.
        StartDishItemAdapter adapter = new StartDishItemAdapter(mContext, mod.getDishes());
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        holder.recyclerView.setAdapter(adapter);
        // forward clicks on a dish of the nested list to this adapter's listener
        adapter.setOnItemClickListener(dish->{
            // The field is read when the click happens, not when the row is bound.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(dish);
            }
        });
    }

    public void setItemClickListener(StartDishItemAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        // A null group list gives zero rows instead of failing on size().
        return groups == null ? 0 : groups.size();
    }

    /**
     * Looks up the group name view and the nested list once for each inflated row, so binds do not
     * search the view tree again.
     */
    class Holder extends RecyclerView.ViewHolder {

        private TextView tvGroupName;
        private RecyclerView recyclerView;

        public Holder(View itemView) {
            super(itemView);
            tvGroupName = (TextView) itemView.findViewById(R.id.tv_group_name);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_dishes);
        }
    }

}
