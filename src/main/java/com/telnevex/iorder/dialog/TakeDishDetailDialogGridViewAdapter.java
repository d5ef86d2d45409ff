/*
 * Backs a grid of cook-way options, drawing each CookWayItem's name, its checked state and any
 * surcharge. getView reads each item's checked flag. select() and check() only change those flags
 * in place, so the owner must call notifyDataSetChanged for visible rows to update.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.CookWayItem;
import com.telnevex.iorder.ui.BigDecimalDisplay;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

public class TakeDishDetailDialogGridViewAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<CookWayItem> mList;

    /**
     * The list is held by reference, so items toggled by select or check are the same objects
     * getView draws.
     */
    public TakeDishDetailDialogGridViewAdapter(Activity activity, List<CookWayItem> list) {
        this.mActivity = activity;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public CookWayItem getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so it is not stable if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        EntityHolder holder;
        // Reuses recycled rows and keeps the injected holder in the view's tag, so views are
        // looked up only once per row view.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_cus_request_cook_way_item, null);
            holder = InjectHandler.init(this, convertView, EntityHolder.class);
            convertView.setTag(holder);
        } else {
            holder = (EntityHolder) convertView.getTag();
        }

        CookWayItem item = getItem(i);
        holder.name.setText(item.getMc());
        // Row selection mirrors the item's checked flag; a recycled view is reset on every bind.
        holder.req_item.setSelected(item.isChecked());

        // Stores the bound item so code holding the row view can reach its CookWayItem through the
        // tag.
        holder.item = item;

        BigDecimal fjsh = item.getFJSF();
        BigDecimal fjsfBl = item.getFJSFBL();
        // A positive fixed surcharge wins and is shown in yuan; otherwise a positive ratio is
        // shown as BigDecimal text plus "%", e.g. FJSF 0 with FJSFBL 12.5 gives "12.5%"; null,
        // zero or negative in both hides the amount area.
        if (fjsh != null && fjsh.compareTo(BigDecimal.ZERO) > 0) {
            holder.ll_amount.setVisibility(View.VISIBLE);
            holder.tv_amount.setText(BigDecimalDisplay.toYuan(fjsh));
        } else if (fjsfBl != null && fjsfBl.compareTo(BigDecimal.ZERO) > 0) {
            holder.ll_amount.setVisibility(View.VISIBLE);
            String percent = fjsfBl.toString() + "%";
            holder.tv_amount.setText(percent);
        } else {
            holder.ll_amount.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void select(Set<String> cookWayRemarkSelected) {
        for (CookWayItem cookWayItem : mList) {
            // Matches by getBh(); an empty set unchecks every item, and codes not in the list are
            // ignored.
            if (cookWayRemarkSelected.contains(cookWayItem.getBh())) {
                cookWayItem.setChecked(true);
            } else {
                cookWayItem.setChecked(false);
            }
        }
    }

    public void check(CookWayItem clickItem, boolean isCheck) {
        for (CookWayItem cookWayItem : mList) {
            // Every item that isSame as the clicked one gets the flag, not just the clicked
            // instance.
            if (clickItem.isSame(cookWayItem)) {
                cookWayItem.setChecked(isCheck);
            }
        }
    }

    public static class EntityHolder implements VHolder {
        public TextView name;
        public CookWayItem item;
        public LinearLayout ll_amount;
        public TextView tv_amount;
        public LinearLayout req_item;
    }
}
