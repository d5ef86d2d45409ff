/*
 * Lists the dishes of a reservation, one row each with a decorated name, quantity with unit,
 * amount, an optional cooking remark and a divider under every row except the last. The name's
 * decoration depends on the set-meal number: BC gets a trailing tag, any other non-empty number
 * gets a leading corner mark, and an empty one leaves the name plain. Quantities and amounts are
 * formatted through BigDecimalDisplay.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.ReserveDish;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.handler.TakeDishRemark;

import java.util.List;

public class ReserveDishAdapter extends RecyclerView.Adapter<ReserveDishAdapter.MyHolder> {

    /**
     * Set-meal number that onBindViewHolder checks for to choose the trailing tag over the corner
     * prefix.
     */
    public static final String BC = "BC";
    private List<ReserveDish> dishes;
    private Context mContext;

    public ReserveDishAdapter(List<ReserveDish> dishes, Context context) {
        this.dishes = dishes;
        this.mContext = context;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_reserve_dish, parent, false);
        return new MyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        ReserveDish reserveDish = dishes.get(position);

        String printFlag = reserveDish.getPrintFlag();
        String setMealNo = reserveDish.getSetMealNo();

        // The print flag is appended right after the name, before any set-meal decoration is
        // added.
        String nameStr = reserveDish.getName() + printFlag;
        if (StringUtil.isNotEmpty(setMealNo)) {
            if (BC.equals(setMealNo)) {
                nameStr = nameStr + " [标餐]";
            } else {
                nameStr = "┖" + nameStr;
            }
        }
        holder.tv_dish_name.setText(nameStr);


        // Placeholder rows show an empty count but still show their amount.
        if (reserveDish.isPlaceHolder()) {
            holder.tv_count.setText("");
        } else {
            String countStr = BigDecimalDisplay.toString(reserveDish.getQuantity()) + reserveDish.getUnit();
            holder.tv_count.setText(countStr);
        }

        holder.tv_price.setText(BigDecimalDisplay.toString(reserveDish.getAmount()));


        String remark = reserveDish.getCookWay();
        if (StringUtil.isNotEmpty(remark)) {
            holder.remark.setVisibility(View.VISIBLE);
            // The cooking way is rendered through TakeDishRemark; an empty cooking way hides the
            // remark view instead.
            holder.remark.setText(new TakeDishRemark(mContext, remark, 12));
        } else {
            holder.remark.setVisibility(View.GONE);
        }
        // Shown first because a recycled row may have been the last one before; with 3 dishes only
        // the row at position 2 hides it.
        holder.v_h_deliver.setVisibility(View.VISIBLE);
        if (position >= dishes.size() - 1) {
            holder.v_h_deliver.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return dishes.size();
    }


    class MyHolder extends RecyclerView.ViewHolder {
        private TextView tv_dish_name;
        private TextView tv_price;
        private TextView tv_count;
        private TextView remark;
        private View v_h_deliver;

        public MyHolder(View itemView) {
            super(itemView);
            tv_dish_name = (TextView) itemView.findViewById(R.id.tv_dish_name);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            tv_count = (TextView) itemView.findViewById(R.id.tv_count);
            remark = (TextView) itemView.findViewById(R.id.remark);
            v_h_deliver = itemView.findViewById(R.id.v_h_deliver);
        }
    }

}
