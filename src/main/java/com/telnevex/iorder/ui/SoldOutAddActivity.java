/*
 * Shows dish groups in one list and the non-placeholder dishes of the selected group in another,
 * for marking dishes sold out. On the first resume, groups load in the background and are appended
 * to a shared list. The first group is then selected automatically, which starts a second
 * background load that replaces the dish list in place. Both adapters read the activity's lists,
 * and the category adapter also reads the selected group to highlight its row. Sold-out change
 * events and each resume redraw the dishes, and the back key closes the search bar before it
 * closes the screen.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.event.OnSoldOutChangedEvent;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.ui.adapter.SoldOutDishListAdapter;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishSearchBarHandler;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SoldOutAddActivity extends ExActivity implements AdapterView.OnItemClickListener {

    /**
     * Starts this screen from the given activity, then applies the switcher's start animation
     * after startActivity.
     */
    public static void into(ExActivity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SoldOutAddActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    private Holder mHolder;
    /**
     * Only ever appended to, by loadDishCategoryList; DishCategoryListAdapter reads it by
     * position.
     */
    private final List<DishGroup> mDishGroupList = new ArrayList<DishGroup>();
    /**
     * Handed to SoldOutDishListAdapter at creation and never reassigned; each group selection
     * clears and refills it in place.
     */
    private final List<Dish> mDishList = new ArrayList<Dish>();
    /**
     * Set as soon as a group is clicked, before its dishes arrive; getView compares every row's bh
     * against it, so it must be non-null once category rows exist.
     */
    private DishGroup mSelectedDishGroupItem;
    private SoldOutDishSearchBarHandler mSoldOutDishSearchBarHandler;

    private WmfTopBar mWmfTopBar;
    private DishCategoryListAdapter mDishCategoryListAdapter;
    private SoldOutDishListAdapter mSoldOutDishListAdapter;

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        // Applies translucent window decor through the base class's pre-create hook.
        TranslucentDecorUtil.set(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.iorder_sold_out_manger);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);

        // Holder's views are read from the decor view, so this must follow setContentView;
        // everything below depends on them.
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        mWmfTopBar = new WmfTopBar(getWindow().getDecorView(), "菜品沽清");
        // The search bar handler is shown by the right top-bar button and hidden by the back key.
        mSoldOutDishSearchBarHandler = new SoldOutDishSearchBarHandler(mHolder.search_bar_container);
        mWmfTopBar.hideCenterTextRightIcon();
        mWmfTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBarLeftBtnClicked();
            }
        });
        mWmfTopBar.showRightBtn0Icon(R.string.fa_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBarRightBtnClicked();
            }
        });
        mDishCategoryListAdapter = new DishCategoryListAdapter();
        mHolder.dish_category_list.setAdapter(mDishCategoryListAdapter);
        // Both lists share this activity as click listener; onItemClick tells them apart by the
        // parent's view id.
        mHolder.dish_category_list.setOnItemClickListener(this);


        mSoldOutDishListAdapter = new SoldOutDishListAdapter(this, mHolder.dish_list, mDishList);
        mSoldOutDishListAdapter.setOnItemClickListener(this);
        mHolder.dish_list.setAdapter(mSoldOutDishListAdapter);

    }

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    @Override
    protected void onResumeFirst() {
        super.onResumeFirst();
        // mDishGroupList is appended to without clearing, so running this load a second time would
        // list every group twice.
        loadDishCategoryList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoldOutChangedEvent(OnSoldOutChangedEvent onSoldOutChangedEvent){
        // The null checks allow the event to arrive before onCreate has built these objects;
        // search results are refreshed only while the bar is showing.
        if(mSoldOutDishSearchBarHandler != null && mSoldOutDishSearchBarHandler.isShow()){
            mSoldOutDishSearchBarHandler.notifyDataSetChanged();
        }
        if (mSoldOutDishListAdapter != null) {
            mSoldOutDishListAdapter.notifyDataSetChanged();

        }
    }

    private void loadDishCategoryList() {
        new AsyncTask<Void, Void, List<DishGroup>>() {

            @Override
            protected List<DishGroup> doInBackground(Void... voids) {
                return DishListDataHandler.getDishGroupList();
            }

            @Override
            protected void onPostExecute(List<DishGroup> dgs) {
                // Runs on the main thread after the background query, so the shared list is only
                // touched there.
                mDishGroupList.addAll(dgs);
                mDishCategoryListAdapter.notifyDataSetChanged();

                // Selecting item 0 sets mSelectedDishGroupItem and loads its dishes; with zero
                // groups nothing is selected and the dish list stays empty.
                if (dgs.size() > 0) {
                    onDishCategoryListItemClicked(0);
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks from any other view id are ignored.
        if (parent.getId() == R.id.dish_category_list) {
            onDishCategoryListItemClicked(position);
        } else if (parent.getId() == R.id.dish_list) {
            onDishListItemClicked(position);
        }
    }

    private void onDishListItemClicked(int position) {
        mSoldOutDishListAdapter.getItem(position);
    }

    private void onDishCategoryListItemClicked(int position) {
        DishGroup dg = mDishCategoryListAdapter.getItem(position);
        mSelectedDishGroupItem = dg;
        // The selected group's bh is passed as the single task argument and read back as
        // strings[0].
        new AsyncTask<String, Void, List<Dish>>() {

            @Override
            protected List<Dish> doInBackground(String... strings) {
                List<Dish> dishList = DishListDataHandler.getDishList(strings[0]);
                List<Dish> filterList = new ArrayList<Dish>();
                // Placeholder dishes are dropped: a group returning 5 dishes, 1 of them a
                // placeholder, shows 4.
                for (Dish dish : dishList) {
                    if(!dish.isPlaceHolder()){
                        filterList.add(dish);
                    }
                }
                return filterList;
            }

            @Override
            protected void onPostExecute(List<Dish> dishs) {
                // Clearing first makes the new group's dishes replace the old ones instead of
                // adding to them.
                mDishList.clear();

                mDishList.addAll(dishs);
                mSoldOutDishListAdapter.notifyDataSetChanged();
                // Redraws categories so the highlight moves to the newly selected group.
                mDishCategoryListAdapter.notifyDataSetChanged();

            }
        }.execute(dg.getBh());
    }
    
    /**
     * Field names match the view ids that onItemClick checks.
     */
    public static class Holder implements ViewHolder {
        private ListView dish_category_list;
        private ListView dish_list;
        private View search_bar_container;

    }

    /**
     * Per-row holder kept in the row view's tag; group records the DishGroup last bound to the
     * row.
     */
    public static class DishCategoryEntityHolder implements ViewHolder {
        private View container;
        private View selected_marker;
        private TextView name;
        private TextView count_tip;
        private DishGroup group;
    }

    public class DishCategoryListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDishGroupList.size();
        }

        @Override
        public DishGroup getItem(int position) {
            return mDishGroupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DishCategoryEntityHolder dceh;
            if (convertView == null) {
                // Only new rows are inflated; recycled rows reuse the holder stored in their tag.
                convertView = View.inflate(getExActivity(), R.layout.iorder_dish_group_list_item, null);
                dceh = ViewHolderUtils.initViewHolder(convertView, DishCategoryEntityHolder.class);
                convertView.setTag(dceh);
            } else {
                dceh = (DishCategoryEntityHolder) convertView.getTag();
            }
            DishGroup dg = getItem(position);
            dceh.group = dg;
            dceh.name.setText(dg.getMc());
            // The count tip is hidden on every row.
            dceh.count_tip.setVisibility(View.GONE);
            // Groups are matched by bh with equals, so each group's bh must be non-null. Both
            // branches set marker, colour, size and typeface, because a recycled row keeps
            // whatever style it had before; the selected row gets size 18 bold, the others 16
            // normal.
            if (dg.getBh().equals(mSelectedDishGroupItem.getBh())) {
                dceh.selected_marker.setVisibility(View.VISIBLE);
                dceh.name.setTextColor(RUtils.getColor(R.color.gray31));
                dceh.name.setTextSize(18);
                dceh.name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                dceh.selected_marker.setVisibility(View.GONE);
                dceh.name.setTextColor(RUtils.getColor(R.color.gray31));
                dceh.name.setTextSize(16);
                dceh.name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for request code 2 also closes this screen, using the switcher's finish
        // animation.
        if (2 == requestCode && resultCode == Activity.RESULT_OK) {
            ActivityAnimationSwitcherUtils.finish(getExActivity());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, before any dishes have loaded; it refreshes
        // sold-out state and then redraws the dish rows.
        SoldOutDishListHandler.refreshSoldOutList();
        mSoldOutDishListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first back press only hides an open search bar; otherwise the screen finishes with
        // the switcher animation. Both cases consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // hide search bar
            if (mSoldOutDishSearchBarHandler.isShow()) {
                mSoldOutDishSearchBarHandler.hide();
                return true;
            } else {
                ActivityAnimationSwitcherUtils.finish(getExActivity());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //***********  Click events

    private void onTopBarRightBtnClicked() {
        // Opens the search bar, which the back key or a sold-out event later acts on.
        mSoldOutDishSearchBarHandler.show();
    }

    private void onTopBarLeftBtnClicked() {
        // Leaves with the same finish animation as the back key.
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }
}
