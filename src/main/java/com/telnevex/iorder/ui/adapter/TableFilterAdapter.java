/*
 * Shows a strip of filter options where only one can be chosen, each showing a model's name. The
 * row at selectPosition gets the selected background and primary text colour, and every other row
 * gets the normal ones. Tapping a row moves selectPosition there, redraws every row with
 * notifyDataSetChanged, then hands the tapped model to the UtilCallback if one is set.
 * setSelectPosition only stores the index, so a caller that uses it directly must also notify the
 * adapter before the highlight moves.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dto.NameIDModel;
import com.telnevex.iorder.ui.UtilCallback;

import java.util.List;

public class TableFilterAdapter extends RecyclerView.Adapter<TableFilterAdapter.MyHolder> {

    private Context mContext;
    private List<? extends NameIDModel> showList;

    /**
     * Starts at 0, so the first option is highlighted before any tap. With an empty list no row
     * matches it.
     */
    private int selectPosition = 0;
    private Drawable normal, selected;
    private int normalTextColor,selectedTextColor;
    private UtilCallback<NameIDModel> listener;

    public TableFilterAdapter(Context mContext, List<? extends NameIDModel> showList){
        this.mContext = mContext;
        this.showList = showList;

        // Both drawables and both text colours are resolved once here and shared by every row on
        // each bind.
        normal = mContext.getResources().getDrawable(R.drawable.bg_iorder_block_normal_v2);
        normalTextColor = Color.parseColor("#989898");
        selected = mContext.getResources().getDrawable(R.drawable.bg_iorder_block_selected_v2);
        selectedTextColor = RUtils.getColor(R.color.iorder_primary_color);
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.table_fileter_item, parent, false);
        return new MyHolder(view);
    }

    public void setOnItemClickListener(UtilCallback<NameIDModel> listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {

        // Every row is reset to the normal look first because holders are recycled; a holder that
        // last showed the selected option would otherwise keep its highlight.
        holder.root.setBackground(normal);
        holder.name.setTextColor(normalTextColor);

        // The tag goes on the root view, not on itemView, because the click listener below is
        // attached to root and reads it from there.
        holder.root.setTag(position);
        if(position == selectPosition){
            holder.root.setBackground(selected);
            holder.name.setTextColor(selectedTextColor);
        }

        NameIDModel model = showList.get(position);
        holder.name.setText(model.getName());
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    /**
     * No redraw is triggered here; the highlight changes only on the next bind.
     */
    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    @Override
    public int getItemCount() {
        return showList == null ? 0 : showList.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private View root;

        public MyHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            root = itemView.findViewById(R.id.root_view);
            root.setOnClickListener(view -> {
                int position = (int) view.getTag();
                setSelectPosition(position);
                // A full refresh is needed because two rows change look. For example, moving from
                // 0 to 3 needs row 0 reset and row 3 highlighted.
                notifyDataSetChanged();
                // The selection and redraw happen even when no listener is set; only the callback
                // is skipped.
                if (listener != null) {
                    listener.callback(showList.get(position));
                }
            });
        }

    }

}
