/*
 * Backs a ListView of dish rows for taking an order on one open bill, binding each row and turning
 * its button taps into changes to the ordered dishes. getView inflates or reuses a row, keeps a
 * DishListEntityHolder in the row's tag and fills in name, price (promotion, VIP and room prices),
 * ordered count, stock left, remark and image. Every button and the row itself share this adapter
 * as click listener. Each handler climbs from the tapped view to the row root, reads
 * holder.position, changes the order through TakeDishManager or DishSelectedHandler, then
 * refreshes the list and tells the registered listeners. Much of the behaviour branches on the
 * concrete activity type, and on SendTakeDishListActivity every item is treated as a TakeDishInfo.
 */
package com.telnevex.iorder.ui.adapter;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishCache;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.DishTableCache;
import com.telnevex.iorder.db.DishUnit;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableGroupCache;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.CpffQuickTakeDishActivity;
import com.telnevex.iorder.ui.DishSelectedHandler;
import com.telnevex.iorder.ui.SelectBillDishActivity;
import com.telnevex.iorder.ui.SendTakeDishListActivity;
import com.telnevex.iorder.ui.ShowImageActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.CachePromotionPrice;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.TCHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.ui.handler.TakeDishRemark;
import com.telnevex.iorder.utils.SystemParamLoader;

import java.math.BigDecimal;
import java.util.List;

/**
 * Registered as the single click listener for every row and its buttons, so one instance serves
 * all rows.
 */
public class DishListAdapter extends BaseAdapter implements View.OnClickListener {

    private ExActivity mActivity;
    private List<? extends DishListItem> mDishList;
    private OpenBillInfo mOpenBillInfo;

    private int mSelectedPostion = -1;
    /**
     * When true, getView makes the dish id label visible and fills it with the item's id.
     */
    private Boolean showDishId = false;

    /**
     * When true, each row shows a subtotal equal to the item's selected count times its own price.
     */
    private boolean mShowSubtotal = false;
    /**
     * False until the SystemParamLoader callback sets it. While false, sold-out dishes cannot be
     * added and their rows are greyed.
     */
    private boolean mIsAllowSoldOutDishOrder = false;

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnSelectedDishChangeListener mOnSelectedDishChangeListener;
    private OnBillListChangeListener mOnBillListChangeListener;
    private ListView mListView;
    /**
     * Only the value "cpff" changes anything: it opens the image screen in landscape instead of
     * portrait.
     */
    private String mParentType;

    /**
     * Boxed flag; hasEditPicPermission treats null (never set) as no permission.
     */
    private Boolean mHasEditPicPermission;

    public void setHasEditPicPermission(boolean has) {
        this.mHasEditPicPermission = has;
    }

    public void setShowSubtotal(boolean showSubtotal) {
        this.mShowSubtotal = showSubtotal;
    }

    /**
     * The activity argument is not stored; the other constructor takes the activity from the
     * ListView's context, and the parent type defaults to "iorder".
     */
    public DishListAdapter(ExActivity activity, ListView listView, List<? extends DishListItem> dishList, OpenBillInfo openBillInfo) {
        this(listView, dishList, openBillInfo, "iorder");
    }

    public DishListAdapter(ListView listView, List<? extends DishListItem> dishList, OpenBillInfo openBillInfo, String parentType) {
        mListView = listView;
        // The ListView's context must be an ExActivity, or this cast throws.
        mActivity = (ExActivity) mListView.getContext();
        mDishList = dishList;
        mOpenBillInfo = openBillInfo;
        mParentType = parentType;
        // Reads the sold-out ordering setting through a callback rather than a return value, so
        // the flag keeps its false default until the callback has run.
        SystemParamLoader.load((SystemParam loader) -> {
            mIsAllowSoldOutDishOrder = loader.isAllowSoldOutDishOrder();
        });
    }

    public void setOnBillListChangeListener(OnBillListChangeListener listener) {
        mOnBillListChangeListener = listener;
    }

    public void setOnSelectedDishChangeListener(OnSelectedDishChangeListener l) {
        mOnSelectedDishChangeListener = l;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getCount() {
        // Assumes the list passed to the constructor is not null.
        return mDishList.size();
    }

    @Override
    public DishListItem getItem(int position) {
        // Returns null for positions past the end instead of throwing. Callers such as getView use
        // the result without a null check.
        if (mDishList != null && mDishList.size() > position)
            return mDishList.get(position);
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions; onListItemClicked relies on this when it passes the position as the
        // id.
        return i;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view. The row root carries select_dish_list_entity,
        // and the child ids match the holder fields wired in getView.
        int id = v.getId();

        if (id == R.id.add_btn_zero) {
            onAddZeroBtnClicked(v);
        } else if (id == R.id.add_btn) {
            onAddBtnClicked(v);
        } else if (id == R.id.mod_btn) {
            onModBtnClicked(v);
        } else if (id == R.id.select_dish_list_entity) {
            onListItemClicked(v);
        } else if (id == R.id.dish_image) {
            onDishImageClicked(v);
        }
    }

    private void onDishImageClicked(View v) {
        // The image is a child of the row, so the holder is found on the enclosing row root.
        View view = findEntityView(v);
        DishListEntityHolder holder = (DishListEntityHolder) view.getTag();
        DishListItem item = getItem(holder.position);

        // If an original image file exists it is shown; otherwise, with edit permission, the
        // upload screen opens. Without either, the tap does nothing.
        String file = DishImageHandler.readOrigImageFile(item.getDishNO());

        String orient;
        if ("cpff".equals(mParentType)) {
            orient = "landscape";
        } else {
            orient = "portrait";
        }
        if (file != null) {
            ShowImageActivity.into(mActivity, item.getDishNO(), orient);
        } else if (hasEditPicPermission()) {
            ShowImageActivity.upload(mActivity, item.getDishNO(), orient);
        }
    }

    private void onListItemClicked(View view) {
        DishListEntityHolder holder = (DishListEntityHolder) view.getTag();
        // The row root itself was tapped, so its tag is the holder; the position is passed as both
        // position and id.
        if (holder != null && mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(mListView, view, holder.position, holder.position);
        }
    }

    //删除一个已点的菜品
    private void onModBtnClicked(View v) {
        // Removes one step of a dish from the bill, or a whole package after confirmation.
        View view = findEntityView(v);
        DishListEntityHolder holder = (DishListEntityHolder) view.getTag();
        if (holder == null) return;
        DishListItem dish = getItem(holder.position);
        // A plain Dish row is swapped for the last ordered record of that dish on this bill, so
        // the package check and per-record removal below apply to it.
        if (dish instanceof Dish) {
            TakeDishInfo lastInfo = TakeDishManager.findLastTakeDishInfo(mOpenBillInfo.getBillNO(), dish.getDishNO());
            if (lastInfo != null) {
                dish = lastInfo;
            }
        }
        // Package members cannot be reduced one at a time; the whole package is removed instead.
        if (dish instanceof TakeDishInfo && StringUtil.isNotEmpty(((TakeDishInfo) dish).getPackagesID())) {
            onModPackageBtnClicked(((TakeDishInfo) dish).getPackagesID());
            return;
        }
        // Sold-out dishes cannot be reduced, except on SendTakeDishListActivity.
        if (SoldOutDishListHandler.isSoldOut(dish.getDishNO()) && !(mActivity instanceof SendTakeDishListActivity) ) {
            mActivity.alert("菜品已售完");
            return;
        }

        // A specific ordered record is used when the row is a TakeDishInfo whose ExDishNO is
        // found; otherwise the count is summed by bill, group and dish number.
        TakeDishInfo currentTakeDish = null;
        if (dish instanceof TakeDishInfo) {
            currentTakeDish = TakeDishManager.findByExDishNO(((TakeDishInfo) dish).getExDishNO());
        }

        BigDecimal modCount = BigDecimal.ONE; // 默认删除数量
        BigDecimal count;
        if (currentTakeDish != null) {
            count = currentTakeDish.getCount();
        } else {
            count = TakeDishManager.getCountByDishNO(mOpenBillInfo.getBillNO(), dish.getGroupNO(), dish.getDishNO());
        }
        // The step is the dish's change quantity when positive, else 1, and it is capped at the
        // count already ordered. With a step of 0.5: ordered 2 removes 0.5, ordered 0.3 removes
        // 0.3. With no step set, ordered 2 removes 1.
        Dish dishData = DishListDataHandler.findDishByBH(dish.getDishNO());
        if (dishData != null && dishData.getChangeQuantity() != null && dishData.getChangeQuantity().compareTo(BigDecimal.ZERO) > 0) {
            modCount = dishData.getChangeQuantity(); // 修改为步进数量
        }
        if (count.compareTo(modCount) <= 0) {
            modCount = count; // 如果已点数量小于步进数量, 修改为已点数量
        }

        // Both calls return the remaining count; a null result is shown as zero.
        if (currentTakeDish != null) {
            count = TakeDishManager.modTakeDishInfo(currentTakeDish, modCount);
        } else {
            count = TakeDishManager.modLastDishByDishNO(mOpenBillInfo.getBillNO(), dish.getDishNO(), modCount);
        }
        if (count == null) {
            count = BigDecimal.ZERO;
        }

        notifyDataSetChanged();//刷新界面

        // Keeps the row's own count in step with the remaining count returned above.
        if (dish instanceof TakeDishInfo) {
            ((TakeDishInfo) dish).setCount(count);
        }

        if (mOnBillListChangeListener != null)
            mOnBillListChangeListener.onBillListChanged();
    }

    /**
     * Asks for confirmation first; only the confirm callback removes the package by id. After
     * removal the list is reloaded in whichever of the two known activities is showing it, and
     * cancel does nothing.
     */
    private void onModPackageBtnClicked(String packageID) {
        mActivity.alert("您确定要移除整个套餐的已点未送菜品吗？", (dialog, which) -> {
            TCHandler.modPackageByID(mActivity, mOpenBillInfo, packageID, new TCHandler.AddOrModPackageListener() {
                @Override
                public void onDone() {
                    if (mActivity instanceof SendTakeDishListActivity) {
                        ((SendTakeDishListActivity) mActivity).loadTakeDishList(); //刷新已点列表
                    } else if (mActivity instanceof SelectBillDishActivity) {
                        ((SelectBillDishActivity) DishListAdapter.this.mActivity).notifyDataListChanged();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }, true);

    }

    /**
     * Public entry used to add the dish at a position with the second detail-dialog flag on,
     * unlike the add button. Positions past the end are ignored.
     */
    public void showAddDishDetailDialog(int pos) {
        if (getCount() > pos) {
            addDishFromPosition(pos, true, true, false);
        }
    }

    //点菜
    private void onAddBtnClicked(View v) {
        // Adds the row's dish. The holder can be null if the tag was never set, and then nothing
        // happens.
        View view = findEntityView(v);
        DishListEntityHolder holder = (DishListEntityHolder) view.getTag();
        if (holder != null) {
            addDishFromPosition(holder.position, true, false, false);
        }
    }

    private void addDishFromPosition(int position, boolean showDetailDialog1, boolean showDetailDialog2, Boolean isNewDish) {
        DishListItem selectedDish = getItem(position);
        selectDish(showDetailDialog1, showDetailDialog2, isNewDish, selectedDish);
    }

    /**
     * Works out how much to add and checks stock before handing off to the private overload.
     */
    public void selectDish(boolean showDetailDialog1, boolean showDetailDialog2, Boolean isNewDish, DishListItem selectedDish) {
        // Package members on the ordered-dish screen cannot be added to individually; the tap is
        // ignored.
        if (selectedDish instanceof TakeDishInfo &&
                mActivity instanceof SendTakeDishListActivity &&
                StringUtil.isNotEmpty(((TakeDishInfo) selectedDish).getPackagesID())) {
            return;
        }

        // newMax is the count after this add, used for the stock check. Ordered 0 with minimum 2
        // adds 2 and newMax is 2. Ordered 2 with step 0.5 adds 0.5 and newMax is 2.5. With no Dish
        // data found, 1 is added.
        BigDecimal selectedCount = getSelectDishCount(selectedDish);
        Dish dish = DishListDataHandler.findDishByBH(selectedDish.getDishNO());
        BigDecimal addCount = BigDecimal.ONE;
        BigDecimal newMax = selectedCount;

        if (dish != null) {
            if (BigDecimal.ZERO.compareTo(selectedCount) == 0) { // selectedCount == 0
                addCount = dish.getMinQuantity();
                newMax = dish.getMinQuantity();
            } else {
                addCount = dish.getChangeQuantity();
                newMax = newMax.add(dish.getChangeQuantity());
            }
        } else {
            newMax = newMax.add(BigDecimal.ONE);
        }
        // Final copy of addCount so the dialog lambda can capture it.
        BigDecimal fAddCount = addCount;
        // If the new total exceeds stock: without the sold-out setting, ordering is refused. With
        // it, the user may force the order, which calls the private overload directly and so skips
        // this check.
        if (SoldOutDishListHandler.isSoldOut(selectedDish.getDishNO(), newMax)) {
            if (!mIsAllowSoldOutDishOrder) {
                mActivity.alert("菜品已售完");
            } else {
                AlertUtil.alert(mActivity, "提示", selectedDish.getName() + "已售完，是否强制下单？",
                        (dialog, which) -> selectDish(showDetailDialog1, showDetailDialog2, isNewDish, selectedDish, selectedCount, dish, fAddCount), "强制下单", true);
            }
            return;
        }

        selectDish(showDetailDialog1, showDetailDialog2, isNewDish, selectedDish, selectedCount, dish, addCount);
    }

    /**
     * Performs the add. Ordered-dish rows on SendTakeDishListActivity are added straight through
     * TakeDishManager; every other case goes to DishSelectedHandler, which may show detail
     * dialogs.
     */
    private void selectDish(boolean showDetailDialog1, boolean showDetailDialog2, Boolean isNewDish, DishListItem selectedDish, BigDecimal selectedCount, Dish dish, BigDecimal addCount) {
        if (selectedDish instanceof TakeDishInfo &&
                mActivity instanceof SendTakeDishListActivity) { // 已点菜品

            // The result of copy() is what gets passed to TakeDishManager.addDish, with its count
            // set below.
            TakeDishInfo takeDishInfo = ((TakeDishInfo) selectedDish).copy();

            // The amount added is the dish's change quantity, or 1 without Dish data; it becomes
            // the minimum quantity when nothing is ordered yet.
            BigDecimal addCt = BigDecimal.ONE;
            if (dish != null) {
                addCt = dish.getChangeQuantity();
            }

            // With nothing ordered, the id is cleared only when no stored TakeDishInfo already has
            // this ExDishNO.
            if (selectedCount == null || selectedCount.compareTo(BigDecimal.ZERO) <= 0) {
                // selectedCount小于等于0
                // 新加一条记录
                if (!DBInterface.existByWhere(TakeDishInfo.class, "ExDishNO=?", takeDishInfo.getExDishNO())) {
                    takeDishInfo.setId((Integer) null);
                }
                if (dish != null) {
                    addCt = dish.getMinQuantity();
                }
            }

            takeDishInfo.setCount(addCt);

            TakeDishManager.addDish(takeDishInfo);
            notifyDataSetChanged();

            if (mOnBillListChangeListener != null)
                mOnBillListChangeListener.onBillListChanged();
        } else {
            // Refresh and listener calls run in onDone, so they wait until DishSelectedHandler
            // reports that it has finished.
            DishSelectedHandler.selected(mActivity, selectedDish, mOpenBillInfo, mOpenBillInfo.getBillNO(),
                    showDetailDialog1, showDetailDialog2, isNewDish, addCount, new DishSelectedHandler.OnDoneListener() {
                        @Override
                        public void onDone(TakeDishInfo info) {
                            if (mOnSelectedDishChangeListener != null) {
                                mOnSelectedDishChangeListener.onSelectedDishChanged();
                            }

                            notifyDataSetChanged();

                            if (mOnBillListChangeListener != null)
                                mOnBillListChangeListener.onBillListChanged();
                        }
                    });
        }

        // Runs right after either branch, not after onDone. It resets the row's count to the bill
        // total for its group and dish number.
        if (selectedDish instanceof TakeDishInfo) {
            ((TakeDishInfo) selectedDish).setCount(TakeDishManager.getCountByDishNO(
                    mOpenBillInfo.getBillNO(), selectedDish.getGroupNO(), selectedDish.getDishNO()));
        }
    }

    /**
     * Builds the record used to look up an item's ordered count. A TakeDishInfo is copied with
     * count 1, and any other item is cast to Dish and converted for this bill and table.
     */
    private TakeDishInfo getDefaultDishInfo(DishListItem dish) {
        if (dish instanceof TakeDishInfo) {
            TakeDishInfo takeDishInfo = ((TakeDishInfo) dish).copy();
            takeDishInfo.setCount(BigDecimal.ONE);
            return takeDishInfo;
        }

        return TakeDishInfo.convertFromDish((Dish) dish, mOpenBillInfo.getBillNO(), mOpenBillInfo.getTableNO());
    }

    /**
     * The zero-count add button shares the normal add path; getView shows it only when the count
     * is zero.
     */
    private void onAddZeroBtnClicked(View v) {
        onAddBtnClicked(v);
    }

    /**
     * Climbs parent views until the row root id is found. The view passed in must sit inside a
     * row.
     */
    private View findEntityView(View view) {
        if (view.getId() == R.id.select_dish_list_entity) {
            return view;
        } else {
            return findEntityView((View) view.getParent());
        }
    }

    /**
     * Reuses convertView when given. Listeners and the holder tag are set only when a row is first
     * inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DishListEntityHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.iorder_select_dish_list_entity, null);
            holder = ViewHolderUtils.initViewHolder(convertView, DishListEntityHolder.class);
            holder.add_btn_zero.setOnClickListener(this);
            holder.add_btn.setOnClickListener(this);
            holder.mod_btn.setOnClickListener(this);
            holder.dish_image.setOnClickListener(this);

            convertView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (DishListEntityHolder) convertView.getTag();
        }

        DishListItem item = getItem(position);

        // Rows are recycled, so the position is rewritten on every bind for the click handlers to
        // read.
        holder.position = position;
        holder.name.setText(" " + item.getName());

        String tableNo = mOpenBillInfo.getTableNO();
        // The promotion price is looked up by table, dish number and unit; the VIP and normal
        // prices come from getPrice.
        BigDecimal pricePromotion = CachePromotionPrice.getPrice(tableNo, item.getDishNO(), item.getUnitStr());
        BigDecimal vipPrice = getPrice(mOpenBillInfo, item, true);
        BigDecimal price = getPrice(mOpenBillInfo, item, false);
        boolean isWeightDish = StringUtil.isNotEmpty(item.getWeightUnit());

        // Weighed dishes show their weight unit after the price; other dishes show their sale
        // unit.
        String displayUnitStr = isWeightDish ? item.getWeightUnit() : item.getUnitStr();
        setHolderPrice(holder, price, pricePromotion, displayUnitStr);

        // The VIP line is hidden when there is no VIP price or it equals the normal price. The
        // main price text shrinks when both are shown.
        if (vipPrice == null || vipPrice.compareTo(price) == 0) {
            holder.price_vip_ll.setVisibility(View.GONE);
            holder.price.setTextSize(20);
        } else {
            holder.price_vip_ll.setVisibility(View.VISIBLE);
            holder.price_vip.setText(String.format("￥%s", BigDecimalDisplay.toString(vipPrice)));
            holder.price_vip.setTextSize(16);
            holder.price.setTextSize(18);
        }

        // A positive count shows the count block and hides the zero-add button; zero does the
        // reverse.
        BigDecimal count = getSelectDishCount(item);
        if (count.compareTo(BigDecimal.ZERO) > 0) {
            holder.count.setText(BigDecimalDisplay.toString(count));
            ViewUtils.setVisibility(holder.has_food_container, View.VISIBLE);
            ViewUtils.setVisibility(holder.add_btn_zero, View.GONE);
        } else {
            holder.count.setText("0");
            ViewUtils.setVisibility(holder.has_food_container, View.GONE);
            ViewUtils.setVisibility(holder.add_btn_zero, View.VISIBLE);
        }

        if (showDishId) {
            holder.tv_dish_id.setVisibility(View.VISIBLE);
            holder.tv_dish_id.setText("编号:" + item.getId());
        }
        // Reset on every bind because package rows below switch to a different background and the
        // view may be reused.
        holder.add_btn.setBackgroundResource(R.drawable.iorder_select_dish_add_bg);

        TakeDishInfo takeDishInfo = null;
        // Only on this activity are items cast to TakeDishInfo to show cooking remark, wait flag,
        // no-print and package labels.
        if (mActivity instanceof SendTakeDishListActivity) {
            takeDishInfo = ((TakeDishInfo) item);
            if (StringUtil.isNotEmpty(takeDishInfo.getCookWay())) {
                holder.remark.setText(new TakeDishRemark(mActivity, takeDishInfo.getCookWay()));
                ViewUtils.setVisibility(holder.remark, View.VISIBLE);
                ViewUtils.setVisibility(holder.remark_sp, View.GONE);
            } else {
                ViewUtils.setVisibility(holder.remark, View.GONE);
                ViewUtils.setVisibility(holder.remark_sp, View.VISIBLE);
            }

            if (takeDishInfo.isWaitFlag()) {
                holder.wait_flag.setText(new TakeDishRemark(mActivity, "等叫"));
                holder.wait_flag.setVisibility(View.VISIBLE);
            } else {
                holder.wait_flag.setVisibility(View.GONE);
            }

            if (takeDishInfo.isNoPrintFlag()) {
                holder.name.setText(" " + item.getName() + "[不打印]");
            }

            convertView.setEnabled(true);
            // Package rows always show the count block. The package title row is disabled, and
            // other rows are re-enabled above.
            if (StringUtil.isNotEmpty(takeDishInfo.getPackagesID())) {

                holder.name.setText(" " + item.getName() + " [套" + takeDishInfo.getPackagesID() + "]");
                if (takeDishInfo.isPackageTitle()) {
                    convertView.setEnabled(false);
                }

                ViewUtils.setVisibility(holder.has_food_container, View.VISIBLE);
                holder.add_btn.setBackgroundResource(R.drawable.iorder_select_dish_add_bg_p);
                ViewUtils.setVisibility(holder.add_btn_zero, View.GONE);
            }
            // Shows the record's own price, passing it as promotion too. Since the two are equal,
            // the promotion marker stays hidden.
            setHolderPrice(holder, takeDishInfo.getPrice(), takeDishInfo.getPrice(), displayUnitStr);
        } else {
            ViewUtils.setVisibility(holder.remark, View.GONE);
            ViewUtils.setVisibility(holder.remark_sp, View.VISIBLE);
        }

        // Stock tip put before the name. More than 10000 left shows nothing, 3 left with unit "kg"
        // shows "[剩3kg]", and 0 or less shows "[已售完]".
        String soldOutTips = "";
        BigDecimal leftCount = SoldOutDishListHandler.getLeftCount(item.getDishNO());
        String leftCountStr = BigDecimalDisplay.toStringTrimZeros(leftCount);
        boolean isSoldOut = leftCount.compareTo(BigDecimal.ZERO) <= 0;
        if (!isSoldOut) { // 未售完,显示剩余多少
            if (leftCount.compareTo(new BigDecimal(10000)) > 0) {
                soldOutTips = "";
            } else {
                soldOutTips = String.format("[剩%s%s]", leftCountStr, item.getUnitStr());
            }
        }
        if (isSoldOut) {
            soldOutTips = "[已售完]";
        }
        holder.name.setText(String.format("%s%s", soldOutTips, holder.name.getText().toString()));
        // Sold-out rows are greyed and their zero-add button disabled only when forced ordering is
        // off; otherwise normal colours are restored.
        if (isSoldOut && !mIsAllowSoldOutDishOrder) {
            holder.name.setTextColor(RUtils.getColor(R.color.gray2));
            holder.price.setTextColor(RUtils.getColor(R.color.gray2));

            holder.add_btn_zero.setTextColor(RUtils.getColor(R.color.gray1));
            holder.add_btn_zero.setEnabled(false);
        } else {
            holder.name.setTextColor(RUtils.getColor(R.color.gray4));
            holder.add_btn_zero.setTextColor(RUtils.getColor(R.color.white));
            holder.price.setTextColor(RUtils.getColor(R.color.gray5));
            holder.add_btn_zero.setEnabled(true);
            // Package title rows get their own grey in the normal-colour case.
            if (takeDishInfo != null) {
                if (takeDishInfo.isPackageTitle()) {
                    holder.name.setTextColor(RUtils.getColor(R.color.gray21));
                    holder.price.setTextColor(RUtils.getColor(R.color.gray21));
                }
            }
        }

        if (hasEditPicPermission()) {
            holder.tv_can_edit_pic.setVisibility(View.VISIBLE);
        } else {
            holder.tv_can_edit_pic.setVisibility(View.GONE);
        }
        // Loads the image through the token check in setDishImage.
        setDishImage(holder.dish_image, item.getDishNO());

        // Hidden first so a reused row does not keep a subtotal. This uses the item's own price,
        // not the promotion or table price shown above.
        holder.ll_price_subtotal.setVisibility(View.GONE);
        if (mShowSubtotal) {
            holder.ll_price_subtotal.setVisibility(View.VISIBLE);
            BigDecimal subtotal = item.getSelectedCount()
                    .multiply(item.getPrice());
            holder.price_subtotal.setText(
                    BigDecimalDisplay.toStringTrimZeros(subtotal));
        }
        return convertView;
    }

    /**
     * Starts from the item's VIP or normal price and replaces it with the DishUnit price for the
     * item's unit, but only when the table's group is known. Room groups prefer the room price and
     * fall back to the unit's plain price. For example, room price null and unit price 30 gives
     * 30; both null keeps the item's price.
     */
    private BigDecimal getPrice(OpenBillInfo openBillInfo, DishListItem item, boolean isVip) {
        String tableNo = openBillInfo.tableNO;
        BigDecimal price = isVip ? item.vipPrice() : item.getPrice();
        // Dish items are used directly; others are looked up in DishCache by dish number.
        Dish dish = item instanceof Dish ? (Dish) item : DishCache.get(item.getDishNO());
        DishUnit dishUnit = dish == null ? null : dish.getDishUnit(item.getUnitStr());
        if (dishUnit != null) {
            DishTable table = DishTableCache.get(tableNo);
            TableGroup tableGroup = table == null ? null : TableGroupCache.get(table.getLbh());
            if (tableGroup != null) {
                if (isVip) {
                    if (tableGroup.isRoom() && dishUnit.getRoomVipPrice() != null) {
                        price = dishUnit.getRoomVipPrice();
                    } else if (dishUnit.getVipPrice() != null) {
                        price = dishUnit.getVipPrice();
                    }
                } else {
                    if (tableGroup.isRoom() && dishUnit.getRoomPrice() != null) {
                        price = dishUnit.getRoomPrice();
                    } else if (dishUnit.getPrice() != null) {
                        price = dishUnit.getPrice();
                    }
                }
            }
        }
        return price;
    }

    private void setHolderPrice(DishListEntityHolder holder, BigDecimal price, BigDecimal pricePromotion, String displayUnitStr) {
        // The promotion price is shown when present; the marker appears only when it is strictly
        // lower. Price 20 with promotion 18 shows 18 and the marker, while promotion 20 shows 20
        // without it.
        BigDecimal usePrice = pricePromotion != null ? pricePromotion : price;
        holder.price.setText(BigDecimalDisplay.toString(usePrice));
        holder.price_unit.setText("/" + displayUnitStr);
        if (pricePromotion != null && pricePromotion.compareTo(price) < 0) {
            holder.price_promotion_marker.setVisibility(View.VISIBLE);
        } else {
            holder.price_promotion_marker.setVisibility(View.GONE);
        }
    }

    /**
     * Returns zero for a null item. On SelectBillDishActivity and CpffQuickTakeDishActivity it
     * counts by group id and id; elsewhere it looks up the default record built by
     * getDefaultDishInfo.
     */
    public BigDecimal getSelectDishCount(DishListItem item) {
        BigDecimal count = BigDecimal.ZERO;
        if (item != null) {
            if (mActivity instanceof SelectBillDishActivity || mActivity instanceof CpffQuickTakeDishActivity) {
                count = TakeDishManager.getCountByDishNO(mOpenBillInfo.getBillNO(), item.getGroupId(), item.getId());
            } else {
                TakeDishInfo default1DishInfo = getDefaultDishInfo(item);
                count = TakeDishManager.getTakeDishInfo(default1DishInfo);
            }
        }
        return count;
    }

    private boolean hasEditPicPermission() {
        // Null, meaning never set, counts as no permission.
        return mHasEditPicPermission != null && mHasEditPicPermission;
    }

    /**
     * A fresh token is stored on the view before loading. If the row is rebound before the bitmap
     * arrives, the older callback sees a different token and does nothing. A null bitmap shows the
     * default dish icon.
     */
    private void setDishImage(final ImageView dish_image, String dishNO) {
        final Object token = new Object();
        dish_image.setTag(R.id.dish_image, token);
        DishImageHandler.read(dishNO, new UtilCallback<Bitmap>() {

            @Override
            public void callback(Bitmap bitmap) {
                if (dish_image.getTag(R.id.dish_image) != token) {
                    return;
                }
                if (bitmap == null) {
                    dish_image.setImageResource(R.drawable.iorder_ic_dish);
                } else {
                    dish_image.setImageBitmap(bitmap);
                }
            }
        });
    }

    public void setShowDishId(boolean showDishId) {
        this.showDishId = showDishId;
    }

    /**
     * Filled by ViewHolderUtils.initViewHolder when a row is inflated. Its field names match the
     * view ids used in onClick, and position is written on every bind.
     */
    @SuppressWarnings("unused")
    public static class DishListEntityHolder implements ViewHolder {
        public int position;
        public View has_food_container;
        public TextView add_btn;
        public TextView add_btn_zero;
        public TextView count;
        public TextView name;
        public TextView price;
        public TextView price_promotion_marker;
        public TextView price_subtotal;
        public TextView price_vip;
        public View price_vip_ll;
        public TextView price_unit;
        public TextView mod_btn;
        public TextView remark;
        public View remark_sp;
        public TextView wait_flag;
        public TextView tv_dish_id;

        public ImageView dish_image;
        public View ll_price_subtotal;
        public View tv_can_edit_pic;
    }
}
