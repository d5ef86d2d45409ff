/*
 * Lists dish groups by name, each with a check box whose state comes from
 * SelectDishDialog.selectedGroup on every bind, so this adapter stores no checked state and a
 * refresh shows the dialog's current selection. Tapping a row hands the group at that row to the
 * OnGroupItemClickListener. The row's position travels as the item view's tag: onBindViewHolder
 * writes it and the click handler reads it. A row therefore has to be bound before a click on it
 * can find its group.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telnevex.iorder.R;
import com.telnevex.iorder.model.StartDishGroup;
import com.telnevex.iorder.ui.dialog.SelectDishDialog;

import java.util.List;

public class StartDishGroupAdapter extends RecyclerView.Adapter<StartDishGroupAdapter.Holder> {

    private Context mContext;
    private List<StartDishGroup> groupList;
    private OnGroupItemClickListener groupClickListener;

    public StartDishGroupAdapter(Context mContext, List<StartDishGroup> groupList){
        this.mContext = mContext;
        this.groupList = groupList;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_start_dish_group,parent,false);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The click handler casts this tag back to int to pick the group, so the tag must be set
        // on every bind.
        holder.itemView.setTag(position);
        StartDishGroup dishGroup = groupList.get(position);
        String groupName = dishGroup.getGroupName();
        holder.tvName.setText(groupName);
        // The lookup uses only the group name, so two groups that share a name also share a
        // checked state.
        boolean selectedGroup = SelectDishDialog.selectedGroup(groupName);
        holder.checkBox.setChecked(selectedGroup);
    }

    public void setGroupClickListener(OnGroupItemClickListener groupClickListener) {
        this.groupClickListener = groupClickListener;
    }

    @Override
    public int getItemCount() {
        return groupList == null ? 0 : groupList.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private CheckBox checkBox;

        public Holder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_group_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_group);
            // The listener is attached once, when the holder is created. It reads the tag at click
            // time, so it follows whichever row the holder was last bound to.
            itemView.setOnClickListener(view -> {
                int position = (int) view.getTag();
                StartDishGroup group = groupList.get(position);
                groupClickListener.onItemClick(group);
            });
        }
    }

    public interface OnGroupItemClickListener{
        void onItemClick(StartDishGroup group);
    }

}
