/*
 * Runs a quick dish-ordering screen for one take-away bill: into() builds the bill info and starts
 * it for a result, and onCreate wires the search bar, bottom bar, package (TC) handler and two
 * adapters around that bill. Categories load through CpffCategoryLoader; its callback fills
 * mDishGroupList and auto-selects a category. A category click either hands a package group to
 * TCUIHandler or loads that group's dishes into mDishList on a background task. Every bill change
 * comes back through onBillListChanged, which refreshes the bottom bar and the count badges that
 * TakeDishManager computes from the bill number.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.event.OnSoldOutChangedEvent;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.widget.AnimatedExpandableListView;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.dto.CateDishGroupList;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.adapter.BaseDishCategoryListAdapter;
import com.telnevex.iorder.ui.adapter.DishListAdapter;
import com.telnevex.iorder.ui.adapter.OnBillListChangeListener;
import com.telnevex.iorder.ui.handler.CpffCategoryLoader;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.SelectBillDishBottomBarHandler;
import com.telnevex.iorder.ui.handler.SelectBillDishSearchBarHandler;
import com.telnevex.iorder.ui.handler.TCUIHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 菜谱翻翻快速点菜
 */
public class CpffQuickTakeDishActivity extends CpffExActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener, OnBillListChangeListener {
    /**
     * Filled in onCreate from the decor view; its fields are the views that every handler and
     * adapter below is bound to.
     */
    private Holder mHolder;
    private WmfTopBar mTopBar;

    /**
     * Backing list for the category adapter. The same instance is passed to the adapter in
     * onCreate and is refilled in place by loadDishCategoryList.
     */
    private final List<CateDishGroupList> mDishGroupList = new ArrayList<>();
    private SelectBillDishSearchBarHandler mSelectBillDishSearchBarHandler;
    private DishCategoryListAdapter mDishCategoryListAdapter;
    private SelectBillDishBottomBarHandler mSelectBillDishBottomBarHandler;
    private DishGroup mSelectedDishGroupItem;
    private TCUIHandler mTCUIHandler;

    /**
     * Read from the "open_bill_info" extra. Its bill number keys every count lookup and the bottom
     * bar, so the screen must be started through into() or with that extra set.
     */
    private OpenBillInfo mOpenBillInfo;

    private DishListAdapter mDishListAdapter;

    /**
     * Builds the bill info with the current bill number from CpffMineDishListHandler and starts
     * this screen for a result with reqCode. The caller gets RESULT_OK only when the send button
     * closes the screen.
     */
    public static void into(final Activity activity,int reqCode){
        Intent intent = new Intent();
        OpenBillInfo billInfo = OpenBillInfo.create("TAKE","Take", CpffMineDishListHandler.getBillNO(),"2",null,null,"");
        intent.putExtra("open_bill_info",billInfo);
        intent.setClass(activity, CpffQuickTakeDishActivity.class);
        activity.startActivityForResult(intent,reqCode);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cpff_quick_take_dish);

        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        mTopBar = new WmfTopBar(getWindow().getDecorView(), "");

        mOpenBillInfo = getIntent().getParcelableExtra("open_bill_info");

        mTopBar.setTitle("菜谱翻翻快速点菜界面");

        mTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, view -> onTopBarLeftBtnClicked());

        mSelectBillDishSearchBarHandler = new SelectBillDishSearchBarHandler(mHolder.search_bar_container, mOpenBillInfo, true);

        mSelectBillDishBottomBarHandler = new SelectBillDishBottomBarHandler(mHolder.bottom_bar_container,
                mOpenBillInfo.getBillNO());
        // The bottom bar button is relabelled, and its click is routed to onClick here, which ends
        // the screen with RESULT_OK.
        mSelectBillDishBottomBarHandler.setButtonText("查看已选");
        mSelectBillDishBottomBarHandler.setOnSendDishListBtnClickListener(this);
        mSelectBillDishBottomBarHandler.hideBcContainer();

        mTopBar.showRightBtn0Icon(R.string.fa_search, 24, view -> CpffQuickTakeDishActivity.this.onTopBarRightBtnClicked());

        // Both adapters are created before loadDishCategoryList, because its callback notifies
        // them and calls onChildClick.
        mDishCategoryListAdapter = new DishCategoryListAdapter(this, mHolder.dish_category_list, mDishGroupList);
        mHolder.dish_category_list.setAdapter(mDishCategoryListAdapter);
        mHolder.dish_category_list.setOnChildClickListener(this);


        // mDishList is a field initialised at construction, so it already exists here even though
        // it is declared further down.
        mDishListAdapter = new DishListAdapter(mHolder.dish_list, mDishList, mOpenBillInfo, "cpff");
        mDishListAdapter.setOnItemClickListener(this);
        mDishListAdapter.setOnBillListChangeListener(this);
        mSelectBillDishSearchBarHandler.setOnBillListChangeListener(this);
        mHolder.dish_list.setAdapter(mDishListAdapter);

        loadDishCategoryList();

        mTCUIHandler = new TCUIHandler(this, mOpenBillInfo);
        mTCUIHandler.setOnBillListChangeListener(this);


    }

    /**
     * Delivered on the main thread and only redraws the dish list so sold-out state is reflected.
     * The null check covers events that arrive before onCreate has built the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoldOutChangedEvent(OnSoldOutChangedEvent event) {
        if (mDishListAdapter != null) {
            mDishListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the dish adapter, the search bar, the TC handler and onResume. Redrawing the
     * category list makes refreshChildView and refreshGroupView recompute their count badges.
     */
    @Override
    public void onBillListChanged() {
        mSelectBillDishBottomBarHandler.checkToShow();
        mDishCategoryListAdapter.notifyDataSetChanged();
    }

    public static class DishCategoryEntityHolder implements ViewHolder {
        private View container;
        private TextView count_tip;
        private TextView name;
        private DishGroup group;
    }

    public class DishCategoryListAdapter extends BaseDishCategoryListAdapter {

        public DishCategoryListAdapter(ExActivity ctx, AnimatedExpandableListView listView, List<CateDishGroupList> list) {
            super(ctx, listView, list);
        }

        @Override
        protected void refreshChildView(DishCategoryEntityHolder holder, DishGroup entity, boolean isClicked) {
            BigDecimal total_count = TakeDishManager.getGroupCount(mOpenBillInfo.getBillNO(), entity.getBh());
            if(total_count.compareTo(BigDecimal.ZERO) > 0){
                holder.count_tip.setVisibility(View.VISIBLE);
                holder.count_tip.setText(BigDecimalDisplay.toString(total_count));
            }else{
                holder.count_tip.setVisibility(View.GONE);
                holder.count_tip.setText("0");
            }
            if (isClicked) {
                holder.container.setBackgroundColor(Color.WHITE);
            } else {
                holder.container.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        protected void refreshGroupView(DishCategoryEntityParentHolder holder, CateDishGroupList entity, boolean expand) {
            BigDecimal totalCount = BigDecimal.ZERO;
            List<DishGroup> list = entity.getGroups();
            if (list != null && list.size() > 0) {
                for (DishGroup dg : list) {
                    BigDecimal count = TakeDishManager
                            .getGroupCount(mOpenBillInfo.getBillNO(), dg.getBh());
                    totalCount = totalCount.add(count);
                }
            }
            if (totalCount.compareTo(BigDecimal.ZERO) > 0) {
                holder.count_tip.setVisibility(View.VISIBLE);
                holder.count_tip.setText(String.valueOf(totalCount));
            } else {
                holder.count_tip.setVisibility(View.GONE);
                holder.count_tip.setText("0");
            }
            // The expanded and collapsed states use different prefix glyphs, and only the
            // collapsed one is followed by a space.
            if (expand) {
                holder.name.setText("\uF107" + entity.getName());
            } else {
                holder.name.setText("\uF105 " + entity.getName());
            }
        }

        @Override
        protected int getNormalTextColor() {
            return RUtils.getColor(R.color.gray4);
        }

        @Override
        protected int getSelectTextColor() {
            return RUtils.getColor(R.color.gray4);
        }

        @Override
        public int getChildViewLayoutId() {
            return R.layout.iorder_dish_group_list_item;
        }

        @Override
        protected int getGroupViewLayoutId() {
            return R.layout.iorder_dish_group_list_item_parent;
        }
    }

    private final List<Dish> mDishList = new ArrayList<>();

    /**
     * Rebuilds the categories under the single group 0, expands it and selects the child at index
     * tcGroupSize, or 0 when there are no packages. For example, with 3 package groups and 10
     * groups, child 3 is selected; with only 3 groups nothing is selected.
     */
    private void loadDishCategoryList() {
        CpffCategoryLoader.load(null, null, dishGroups -> {
            mDishGroupList.clear();
            CateDishGroupList.initCateDishGroupList("none",dishGroups,mDishGroupList);
            mDishCategoryListAdapter.notifyDataSetChanged();

            boolean isTC = IOrderPackage.hasPackage();
            mHolder.dish_category_list.expandGroup(0);

            int tcGroupSize = IOrderPackage.packageGroupSize();

            if (dishGroups.size() > (isTC ? tcGroupSize : 0)) {
                // select the first category after the package groups
                onChildClick(mHolder.dish_category_list,
                        null,
                        0,
                        (isTC ? tcGroupSize : 0),
                        0L);
            }
        });
    }

    /**
     * Marks the clicked position in the adapter before loading, so the highlight is right on
     * redraw. Returns true to consume clicks on the category list only; the view and id arguments
     * are not read, which is why the loader can pass null and 0L.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (parent.getId() == R.id.dish_category_list) {
            mDishCategoryListAdapter.setCategoryClickPosition(groupPosition, childPosition);
            onDishCategoryListItemClicked(childPosition);
            return true;
        }
        return false;
    }

    /**
     * Only rows of the dish list are forwarded.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        if (parent.getId() == R.id.dish_list) {
            onDishListItemClicked(position);
        }
    }

    private void onDishListItemClicked(int i) {

    }

    /**
     * The parameter receives a child position, and the child is always looked up under group 0. A
     * package group hides the dish list and shows the TC panel. Any other group hides the panel,
     * shows the list and reloads its dishes.
     */
    private void onDishCategoryListItemClicked(int groupPosition) {
        DishGroup itemItem = mDishCategoryListAdapter.getChild(0,groupPosition);
        mSelectedDishGroupItem = itemItem;
        if (IOrderPackage.isPackageGroup(itemItem.getBh())) {
            mTCUIHandler.show(itemItem);
            ViewUtils.setVisibility(mHolder.dish_list, View.GONE);
            mDishCategoryListAdapter.notifyDataSetChanged();
        } else {
            mTCUIHandler.hide();
            ViewUtils.setVisibility(mHolder.dish_list, View.VISIBLE);
            onDishGroupItemItemClicked(itemItem);
        }
    }

    /**
     * The group's bh is passed as params[0]. The background step drops placeholder dishes, and
     * onPostExecute replaces mDishList on the main thread, then redraws both lists.
     */
    private void onDishGroupItemItemClicked(DishGroup dg) {
        new AsyncTask<String, Void, List<Dish>>() {
            @Override
            protected List<Dish> doInBackground(String... params) {
                List<Dish> dishs = DishListDataHandler.getDishList(params[0]);
                List<Dish> validDishs = new ArrayList<>();
                for (Dish d : dishs) {
                    if (d.isPlaceHolder()) {
                        continue;
                    }
                    validDishs.add(d);
                }
                return validDishs;
            }

            @Override
            protected void onPostExecute(List<Dish> dishs) {
                synchronized (mDishList) {
                    mDishList.clear();
                    mDishList.addAll(dishs);
                    mDishListAdapter.notifyDataSetChanged();
                    mDishCategoryListAdapter.notifyDataSetChanged();
                }
            }
        }.execute(dg.getBh());
    }

    /**
     * Only the bottom bar's send button is handled here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_dish_list_btn:
                onSendDishListBtnClicked();
                break;
        }
    }

    /**
     * Notifies listeners that the selected dish list changed, sets RESULT_OK and finishes with the
     * switch animation.
     */
    private void onSendDishListBtnClicked() {
            CpffMineDishListHandler.fireMinDishListDataChanged();
            setResult(RESULT_OK);
            ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    /**
     * Redraws the dishes and recomputes the badges and bottom bar each time the screen comes back
     * to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mDishListAdapter.notifyDataSetChanged();
        onBillListChanged();
    }

    /**
     * Back first closes an open search bar. Otherwise it finishes without setting a result and
     * without firing the dish-list change that the left button fires. It returns true in both
     * cases, so the default back handling never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSelectBillDishSearchBarHandler.isShow()) {
                mSelectBillDishSearchBarHandler.hide();
            }else{
                ActivityAnimationSwitcherUtils.finish(getExActivity());
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onTopBarRightBtnClicked() {
        mSelectBillDishSearchBarHandler.show();
    }

    /**
     * Fires the dish-list change and finishes without setting a result, so the caller gets
     * Android's default RESULT_CANCELED.
     */
    private void onTopBarLeftBtnClicked() {
        CpffMineDishListHandler.fireMinDishListDataChanged();
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    /**
     * View fields for the whole screen layout, looked up once in onCreate.
     */
    public static class Holder implements ViewHolder {
        private View bottom_bar_container;
        private TextView title;
        private ListView dish_list;
        private AnimatedExpandableListView dish_category_list;
        private View tc_container;
        private View dandian_container;
        private View tc_btn;
        private View dandian_btn;

        private View search_bar_container;
    }

    /**
     * A hook from CpffExActivity that re-evaluates only the bottom bar's visibility.
     */
    @Override
    protected void onResumeFirst() {
        mSelectBillDishBottomBarHandler.checkToShow();
    }
}
