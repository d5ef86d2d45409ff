/*
 * Shows the dish menu as a strip of category cells above a paged view with one dish grid per
 * category, and keeps the two in step. Categories come from CpffCategoryLoader. When they arrive,
 * the page adapter is built and the first category is clicked, which scrolls the pager to page 0.
 * Tapping a category moves the pager, and swiping the pager highlights the matching category.
 * Pages are filled from CpffDishListLoader and redrawn on resume, on sold-out events, on mode
 * changes and via notifyListDataSetChanged. The grid or list mode is kept in shared preferences.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.telnevex.core.event.OnSoldOutChangedEvent;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.adapter.CpffDishGroupListAdapter;
import com.telnevex.iorder.ui.adapter.CpffDishSalePlusListAdapter;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.adapter.OnSelectDishListener;
import com.telnevex.iorder.ui.handler.CpffCategoryLoader;
import com.telnevex.iorder.ui.handler.CpffDishListLoader;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.view.ScrollPageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CpffDishSalePlusFragment extends com.telnevex.core.app.ExFragment implements AdapterView.OnItemClickListener {

    /**
     * Column counts shared by all instances; the defaults 3 and 6 hold only until onCreate
     * replaces them with the saved settings.
     */
    public static int showDishCountOnRow = 3;
    public static int showCateCountOnRow = 6;

    private CpffDishGroupListAdapter mCategoryAdapter;
    private PageScrollViewAdapter mPageScrollViewAdapter;
    private OnSelectDishListener mOnSelectProductListener;
    private List<DishGroup> mListProductCategory = new ArrayList<DishGroup>();
    private Holder mHolder;
    private OpenBillInfo mOpenBillInfo;

    private boolean mHideProductPrice = false;
    /**
     * Either "grid" or "list"; every check compares against "grid", so any other stored value
     * renders as list mode.
     */
    private String mDishShowMode = "grid";

    public static class Holder implements VHolder {
        public GridView ctg_gridview;
        public ScrollPageView scroll_page_view;
        public View devider2;

        @VInjectClick
        public ImageView mode_switcher_btn;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateView and getView apply them as column counts.
        showDishCountOnRow = CpffSettingFragment.cpff_self_service_gird_count();
        showCateCountOnRow = CpffSettingFragment.cpff_self_service_cate_gird_count();
        // DishListDataHandler.init runs on a plain background thread and nothing here waits for it
        // to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DishListDataHandler.init();
            }
        }).start();
    }

    public void setOpenBillInfo(OpenBillInfo openBillInfo) {
        mOpenBillInfo = openBillInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.cpff_self_service_dish_grid_fragment, container, false);
        mHolder = InjectHandler.init(this, view, Holder.class);

        // The category adapter is built over mListProductCategory, which the loader callback later
        // refills and then notifies.
        mCategoryAdapter = new CpffDishGroupListAdapter(mHolder.ctg_gridview, mListProductCategory);
        mHolder.ctg_gridview.setAdapter(mCategoryAdapter);
        mHolder.ctg_gridview.setOnItemClickListener(this);
        mHolder.ctg_gridview.setNumColumns(showCateCountOnRow);
        // Runs before the page adapter exists, so it only sets the tag, field and icon and writes
        // the saved mode back; the page refresh inside is skipped.
        onCreateSetDishShowMode();
        loadProductCategoryListFromDB();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread, so the pages can be redrawn directly to show the new sold-out
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoldOutChangedEvent(OnSoldOutChangedEvent event) {
        if (mPageScrollViewAdapter != null) {
            mPageScrollViewAdapter.notifyDataChanged();
        }
    }

    public void notifyListDataSetChanged() {
        if (mPageScrollViewAdapter != null) {
            mPageScrollViewAdapter.notifyDataChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume; getView pushes it to each page adapter during the refresh that
        // follows.
        mHideProductPrice = CpffSettingFragment.cpff_self_service_hide_product_price();
        if (mPageScrollViewAdapter != null) {
            mPageScrollViewAdapter.notifyDataChanged();
        }
    }

    private void loadProductCategoryListFromDB() {
        // 从本地数据库读取菜品类型列表
        CpffCategoryLoader.load(getExActivity(), "加载中...", new UtilCallback<List<DishGroup>>() {
            @Override
            public void callback(List<DishGroup> listDishGroup) {
                mListProductCategory.clear();
                mListProductCategory.addAll(listDishGroup);
                mCategoryAdapter.notifyDataSetChanged();//刷新分类的gridview

                // The page adapter is created only after categories exist; until then the refresh
                // methods and the mode switcher do nothing. Clicking item 0 with a null view goes
                // through onItemClick, whose parent check passes, and scrolls to the first page.
                mPageScrollViewAdapter = new PageScrollViewAdapter(mHolder.scroll_page_view);
                mHolder.scroll_page_view.setAdapter(mPageScrollViewAdapter);

                if (mListProductCategory.size() > 0) {
                    mHolder.ctg_gridview.performItemClick(null, 0, 0L);
                }
            }
        });
    }

    /**
     * ScrollViewPage的Adapter
     */
    private class PageScrollViewAdapter extends ScrollPageView.PageScrollViewAdapter {
        /**
         * Looks up mOnSelectProductListener at tap time, so a listener set after pages are built
         * still receives selections.
         */
        private CpffDishSalePlusListAdapter.OnSelectItemListener mOnItemClickListener =
                new CpffDishSalePlusListAdapter.OnSelectItemListener() {
                    @Override
                    public void onSelected(DishListItem item) {
                        if (mOnSelectProductListener != null) {
                            mOnSelectProductListener.onSelected(item);
                        }
                    }
                };

        public PageScrollViewAdapter(ScrollPageView scrollPageView) {
            super(scrollPageView);
        }

        @Override
        public int getViewId() {
            return R.layout.cpff_self_service_dish_grid_fragment_page;
        }

        @Override
        public int getCount() {
            return mListProductCategory.size();
        }

        /**
         * Runs when a page becomes current. Example: with category 0 highlighted, swiping to page
         * 2 highlights category 2 and reapplies the column count and display mode; landing on page
         * 2 again changes nothing.
         */
        @Override
        public void onSelected(View view, int position) {
            if (mCategoryAdapter.getClickedPosition() != position) { // 只有还没选择的项被滑到的时候，才需要在ListView中更新
                mCategoryAdapter.setClickedPosition(position);
                mCategoryAdapter.notifyDataSetChanged();

                GridView gridView = (GridView) view;
                gridView.setNumColumns(showDishCountOnRow);
                CpffDishSalePlusListAdapter listAdapter =
                        (CpffDishSalePlusListAdapter) gridView.getAdapter();

                if (listAdapter != null) {
                    if ("grid".equals(mDishShowMode)) {
                        listAdapter.makeGridMode();
                    } else {
                        listAdapter.makeListMode();
                    }
                }
            }
        }

        @Override
        public View getView(View view, int position) {
            // The page's dish adapter is cached in the view tag. The first bind creates it with a
            // fresh list and attaches the tap listener; later binds reuse it and its list.
            CpffDishSalePlusListAdapter adapter = (CpffDishSalePlusListAdapter) view.getTag();
            List<DishListItem> listProduct;

            if (adapter == null) {
                GridView gridView = (GridView) view;
                listProduct = new ArrayList<DishListItem>();
                gridView.setNumColumns(showDishCountOnRow);
                adapter = new CpffDishSalePlusListAdapter(getExActivity(), gridView, listProduct);
                adapter.setOnSelectItemListener(mOnItemClickListener);
                gridView.setAdapter(adapter);
                // 将list和adapter缓存起来
                view.setTag(adapter);
            } else {
                adapter = (CpffDishSalePlusListAdapter) view.getTag();
                listProduct = adapter.getList();
            }


            // The list is refilled from the page's category on every bind; a position past the
            // category count leaves the page empty.
            listProduct.clear();
            if (mListProductCategory.size() > position) {
                DishGroup category = mListProductCategory.get(position);
                List<DishListItem> lst = CpffDishListLoader.get(category);
                listProduct.addAll(lst);
            }

            // Bill info, the hide-price flag and the mode are pushed on every bind, so a refresh
            // picks up changes made since the last one.
            adapter.setOpenBillInfo(mOpenBillInfo);
            adapter.setHideProductPrice(mHideProductPrice);

            if ("grid".equals(mDishShowMode)) {
                adapter.makeGridMode();
            } else {
                adapter.makeListMode();
            }
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from the category grid are handled.
        if (parent.getId() == R.id.ctg_gridview) {
            onCategoryGridViewItemClicked(position);
        }
    }

    private void onCategoryGridViewItemClicked(int position) {
        mHolder.scroll_page_view.setCurrentItem(position);
    }

    /**
     * 设置产品点击事件回调
     */
    public void setOnSelectProductListener(OnSelectDishListener listener) {
        mOnSelectProductListener = listener;
    }

    public void on_mode_switcher_btn_click() {
        // The current mode is read from the button tag, which setCurrentDishShowMode keeps equal
        // to mDishShowMode. A tag of "grid" switches to list, and anything else switches to grid.
        String tag = (String) mHolder.mode_switcher_btn.getTag();
        if (mPageScrollViewAdapter != null){
            // 现在是grid模式，将要切换为list模式
            if ("grid".equals(tag)) {
                setCurrentDishShowMode("list");
            } else {
                setCurrentDishShowMode("grid");
            }
        }
    }

    private void setCurrentDishShowMode(String mode) {
        mHolder.mode_switcher_btn.setTag(mode);
        mDishShowMode = mode;
        // The icon shows the mode a tap would switch to: the list icon while in grid mode, the
        // grid icon while in list mode.
        if ("grid".equals(mode)) {
            if (mPageScrollViewAdapter != null) {
                mPageScrollViewAdapter.notifyDataChanged();
            }
            mHolder.mode_switcher_btn.setImageResource(R.drawable.cpff_self_service_main_mode_ic_list);
        } else {
            if (mPageScrollViewAdapter!= null){
                mPageScrollViewAdapter.notifyDataChanged();
            }
            mHolder.mode_switcher_btn.setImageResource(R.drawable.cpff_self_service_main_mode_ic_grid);
        }

        // 保存当前的模式
        SharedPreferences sharedReferences = SharedPreferencesUtils.getMinJieKaiFaProperties(getExActivity());
        // apply writes the preference asynchronously; onCreateSetDishShowMode reads it back the
        // next time the view is created.
        sharedReferences.edit()
                .putString("cpff_self_service_dish_show_mode", mode).apply();
    }

    private void onCreateSetDishShowMode() {
        SharedPreferences sharedReferences = SharedPreferencesUtils.getMinJieKaiFaProperties(getExActivity());
        // Defaults to grid when nothing has been saved.
        String dishShowMode = sharedReferences.getString("cpff_self_service_dish_show_mode", "grid");

        setCurrentDishShowMode(dishShowMode);
    }
}
