package com.telnevex.iorder.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.CookWayGroup;
import com.telnevex.iorder.db.CookWayItem;
import com.telnevex.iorder.db.CookWayLimitType;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.UtilCallback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A list adapter that draws cook-way groups as a header row followed by rows of numColumns items
 * each, and tracks which items are chosen. The constructor builds three structures from the groups
 * with the helper tool: the flat row list, an item-to-group map, and a per-group list of already
 * checked items. A tap on an item looks up its group, applies that group's limit (none, minimum,
 * maximum or fixed) to check or uncheck it, and then notifies the listener. checkSelectIsRight
 * checks each group's count against its limit before the result is used. getDishRemarks reads the
 * checked flags on the items to build a string of item codes.
 */
public class CookWayGroupItemAdapter extends BaseAdapter {

    /**
     * Source order of the groups; checkSelectIsRight and getDishRemarks walk this rather than
     * itemList.
     */
    private final List<CookWayGroup> cookWayGroups;
    private final Map<CookWayItem, CookWayGroup> itemGroupMapper;
    private final int itemSpacingDp;
    /**
     * Holds only groups that have at least one selection; removeCookWayFromSelected drops lists
     * that become empty.
     */
    private final HashMap<CookWayGroup, List<CookWayItem>> mSelectedMap;

    private final List<CookWayGroupItem> itemList;
    private final Context context;
    private UtilCallback<CookWayItem> itemClickListener;

    public CookWayGroupItemAdapter(Context context, List<CookWayGroup> cookWayGroups, int numColumns, int itemSpacingDp) {
        this.context = context;
        this.cookWayGroups = cookWayGroups;
        this.itemSpacingDp = itemSpacingDp;
        this.itemList = CookWayGroupItemAdapterTool.initCookWayItemWrapperList(cookWayGroups, numColumns);
        this.itemGroupMapper = CookWayGroupItemAdapterTool.initItemGroupMapper(cookWayGroups);
        this.mSelectedMap = CookWayGroupItemAdapterTool.initSelectedList(cookWayGroups);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public CookWayGroupItem getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_cus_request_cook_way_line, null);
            holder = InjectHandler.init(this, convertView, MyHolder.class);
            convertView.setTag(holder);
        } else {
            holder = (MyHolder) convertView.getTag();
        }

        holder.position = position;

        CookWayGroupItem item = itemList.get(position);
        // Both containers are hidden first because a recycled row may have been the other kind.
        holder.ll_items.setVisibility(View.GONE);
        holder.ll_group.setVisibility(View.GONE);

        // Half the spacing, rounded half up and converted to pixels; 5 dp gives 2.5, which rounds
        // to 3. Each item gets this margin on every side, so two neighbours end up about the full
        // spacing apart.
        int halfItemSpacingDp = ViewUtils.
                getDipPx(context.getResources(),
                        new BigDecimal(itemSpacingDp / 2d)
                                .setScale(0, RoundingMode.HALF_UP).intValue());
        int dp3 = ViewUtils.dp2px(3);

        if (item.isGroupItem()) {
            holder.ll_group.setVisibility(View.VISIBLE);
            setGroupItemView(item.getGroup(), holder);

            ViewUtils.setPadding(holder.ll_group
                    , dp3, halfItemSpacingDp, dp3, halfItemSpacingDp);
        } else {
            holder.ll_items.setVisibility(View.VISIBLE);

            List<CookWayItem> lineItems = item.getLineItems();

            // Child views are reused by index. Every line row holds exactly numColumns entries,
            // padded with nulls, so a recycled row already has a child for each slot and no child
            // is left over.
            for (int i = 0, size = lineItems.size(); i < size; i++) {
                View itemView = null;
                try {
                    itemView = holder.ll_items.getChildAt(i);
                } catch (IndexOutOfBoundsException ignore) {
                }
                boolean viewInContainer = itemView != null;
                View showView = getCookWayItemView(itemView, lineItems, i);

                // Only new views are sized and added; an equal weight of 1 gives each column the
                // same width.
                if (!viewInContainer) {
                    LinearLayout.LayoutParams showViewLP = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    showViewLP.setMargins(halfItemSpacingDp, halfItemSpacingDp, halfItemSpacingDp, halfItemSpacingDp);
                    showViewLP.weight = 1;
                    showView.setLayoutParams(showViewLP);

                    holder.ll_items.addView(showView);
                }
            }
        }
        return convertView;
    }

    /**
     * 设置分组标题视图
     */
    private void setGroupItemView(CookWayGroup group, MyHolder holder) {

        // This count is shown only for MAX, MIN and FIXED; any other type leaves the limit text
        // empty.
        int count = group.getLimiteValue();
        String limitString = "";
        CookWayLimitType limitType = CookWayLimitType.getType(group.getLimiteType());

        switch (limitType) {
            case MAX:
                limitString = "最多选" + count + "种做法";
                break;
            case MIN:
                limitString = "最少选" + count + "种做法";
                break;
            case FIXED:
                limitString = "必选" + count + "种做法";
                break;
            default:
                break;
        }

        holder.tv_group_name.setText(group.getName());
        holder.tv_limit_text.setText(limitString);
    }

    /**
     * 返回一个可用于显示单个 CookWayItem 的 View
     */
    private View getCookWayItemView(View convertView, List<CookWayItem> lineItems, int position) {
        CookWayItemViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_cus_request_cook_way_item, null);
            holder = InjectHandler.init(this, convertView, CookWayItemViewHolder.class);
            convertView.setTag(holder);
        } else {
            holder = (CookWayItemViewHolder) convertView.getTag();
        }

        CookWayItem wayItem = lineItems.get(position);
        holder.item = wayItem;
        // Hidden by default so a null padding slot keeps its space in the row but shows nothing.
        holder.req_item.setVisibility(View.INVISIBLE);

        if (wayItem != null) {
            holder.req_item.setVisibility(View.VISIBLE);
            holder.name.setText(wayItem.getMc());
            holder.req_item.setSelected(wayItem.isChecked());
            BigDecimal fjsh = wayItem.getFJSF();
            BigDecimal fjsfBl = wayItem.getFJSFBL();
            // A fixed surcharge above zero is shown in yuan and wins over the ratio; otherwise a
            // positive ratio shows as a percent (10 becomes "10%"); if neither is positive, the
            // amount area is hidden.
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
        }

        return convertView;
    }

    public void on_req_item_click(View v) {
        // The tapped view may sit below the view that carries the holder tag, so the lookup climbs
        // parents.
        CookWayItemViewHolder holder = getCookWayItemViewHolder(v);
        if (holder.item == null) {
            return;
        }
        CookWayItem cookWayItem = holder.item;
        CookWayGroup cookWayGroup = itemGroupMapper.get(cookWayItem);

        boolean isChecked = cookWayItem.isChecked();
        if (!isChecked) {
            selectCookWay(cookWayGroup, cookWayItem);
        } else {
            removeCookWayFromSelected(cookWayGroup, cookWayItem);
        }

        // The listener is called after every tap on a real item, even when the group's limit
        // refused the selection and nothing changed.
        if (itemClickListener != null) {
            itemClickListener.callback(holder.item);
        }
    }

    /**
     * 选择做法
     */
    private void selectCookWay(CookWayGroup group, CookWayItem cookWay) {
        CookWayLimitType limitType = CookWayLimitType.getType(group.getLimiteType());
        List<CookWayItem> list = mSelectedMap.get(group);
        if (list == null) {
            list = new ArrayList<>();
            mSelectedMap.put(group, list);
        }

        // NONE and MIN put no upper bound on selection; MIN is enforced only later, in
        // checkGroupIsRight.
        if (CookWayLimitType.NONE == limitType) {
            cookWay.setChecked(true);
            list.add(cookWay);
        } else if (CookWayLimitType.MIN == limitType) {
            cookWay.setChecked(true);
            list.add(cookWay);
        } else {
            int selectedCount = list.size();
            Integer limitCount = group.getLimiteValue();

            if (CookWayLimitType.FIXED == limitType ||
                    CookWayLimitType.MAX == limitType) {
                if (limitCount == null) {
                    AlertUtil.toast(group.getName() + "数据错误,限制数量为空");
                } else if (limitCount == 1) {
                    if (list.size() == 1) {
                        CookWayItem selected = list.get(0);
                        selected.setChecked(false);
                    }
                    list.clear();
                    cookWay.setChecked(true);
                    list.add(cookWay);
                } else if (selectedCount >= limitCount) {
                    AlertUtil.toast(group.getName() +
                            limitType.getLabel() + "选" +
                            group.getLimiteValue() + "个做法");
                } else {
                    cookWay.setChecked(true);
                    list.add(cookWay);
                }
            }
        }
    }

    private void removeCookWayFromSelected(CookWayGroup cookWayGroup, CookWayItem cookWayItem) {
        cookWayItem.setChecked(false);
        List<CookWayItem> list = mSelectedMap.get(cookWayGroup);
        if (list != null) {
            list.remove(cookWayItem);
            if (list.isEmpty()) {
                mSelectedMap.remove(cookWayGroup);
            }
        }
    }

    /**
     * Walks up the parent chain until it reaches a view tagged with an item holder.
     */
    private CookWayItemViewHolder getCookWayItemViewHolder(View v) {
        Object tag = v.getTag();
        if (tag instanceof CookWayItemViewHolder) {
            return (CookWayItemViewHolder) tag;
        } else {
            return getCookWayItemViewHolder((View) v.getParent());
        }
    }

    public void setOnItemClickListener(UtilCallback<CookWayItem> itemListener) {
        this.itemClickListener = itemListener;
    }

    /**
     * Stops at the first group that fails, so only one toast is shown even if several groups are
     * wrong.
     */
    public boolean checkSelectIsRight() {
        for (CookWayGroup group : cookWayGroups) {
            if (!checkGroupIsRight(group)) {
                return false;
            }
        }

        return true;
    }

    private boolean checkGroupIsRight(CookWayGroup group) {
        CookWayLimitType limitType = CookWayLimitType.getType(group.getLimiteType());
        if (limitType == CookWayLimitType.NONE) {
            return true;
        }
        int groupSelectedCount = getGroupSelectedCount(group);
        int groupValue = group.getLimiteValue();
        // MIN needs at least the value, MAX at most, and FIXED exactly; with FIXED 2 and one item
        // chosen, the check fails.
        if (limitType == CookWayLimitType.MIN) {
            if (groupSelectedCount < groupValue) {
                AlertUtil.toast(group.getName() + "最少要选" + groupValue + "个做法");
                return false;
            }

        } else if (limitType == CookWayLimitType.MAX) {

            if (groupSelectedCount > groupValue) {
                AlertUtil.toast(group.getName() + "最多只能选" + groupValue + "个做法");
                return false;
            }
        } else if (limitType == CookWayLimitType.FIXED) {

            if (groupSelectedCount != groupValue) {
                AlertUtil.toast(group.getName() + "必须选" + groupValue + "个做法");
                return false;
            }
        }
        return true;
    }

    private int getGroupSelectedCount(CookWayGroup group) {
        List<CookWayItem> list = mSelectedMap.get(group);
        return list == null ? 0 : list.size();
    }

    /**
     * 获取菜品的备注信息
     */
    public String getDishRemarks(HashSet<String> appendedCW) {
        // With no rows, it returns before reading or adding to the caller's set.
        if (itemList == null || itemList.isEmpty()) {
            return "";
        }
        StringBuilder reqBuf = new StringBuilder("");

        // 不在这里计算附加项的价格

        for (CookWayGroup group : cookWayGroups) {
            List<CookWayItem> items = group.getItems();
            if (items == null || items.isEmpty()) {
                continue;
            }
            for (CookWayItem item : items) {
                String bh = item.getBh();
                // Codes are joined with no separator in group and item order. Each one is added to
                // the caller's set, so a code already there, even from an earlier call, is not
                // repeated.
                if (item.isChecked() && !appendedCW.contains(bh)) {
                    appendedCW.add(bh);
                    reqBuf.append(bh);
                }
            }
        }
        return reqBuf.toString();
    }


    public static class MyHolder implements VHolder {
        /**
         * Set on each bind but not read in this adapter.
         */
        public int position;
        public TextView tv_group_name;
        public TextView tv_limit_text;
        public LinearLayout ll_group;
        public LinearLayout ll_items;

    }

    public static class CookWayItemViewHolder implements VHolder {

        public TextView name;

        public TextView tv_amount;
        /**
         * The item this cell shows, or null for a padding slot; a tap on a null slot is ignored.
         */
        public CookWayItem item;
        public LinearLayout ll_amount;

        @VInjectClick
        public LinearLayout req_item;
    }

}
