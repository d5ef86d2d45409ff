/*
 * Shows a checklist dialog of either cook methods or customer requirements for a dish, and returns
 * the ticked codes through a listener. The previous value in mOldCookWay is split into selected
 * codes, which seed checkedList, and remark text, which is kept. The options are loaded
 * asynchronously, wrapped in CookWayItem with their checked state, sorted and stored as group
 * titles in mParentData plus title-to-items lists in mChildData, which the inner adapter reads.
 * Row clicks update both the items and checkedList, and confirm joins the codes with the kept
 * remark text. Builder must set every field before show(), because onCreate reads them.
 */
package com.telnevex.iorder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.InnerMethodUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.CookWay;
import com.telnevex.iorder.db.CookWayItem;
import com.telnevex.iorder.db.CustomerRequirement;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishCookWaysDao;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.TakeDishRemark;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 点菜制作方法Dialog
 */
public class TakeDishCookWayDialog extends AbDialog implements View.OnClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Dish code used to look up dish-specific cook methods; when null, only the general group is
     * built.
     */
    private String mDishNO;

    private Holder mHolder;

    private OnConfirmClickListener mOnConfirmClickListener;

    /**
     * Group titles in display order; each title is also the key of its item list in mChildData.
     */
    private List<String> mParentData = new ArrayList<>();

    /**
     * Items per group title; the same code can appear in both the specific and general groups,
     * which onChildClick keeps in step.
     */
    private HashMap<String, List<CookWayItem>> mChildData = new HashMap<>();

    private TakeDishCookWayAdapter mTakeDishCookWayAdapter;

    /**
     * Codes currently ticked; as a HashSet it drops duplicates but has no defined iteration order,
     * so the order of codes in the confirmed string is not fixed.
     */
    private HashSet<String> checkedList = new HashSet<>();

    /**
     * Previously saved value, parsed both for ticked codes and for remark content that is
     * preserved on confirm.
     */
    private String mOldCookWay="";

    /**
     * False shows cook methods, true shows customer requirements; read once in onCreate.
     */
    private Boolean mSelectCustomerReq = false;

    /**
     * Private so instances are only created through Builder.
     */
    private TakeDishCookWayDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_dialog_take_dish_detail_cookway);
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        String title;

        if(mSelectCustomerReq){
            title = "请选择客户要求";
        }else{
            title = "请选择制作方法";
        }

        mHolder.title.setText(title);
        mHolder.confirm_btn.setOnClickListener(this);
        mHolder.cancel_btn.setOnClickListener(this);
        mHolder.list.setOnChildClickListener(this);

        // Must run before either loader, because both loaders mark items as checked by looking
        // them up in checkedList.
        readCheckedList();

        if(!mSelectCustomerReq){
            loadCookWayList();
        }else{
            loadCustomerReqList();
        }

        // Returning true consumes group clicks, so groups expanded after loading cannot be
        // collapsed by the user.
        mHolder.list.setOnGroupClickListener((parent, v, groupPosition, id) -> true);

    }

    /**
     * Seeds the selection from the codes found in the old value; with an empty old value nothing
     * is pre-ticked unless analyzeRetBh returns codes.
     */
    private void readCheckedList(){
        checkedList.addAll(TakeDishRemark.analyzeRetBh(mOldCookWay));
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The tag is the holder set in getChildView; rows without it are ignored.
        ChildAdapterViewHolder holder = (ChildAdapterViewHolder) v.getTag();
        if (holder != null) {
            CookWayItem item = mTakeDishCookWayAdapter.getChild(groupPosition, childPosition);
            // The new state is the inverse of what the row's checkbox currently shows, since the
            // checkbox itself is not clickable.
            item.isChecked = !holder.check_box.isChecked();
            holder.check_box.setChecked(item.isChecked);
            // Mirrors the state onto every item with the same code in any group, e.g. ticking code
            // "A1" under the specific group also ticks "A1" under the general group.
            for (List<CookWayItem> group : mChildData.values()) {
                for (CookWayItem other : group) {
                    if (other.getBh().equals(item.getBh())) {
                        other.isChecked = item.isChecked;
                    }
                }
            }
            // Redraws so the mirrored copy in the other group shows the new state.
            mTakeDishCookWayAdapter.notifyDataSetChanged();
            if (item.isChecked) {
                checkedList.add(item.getBh());
            } else {
                checkedList.remove(item.getBh());
            }
        }
        // Returns false, so the click is reported as not handled.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The two ids are checked in separate ifs; only one can match a given view.
        if (v.getId() == getRID("confirm_btn")) {
            onConfirmBtnClicked();
        }
        if (v.getId() == getRID("cancel_btn")) {
            cancel();
        }
    }

    private void onConfirmBtnClicked() {
        //提取原有备注内容
        String content = TakeDishRemark.analyzeContent(mOldCookWay);
        // Codes are concatenated with no separator, then the old content is appended: with codes
        // "01" and "03" and content "少辣", the result is "0103少辣" or "0301少辣" depending on set
        // order.
        StringBuilder selected = new StringBuilder();
        for(String bh : checkedList){
            selected.append(bh);
        }
        String cookWay = selected.toString()+content;
        // The listener is called without a null check, so it must be set through Builder before
        // the user can confirm.
        mOnConfirmClickListener.onConfirm(this, mDishNO, cookWay);
    }

    private void loadCookWayList() {
        // The general list is queried in doInBackground, and the groups are built and bound in
        // onPostExecute.
        new AsyncTask<Integer, Void, List<CookWay>>() {

            @Override
            protected List<CookWay> doInBackground(Integer... params) {
                return DishCookWaysDao.getCookWayList();
            }

            @Override
            protected void onPostExecute(List<CookWay> cookWays) {
                boolean addSpecificItem;
                List<CookWayItem> specificCookWayList;
                // A specific group is built only when a dish code is set, the dish reports
                // specific cook methods, and that list is non-null.
                if (mDishNO != null) {
                    Dish dish = DishListDataHandler.findDishByBH(mDishNO);
                    if (dish.hasSpecificCookWay()) {
                        List<CookWay> items = dish.getSpecificCookWayList();
                        if (items != null) {
                            specificCookWayList = new ArrayList<>();
                            for (CookWay item : items) {
                                if (checkedList.contains(item.getBh())) {
                                    specificCookWayList.add(new CookWayItem(item, true));
                                } else {
                                    specificCookWayList.add(new CookWayItem(item, false));
                                }
                            }
                        } else {
                            specificCookWayList = null;
                        }
                    } else {
                        specificCookWayList = null;
                    }
                    // An empty specific list is treated like none, so no empty group is shown.
                    addSpecificItem = specificCookWayList != null && specificCookWayList.size() > 0;
                } else {
                    addSpecificItem = false;
                    specificCookWayList = null;
                }

                List<String> groups = new ArrayList<>();
                HashMap<String, List<CookWayItem>> data = new HashMap<>();

                String specific = "专属做法";
                String normal = "通用做法";

                // When present, the specific group comes first (index 0) and the general group
                // second (index 1).
                if (addSpecificItem) {
                    groups.add(specific);
                    sort(specificCookWayList);
                    data.put(specific, specificCookWayList);
                }
                groups.add(normal);
                List<CookWayItem> normalList = new ArrayList<>();
                // Each general item starts checked if its code was in the old value.
                for (CookWay item : cookWays) {
                    if (checkedList.contains(item.getBh())) {
                        normalList.add(new CookWayItem(item, true));
                    } else {
                        normalList.add(new CookWayItem(item, false));
                    }
                }
                sort(normalList);
                data.put(normal, normalList);

                // Both fields are replaced before the new adapter is created, because the adapter
                // reads them directly.
                mParentData = groups;
                mChildData = data;
                mTakeDishCookWayAdapter = new TakeDishCookWayAdapter();
                mHolder.list.setAdapter(mTakeDishCookWayAdapter);
                // Expands up to two groups, which covers both the specific and general layouts.
                if (mParentData.size() > 0) {
                    mHolder.list.expandGroup(0);
                }
                if (mParentData.size() > 1) {
                    mHolder.list.expandGroup(1);
                }
            }

            // Orders by code string, which is lexicographic: "10" sorts before "9".
            private void sort(List<CookWayItem> list) {
                Collections.sort(list, new Comparator<CookWayItem>() {
                    @Override
                    public int compare(CookWayItem lhs, CookWayItem rhs) {
                        return lhs.getBh().compareTo(rhs.getBh());
                    }
                });
            }
        }.execute(new Integer[]{0});
    }

    private void loadCustomerReqList() {
        // Builds a single customer-requirement group, applying the same checked-state and sorting
        // rules as the cook-method path.
        InnerMethodUtil.execute(new InnerMethodUtil.Callback<Object, Object>() {
            @Override
            public Object callback(Object... tags) {

                String cus_req = "客户要求";
                List<CustomerRequirement> list = DishCookWaysDao.getCustomerReqList();

                List<CookWayItem> cusReqList = new ArrayList<>();
                for(CustomerRequirement item:list){
                    if(checkedList.contains(item.getBh())){
                        cusReqList.add(new CookWayItem(item,true));
                    }else{
                        cusReqList.add(new CookWayItem(item,false));
                    }
                }
                HashMap<String, List<CookWayItem>> data = new HashMap<>();
                sort(cusReqList);
                data.put(cus_req,cusReqList);
                ArrayList<String> parentData = new ArrayList<>();
                parentData.add(cus_req);

                // Old lists are cleared and then replaced with fresh ones before the adapter is
                // rebuilt.
                mParentData.clear();
                mChildData.clear();
                mParentData = parentData;
                mChildData = data;
                mTakeDishCookWayAdapter = new TakeDishCookWayAdapter();
                mHolder.list.setAdapter(mTakeDishCookWayAdapter);
                if (mParentData.size() > 0) {
                    mHolder.list.expandGroup(0);
                }
                return null;
            }

            private void sort(List<CookWayItem> list) {
                Collections.sort(list, new Comparator<CookWayItem>() {
                    @Override
                    public int compare(CookWayItem lhs, CookWayItem rhs) {
                        return lhs.getBh().compareTo(rhs.getBh());
                    }
                });
            }
        });
    }

    /**
     * View references bound by ViewHolderUtils from the dialog's decor view.
     */
    public static class Holder implements ViewHolder {

        private TextView title;

        private ExpandableListView list;

        private View cancel_btn;

        private View confirm_btn;

    }

    public static class ParentAdapterViewHolder implements ViewHolder {

        private TextView text;

    }

    /**
     * Per-row views; the positions are refreshed on each bind so a recycled row matches its
     * current item.
     */
    public static class ChildAdapterViewHolder implements ViewHolder {

        private CheckBox check_box;

        private TextView text;

        private int groupPosition;

        private int childPosition;

        private TextView tv_fjsf;
    }

    /**
     * Configures the dialog's fields directly, so setters must be called before show().
     */
    public static class Builder {

        private TakeDishCookWayDialog dialog;

        /**
         * Uses theme 0 when no theme is given.
         */
        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * When the context is an ExActivity, the dialog is registered with
         * DialogUtils.closeOnPause for that activity.
         */
        public Builder(Context context, int theme) {
            dialog = new TakeDishCookWayDialog(context, theme);
            if(context instanceof ExActivity){
                DialogUtils.closeOnPause((ExActivity) context,dialog);
            }
        }

        public Builder setOldCookWay(String oldCookWay){
            dialog.mOldCookWay = oldCookWay;
            return this;
        }

        public Builder setDishNO(String dishNO) {
            dialog.mDishNO = dishNO;
            return this;
        }

        public Builder setOnConfirmClickListener(OnConfirmClickListener onConfirmClickListener) {
            dialog.mOnConfirmClickListener = onConfirmClickListener;
            return this;
        }

        public Builder setSelectCustomerReq(Boolean b){
            dialog.mSelectCustomerReq = b;
            return this;
        }

        public Builder show() {
            dialog.show();
            return this;
        }

    }

    /**
     * Receives the dialog, the dish code as set on the Builder, and the combined code-and-remark
     * string.
     */
    public interface OnConfirmClickListener {
        void onConfirm(Dialog dialog, String dishNO, String cookWay);
    }

    /**
     * Reads mParentData and mChildData live, and a new instance is created each time those fields
     * are swapped.
     */
    private class TakeDishCookWayAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mParentData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Assumes every title in mParentData has a list in mChildData, which both loaders
            // guarantee.
            return mChildData.get(mParentData.get(groupPosition)).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return mParentData.get(groupPosition);
        }

        @Override
        public CookWayItem getChild(int groupPosition, int childPosition) {
            return mChildData.get(getGroup(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions; they stay stable only because the data is replaced together
            // with a new adapter, not edited in place.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ParentAdapterViewHolder holder;
            // Rows are inflated once and then reused with their holder stored in the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.core_dialog_take_dish_cook_way_group_view, null);
                holder = ViewHolderUtils.initViewHolder(convertView, ParentAdapterViewHolder.class);
                convertView.setTag(holder);
            } else {
                holder = (ParentAdapterViewHolder) convertView.getTag();
            }

            String item = getGroup(groupPosition);
            holder.text.setText(item);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildAdapterViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.core_dialog_take_dish_cook_way_entity_view, null);
                holder = ViewHolderUtils.initViewHolder(convertView, ChildAdapterViewHolder.class);

                // The checkbox cannot take clicks or focus, so taps reach onChildClick, which
                // toggles it.
                holder.check_box.setClickable(false);
                holder.check_box.setFocusable(false);
                convertView.setTag(holder);
            } else {
                holder = (ChildAdapterViewHolder) convertView.getTag();
            }
            CookWayItem item = getChild(groupPosition, childPosition);
            // The state is always reset from the item, so a recycled row never keeps a stale tick.
            if (item.isChecked) {
                holder.check_box.setChecked(true);
            } else {
                holder.check_box.setChecked(false);
            }

            holder.groupPosition = groupPosition;
            holder.childPosition = childPosition;
            holder.text.setText(item.getMc());
            BigDecimal fjsf = item.getFJSF();
            BigDecimal fjsfBl = item.getFJSFBL();
            // A positive fixed surcharge takes precedence over a percentage: with fjsf 0 and
            // fjsfBl 10 the row shows "加收 10%", and with neither positive the label is hidden.
            if (fjsf != null && fjsf.compareTo(BigDecimal.ZERO) > 0) {
                holder.tv_fjsf.setVisibility(View.VISIBLE);
                holder.tv_fjsf.setText("加收 " + BigDecimalDisplay.toYuan(fjsf));
            } else if (fjsfBl != null && fjsfBl.compareTo(BigDecimal.ZERO) > 0) {
                holder.tv_fjsf.setVisibility(View.VISIBLE);
                holder.tv_fjsf.setText("加收 " + fjsfBl.toString() + "%");
            } else {
                holder.tv_fjsf.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }
}
