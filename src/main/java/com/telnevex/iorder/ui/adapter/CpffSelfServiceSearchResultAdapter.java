/*
 * Binds a list of dishes into search result rows, each showing the dish name and its price in
 * yuan. Views are reused through the holder stored as the row's tag.
 */
package com.telnevex.iorder.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.ui.BigDecimalDisplay;

import java.util.List;

public class CpffSelfServiceSearchResultAdapter extends BaseAdapter {

    private Activity activity;
    private List<Dish> mList;

    public CpffSelfServiceSearchResultAdapter(Activity activity, List<Dish> list) {
        this.activity = activity;
        mList = list;
    }


    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Dish getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * On the first use of a row view it inflates the layout and injects the holder; after that it
     * reads the holder back from the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntityHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.cpff_self_service_dish_search_result_list_entity, null);
            holder = InjectHandler.init(this, convertView, EntityHolder.class);
            convertView.setTag(holder);
        } else {
            holder = (EntityHolder) convertView.getTag();
        }
        Dish product = getItem(position);
        holder.name.setText(product.getName());
        // The price is passed through toYuan and prefixed with the full-width yuan sign.
        holder.amount.setText("￥"+BigDecimalDisplay.toYuan(product.getPrice()));
        return convertView;
    }


    /**
     * Holds the two text views filled by getView for each row.
     */
    public static class EntityHolder implements VHolder {


        public TextView name;
        public TextView amount;

    }
}
