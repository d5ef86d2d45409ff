/*
 * Shows the dishes of the filtered category groups as a grid of rows inside a LinearLayout,
 * marking each dish with the quantity already taken on the current bill and whether it is sold
 * out. The grid cannot be filled until a column count is known. The constructor registers a
 * one-shot layout listener that calls countColumnCount, which replays a loadData call made too
 * early. The adapter cuts the dishes into rows of columnCount slots, and its notifyDataSetChanged
 * binds those rows straight into the container. Taps open a quantity dialog, select the dish or
 * start the package flow, and count changes arrive through onMineDishListCountChanged and
 * notifyDataChanged, which rebind the cells.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.HotpotSelectDishDialog;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.CpffDishSelectedHandler;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.TelnevexCheckUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Column-based variant of the main dish list handler; the fields declared after the adapter hold
 * the colors, sizes and load state that the adapter's binding code reads.
 */
public class CpffMainDishListHandlerHotpotList extends CpffMainDishListHandler {
    /**
     * Filled once in the constructor from the activity's whole window, so these views belong to
     * the screen layout rather than to one row.
     */
    public static class Holder implements ViewHolder {
        public View top_bar_container;
        public View dish_category_btn;
        public TextView top_bar_left_title;
        public View hot_pot_list;
        public LinearLayout hot_pot_list_container;

    }

    /**
     * Set as the tag of each cell view; dish records the HotpotDish last bound to the cell, so
     * fullEntityView can skip rebinding when nothing it shows has changed.
     */
    public static class EntityHolder implements ViewHolder {
        public View item_entity_view;
        public TextView price_unit;
        public TextView name;
        public TextView sp_h;
        public TextView count_unit;
        public CheckBox check_box;
        public TextView category_name;
        public HotpotDish dish;
    }

    /**
     * Data for one cell: categoryName is set only on the first shown dish of a group, while count
     * and soldOut are written by updateEntityHolder as a record of what the cell currently
     * displays.
     */
    public static class HotpotDish {
        public Dish dish;
        public String categoryName;
        public BigDecimal count;
        //是否已售完
        public Boolean soldOut;

        /**
         * Equality is by dish number only, so a freshly built HotpotDish for the same dish matches
         * the one stored in a cell's holder; null or another type gives false.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (o instanceof HotpotDish) {
                return dish.getDishNO().equals(((HotpotDish) o).dish.getDishNO());
            }
            return false;
        }
    }

    /**
     * Holds the rows, each a list of exactly columnCount slots, and builds row views holding
     * columnCount cell views each; it is also the click listener for every cell and check box it
     * creates.
     */
    public class HotpotListAdapter extends BaseAdapter implements View.OnClickListener {
        private ExActivity activity;
        /**
         * Rows of the grid; a null slot is an empty cell that pads the last row.
         */
        private List<List<HotpotDish>> mHotpotDishList = new ArrayList<List<HotpotDish>>();
        private LinearLayout.LayoutParams categoryItemLP;
        private LinearLayout.LayoutParams normalItemLP;
        private LinearLayout.LayoutParams listItemLP;

        public HotpotListAdapter(ExActivity activity) {
            this.activity = activity;
            // Cells that show a category name get wrap-content height, other cells fill the row
            // with weight 1. hotpotRowWidth must already be set, which the outer constructor does
            // before it creates this adapter.
            categoryItemLP = new LinearLayout.LayoutParams(hotpotRowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            normalItemLP = new LinearLayout.LayoutParams(hotpotRowWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            normalItemLP.weight = 1;
            listItemLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        /**
         * Binds every row into the container in place, reusing the child at index i as convertView
         * and adding a new child only when the container has fewer children than rows. Example:
         * with 3 children and 5 rows, rows 0 to 2 are rebound into the existing views, and rows 3
         * and 4 are built and added at indices 3 and 4.
         */
        private void adapterForHotpotList() {
            LinearLayout container = holder.hot_pot_list_container;
            int i = 0;

            int childCount = container.getChildCount();
            int count = listAdapter.getCount();

            for (; i < count; i++) {
                View convertView = null;
                if (childCount > i) {
                    convertView = container.getChildAt(i);
                }
                convertView = listAdapter.getView(i, convertView, container);
                if (childCount <= i)
                    container.addView(convertView, i, listItemLP);
            }
        }

        /**
         * Rebuilds the rows from the category filter list. Only groups and dishes passing isGk are
         * kept, and placeholder dishes are skipped. The flat list is then cut into rows of
         * columnCount, which must be positive here; loadData returns before calling this while it
         * is not.
         */
        public void loadHotpotDishListData() {
            List<HotpotDish> list = new ArrayList<HotpotDish>();
            List<DishGroup> groups = new ArrayList<DishGroup>();
            groups.addAll(CpffSettingFragment.getCpffCategoryFilterList());
            for (DishGroup group : groups) {
                if (group.isGk()) {
                    List<Dish> dishs = DishListDataHandler.getDishList(group.getBh(), Dish.GKOption.SHOW);
                    boolean first = true;

                    // The first flag is cleared only when a dish is actually added, so a group
                    // whose dishes are all skipped shows no name.
                    for (int i = 0; i < dishs.size(); i++) {
                        Dish dish = dishs.get(i);

                        if (dish.isPlaceHolder() || !dish.isGk())
                            continue;

                        HotpotDish hotpotDish = new HotpotDish();
                        hotpotDish.dish = dish;
                        // The group name goes only on the first entry of the group that is
                        // actually added to the list.
                        if (first) {
                            hotpotDish.categoryName = group.getMc();
                            first = false;
                        }

                        list.add(hotpotDish);
                    }
                }
            }

            // The old rows are dropped only after the new flat list is complete.
            mHotpotDishList.clear();

            // Example with columnCount 3 and 7 dishes: rows of 3 and 3 are stored when full, then
            // temp holds 1 dish and receives 2 nulls to become the third row. With 6 dishes temp
            // is null after the loop and no padded row is added; with no dishes there are no rows
            // at all.
            List<HotpotDish> temp = null;
            for (HotpotDish dish : list) {
                if (temp == null)
                    temp = new ArrayList<HotpotDish>();
                temp.add(dish);
                if (temp.size() == columnCount) {
                    mHotpotDishList.add(temp);
                    temp = null;
                }
            }

            if (temp != null && temp.size() < columnCount) {
                int ys = columnCount - temp.size();
                for (int i = ys; i > 0; i--) {
                    temp.add(null);
                }

                mHotpotDishList.add(temp);
            }
        }

        @Override
        public int getCount() {
            return mHotpotDishList.size();
        }

        @Override
        public List<HotpotDish> getItem(int position) {
            return mHotpotDishList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the BaseAdapter version without calling it, so the update consists of rebinding
         * rows directly into hot_pot_list_container.
         */
        @Override
        public void notifyDataSetChanged() {
            adapterForHotpotList();
        }

        /**
         * A new row view gets columnCount cells, each hidden at first, tagged with its
         * EntityHolder and wired to this adapter; a recycled row keeps its cells and holders.
         * Every slot of the row is then shown and bound, and fullEntityView turns null slots
         * invisible so they still take up their space in the row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout listEntity;
            if (convertView == null) {
                listEntity = (LinearLayout) View.inflate(activity, R.layout.cpff_main_dish_list_hot_pot_list_entity, null);
                for (int i = 0; i < columnCount; i++) {
                    View itemEntity = View.inflate(activity, R.layout.cpff_main_dish_list_hot_pot_item_entity, null);
                    EntityHolder holder = ViewHolderUtils.initViewHolder(itemEntity, EntityHolder.class);
                    itemEntity.setTag(holder);
                    itemEntity.setVisibility(View.GONE);
                    itemEntity.setMinimumHeight((int) dishItemMinHeight);
                    listEntity.addView(itemEntity, normalItemLP);

                    holder.check_box.setClickable(false);

                    holder.item_entity_view.setOnClickListener(this);
                    holder.check_box.setOnClickListener(this);
                }

                // The row is at least as tall as the container passed in as parent, measured at
                // the time the row is built.
                listEntity.setMinimumHeight(parent.getMeasuredHeight());
            } else {
                listEntity = (LinearLayout) convertView;
            }

            List<HotpotDish> list = getItem(position);
            for (int i = 0; i < list.size(); i++) {
                View entityView = listEntity.getChildAt(i);
                ViewUtils.setVisibility(entityView, View.VISIBLE);
                HotpotDish dish = list.get(i);

                fullEntityView(entityView, dish);
            }
            return listEntity;
        }

        /**
         * Decides whether a cell needs a full rebind. A different dish, a holder with no recorded
         * count, or an incoming dish with no sold-out flag is always rebound. For the same dish,
         * the cell is rebound only if the current taken count or the sold-out state differs from
         * the values recorded at the last bind. BigDecimal.equals also compares scale, so 2 and
         * 2.0 differ and only cause an extra rebind.
         */
        private void fullEntityView(View entityView, HotpotDish hotpotDish) {
            EntityHolder holder = (EntityHolder) entityView.getTag();
            if (holder != null) {
                if (hotpotDish == null) {
                    ViewUtils.setVisibility(entityView, View.INVISIBLE);
                    return;
                } else {
                    ViewUtils.setVisibility(entityView, View.VISIBLE);
                }
                // holder.dish is null on a fresh cell and equals returns false for null, so the
                // first bind of every cell goes through updateEntityHolder.
                if (!hotpotDish.equals(holder.dish)) {
                    updateEntityHolder(holder, hotpotDish, getMineDishCount(hotpotDish.dish));
                } else if (holder.dish.count != null && hotpotDish.soldOut != null) {
                    BigDecimal count = getMineDishCount(hotpotDish.dish);
                    //判断已选菜数量
                    boolean countEqual = holder.dish.count.equals(count);
                    if (!countEqual) {
                        updateEntityHolder(holder, hotpotDish, count);
                    } else {
                        //判断售完状态
                        Boolean isSoldOut = SoldOutDishListHandler.isSoldOut(hotpotDish.dish.getDishNO());

                        if (!hotpotDish.soldOut.equals(isSoldOut)) {
                            updateEntityHolder(holder, hotpotDish, count);
                        }
                    }
                } else {
                    updateEntityHolder(holder, hotpotDish, getMineDishCount(hotpotDish.dish));
                }
            }
        }

        /**
         * Package dishes are counted by TCHandler, using the package id and shared preferences,
         * and the Integer result is converted. Ordinary dishes are counted by TakeDishManager,
         * using the bill, group number and dish number.
         */
        public BigDecimal getMineDishCount(Dish dish) {
            String billNO = CpffMineDishListHandler.getBillNO();

            if (IOrderPackage.isPackageGroup(dish.getGroupNO())) {
                String packageId = dish.getId();
                Integer count = TCHandler.getAddPackageCount(mMJKFSharedPreferences, billNO, packageId);
                return new BigDecimal(count);
            } else {
                return TakeDishManager.getCountByDishNO(billNO, dish.getGroupNO(), dish.getDishNO());
            }
        }

        /**
         * Writes the full display of a cell: the category label and its layout params, the
         * selected or normal colors through onDishCountChanged, the price text and the sold-out
         * marking. The sold-out step runs after onDishCountChanged, so its color overrides the
         * selected color. The soldOut and count values recorded at the end are what fullEntityView
         * compares against on the next pass.
         */
        private void updateEntityHolder(EntityHolder holder, HotpotDish hotpotDish, BigDecimal count) {
            Dish dish = hotpotDish.dish;
            if (StringUtil.isNotEmpty(hotpotDish.categoryName)) {
                holder.category_name.setText(hotpotDish.categoryName);
                ViewUtils.setVisibility(holder.category_name, View.VISIBLE);
                holder.item_entity_view.setLayoutParams(categoryItemLP);
            } else {
                ViewUtils.setVisibility(holder.category_name, View.GONE);
                holder.item_entity_view.setLayoutParams(normalItemLP);
            }

            onDishCountChanged(holder, dish, count);

            // Package dishes show getPrice2 with no unit; other dishes show getPrice per unit
            // string.
            if (IOrderPackage.isPackageGroup(dish.getGroupNO())) {
                holder.price_unit.setText(String.format("%s元", BigDecimalDisplay.toString(dish.getPrice2())));
            } else {
                holder.price_unit.setText(String.format("%s元/%s", BigDecimalDisplay.toString(dish.getPrice()), dish
                        .getUnitStr()));
            }

            holder.name.setText(dish.getName());

            //售完
            Boolean isSoldOut = SoldOutDishListHandler.isSoldOut(hotpotDish.dish.getDishNO());
            if (isSoldOut) {
                holder.name.setTextColor(itemSoldOutColor);
                holder.count_unit.setTextColor(itemSoldOutColor);
                holder.sp_h.setTextColor(itemSoldOutColor);
                holder.price_unit.setTextColor(itemSoldOutColor);
                holder.name.setText("[已售完]" + dish.getName());
            }
            hotpotDish.soldOut = isSoldOut;

            // The holder now points at the same HotpotDish object held in the row list, so the
            // count written next is seen through both.
            holder.dish = hotpotDish;
            holder.dish.count = count;
        }

        @Override
        public void onClick(View v) {
            // Both the cell view and the check box inside it send their clicks here, told apart by
            // view id.
            int vid = v.getId();
            if (vid == R.id.item_entity_view) {
                onItemEntityViewClicked(v);
            } else if (vid == R.id.check_box) {
                onCheckBoxClicked(v);
            }
        }

        /**
         * Acts on the checked state the click has just produced. Checking an ordinary dish with no
         * count turns the box back off and hands selection to CpffDishSelectedHandler with the
         * minimum quantity; the box shows as checked again only after a rebind sees a positive
         * count. Checking a package starts the package flow, and unchecking removes the dish or
         * the package.
         */
        private void onCheckBoxClicked(View v) {
            EntityHolder holder = getEntityHolder(v);
            if (holder != null) {
                Dish dish = holder.dish.dish;
                String billNO = CpffMineDishListHandler.getBillNO();
                BigDecimal count = TakeDishManager.getCountByDishNO(billNO, dish.getGroupNO(), dish.getDishNO());

                if (holder.check_box.isChecked()) {
                    if (IOrderPackage.isPackageGroup(dish.getGroupNO())) {
                        onTcDishClickedHotpot(holder, dish);
                    } else {
                        if (count.compareTo(BigDecimal.ZERO) <= 0) {
                            holder.check_box.setChecked(false);
                            CpffDishSelectedHandler.selected(activity, billNO, dish, dish.getMinQuantity());
                        }
                    }
                } else {
                    if (IOrderPackage.isPackageGroup(dish.getGroupNO())) {
                        onTcDishUnCheckedClicked(holder, dish);
                    } else {
                        CpffDishSelectedHandler.remove(dish);
                    }
                }
            }
        }

        /**
         * A tap routes package dishes to the package flow and ignores sold-out ordinary dishes. An
         * ordinary dish that already has a count on the bill opens a quantity dialog with that
         * count as hint; otherwise the dish is selected with its minimum quantity.
         */
        private void onItemEntityViewClicked(View v) {
            EntityHolder holder = getEntityHolder(v);

            if (holder != null) {
                final Dish dish = holder.dish.dish;

                if (dish != null) {
                    if (IOrderPackage.isPackageGroup(dish.getGroupNO())) {
                        onTcDishClickedHotpot(holder, dish);
                    } else {
                        //判断已售完
                        if (SoldOutDishListHandler.isSoldOut(dish.getDishNO())) {
                            return;
                        }
                        String billNO = CpffMineDishListHandler.getBillNO();
                        BigDecimal count = TakeDishManager.getCountByDishNO(billNO, dish.getGroupNO(), dish
                                .getDishNO());
                        if (count.compareTo(BigDecimal.ZERO) > 0) {
                            new HotpotSelectDishDialog.Builder(activity, 0).setTextHint(count.toString()).setTitle
                                    ("请输入(" + dish.getName() + ")的数量").setCallbackListener(new HotpotSelectDishDialog
                                    .CallbackListener() {
                                @Override
                                public void onCallback(Dialog dialog, BigDecimal value) {
                                    if (value.compareTo(BigDecimal.ZERO) > 0) {
                                        TakeDishInfo info = CpffMineDishListHandler.findTakeDishInfo(dish.getDishNO(),
                                                dish.getGroupNO());
                                        if (info == null) {
                                            info = TakeDishInfo.convertFromDish(dish);
                                        }

                                        if (!TelnevexCheckUtil.isCount(activity, value)) {
                                            return;
                                        }

                                        info.setCount(value);
                                        CpffMineDishListHandler.save(info);
                                    } else {
                                        CpffMineDishListHandler.remove(dish);
                                    }
                                    dialog.cancel();
                                }
                            }).show();
                        } else {
                            CpffDishSelectedHandler.selected(activity, billNO, dish, dish.getMinQuantity());
                        }
                    }
                }
            }
        }

        /**
         * Walks up from the clicked view through its parents to the first view tagged with a
         * holder, so both the cell view and its check box resolve to the cell's EntityHolder; a
         * null view gives null.
         */
        private EntityHolder getEntityHolder(View v) {
            if (v == null)
                return null;

            EntityHolder holder = (EntityHolder) v.getTag();
            if (holder == null)
                return getEntityHolder((View) v.getParent());
            return holder;
        }
    }

    /**
     * Load states in rising order: INIT before a column count is known, READY once it is, CALL
     * when loadData came too early and must be replayed, and LOADED once the grid has been filled.
     * The code compares them with less-than and greater-or-equal, so the numeric order matters.
     */
    private static final int STATE_INIT = -1;
    private static final int STATE_READY = 0;
    private static final int STATE_CALL = 1;
    private static final int STATE_LOADED = 2;
    private Holder holder;
    private SystemParam mParam;
    private int selectedColor;
    private int itemNormalColor;
    private int itemSoldOutColor;
    /**
     * Zero until countColumnCount finds a value; every row then has this many slots.
     */
    private int columnCount = 0;
    /**
     * The 45 dp minimum cell height in pixels; it is also the divisor when the column count is
     * derived from the list height.
     */
    private float dishItemMinHeight;
    private HotpotListAdapter listAdapter;
    private View hot_pot_list_p;
    private int hotpotRowWidth;

    private int loadDataState = STATE_INIT;

    public CpffMainDishListHandlerHotpotList(ExActivity activity) {
        setActivity(activity);

        dishItemMinHeight = ViewUtils.getDipPx(activity.getResources(), 45f);
        hotpotRowWidth = CpffSettingFragment.getHotpotRowWidth();

        // Looked up from the decor view, so every Holder view must be in the activity's current
        // layout when this handler is built.
        holder = ViewHolderUtils.initViewHolder(activity.getWindow().getDecorView(), Holder.class);

        ViewUtils.setVisibility(holder.dish_category_btn, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_left_title, View.VISIBLE);

        ViewUtils.setVisibility(holder.hot_pot_list, View.VISIBLE);

        listAdapter = new HotpotListAdapter(activity);

        selectedColor = activity.getResources().getColor(R.color.cpff_hotpot_selected);
        itemNormalColor = activity.getResources().getColor(R.color.cpff_hotpot_item_normal);
        itemSoldOutColor = activity.getResources().getColor(R.color.cpff_hotpot_item_sold_out);
        hot_pot_list_p = (View) holder.hot_pot_list.getParent();
        // The parent's height is known only after layout, so the column count is worked out in a
        // listener that removes itself on its first call.
        hot_pot_list_p.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                hot_pot_list_p.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                countColumnCount();
            }
        });
    }

    /**
     * A configured count takes priority; otherwise the count is the parent height divided by the
     * minimum cell height, raised to at least 1. Example: a 600 px parent with a 90 px minimum
     * gives 6, and a 60 px parent gives 0, raised to 1. A height of 0 leaves the count at 0 and
     * the state unchanged. Once the count is positive, a pending CALL is replayed and INIT becomes
     * READY.
     */
    private void countColumnCount() {
        //确定列的个数
        columnCount = CpffSettingFragment.getHotpotColumnCount();
        if (columnCount <= 0) {
            int listScreenHeight = hot_pot_list_p.getMeasuredHeight();
            if (listScreenHeight > 0) {
                columnCount = (int) (listScreenHeight / dishItemMinHeight);
                if (columnCount == 0)
                    columnCount = 1;
            }
        }

        if (columnCount > 0) {
            if (loadDataState == STATE_CALL) {
                loadData(mParam);
            } else if (loadDataState < STATE_READY) {
                loadDataState = STATE_READY;
            }
        }
    }

    @Override
    public void onMineDishListCountChanged(BigDecimal selectTotalCount, BigDecimal dishCount) {
        super.onMineDishListCountChanged(selectTotalCount, dishCount);
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

    /**
     * The title is updated on every call, but the grid is filled at most once, because later calls
     * stop at STATE_LOADED. Called before a column count exists, it marks STATE_CALL and tries to
     * count at once; if that fails, countColumnCount replays this method later with the saved
     * mParam.
     */
    @Override
    public void loadData(SystemParam param) {
        mParam = param;

        if (param != null)
            holder.top_bar_left_title.setText(param.getHotelName());

        if (loadDataState >= STATE_LOADED)
            return;

        if (loadDataState < STATE_READY || columnCount <= 0) {
            loadDataState = STATE_CALL;
            countColumnCount();
            return;
        }

        listAdapter.loadHotpotDishListData();
        listAdapter.notifyDataSetChanged();
        loadDataState = STATE_LOADED;
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

    /**
     * A positive count checks the box, shows the count with its unit in brackets and uses the
     * selected color on all four texts. Zero or less unchecks the box, hides the count and
     * restores the normal color.
     */
    private void onDishCountChanged(EntityHolder holder, Dish dish, BigDecimal count) {
        if (count.compareTo(BigDecimal.ZERO) > 0) {
            holder.count_unit.setText(String.format("(%s%s)", BigDecimalDisplay.toString(count), dish.getUnitStr()));
            holder.check_box.setChecked(true);

            ViewUtils.setVisibility(holder.count_unit, View.VISIBLE);

            holder.name.setTextColor(selectedColor);
            holder.count_unit.setTextColor(selectedColor);
            holder.sp_h.setTextColor(selectedColor);
            holder.price_unit.setTextColor(selectedColor);
        } else {
            holder.check_box.setChecked(false);

            ViewUtils.setVisibility(holder.count_unit, View.GONE);

            holder.name.setTextColor(itemNormalColor);
            holder.count_unit.setTextColor(itemNormalColor);
            holder.sp_h.setTextColor(itemNormalColor);
            holder.price_unit.setTextColor(itemNormalColor);
        }
    }

    /**
     * Removes the package from the bill, announces the change, then resets this cell's check box
     * and colors from the package count stored afterwards.
     */
    private void onTcDishUnCheckedClicked(EntityHolder holder, Dish dish) {
        String billNO = CpffMineDishListHandler.getBillNO();
        TCHandler.removeTc(billNO, dish.getId());
        CpffMineDishListHandler.fireMinDishListDataChanged();

        onTcDishChanged(holder, dish);
    }

    /**
     * Done and cancel both refresh the cell, so its check box and colors match the stored package
     * count whichever way the package flow ends.
     */
    private void onTcDishClickedHotpot(final EntityHolder holder, final Dish dish) {
        onTcDishClicked(dish, new TCHandler.AddOrModPackageListener() {
            @Override
            public void onDone() {
                CpffMineDishListHandler.fireMinDishListDataChanged();
                onTcDishChanged(holder, dish);
            }

            @Override
            public void onCancel() {
                CpffMineDishListHandler.fireMinDishListDataChanged();
                onTcDishChanged(holder, dish);
            }
        });
    }

    /**
     * Reads the package count the same way as getMineDishCount and applies it to the cell's
     * display only.
     */
    private void onTcDishChanged(EntityHolder holder, Dish dish) {
        String billNO = CpffMineDishListHandler.getBillNO();
        String packageId = dish.getId();
        Integer count = TCHandler.getAddPackageCount(mMJKFSharedPreferences, billNO, packageId);
        onDishCountChanged(holder, dish, new BigDecimal(count));
    }
}
