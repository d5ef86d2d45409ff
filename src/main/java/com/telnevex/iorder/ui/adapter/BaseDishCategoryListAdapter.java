/*
 * Backs a two-level expandable list in which each CateDishGroupList is a group and its DishGroup
 * entries are the children, highlighting one child chosen by a (group, child) index pair.
 * Subclasses supply the layouts, the colors and optionally the text sizes, and can restyle rows
 * through the refreshChildView and refreshGroupView hooks, which run after the base styling. The
 * selection pair is set either by setCategoryClickPosition or by onDishGroupChanged, which finds a
 * DishGroup by its Bh value. collapseWithout and getCurrentExpandPosition query and drive the list
 * view passed in at construction.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ObjectUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.widget.AnimatedExpandableListView;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.dto.CateDishGroupList;

import java.util.List;

public abstract class BaseDishCategoryListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    protected abstract int getGroupViewLayoutId();

    protected abstract int getNormalTextColor();

    protected abstract int getSelectTextColor();

    public abstract int getChildViewLayoutId();

    /**
     * Used for the highlighted child. TextView.setTextSize with a plain number takes scaled-pixel
     * units, so highlighted rows use 18sp and normal rows use 16sp.
     */
    protected int getSelectTextSize() {
        return 18;
    }

    protected int getNormalTextSize() {
        return 16;
    }

    private ExActivity activity;
    private AnimatedExpandableListView mListView;
    private List<CateDishGroupList> mCateDishGroupList;
    /**
     * Both indices start at -1, which matches no child, so nothing is highlighted until a
     * selection is set.
     */
    private int mCategoryClickPosition = -1;
    private int mCategoryClickParentPosition = -1;

    public BaseDishCategoryListAdapter(ExActivity activity, AnimatedExpandableListView view,
                                       List<CateDishGroupList> data) {
        this.activity = activity;
        mListView = view;
        mCateDishGroupList = data;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
        DishCategoryEntityHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, getChildViewLayoutId(), null);
            holder = ViewHolderUtils.initViewHolder(convertView, DishCategoryEntityHolder.class);
            convertView.setTag(holder);
        } else {
            holder = (DishCategoryEntityHolder) convertView.getTag();
        }
        DishGroup dg = getChild(groupPosition, childPosition);
        holder.groupPosition = groupPosition;
        holder.position = childPosition;
        holder.name.setText(dg.getMc());
        boolean selected = false;
        // A child is highlighted only when both its child index and its group index match, so the
        // same child index in another group stays normal. Every styled property is set in both
        // branches, so recycled rows carry no stale styling.
        if (childPosition == mCategoryClickPosition
                && groupPosition == mCategoryClickParentPosition) {
            holder.name.setTextColor(getSelectTextColor());
            holder.name.setTextSize(getSelectTextSize());
            holder.name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            ViewUtils.setVisibility(holder.selected_marker, View.VISIBLE);
            selected = true;
        } else {
            holder.name.setTextColor(getNormalTextColor());
            holder.name.setTextSize(getNormalTextSize());
            holder.name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            ViewUtils.setVisibility(holder.selected_marker, View.GONE);
        }
        // Runs after the base styling, so a subclass override can change anything set above.
        refreshChildView(holder, dg, selected);
        return convertView;
    }

    protected void refreshChildView(DishCategoryEntityHolder holder, DishGroup group, boolean selected) {
        // no-op
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getGroups().size();
    }

    @Override
    public int getGroupCount() {
        return mCateDishGroupList.size();
    }

    @Override
    public CateDishGroupList getGroup(int groupPosition) {
        return mCateDishGroupList.get(groupPosition);
    }

    @Override
    public DishGroup getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getGroups().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition * childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        CateDishGroupList groupList = getGroup(groupPosition);
        // With a single group the header is replaced by a bare EmptyView that carries no title and
        // no holder.
        if (getGroupCount() == 1) {
            return new EmptyView(activity);
        } else {
            DishCategoryEntityParentHolder holder;
            // A recycled EmptyView has no holder in its tag, so it is treated like a missing view
            // and a fresh header is inflated.
            if (convertView == null || convertView instanceof EmptyView) {
                convertView = View.inflate(activity, getGroupViewLayoutId(), null);
                holder = ViewHolderUtils.initViewHolder(convertView,
                        DishCategoryEntityParentHolder.class);
                convertView.setTag(holder);
            } else {
                holder = (DishCategoryEntityParentHolder) convertView.getTag();
            }
            holder.position = groupPosition;
            holder.name.setText(groupList.getName());
            // The divider is hidden only on the first header, so dividers appear between groups
            // and not above the first one.
            if (groupPosition == 0) {
                holder.divider_line.setVisibility(View.GONE);
            } else {
                holder.divider_line.setVisibility(View.VISIBLE);
            }

            refreshGroupView(holder, groupList, isExpanded);
            return convertView;
        }

    }

    protected void refreshGroupView(DishCategoryEntityParentHolder holder, CateDishGroupList groupList,
                                    boolean isExpanded) {
        // no-op
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setCategoryClickPosition(int groupPosition, int position) {
        mCategoryClickParentPosition = groupPosition;
        mCategoryClickPosition = position;
    }

    /**
     * Returns the first expanded group index found from the top, or -1 when no group is expanded
     * or the list has no groups.
     */
    public int getCurrentExpandPosition() {
        for (int i = 0; i < getGroupCount(); i++) {
            if (mListView.isGroupExpanded(i)) return i;
        }
        return -1;
    }

    public boolean collapseWithout(int groupPosition) {
        return collapseWithout(groupPosition, true);
    }

    /**
     * Collapses each expanded group other than groupPosition and leaves that one as it is. For
     * example, with groups 0 and 2 expanded and groupPosition 2, only group 0 collapses and the
     * result is true. The result is false if nothing needed collapsing.
     */
    public boolean collapseWithout(int groupPosition, boolean withAnimation) {
        boolean collapsed = false;
        for (int i = 0; i < getGroupCount(); i++) {
            if (i != groupPosition) {
                if (mListView.isGroupExpanded(i)) {
                    if (withAnimation) {
                        mListView.collapseGroupWithAnimation(i);
                    } else {
                        mListView.collapseGroup(i);
                    }
                    collapsed = true;
                }
            }
        }
        return collapsed;
    }

    /**
     * Built by ViewHolderUtils.initViewHolder from the inflated child layout. position and
     * groupPosition are reset on every bind, so they match the row's current item.
     */
    public static class DishCategoryEntityHolder implements ViewHolder {
        public TextView count_tip;
        public TextView name;
        public View container;
        public View selected_marker;
        public int position;
        public int groupPosition;
    }

    public static class DishCategoryEntityParentHolder implements ViewHolder {
        public TextView count_tip;
        public TextView name;
        public View divider_line;
        public int position;
    }

    private class EmptyView extends View {

        public EmptyView(Context context) {
            super(context);
        }
    }

    /**
     * 改变选中的位置
     */
    public void onDishGroupChanged(DishGroup old, DishGroup n) {
        // Nothing changes when n is null, when the data list is null, or when no child has an
        // equal Bh. Only a match updates the selection and redraws. The old argument is not read.
        if (n == null) return;
        if (mCateDishGroupList == null) return;

        int selectParentPosition = -1;
        int selectPosition = -1;
        for (int i = 0; i < mCateDishGroupList.size(); i++) {
            CateDishGroupList groupList = mCateDishGroupList.get(i);
            for (int j = 0; j < groupList.getGroups().size(); j++) {
                DishGroup dishGroup = groupList.getGroups().get(j);
                if (dishGroup != null && ObjectUtils.equals(dishGroup.getBh(), n.getBh())) {
                    selectParentPosition = i;
                    selectPosition = j;
                    // The break leaves only the inner loop, so the outer loop keeps scanning; if
                    // the same Bh occurs in several groups, the match in the last such group is
                    // kept.
                    break;
                }
            }
        }
        if (selectPosition > -1) {
            setCategoryClickPosition(selectParentPosition, selectPosition);
            notifyDataSetChanged();
        }
    }
}
