/*
 * Shows one row per dish with its name, its selected quantity and a check box. The quantity is
 * read from the dish, and the checked state from SelectDishDialog.selectedDish, keyed by
 * department name and item id. A tap looks up the row position stored in the item view's tag, gets
 * that dish and hands it to OnItemClickListener. StartDishAdapter creates one of these for each
 * group row and relays these clicks outward.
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
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.dialog.SelectDishDialog;

import java.math.BigDecimal;
import java.util.List;

public class StartDishItemAdapter extends RecyclerView.Adapter<StartDishItemAdapter.Holder> {

    private Context mContext;
    private List<DishListItem> dishes;

    private OnItemClickListener onItemClickListener;

    public StartDishItemAdapter(Context mContext, List<? extends DishListItem> dishes){
        this.mContext = mContext;
        // Accepting List<? extends DishListItem> lets callers pass lists of any dish subtype. The
        // adapter only calls get and size on the list.
        this.dishes = (List<DishListItem>) dishes;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_start_dish_content,parent,false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DishListItem dish = dishes.get(position);
        holder.itemView.setTag(position);
        holder.tv_dish_name.setText(dish.getName());

         // The count is cleared first because holders are recycled; otherwise a dish with no
         // quantity would keep the text of the dish bound before it.
         holder.tv_count.setText("");
         // The count is shown only when it is non-null and strictly positive. For example, null or
         // 0 leaves the field blank, while 2 is formatted together with the dish's unit string by
         // BigDecimalDisplay.
         if(dish.getSelectedCount() != null && dish.getSelectedCount().compareTo(BigDecimal.ZERO) > 0){
             String countStr = BigDecimalDisplay.toString(dish.getSelectedCount(), dish.getUnitStr());
             holder.tv_count.setText(countStr);
         }

        String itemId = dish.getItemId();
        String deptName = dish.getDeptName();
        // The department name and item id together identify the dish when the dialog checks
        // whether it is selected.
        holder.check_box_dish.setChecked(SelectDishDialog.selectedDish(deptName, itemId));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return dishes == null ? 0 : dishes.size();
    }

    public interface OnItemClickListener{
        void onItemClick(DishListItem dish);
    }

    class Holder extends RecyclerView.ViewHolder {

        private TextView tv_dish_name;
        private CheckBox check_box_dish;
        private TextView tv_count;

        public Holder(View itemView) {
            super(itemView);
            tv_dish_name = (TextView) itemView.findViewById(R.id.tv_dish_name);
            check_box_dish = (CheckBox) itemView.findViewById(R.id.check_box_dish);
            tv_count = (TextView) itemView.findViewById(R.id.tv_count);
            itemView.setOnClickListener(this::onItemClick);
        }

        /**
         * Reads the position that onBindViewHolder stored in the tag, so it always resolves
         * against the current dishes list.
         */
        public void onItemClick(View view){
            int position = (int) view.getTag();
            DishListItem dish = dishes.get(position);
            onItemClickListener.onItemClick(dish);
        }

    }

}
