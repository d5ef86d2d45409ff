/*
 * Binds a list of dishes and set meals (TcDish items) into recycled item views that show either a
 * grid or a list sub-layout, and routes clicks on those views to selection, quantity or image
 * actions. Clicks on inner views climb to the EntityHolder tagged on the row's root view to find
 * the item. Quantity changes go through TakeDishManager for the bill in mOpenBillInfo, then the
 * hosting CpffSelfServiceActivity is told and all rows rebind. setOpenBillInfo must be called
 * before the first getView or add click, since both read its bill number without a null check.
 * mSystemParam stays null until the loader callback has run.
 */
package com.telnevex.iorder.ui.adapter;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.db.TcDish;
import com.telnevex.iorder.dialog.CpffSelfServiceSelectDishDialog;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.CpffSelfServiceActivity;
import com.telnevex.iorder.ui.ShowImageActivity;
import com.telnevex.iorder.ui.ShowImageTakeDishDialog;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.TCHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.utils.TelnevexCheckUtil;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.UtilPackage;

import java.math.BigDecimal;
import java.util.List;

public class CpffDishSalePlusListAdapter extends BaseAdapter {


    private static final String IMG_PREFIX = "http://www.dishes.example/common/images/";
    /**
     * Hosts inflated views and dialogs. After a quantity change it is cast to
     * CpffSelfServiceActivity, so it must be that type whenever those paths run.
     */
    private ExActivity activity;
    /**
     * Kept by reference and returned by getList, so the caller's changes to this list show after
     * notifyDataSetChanged.
     */
    private List<DishListItem> mList;

    private Resources mResources;
    private Drawable mDefImageDrawable;
    private Drawable mDefTcImageDrawable;
    /**
     * Null until mSystemParamCallback runs. getViewForTc treats null as permission to show a set
     * meal's original price.
     */
    private SystemParam mSystemParam;

    private GridView mGridView;
    /**
     * Chooses which of the two sub-layouts in each row is visible. Rows start in grid mode.
     */
    private Boolean mIsGridMode = true;

    private OnSelectItemListener mOnItemClickListener;

    private OpenBillInfo mOpenBillInfo;

    /**
     * Applied in getView before the per-type branches. Those branches can show the member price
     * and the set-meal prices again even while this flag is true.
     */
    private boolean mHideProductPrice = true;

    public CpffDishSalePlusListAdapter(ExActivity activity,
                                       GridView gridView,
                                       List<DishListItem> list) {
        this.activity = activity;

        this.mGridView = gridView;

        this.mList = list;

        mResources = mGridView.getResources();

        mDefImageDrawable = mResources.getDrawable(R.drawable.cpff_icon);

        mDefTcImageDrawable = mResources.getDrawable(R.drawable.cpff_tc_ic);

        // mSystemParamCallback is already assigned here, because field initializers run before the
        // constructor body.
        SystemParamLoader.load(mSystemParamCallback);
    }

    private UtilCallback<SystemParam> mSystemParamCallback = new UtilCallback<SystemParam>() {
        @Override
        public void callback(SystemParam param) {
            mSystemParam = param;
        }
    };

    public void setOpenBillInfo(OpenBillInfo openBillInfo) {
        mOpenBillInfo = openBillInfo;
    }

    public void setOnSelectItemListener(OnSelectItemListener onSelectItemListener) {
        mOnItemClickListener = onSelectItemListener;
    }

    /**
     * Each mode switch rebinds all rows, because getView reads mIsGridMode on every bind.
     */
    public void makeGridMode() {
        mIsGridMode = true;
        notifyDataSetChanged();
    }

    public void makeListMode() {
        mIsGridMode = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DishListItem getItem(int index) {
        return mList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row position doubles as the id, so ids are not stable if the list changes.
        return index;
    }

    /**
     * In Cpff builds, a set meal goes down the same path as a row tap, and an ordinary dish opens
     * the image dialog used for ordering. Other builds load the "max" image and open it in
     * portrait, and do nothing if no bitmap comes back.
     */
    public void on_plu_iv_click(View view) {
        EntityHolder holder = findEntityHolder(view);
        if (holder != null) {
            DishListItem item = getItem(holder.position);
            if (UtilPackage.isCpff()) {
                if (isTcDish(item)) {
                    on_root_click(view);
                } else {
                    showImageTakeDishDialog(activity, mOpenBillInfo, item);
                }
            } else {
                DishImageHandler.read(item.getDishNO(), "max", new UtilCallback<Bitmap>() {
                    @Override
                    public void callback(Bitmap bitmap) {
                        if (bitmap != null) {
                            ShowImageActivity.into(activity, bitmap, "portrait");
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns without showing anything when the dish has no image or when the dialog's data fails
     * to load.
     */
    private void showImageTakeDishDialog(final ExActivity activity,
                                         final OpenBillInfo billInfo,
                                         final DishListItem item) {

        if (!DishImageHandler.has(item.getDishNO())) {
            return;
        }

        if (!ShowImageTakeDishDialog.loadData(activity)) {
            return;
        }

        ShowImageTakeDishDialog.Builder builder = new ShowImageTakeDishDialog.Builder(activity);
        builder.setBillNo(billInfo.getBillNO()).setShowDishNo(item.getDishNO())
                .setOnChangedListener(new ShowImageTakeDishDialog.OnChangedListener() {
                    @Override
                    public void onChanged(TakeDishInfo takeDishInfo) {
                        BigDecimal count = takeDishInfo.getCount();
                        // A positive count is kept only if TelnevexCheckUtil.isCount accepts it.
                        // Zero or less removes the dish from the bill.
                        if (count.compareTo(BigDecimal.ZERO) > 0) {
                            if (TelnevexCheckUtil.isCount(activity, count)) {
                                takeDishInfo.setCount(count);
                                TakeDishManager.saveDish(takeDishInfo);
                            }
                        } else {
                            TakeDishManager.removeDish(takeDishInfo);
                        }

                        ((CpffSelfServiceActivity) activity).onTakeDishInfoListChanged(false);
                        // Rebinds so the add buttons reflect the new count, which getViewNotTc
                        // reads from TakeDishManager.
                        notifyDataSetChanged();
                    }
                })
                .show();

    }

    /**
     * Passes the list-mode image view so that the shared handler resolves the same holder and
     * item.
     */
    public void on_plu_iv_grid_click(View view) {
        EntityHolder holder = findEntityHolder(view);
        if (holder != null) {
            on_plu_iv_click(holder.plu_iv);
        }
    }

    /**
     * add_btn_grid_1 is the button shown once an item already has a count. For set meals it only
     * shows a toast and changes nothing.
     */
    public void on_add_btn_grid_1_click(View view) {
        EntityHolder holder = findEntityHolder(view);
        if (holder != null) {
            DishListItem item = getItem(holder.position);
            if (!isTcDish(item)) {
                on_add_btn_grid_click(view);
            } else {
                AlertUtil.toast("不能修改套餐");
            }
        }
    }

    public void on_add_btn_grid_click(View view) {
        EntityHolder holder = findEntityHolder(view);
        if (holder != null) {
            DishListItem item = getItem(holder.position);
            onSelectDishListItem(holder, item);
        }
    }

    /**
     * When the bill already holds a positive count of this dish, a quantity dialog opens.
     * Otherwise the dish is selected as a new entry through on_root_click. The item is cast to
     * Dish to build the dialog title.
     */
    private void onSelectDishListItem(EntityHolder holder, DishListItem item) {
        TakeDishInfo takeDishInfo = TakeDishManager.findTakeDishInfo(mOpenBillInfo.getBillNO(),
                item.getDishNO());
        if ((takeDishInfo != null) && (takeDishInfo.getCount().compareTo(BigDecimal.ZERO) > 0)) {

            alertSelectDish(holder, (Dish) item, takeDishInfo);
        } else {
            on_root_click(holder.root);
            notifyDataSetChanged();
        }
    }

    private void alertSelectDish(EntityHolder holder, Dish item, TakeDishInfo takeDishInfo) {

        // Final copies so the anonymous listener can use them.
        final TakeDishInfo newDishInfo = takeDishInfo;
        final EntityHolder newHolder = holder;

        CpffSelfServiceSelectDishDialog.Builder builder =
                new CpffSelfServiceSelectDishDialog.Builder(activity,
                        R.style.Theme_CPFF_Light_Dialog);

        // The hint shows the current count, for example "2" when two are already taken.
        builder.setTextHint(takeDishInfo.getCount().toString())
                .setTitle("请输入(" + item.getName() + ")的数量")
                .setCallbackListener(new CpffSelfServiceSelectDishDialog.CallbackListener() {
                    @Override
                    public void onCallback(Dialog dialog, BigDecimal count) {
                        // An invalid positive count returns before dialog.cancel(), so the dialog
                        // stays open for another try. Zero or less, for example 0, removes the
                        // dish's record from the bill.
                        if (count.compareTo(BigDecimal.ZERO) > 0) {

                            if (!TelnevexCheckUtil.isCount(activity, count)) {
                                return;
                            }

                            newDishInfo.setCount(count);
                            TakeDishManager.saveDish(newDishInfo);
                        } else {
                            TakeDishManager.removeDish(newDishInfo);
                        }

                        dialog.cancel();

                        ((CpffSelfServiceActivity) activity).onTakeDishInfoListChanged(false);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onNewDish(Dialog dialog) {
                        dialog.cancel();
                        on_root_click(newHolder.root);
                    }
                })
                .show();
    }

    /**
     * Does nothing when no listener is set or when the row's sold-out mark is visible. Only
     * getViewNotTc shows that mark, for dishes with zero remaining stock.
     */
    public void on_root_click(View view) {
        EntityHolder holder = findEntityHolder(view);
        if (holder != null) {
            if (mOnItemClickListener != null) {
                if (holder.sold_out_mark.getVisibility() != View.VISIBLE) {
                    DishListItem item = getItem(holder.position);
                    mOnItemClickListener.onSelected(item);
                }
            }
        }
    }

    /**
     * Walks up the parent chain until it finds a view whose tag is the holder, which only the row
     * root view carries. It returns null when no ancestor has a tag.
     */
    private EntityHolder findEntityHolder(View view) {
        if (view == null) return null;

        EntityHolder holder = (EntityHolder) view.getTag();
        if (holder != null) return holder;

        return findEntityHolder((View) view.getParent());
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        EntityHolder holder;
        // InjectHandler.init fills the holder's fields from this view. Each field marked
        // @VInjectClick has a matching on_<field>_click method in this class.
        if (view == null) {
            view = View.inflate(activity, R.layout.cpff_self_service_dish_item, null);
            holder = InjectHandler.init(this, view, EntityHolder.class);
            view.setTag(holder);
        } else {
            holder = (EntityHolder) view.getTag();
        }

        DishListItem item = getItem(position);

        // These are updated on every bind because views are recycled. setDishImage compares
        // holder.item with its item to drop bitmaps that arrive for an earlier item.
        holder.position = position;
        holder.item = item;
        // Both sub-layouts are hidden first and then one is shown, so a recycled row never shows
        // both.
        holder.mode_grid.setVisibility(View.GONE);
        holder.mode_list.setVisibility(View.GONE);
        if (mIsGridMode) {
            holder.mode_grid.setVisibility(View.VISIBLE);
        } else {
            holder.mode_list.setVisibility(View.VISIBLE);
        }

        if (mIsGridMode) {
            setDishImage(holder.plu_iv_grid, item);
        } else {
            setDishImage(holder.plu_iv, item);
        }

        if (mHideProductPrice) {
            holder.plu_price_tv_grid.setVisibility(View.INVISIBLE);
            holder.vip_price_tv_grid.setVisibility(View.INVISIBLE);
            holder.plu_price_tv.setVisibility(View.INVISIBLE);
            holder.vip_price_tv.setVisibility(View.INVISIBLE);
        } else {
            holder.plu_price_tv_grid.setVisibility(View.VISIBLE);
            holder.vip_price_tv_grid.setVisibility(View.VISIBLE);
            holder.plu_price_tv.setVisibility(View.VISIBLE);
            holder.vip_price_tv.setVisibility(View.VISIBLE);
        }


        holder.plu_name_tv.setText(item.getName());
        holder.plu_name_tv_grid.setText(item.getName());

        // Per-row state is reset to defaults here because a recycled view still carries the
        // previous item's marks, buttons and remaining count. The type-specific methods then turn
        // on only what applies.
        holder.plu_left_count.setText("");
        holder.plu_left_count_grid.setText("");
        holder.discount_mark.setVisibility(View.GONE);
        holder.add_btn_grid.setVisibility(View.GONE);
        holder.add_btn_grid_1.setVisibility(View.GONE);

        // For example a price of 12 and a unit string U give "￥", then 12 formatted by
        // BigDecimalDisplay, then "/U".
        holder.plu_price_tv.setText("￥" + BigDecimalDisplay.toString(item.getPrice()) + "/" + item.getUnitStr());
        holder.plu_price_tv_grid.setText("￥" + BigDecimalDisplay.toString(item.getPrice()) + "/" + item.getUnitStr());

        // These resets come after the price-visibility block, so the member price views are always
        // GONE at this point until a branch below shows them again.
        holder.sold_out_mark.setVisibility(View.GONE);
        holder.vip_price_tv.setVisibility(View.GONE);
        holder.vip_price_tv_grid.setVisibility(View.GONE);
        holder.recommend_mark.setVisibility(View.GONE);
        holder.discount_mark.setVisibility(View.GONE);
        holder.vip_price_mark.setVisibility(View.GONE);
        holder.sold_out_mark_1.setVisibility(View.GONE);

        if (isTcDish(item)) {
            getViewForTc(holder, item);
        } else {
            getViewNotTc(holder, item);
        }

        return view;
    }

    private boolean isTcDish(DishListItem item) {
        return item instanceof TcDish;
    }

    /**
     * The set-meal price goes into the member-price views with a set-meal prefix. The original
     * price from getYJ shows unless SetMealDisplayOriginalPrice is exactly "0". Whether the bill
     * already contains this set decides which add button appears.
     */
    private void getViewForTc(EntityHolder holder, DishListItem item) {
        TcDish dish = (TcDish) item;

        holder.vip_price_tv.setText("套餐￥" + BigDecimalDisplay.toString(dish.getPrice()));
        holder.vip_price_tv_grid.setText("套餐￥" + BigDecimalDisplay.toString(dish.getPrice()));

        boolean doNotShowSetOriginalPrice = false;
        if (mSystemParam != null && "0".equals(mSystemParam.SetMealDisplayOriginalPrice)) {
            doNotShowSetOriginalPrice = true;
        }

        if (doNotShowSetOriginalPrice == false) {
            holder.plu_price_tv.setVisibility(View.VISIBLE);
            holder.plu_price_tv_grid.setVisibility(View.VISIBLE);
            holder.plu_price_tv.setText("￥" + BigDecimalDisplay.toString(dish.getYJ()));
            holder.plu_price_tv_grid.setText("￥" + BigDecimalDisplay.toString(dish.getYJ()));
        } else {
            holder.plu_price_tv.setVisibility(View.GONE);
            holder.plu_price_tv_grid.setVisibility(View.GONE);
        }
        holder.vip_price_tv.setVisibility(View.VISIBLE);
        holder.vip_price_tv_grid.setVisibility(View.VISIBLE);

        // A null or zero count shows the plain add button. A positive count shows add_btn_grid_1,
        // whose click only shows a toast for set meals.
        Integer addCount = TCHandler.getAddPackageCount(mOpenBillInfo.getBillNO(), dish.getTcBh());
        if (addCount != null && addCount > 0) {
            holder.add_btn_grid_1.setVisibility(View.VISIBLE);
        } else {
            holder.add_btn_grid.setVisibility(View.VISIBLE);
        }
    }

    public void getViewNotTc(EntityHolder holder, DishListItem item) {
        BigDecimal vipPrice = item.vipPrice();
        holder.vip_price_mark.setVisibility(View.GONE);
        // A null or non-positive member price leaves the member-price views hidden by getView's
        // reset.
        if ((vipPrice != null) && (vipPrice.compareTo(BigDecimal.ZERO) > 0)) {
            holder.discount_mark.setVisibility(View.GONE);
            holder.vip_price_mark.setVisibility(View.VISIBLE);
            holder.vip_price_tv.setText("会员￥" + BigDecimalDisplay.toString(vipPrice));
            holder.vip_price_tv_grid.setText("会员￥" + BigDecimalDisplay.toString(vipPrice));
            holder.vip_price_tv.setVisibility(View.VISIBLE);
            holder.vip_price_tv_grid.setVisibility(View.VISIBLE);
        }


        // At most one mark is shown: the discount mark takes priority over the recommend mark.
        if (item.canDiscount()) {
            holder.discount_mark.setVisibility(View.VISIBLE);
        } else if (item.isRecommend()) {
            holder.recommend_mark.setVisibility(View.VISIBLE);
        } else {
            holder.discount_mark.setVisibility(View.GONE);
        }

        // compareTo is called directly, so this lookup must return a non-null count, with zero
        // meaning none taken.
        BigDecimal count = TakeDishManager.getCountByDishNO(mOpenBillInfo.getBillNO(), item.getGroupNO(), item.getDishNO());
        if (count.compareTo(BigDecimal.ZERO) > 0) {
            holder.add_btn_grid_1.setVisibility(View.VISIBLE);
        } else {
            holder.add_btn_grid.setVisibility(View.VISIBLE);
        }

        SoldOutDishListHandler.SoldOutDishItem soldOutDishItem = null;
        soldOutDishItem = SoldOutDishListHandler.get(item.getId());

        // A stock entry with SL of zero marks the dish sold out and hides both add buttons, and
        // on_root_click then ignores taps. A positive SL shows the remaining amount with its unit.
        // With no entry, the remaining-count text stays empty.
        if (soldOutDishItem != null && soldOutDishItem.SL.compareTo(BigDecimal.ZERO) == 0) {
            holder.sold_out_mark.setVisibility(View.VISIBLE);
            holder.sold_out_mark_1.setVisibility(View.VISIBLE);
            holder.add_btn_grid.setVisibility(View.GONE);
            holder.add_btn_grid_1.setVisibility(View.GONE);
        } else {
            holder.sold_out_mark.setVisibility(View.GONE);
            holder.sold_out_mark_1.setVisibility(View.GONE);

            if (soldOutDishItem != null && soldOutDishItem.SL.compareTo(BigDecimal.ZERO) > 0) {
                String _disCount = "还有(" + BigDecimalDisplay.toString(soldOutDishItem.SL, item.getUnitStr()) + ")";

                holder.plu_left_count.setText(_disCount);
                holder.plu_left_count_grid.setText(_disCount);
            }
        }
    }


    /**
     * The default drawable is set first so a recycled view does not show the previous item's
     * picture while the read is pending. The holder is found before the read, and the callback
     * applies the bitmap only if the row still holds the same item, or if no holder was found.
     */
    private void setDishImage(final ImageView image, final DishListItem item) {
        if (isTcDish(item)) {
            image.setImageDrawable(mDefTcImageDrawable);
        } else {
            image.setImageDrawable(mDefImageDrawable);
        }

        final EntityHolder holder = findEntityHolder(image);
        DishImageHandler.read(item.getDishNO(), new UtilCallback<Bitmap>() {
            @Override
            public void callback(Bitmap bitmap) {
                if (bitmap != null && (holder == null || holder.item == item)) {
                    image.setImageBitmap(bitmap);
                }
            }
        });

    }

    /**
     * Returns the same instance that the adapter renders.
     */
    public List<DishListItem> getList() {
        return mList;
    }

    /**
     * 菜价隐藏
     */
    public void setHideProductPrice(boolean hidePrice) {
        // Only stores the flag. Rows change at the next getView, so the caller must trigger a
        // rebind itself.
        mHideProductPrice = hidePrice;
    }

    /**
     * Receives the item when a row is tapped and is not sold out.
     */
    public interface OnSelectItemListener {
        public void onSelected(DishListItem item);
    }

    /**
     * Holds the views of one row and the item and position last bound to it. It is stored as the
     * root view's tag so that click handlers can find the item.
     */
    public static class EntityHolder implements VHolder {
        public DishListItem item;

        public int position;

        @VInjectClick
        public ImageView plu_iv;
        @VInjectClick
        public ImageView plu_iv_grid;

        public TextView plu_name_tv;
        public TextView plu_name_tv_grid;

        public View discount_mark;
        @VInjectClick
        public Button add_btn_grid;
        @VInjectClick
        public Button add_btn_grid_1;

        public TextView plu_price_tv;
        public TextView plu_price_tv_grid;

        public TextView plu_left_count;
        public TextView plu_left_count_grid;

        public View cnt_tv;

        public View recommend_mark;

        public View sold_out_mark;

        public View vip_price_mark;
        public View sold_out_mark_1;

        public TextView vip_price_tv;
        public TextView vip_price_tv_grid;

        public View ll_dish_info_container;

        public View plu_detail_ll;

        @VInjectClick
        public View root;

        public View mode_grid;
        public View mode_list;

    }

}
