/*
 * A grid adapter that reads the caller's list live and builds each cell through a Holder stored as
 * the view's tag. The count text is the dish's SL formatted by
 * BigDecimalDisplay.toStringTrimZeros, with its unit DW appended. getItemId is just the position,
 * so ids are not stable across list changes.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.model.DishSimpleInfo;
import com.telnevex.iorder.ui.BigDecimalDisplay;

import java.util.List;

/**
 * 会员最常吃的菜品（会员信息页的表格）：每格显示菜名和点过的数量、单位。
 * 列表由调用方持有并原地刷新，之后调用 notifyDataSetChanged。
 */
public class MemberLikeDishAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Not copied; the caller edits this same list in place and then notifies.
     */
    private final List<DishSimpleInfo> mDishes;

    public MemberLikeDishAdapter(Context context, List<DishSimpleInfo> dishes) {
        this.mContext = context;
        this.mDishes = dishes;
    }

    @Override
    public int getCount() {
        return mDishes.size();
    }

    @Override
    public DishSimpleInfo getItem(int position) {
        return mDishes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // Inflated with the parent for layout params, but not attached, as the adapter
            // contract requires.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_member_like_dish, parent, false);
            holder = new Holder();
            holder.tv_dish_name = (TextView) convertView.findViewById(R.id.tv_dish_name);
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        DishSimpleInfo dish = getItem(position);
        holder.tv_dish_name.setText(dish.getMC());
        // A null quantity shows as an empty count rather than failing.
        String count = dish.getSL() == null ? "" : BigDecimalDisplay.toStringTrimZeros(dish.getSL());
        // The unit is appended only when both parts are non-empty. A count of "2" with unit "份"
        // gives "2份". An empty count stays empty even when a unit exists, so a bare unit never
        // shows.
        if (StringUtil.isNotEmpty(count) && StringUtil.isNotEmpty(dish.getDW())) {
            count = count + dish.getDW();
        }
        holder.tv_count.setText(count);
        return convertView;
    }

    /**
     * Caches both TextViews per recycled cell, so findViewById runs only on first inflation.
     */
    private static class Holder {
        TextView tv_dish_name;
        TextView tv_count;
    }
}
