/*
 * Binds a list of BillConsumer entries to rows that show a type name and, only when it is above
 * zero, a count. Rows are recycled through a ViewHolder stored as the row's tag. Clicks on the
 * name text come back to this adapter, which passes the row's current position to an optional
 * AdapterView.OnItemClickListener, so it works like an item click on the list.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.model.BillConsumer;

import java.util.List;

public class ConsumerTypeAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Kept as passed, so getCount and getView read whatever the list holds at call time.
	 */
	private List<BillConsumer> mConsumers;
	private Context mContext;
	
	public ConsumerTypeAdapter(List<BillConsumer> list, Context context) {
		mConsumers = list;
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return mConsumers.size();
	}

	@Override
	public Object getItem(int position) {
		return mConsumers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The click listener is attached only at inflation because this one adapter handles clicks
		// for every row, whichever item the row shows later.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.iorder_consumer_type_item, null);
			
			holder = new ViewHolder();
			holder.tvType = (TextView) convertView.findViewById(R.id.tv_type_name);
			holder.tvType.setOnClickListener(this);
			holder.count = (TextView) convertView.findViewById(R.id.tv_type_count);
			holder.count.setVisibility(View.GONE);
			
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		BillConsumer consumer = mConsumers.get(position);
		// A count of 3 shows "3"; a count of 0 or below hides the view. The else branch is needed
		// because a recycled row may still show the previous item's count.
		if (consumer.getCount()>0) {
			holder.count.setVisibility(View.VISIBLE);
			holder.count.setText(consumer.getCount()+"");
		}
		else{
			holder.count.setVisibility(View.GONE);
		}
		// Rewritten on every bind so onClick reports the item the row shows now, not the one it
		// was first inflated for.
		holder.position = position;
		
		holder.tvType.setText(consumer.getType());
		
		return convertView;
	}
	
	/**
	 * Stays null until set, and clicks are dropped while it is null.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener;
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		mOnItemClickListener = onItemClickListener;
	}

	private class ViewHolder{
		private TextView tvType;
		private TextView count;
		private int position;
	}

	@Override
	public void onClick(View v) {
		ViewHolder viewTag = ViewUtils.getViewTag(v, ViewHolder.class);
		if (mOnItemClickListener != null) {
			AdapterView parentView = ViewUtils.getParentView(v, AdapterView.class);
			// The position is passed as both position and id, which matches getItemId.
			mOnItemClickListener.onItemClick(parentView, v, viewTag.position, viewTag.position);
		}
	}
}
