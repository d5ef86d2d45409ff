/*
 * Shows the dishes of a bill as a paged grid of tiles inside a PageScrollView and turns taps on
 * the tiles into orders on that bill. showDishList reads the row and column settings, sets the
 * page size to their product and installs one adapter. The adapter builds each page view's grid of
 * tiles once, then fills it from CpffMainDishListDataHandler, passing the current page size on
 * every call. Tapping a tile opens an image dialog for ordinary dishes or hands set meals to
 * BillDishListHandlerCollect; tapping its check box adds the minimum quantity or opens a count
 * dialog. Saves and removals go through TakeDishManager or TCHandler and are reported to the
 * collect object, whose default methods do nothing.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.content.SharedPreferences;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.htmltag.HtmlTagHandler;
import com.telnevex.core.htmltag.HtmlUtil;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.SharedPreferencesUtils;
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
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.HotpotSelectDishDialog;
import com.telnevex.iorder.tool.DishDefaultImageTool;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.CpffDishSelectedHandler;
import com.telnevex.iorder.ui.ShowImageTakeDishDialog;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.TelnevexCheckUtil;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.view.PageScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CpffBillDishListHandlerPageGrid {

    ExActivity activity;

    /**
     * Preferences passed to TCHandler.getAddPackageCount when a set-meal tile is filled, to read
     * how many of that package are already on the bill.
     */
    SharedPreferences mMJKFSharedPreferences;


    private PageScrollView pages;
    /**
     * Receives focus policy, set-meal taps and save/remove events; the constructor installs the
     * default instance, which allows focus and ignores the events, until
     * setBillDishListHandlerCollect replaces it.
     */
    private BillDishListHandlerCollect mBillDishListHandlerCollect;

    /**
     * Group of the page last shown; onPageChanged compares it with the new page's group to decide
     * whether the group listener fires.
     */
    DishGroup mCurrentGroup;
    /**
     * Row and column counts are copied from the settings in showDishList; the adapter reads these
     * fields when it builds a page grid, so they must be set before the first page is filled.
     */
    int mColumnNumber;
    int mRowNumber;
    String mBillNO;
    /**
     * Number of tiles per page (rows times columns); every paging call on the data handler takes
     * it, so page counts, page contents and page lookups all stay in step with the grid.
     */
    int mPageSize;
    CpffMainDishListDataHandler mCpffMainDishListDataHandler;

    /**
     * Default picture for set-meal tiles until their own image is loaded; ordinary dishes use
     * DishDefaultImageTool instead.
     */
    Drawable mTcImageDrawable;
    //套餐

    SystemParam mSystemParam;

    CpffMainDishListHandler.OnDishGroupChangedListener mOnDishGroupChangedListener;
    private PageScrollView.PageScrollViewAdapter mPageScrollViewAdapter;


    //取消重复加菜标志位
    private boolean mIsCancelJoin=false;

    /**
     * Keeps the views and bill number, then starts loading system parameters; showDishList must be
     * called before the grid shows anything, because the adapter is created there.
     */
    public CpffBillDishListHandlerPageGrid(ExActivity activity, PageScrollView pages, String billNO) {
        this.pages = pages;
        this.activity = activity;
        this.mBillNO = billNO;

        mTcImageDrawable = activity.getResources().getDrawable(R.drawable.cpff_tc_default);
        mCpffMainDishListDataHandler = new CpffMainDishListDataHandler(true);


        mMJKFSharedPreferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        SystemParamLoader.load(new UtilCallback() {
            @Override
            public void callback(Object o) {
                mSystemParam = (SystemParam) o;
            }
        });
        mBillDishListHandlerCollect = new BillDishListHandlerCollect();
    }

    /**
     * The listener is called from onPageChanged when paging moves into a different dish group.
     */
    public void setOnDishGroupChangedListener(CpffMainDishListHandler.OnDishGroupChangedListener l) {
        mOnDishGroupChangedListener = l;
    }

    public void setBillDishListHandlerCollect(BillDishListHandlerCollect c) {
        mBillDishListHandlerCollect = c;
    }

    /**
     * Does nothing before showDishList has installed the adapter, so it is harmless to call early.
     */
    public void notifyDataChanged(){
        if (pages != null && mPageScrollViewAdapter != null) {
            pages.notifyDataChanged();
        }
    }


    /**
     * Rebuilds the grid only if the row count, column count or cancel-join setting differs from
     * what showDishList last read; otherwise the current pages are kept.
     */
    public void onRowOrColumnChanged() {

        int oRowNumber = CpffSettingFragment.getCpffMainUIRowNumber();
        int oColumnNumber = CpffSettingFragment.getCpffMainUIColumnNumber();
        //取消重复加菜标志位
        boolean oIsCancelJoin=CpffSettingFragment.cpff_main_ui_cancel_join_dish();
        if (oIsCancelJoin!=mIsCancelJoin||oRowNumber != mRowNumber || oColumnNumber != mColumnNumber) {
            // The page index has to be read before clearChildViews. showDishList then reloads the
            // row, column and page size, and the first dish of that index is used to find the page
            // to jump to, using the old page size. If that dish is not found (-1), no jump is made.
            int pageIndex = pages.getCurrentPageIndex();
            int oldPageSize = mPageSize;
            // A page view keeps its tile grid once its PageHolder tag is set, so the old page
            // views must be removed before the new row and column counts can take effect.
            pages.clearChildViews();
            showDishList();
            // 按原页首个菜品定位到新的分页
            Dish firstDish = mCpffMainDishListDataHandler.loadPageFirstDish(oldPageSize > 0 ? oldPageSize : mPageSize, pageIndex);
            int toPageIndex = mCpffMainDishListDataHandler.getPageIndexFromDish(mPageSize, firstDish);
            if (toPageIndex != -1) {
                pages.forwardToPageIndex(toPageIndex);
            }
        }

    }

    /**
     * Reads the layout settings every time it is called but creates the adapter only on the first
     * call; later calls just update the sizes the existing adapter reads.
     */
    public void showDishList() {
        mRowNumber = CpffSettingFragment.getCpffMainUIRowNumber();
        mColumnNumber = CpffSettingFragment.getCpffMainUIColumnNumber();
        //取消重复加菜标志位
        mIsCancelJoin=CpffSettingFragment.cpff_main_ui_cancel_join_dish();
        // For example 3 rows and 4 columns give a page size of 12, so page 2 holds dishes 24 to 35
        // of the data handler's list when counted from 0.
        mPageSize = mRowNumber * mColumnNumber;

        if (mPageScrollViewAdapter == null) {
            pages.setVisibility(View.VISIBLE);
            mPageScrollViewAdapter = new PageScrollView.PageScrollViewAdapter() {


                // One listener is shared by every tile; it tells the tile body from the check box
                // by view id.
                private View.OnClickListener onClickListener = v -> {
                    if (v.getId() == R.id.entity_view) {
                        onEntityViewClick(v);
                    } else if (v.getId() == R.id.ll_check_box) {
                        onEntityCheckBoxViewClicked(v);
                    }
                };

                @Override
                public int getPageCount() {
                    // The page count depends on mPageSize, so it changes after a row or column
                    // change without a new adapter.
                    return mCpffMainDishListDataHandler.getPageCount(mPageSize);
                }

                // Looks the dish up again by page and slot index rather than using the dish stored
                // in the holder; a missing dish shows an alert with the number kept in
                // holder.dishNO.
                private void onEntityViewClick(View entityView) {
                    View view = getEntityView((View) entityView.getParent());
                    if (view != null) {
                        EntityHolder holder = (EntityHolder) view.getTag();
                        Dish dish = mCpffMainDishListDataHandler.getDish(holder.position, holder.viewIndex);

                        if (dish != null) {
                                if (IOrderPackage.isPackageGroup(dish.getGroupNO())) { //点套餐
                                    onTcDishClicked(dish);
                                } else {
                                    showImageTakeDishDialog(activity, mBillNO, dish);
                                }
                            }else {
                                AlertUtil.alert(activity, "菜品没找到，编号[" + holder.dishNO + "]");
                            }

                    }
                }

                // Returns without any message when the dish has no image or the dialog data cannot
                // be loaded, so a tap on such a tile does nothing.
                private void showImageTakeDishDialog(final ExActivity activity, String billNo, final DishListItem dish) {
                    if (!DishImageHandler.has(dish.getDishNO())) {
                        return;
                    }

                    if (!ShowImageTakeDishDialog.loadData(activity)) {
                        return;
                    }

                    new ShowImageTakeDishDialog.Builder(activity)
                            .setBillNo(billNo)
                            .setShowMineDishListBtn(true)
                            .setShowDishNo(dish.getDishNO())
                            .setOnChangedListener(new ShowImageTakeDishDialog.OnChangedListener() {
                                @Override
                                public void onChanged(TakeDishInfo info) {
                                    // A positive count is saved only when
                                    // TelnevexCheckUtil.isCount accepts it and the dish is not
                                    // sold out; a zero or negative count removes the dish from the
                                    // list.
                                    Boolean isSoldOut = SoldOutDishListHandler.isSoldOut(info.getDishNO());
                                    BigDecimal value=info.getCount();
                                    if (info.getCount().compareTo(BigDecimal.ZERO) > 0) {
                                        if (TelnevexCheckUtil.isCount(activity, value)){
                                            if (isSoldOut){
                                                AlertUtil.alert(activity,"亲，当前菜品已售完。");
                                            }else {
                                                CpffMineDishListHandler.save(info);
                                            }
                                        }
                                    } else {
                                        CpffMineDishListHandler.remove(info);
                                    }
                                }
                            })
                            .show();

                }

                // Uses the dish stored in the holder by fullData; a count of 1 or more opens the
                // count dialog, anything less, including 0 or a fraction such as 0.5, adds the
                // dish's minimum quantity.
                private void onEntityCheckBoxViewClicked(View buttonView) {
                    View view = getEntityView((View) buttonView.getParent());
                    if (view != null) {
                        EntityHolder holder = (EntityHolder) view.getTag();
                        final Dish dish = holder.dish;

                        if (dish != null) {
                            BigDecimal count = TakeDishManager.getCountByDishNO(mBillNO, dish.getGroupNO(), dish.getDishNO());
                            if (count.compareTo(BigDecimal.ONE) >= 0) {
                                try {
                                    //修改为数量，不再区分单选/多选
                                    showModifySelectDishCountDialog(holder, dish, count);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                //设置最小点菜数
                                BigDecimal addCount = dish.getMinQuantity();
                                // The check box text is set to the minimum quantity right after
                                // the add is started, without waiting for CpffDishSelectedHandler
                                // to finish.
                                checkBoxedView(holder, addCount, true);

                                setGirdCheckBox(holder.check_box, addCount, dish.getUnitStr());
                            }

                        } else {
                            AlertUtil.alert(activity, "菜品没找到，编号[" + holder.dishNO + "]");
                        }
                    }
                }


                // Walks up from the given view through its parents until it reaches the tile root,
                // the view tagged with an EntityHolder; returns null if the top of the hierarchy
                // is reached first.
                private View getEntityView(View view) {
                    if (view == null) {
                        return null;
                    }
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof EntityHolder) {
                        return view;
                    }
                    return getEntityView((View) view.getParent());
                }

                @Override
                public void fullData(ViewGroup parent, final int p) {
                    // The PageHolder tag marks a page view whose grid is already built, so
                    // inflation happens once per page view and later calls only refill the tiles.
                    PageHolder holder = (PageHolder) parent.getTag();
                    if (holder == null) {
                        holder = new PageHolder();
                        holder.entities = new ArrayList<>();
                        for (int r = 0; r < mRowNumber; r++) {
                            LinearLayout rowLayout = (LinearLayout) View.inflate(activity, R.layout.cpff_dish_page_row, null);
                            for (int i = 0; i < mColumnNumber; i++) {
                                View entityView = View.inflate(activity, R.layout.cpff_dish_page_entity, null);
                                EntityHolder entityHolder = ViewHolderUtils.initViewHolder(entityView, EntityHolder.class);

                                entityHolder.entity_view.setOnClickListener(onClickListener);
                                entityHolder.ll_check_box.setOnClickListener(onClickListener);
                                // Tiles are numbered row by row: with 4 columns, row 1 column 2
                                // gets index 4 * 1 + 2 = 6, which matches its position in
                                // holder.entities and in the page's dish list.
                                entityHolder.viewIndex = mColumnNumber * r + i;
                                entityHolder.row = r;
                                entityHolder.col = i;
                                DishDefaultImageTool.set(entityHolder.image);
                                entityHolder.entity_view.setFocusable(true);
                                holder.entities.add(entityHolder);

                                rowLayout.addView(entityView, newFullLinearLayoutLayoutParams());

                                // A fixed spacer of mPageScrollViewDeliverDp goes between
                                // neighbouring tiles only, so a row of 4 tiles has 3 spacers and
                                // no spacer at either edge.
                                if (i < mColumnNumber - 1) {
                                    View emptyView = new View(activity);
                                    rowLayout.addView(emptyView, ViewUtils.dp2px(mPageScrollViewDeliverDp), ViewGroup.LayoutParams.MATCH_PARENT);
                                }

                                entityView.setTag(entityHolder);
                            }

                            parent.addView(rowLayout, newFullLinearLayoutLayoutParams());
                            // The same spacing is placed between rows, so a grid of 3 rows gets 2
                            // horizontal spacers.
                            if (r < mRowNumber - 1) {
                                View emptyView = new View(activity);
                                parent.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp2px(mPageScrollViewDeliverDp));
                            }

                        }
                        parent.setTag(holder);
                    }
                    // Slots beyond the end of the returned list, and all slots when the list is
                    // null, are hidden as INVISIBLE so the grid keeps its spacing on a short last
                    // page.
                    List<Dish> dishs = mCpffMainDishListDataHandler.getPage(mPageSize, p);

                    for (int i = 0; i < holder.entities.size(); i++) {
                        EntityHolder entityHolder = holder.entities.get(i);
                        if (dishs != null && dishs.size() > i) {
                            final Dish dish = dishs.get(i);
                            entityHolder.position = p;
                            entityHolder.dish = dish;
                            // Placeholder dishes keep their slot but show nothing, which keeps the
                            // grid positions of the following dishes.
                            if (dish.isPlaceHolder()) {
                                ViewUtils.setVisibility(entityHolder.container, View.INVISIBLE);
                            } else {
                                // Reset for every tile, so the system setting is checked again for
                                // each set meal.
                                boolean doNotShowSetOriginalPrice=false;
                                ViewUtils.setVisibility(entityHolder.container, View.VISIBLE);
                                entityHolder.tv_left_count.setText("");
                                entityHolder.tv_dish_name.setText(dish.getName());

                                // The VIP price box is hidden first and shown again only when the
                                // dish has a VIP price, since a reused tile may still show the
                                // previous dish's box.
                                entityHolder.ll_vip_price_box.setVisibility(View.GONE);
                                String kkjh = "";

                                if (dish.hasVipPrice()) {
                                    kkjh += dish.getVipPrice();
                                }
                                if (StringUtil.isNotEmpty(kkjh)) {
                                    entityHolder.ll_vip_price_box.setVisibility(View.VISIBLE);
                                    entityHolder.tv_price_vip.setText(kkjh);
                                    entityHolder.tv_price_vip_unit.setText("/" + dish.getUnitStr());
                                }

                                if (IOrderPackage.isPackageGroup(dish.getGroupNO())) {
                                    // For example a set meal with price2 88 and price 100 shows 88
                                    // followed by a struck-through ￥100, unless the system
                                    // parameter SetMealDisplayOriginalPrice is "0"; if price2 is
                                    // not below price, only price2 is shown.
                                    String tcPrice = String.valueOf(dish.getPrice2());
//                                    显示原价
                                    if (dish.getPrice2().compareTo(dish.getPrice()) < 0) {

                                        if(mSystemParam!=null&& "0".equals(mSystemParam.SetMealDisplayOriginalPrice)) {
                                            doNotShowSetOriginalPrice=true;
                                        }
                                        if (!doNotShowSetOriginalPrice) {
                                            tcPrice += " <strike>￥" + dish.getPrice() + "</strike>";
                                        }
                                    }

                                    // The price text may carry a strike tag, so it goes through
                                    // HtmlUtil with HtmlTagHandler instead of plain setText.
                                    entityHolder.tv_price.setText(HtmlUtil.fromHtml(tcPrice, null, new HtmlTagHandler()));
                                    entityHolder.tv_price_unit.setText("/" + dish.getUnitStr());
                                    setEntityImage(entityHolder, dish.getDishNO(), mTcImageDrawable);

                                    String packageId = dish.getId();
                                    // Set meals take their selected count from the package records
                                    // in the preferences, not from TakeDishManager.
                                    Integer addCount = TCHandler.getAddPackageCount(mMJKFSharedPreferences, mBillNO, packageId);

                                    setGirdCheckBox(entityHolder.check_box, new BigDecimal(addCount),dish.getUnitStr());

                                } else {


                                    //判断售完显示
                                    String soldOutShow = "";
                                    // A null left count means no stock limit is known: the dish is
                                    // neither marked sold out nor given a remaining-count text.
                                    BigDecimal left = SoldOutDishListHandler.getLeftCount(dish.getDishNO());
                                    boolean isSoldOut = false;
                                    if (left != null && left.compareTo(BigDecimal.ZERO) <= 0) {
                                        isSoldOut = true;
                                    }

                                    // The remaining count is shown only while stock is above zero
                                    // and SoldOutDishListHandler.isSoldOutCnt accepts the amount;
                                    // at zero or below the sold-out overlay replaces it.
                                    if (left != null && SoldOutDishListHandler.isSoldOutCnt(left) && !isSoldOut) {
                                        soldOutShow = String.format("剩：%s%s", left, dish.getUnitStr());
                                    }
                                    //剩菜显示
                                    entityHolder.tv_left_count.setText(soldOutShow);
                                    //已售完显示
                                    if (isSoldOut) {
                                        entityHolder.fl_sold_out.setVisibility(View.VISIBLE);

                                        // Disabling both the tile body and the check box stops a
                                        // sold-out dish from being ordered from the grid at all.
                                        entityHolder.ll_check_box.setEnabled(false);
                                        entityHolder.entity_view.setEnabled(false);
                                    } else {
                                        // Enabled state is set again in the else branch because a
                                        // tile that showed a sold-out dish may be refilled with
                                        // one in stock.
                                        entityHolder.fl_sold_out.setVisibility(View.GONE);
                                        entityHolder.ll_check_box.setEnabled(true);
                                        entityHolder.entity_view.setEnabled(true);

                                    }

                                    entityHolder.tv_price.setText("" + dish.getPrice());
                                    entityHolder.tv_price_unit.setText("/" + dish.getUnitStr());


                                    setEntityImage(entityHolder, dish.getDishNO(), DishDefaultImageTool.get());


                                    // The check box shows the count already on this bill for the
                                    // dish in its group; a count of zero or less leaves it blank
                                    // and unchecked.
                                    BigDecimal count = TakeDishManager.getCountByDishNO(mBillNO, dish.getGroupNO(), dish.getDishNO());
                                    setGirdCheckBox(entityHolder.check_box, count,dish.getUnitStr());
                                }
                            }
                        }
                        else {
                            ViewUtils.setVisibility(entityHolder.container,View.INVISIBLE);
                        }
                    }
                }


                // Records the dish number on the holder and, when the image tag belongs to another
                // dish, puts back the default picture and clears the tag so that loadImages
                // fetches this dish's image.
                private void setEntityImage(EntityHolder entityView, String dishNO, Drawable defaultImage) {
                    String tag = (String) entityView.image.getTag();
                    entityView.dishNO = dishNO;
                    if (!dishNO.equals(tag)) {
                        entityView.image.setImageDrawable(defaultImage);
                        entityView.image.setTag(null);
                    }
                }

                @Override
                public View focusFirst(View parent) {
                    // Focus is handed out only when the collect object allows it; otherwise both
                    // focus methods return null.
                    if (canFocus()) {
                        PageHolder holder = (PageHolder) parent.getTag();
                        if (holder != null) {
                            // Takes the first tile even if it is hidden, while focusLast skips
                            // hidden tiles and picks the last visible one.
                            EntityHolder entity = holder.entities.get(0);
                            if (entity != null) {
                                entity.entity_view.requestFocus();
                                return entity.entity_view;
                            }
                        }
                    }
                    return null;
                }

                @Override
                public View focusLast(View parent) {
                    if (canFocus()) {
                        PageHolder holder = (PageHolder) parent.getTag();
                        if (holder != null) {
                            for (int i = holder.entities.size() - 1; i >= 0; i--) {
                                EntityHolder entity = holder.entities.get(i);
                                if (entity != null && entity.container.getVisibility() == View.VISIBLE) {
                                    entity.entity_view.requestFocus();
                                    return entity.entity_view;
                                }

                            }
                        }
                    }
                    return null;
                }

                @Override
                public int getEntityViewResource() {
                    return R.layout.cpff_dish_page;
                }

                // Loads an image only for tiles whose image tag differs from their dish number, so
                // pages already loaded are not read again.
                @Override
                public void loadImages(ViewGroup page) {
                    if (page != null) {
                        PageHolder pageHolder = (PageHolder) page.getTag();
                        if (pageHolder != null) {
                            for (EntityHolder entityHolder : pageHolder.entities) {
                                if (entityHolder.dishNO != null) {
                                    String dishNO = (String) entityHolder.image.getTag();
                                    if (!entityHolder.dishNO.equals(dishNO)) {
                                        // The tag is set before the asynchronous read so that the
                                        // same request is not started twice for this tile.
                                        entityHolder.image.setTag(entityHolder.dishNO);
                                        final String requested = entityHolder.dishNO;
                                        // 多格页面读取小图
                                        DishImageHandler.read(entityHolder.dishNO, mPageSize > 1 ? "min" : "max", new UtilCallback() {
                                            @Override
                                            public void callback(Object o) {
                                                final Bitmap bitmap = (Bitmap) o;
                                                // The bitmap is applied only if the tile still shows
                                                // the dish that was requested; if the tile was
                                                // refilled meanwhile, the late result is dropped.
                                                if (bitmap != null && requested.equals(entityHolder.image.getTag())) {
                                                    entityHolder.image.setImageBitmap(bitmap);
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        }
                    }
                }

                // When the data handler has no group for the page, the current group stays as it
                // was and no event is sent.
                @Override
                public void onPageChanged(int position) {
                    DishGroup old = mCurrentGroup;
                    DishGroup n = mCpffMainDishListDataHandler.getPageGroup(mPageSize, position);
                    if (n != null) {
                        mCurrentGroup = n;
                        // The listener fires on the first page shown and then only when the group
                        // number changes, not on every page turn inside the same group.
                        if (old == null || !old.getBh().equals(n.getBh())) {
                            if (mOnDishGroupChangedListener != null) {
                                mOnDishGroupChangedListener.onChanged(old, n);
                            }
                        }
                    }
                }
            };

            pages.setAdapter(mPageScrollViewAdapter);
        }

    }

    /**
     * Width of column spacers and height of row spacers in dp.
     */
    int mPageScrollViewDeliverDp = 10;


    //    设置是否可以获取焦点
    final boolean canFocus() {
        // Delegates the focus policy to the collect object, whose default always allows focus.
        return mBillDishListHandlerCollect.canFocus();
    }


    final void onTcDishClicked(Dish dish) {
        mBillDishListHandlerCollect.onTcDishClicked(dish);
    }

    /**
     * The dialog shows the current count as its hint; set meals are changed one package at a time
     * through changeTcCount, while ordinary dishes are saved or removed through TakeDishManager.
     */
    final void showModifySelectDishCountDialog(final EntityHolder holder, final Dish dish, final BigDecimal defaultCount) {
        new HotpotSelectDishDialog.Builder(activity, InputType.TYPE_NULL)
                .setTextHint(defaultCount.toString())
                .setTitle("请输入(" + dish.getName() + ")的数量")
                .setCallbackListener(new HotpotSelectDishDialog.CallbackListener() {
                    @Override
                    public void onCallback(Dialog dialog, BigDecimal value) {
                        if (IOrderPackage.isPackageGroup(dish.getGroupNO())) {//点套餐
                            CpffBillDishListHandlerPageGrid.this.changeTcCount(dish, defaultCount, value);
                        } else {
                            //保障修改存在
                            TakeDishInfo info = TakeDishManager.findTakeDishInfo(mBillNO, dish.getDishNO(), dish.getGroupNO());
                            if (info == null) {
                                info = TakeDishInfo.convertFromDish(dish);
                            }

                            if (value.compareTo(BigDecimal.ZERO) > 0) {
                                if (TelnevexCheckUtil.isCount(activity, value)){
                                    // A count below the dish's minimum only shows a toast and
                                    // returns, so the dialog stays open and the check box is left
                                    // unchanged; a count rejected by isCount returns the same way.
                                    if (value.compareTo(dish.getMinQuantity())<0){
                                        AlertUtil.toastLong("最小点菜数为:"+BigDecimalDisplay.toString(dish.getMinQuantity()));
                                        return;
                                    }
                                    info.setCount(value);
                                    TakeDishManager.saveDish(info);
                                    CpffBillDishListHandlerPageGrid.this.onSaveTakeDishInfo(info);
                                }else {
                                    return;
                                }


                            }else {
                                // A count of zero or less removes the order line and tells the
                                // collect object about the removal.
                                TakeDishManager.removeDish(info);
                                CpffBillDishListHandlerPageGrid.this.onRemoveTakeDishInfo(info);
                            }
                        }
                        // Runs only when the count was accepted, removed, or sent to
                        // changeTcCount, and then closes the dialog.
                        setGirdCheckBox(holder.check_box, value,dish.getUnitStr());
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Adds or removes packages one at a time until the difference is covered: going from 2 to 5
     * makes 3 add calls, and from 2 to 0 makes 2 removal calls. intValue drops any fraction, so
     * 2.7 counts as 2.
     */
    private void changeTcCount(Dish dish, BigDecimal originCount, BigDecimal count) {
        int addCount = count.intValue() - originCount.intValue();
        if (addCount != 0) {
            final boolean isAdd = addCount > 0;
            int cnt = Math.abs(addCount);
            // The bill number here comes from CpffMineDishListHandler, not from mBillNO, the bill
            // this grid was created with.
            String billNO = CpffMineDishListHandler.getBillNO();
            String packageId = dish.getId();

            for (int i = 0; i < cnt; i++) {
                TCHandler.addOrModByPackageId(activity, billNO, packageId, isAdd, false, new TCHandler.AddOrModPackageListener() {

                    @Override
                    public void onDone() {
                        // The selected list is refreshed after every single package call, whether
                        // it finished or was cancelled.
                        CpffMineDishListHandler.fireMinDishListDataChanged();
                    }

                    @Override
                    public void onCancel() {
                        CpffMineDishListHandler.fireMinDishListDataChanged();
                    }
                });
            }
        }
    }

    private void onRemoveTakeDishInfo(TakeDishInfo info) {
        mBillDishListHandlerCollect.onRemoveTakeDishInfo(mBillNO, info);
    }

    final void onSaveTakeDishInfo(TakeDishInfo info) {
        mBillDishListHandlerCollect.onSaveTakeDishInfo(mBillNO, info);
    }

    /**
     * Works only after showDishList has created the adapter; otherwise nothing happens. A negative
     * page index means the group has no dish on any page, and a warning naming the group is shown
     * instead of a jump.
     */
    public void loadAndRefreshGroupDish(DishGroup group) {
        if (mPageScrollViewAdapter != null) {
            int pageIndex = mCpffMainDishListDataHandler.getGroupPageIndex(mPageSize, group);
            if (pageIndex >= 0) {
                pages.forwardToPageIndex(pageIndex);
            } else {
                AlertDialog.createBuilder(activity).setTitle(activity.getAlertWarnTitle()).setMessage(group.getMc() + "中没有菜品, 请检查菜品是否公开！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        }
    }


    /**
     * A count above zero shows the formatted count followed by the unit on the checked background;
     * zero or less clears the text and uses the unchecked background.
     */
    final void setGirdCheckBox(TextView check_box, BigDecimal count,String unit) {
        if (count.compareTo(BigDecimal.ZERO) > 0) {
            check_box.setText(BigDecimalDisplay.toString(count)+unit);
            check_box.setBackgroundResource(R.drawable.cpff_main_btn_check_on_v2);
        } else {
            check_box.setText("");
            check_box.setBackgroundResource(R.drawable.cpff_main_btn_check_off_v2);
        }
    }

    /**
     * Set meals are always passed to onTcDishClicked whatever the checked flag; ordinary dishes
     * are added through CpffDishSelectedHandler, which reports the saved line later, or removed
     * right away.
     */
    final void checkBoxedView(EntityHolder holder, BigDecimal count, boolean checked) {
        Dish dish = holder.dish;
        if (dish != null) {
            if (IOrderPackage.isPackageGroup(dish.getGroupNO())) { //点套餐
                onTcDishClicked(dish);
            } else {
                if (checked) {
                    CpffDishSelectedHandler.selected(activity, mBillNO, dish, count, new CpffDishSelectedHandler.OnDoneListener() {
                        @Override
                        public void onDone(TakeDishInfo info) {
                            onSaveTakeDishInfo(info);
                        }
                    });

                } else {
                    TakeDishInfo dishInfo = TakeDishInfo.convertFromDish(dish, mBillNO);
                    TakeDishManager.removeDish(dishInfo);
                    onRemoveTakeDishInfo(dishInfo);
                }
            }
        }
    }

    /**
     * Width and height fill the parent with weight 1, so rows share the page height equally and
     * tiles share the row width equally, while the spacers without weight keep their fixed size.
     */
    final LinearLayout.LayoutParams newFullLinearLayoutLayoutParams() {
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll.weight = 1;
        return ll;
    }

    /**
     * One tile of the grid; the view fields are filled by ViewHolderUtils when the tile is
     * inflated, and the data fields are updated each time the page is filled.
     */
    public static class EntityHolder implements ViewHolder {
        public View container;
        public View entity_view;
        public View ll_check_box;
        public ImageView image;
        /**
         * Set through setEntityImage and used both for image loading and for the number shown in
         * not-found alerts.
         */
        public String dishNO;
        public TextView tv_dish_name;
        public TextView check_box;
        public TextView tv_price_unit;
        public TextView tv_price;
        public View ll_vip_price_box;
        public TextView tv_price_vip;
        public TextView tv_price_vip_unit;
        public View fl_sold_out;
        public TextView tv_left_count;
        /**
         * Page index the tile was last filled for; with viewIndex it locates the dish again on a
         * tap.
         */
        public int position;
        public int viewIndex;
        public int col;
        public int row;
        /**
         * The dish last put in this tile, used by the check box actions.
         */
        public Dish dish;
    }

    public static class PageHolder implements ViewHolder {
        /**
         * Tiles of one page in row-by-row order, so list position equals the tile's viewIndex.
         */
        public List<EntityHolder> entities;
    }

    /**
     * Default handler for events the grid does not handle itself; replace it through
     * setBillDishListHandlerCollect to react to set-meal taps and to saved or removed order lines.
     */
    public static class BillDishListHandlerCollect {
        /**
         * the policy of focus
         *
         * @return true if the dish can focus
         */
        public boolean canFocus() {
            return true;
        }

        public void onTcDishClicked(Dish dish) {

        }

        public void onRemoveTakeDishInfo(String billNO, TakeDishInfo info) {

        }

        public void onSaveTakeDishInfo(String billNO, TakeDishInfo info) {

        }
    }
}
