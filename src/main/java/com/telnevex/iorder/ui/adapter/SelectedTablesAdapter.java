/*
 * Lists the names of the chosen ReserveTable entries in a RecyclerView, one item_selected_table
 * row each.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.iorder.R;
import com.telnevex.iorder.db.ReserveTable;

import java.util.List;

public class SelectedTablesAdapter extends RecyclerView.Adapter<SelectedTablesAdapter.Holder> {

    private List<ReserveTable> tableList;
    private Context context;

    public SelectedTablesAdapter(Context context, List<ReserveTable> tableList) {
        this.tableList = tableList;
        this.context = context;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_selected_table, parent, false); //创建新view
        return new Holder(v); //绑holder
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ReserveTable table = tableList.get(position);
        holder.tv_table_name.setText(table.getTable_name());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return tableList == null ? 0 : tableList.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        private TextView tv_table_name;

        public Holder(View itemView) {
            super(itemView);
            // Looked up once per holder so that each bind only has to set the text.
            tv_table_name = (TextView) itemView.findViewById(R.id.tv_table_name);
        }
    }
}
