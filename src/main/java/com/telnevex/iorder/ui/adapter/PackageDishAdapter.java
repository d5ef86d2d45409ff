/*
 * Binds the dishes of one package group into RecyclerView rows. A dish selected in the group, as
 * SelectTcDialog reports it, shows name, unit and count and is enabled; others show only name and
 * unit and are disabled. The adapter is the click listener for every row: bind stores the position
 * in the row's tag and onClick reads it back. A click is forwarded with the group when the group
 * allows selection and a listener is set; otherwise a toast is shown. The dish list is taken from
 * the group once, at construction.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.PackageDish;
import com.telnevex.iorder.db.PackageDishGroup;
import com.telnevex.iorder.dialog.SelectTcDialog;
import com.telnevex.iorder.ui.BigDecimalDisplay;

import java.util.List;

public class PackageDishAdapter extends RecyclerView.Adapter<PackageDishAdapter.DishHolder> implements View.OnClickListener {

    private List<PackageDish> mDishes;
    private PackageDishGroup mGroup;
    private OnDishItemClickListener mItemClickListener;
    private Context mContext;

    public PackageDishAdapter(Context context, PackageDishGroup group) {
        this.mContext = context;
        mGroup = group;
        // The group's list is kept by reference; getItemCount and clicks both read this same
        // instance.
        mDishes = group.getDishList();
    }

    public void setOnItemClickListener(OnDishItemClickListener listener) {
        mItemClickListener = listener;
    }


    @Override
    public DishHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.iorder_select_tc_dish_flow_item, parent, false);
        return new DishHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DishHolder holder, int position) {
        // The position is set on every bind so a reused row reports its current position; onClick
        // depends on this tag being an Integer.
        holder.itemView.setTag(position);

        PackageDish packDish = mDishes.get(position);
        Dish dish = packDish.getDish();
        // A row without a dish record is cleared and disabled here.
        if (dish == null) {
            holder.tvNameCount.setEnabled(false);
            holder.tvNameCount.setText("");
            return;
        }
        // The package entry's own unit takes precedence, and the dish's unit is the fallback. If
        // both are empty, only the name is shown.
        String unit = packDish.getDW();
        if (StringUtil.isEmpty(unit)) {
            unit = dish.getUnit();
        }

        // For example, name "Rice", unit "bowl" and count 2 give "Rice/bowl  ×2" for a selected
        // dish, or "Rice/bowl" otherwise.
        String nameUnitStr = dish.getName();
        if (StringUtil.isNotEmpty(unit)) {
            nameUnitStr = dish.getName() + "/" + unit;
        }
        String countStr = BigDecimalDisplay.toString(packDish.getSL(), 1);
        if (SelectTcDialog.isDishSelected(mGroup, packDish.getNumberUnit())) {
            holder.tvNameCount.setEnabled(true);
            holder.tvNameCount.setText(nameUnitStr + "  ×" + countStr);
        } else {
            holder.tvNameCount.setEnabled(false);
            holder.tvNameCount.setText(nameUnitStr);
        }
    }


    @Override
    public int getItemCount() {
        return mDishes.size();
    }

    @Override
    public void onClick(View v) {
        // The toast is shown both when the group forbids selection and when no listener is set.
        if (mGroup.canSelectDish() && mItemClickListener != null) {
            int position = (int) v.getTag();
            mItemClickListener.onItemClick(mGroup, mDishes.get(position));
        } else {
            AlertUtil.toast("当前菜品不可更换");
        }
    }

    /**
     * Non-static so that it can register the enclosing adapter as each row's click listener.
     */
    public class DishHolder extends RecyclerView.ViewHolder {

        private TextView tvNameCount;

        public DishHolder(View itemView) {
            super(itemView);
            tvNameCount = (TextView) itemView.findViewById(R.id.tv_name_count);
            itemView.setOnClickListener(PackageDishAdapter.this);
        }
    }
}
