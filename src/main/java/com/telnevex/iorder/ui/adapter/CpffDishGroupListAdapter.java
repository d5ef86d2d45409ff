/*
 * Shows DishGroup names in a GridView and highlights one selected cell with pressed_color and
 * white text, while every other cell gets normal_color and dark grey text. The selection lives in
 * mClickedPosition, which callers change with setClickedPosition. It starts at 0, so the first
 * cell is highlighted until a caller sets another. Holders are built by InjectHandler.init from
 * the EntityHolder class and kept as the row tag for reuse.
 */
package com.telnevex.iorder.ui.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishGroup;

import java.util.List;

public class CpffDishGroupListAdapter extends BaseAdapter{
	/**
	 * Both colours are parsed once, when the class loads, and shared by all instances.
	 */
	private static final int normal_color = Color.parseColor("#f8f3ed");
	private static final int pressed_color = Color.parseColor("#ff3b30");
	private List<DishGroup> mList;
	private GridView mGridView;
	/**
	 * Defaults to 0, so the first group is highlighted before any selection is made.
	 */
	private int mClickedPosition;
	
	public CpffDishGroupListAdapter(GridView gridView, List<DishGroup> list){
		mGridView = gridView;
		mList = list;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public DishGroup getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EntityHolder vh = null;
		if (convertView == null) {
			// Inflated with the grid's own context, so the adapter needs no separate Context.
			convertView = View.inflate(mGridView.getContext(), R.layout.cpff_self_service_dish_group_item, null);
			// entity_view and ctg_tv are used below without checks, so init must fill both from
			// the layout.
			vh = InjectHandler.init(convertView, EntityHolder.class);
		
			convertView.setTag(vh);
		} else {
			vh = (EntityHolder) convertView.getTag();
		}
		
		DishGroup item = getItem(position);
		vh.ctg_tv.setText(item.MC);
		
		int numNumbers = mGridView.getNumColumns();
		// The colour depends only on whether position equals mClickedPosition. For example, with
		// clicked position 2, cell 2 gets pressed_color and cells 0, 1, 3 and so on get
		// normal_color. The background and text colour are both set on every bind so a recycled
		// cell never keeps an old highlight.
		int bgResId = getBackgroundColor(position, mClickedPosition, numNumbers);
		vh.entity_view.setBackgroundColor(bgResId);
		if(position == mClickedPosition){
			vh.ctg_tv.setTextColor(Color.WHITE);
		}else{
			vh.ctg_tv.setTextColor(Color.DKGRAY);
		}
		return convertView;
	}
	
	private int getBackgroundColor(int position, int onClickedPosition, int numColumns){
		return position == onClickedPosition ? pressed_color : normal_color;
	}
	
	private  int getBackgroundResource(int position, int onClickedPosition, int numColumns){
		if(position == 0){// 左上角
			if(position == onClickedPosition){
				return R.drawable.cpff_self_service_dish_group_normal_pressed;
			}
			return R.drawable.cpff_self_service_dish_group_normal;
		}else if(position == numColumns - 1){// 右上角
			if(position == onClickedPosition){
				return R.drawable.cpff_self_service_dish_group_normal_pressed;
			}
			return R.drawable.cpff_self_service_dish_group_normal;
		}else{
			if(position == onClickedPosition){
				return R.drawable.cpff_self_service_dish_group_normal_pressed;
			}
			return R.drawable.cpff_self_service_dish_group_normal;
		}
	}
	
	public int getClickedPosition() {
		return mClickedPosition;
	}

	/**
	 * Only stores the value. Visible cells change only when the grid rebinds them, for example
	 * after notifyDataSetChanged.
	 */
	public void setClickedPosition(int clickedPosition) {
		this.mClickedPosition = clickedPosition;
	}

	/**
	 * Filled by InjectHandler.init, so these public fields have to match the views the holder
	 * expects in the item layout.
	 */
	public static class EntityHolder implements VHolder {
		public View entity_view;
		public TextView ctg_tv;
	}
}
