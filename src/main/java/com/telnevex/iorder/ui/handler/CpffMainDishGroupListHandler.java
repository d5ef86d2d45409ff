/*
 * Drives the slide-down category list on the main dish screen. The constructor binds the Holder
 * views from the activity's decor view and wires the category button and the list container.
 * loadDishGroupData then installs the adapter and list listeners once and fetches the visible
 * groups in the background. When they arrive, addDishGroupList rebuilds the parent/child category
 * list, auto-selects a starting group after a delay, and in always-show mode pins the list open. A
 * child click hides the list, notifies the registered listener and marks the selection in the
 * adapter.
 */
package com.telnevex.iorder.ui.handler;

import android.view.View;
import android.widget.ExpandableListView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.widget.AnimatedExpandableListView;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.dto.CateDishGroupList;
import com.telnevex.iorder.ui.adapter.BaseDishCategoryListAdapter;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.AnimationLoader;
import com.telnevex.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class CpffMainDishGroupListHandler extends BaseHandler implements ExpandableListView.OnChildClickListener, View.OnClickListener {
  private List<CateDishGroupList> mCateDishGroupList = new ArrayList<>();
  private DishCategoryListAdapter mDishCategoryListAdapter;
  private Holder mHolder;
  private CpffMainDishGroupListHandler.OnDishGroupItemClickListener mOnDishGroupItemClickListener;
  /**
   * Null until the first show or hide, so neither guard skips that first call; after that it stops
   * show or hide from repeating the current state.
   */
  private Boolean mIsShowing = null;

  public CpffMainDishGroupListHandler(ExActivity activity) {
    super();
    setActivity(activity);
    mHolder = ViewHolderUtils.initViewHolder(activity.getWindow().getDecorView(), Holder.class);
    mHolder.dish_category_btn.setOnClickListener(this);
    mHolder.dish_category_list_container.setOnClickListener(this);
  }

  public interface OnDishGroupItemClickListener {
    void onClicked(DishGroup dishGroup);
  }

  public void setOnDishGroupItemClickListener(OnDishGroupItemClickListener clickListener) {
    mOnDishGroupItemClickListener = clickListener;
  }

  /**
   * Sets up only on the first call and returns true; later calls do nothing and return false, so
   * the data is loaded once per handler.
   */
  public boolean loadDishGroupData() {
    if (mDishCategoryListAdapter == null) {
      mDishCategoryListAdapter = new DishCategoryListAdapter(activity, mHolder.dish_category_list, mCateDishGroupList);
      mHolder.dish_category_list.setAdapter(mDishCategoryListAdapter);
      mHolder.dish_category_list.setOnChildClickListener(this);


      mHolder.dish_category_list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (!hasFocus) {
            hide();
          }
        }
      });
      // Before expanding a group, the adapter is asked to collapse the others. Returning true
      // consumes the click so the list's own expand handling does not also run.
      mHolder.dish_category_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
          if(parent.isGroupExpanded(groupPosition)) {
            mHolder.dish_category_list.collapseGroupWithAnimation(groupPosition);
          }else{
            mDishCategoryListAdapter.collapseWithout(groupPosition);
            mHolder.dish_category_list.expandGroupWithAnimation(groupPosition);
          }
          return true;
        }
      });

      loadDishCategoryList();

      return true;
    }
    return false;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.dish_category_btn) {
      onDishCategoryBtnClicked();
    } else if (v.getId() == R.id.dish_category_list_container) {
      hide();
    }
  }

  private void onDishCategoryBtnClicked() {
    if (ViewUtils.isVisible(mHolder.dish_category_list_container)) {
      hide();
    } else {
      show();
    }
  }

  private void show() {
    if (mIsShowing != null && mIsShowing) {
      return;
    }

    mIsShowing = true;
    AnimationLoader.startAnimationShow(mHolder.dish_category_list_container, R.anim.slide_in_from_top);
  }

  /**
   * Does nothing while the always-show setting is on, so focus loss and item clicks cannot close
   * the pinned list.
   */
  private void hide() {
    if (CpffSettingFragment.cpff_alway_show_cate_list()) {
      return;
    }

    if (mIsShowing != null && !mIsShowing) {
      return;
    }

    mIsShowing = false;
    AnimationLoader.startAnimationHide(mHolder.dish_category_list_container, R.anim.slide_out_from_top);
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    if (parent.getId() == R.id.dish_category_list) {
      onDishCategoryListItemClicked(groupPosition, childPosition);
      return true;
    }
    return false;
  }

  /**
   * Used both for user clicks and for the automatic first selection. The adapter stores the chosen
   * child and is then refreshed so the highlight is redrawn.
   */
  private void onDishCategoryListItemClicked(int groupPosition, int position) {
    hide();
    DishGroup group = mDishCategoryListAdapter.getChild(groupPosition, position);
    if (mOnDishGroupItemClickListener != null) {
      mOnDishGroupItemClickListener.onClicked(group);
    }
    mDishCategoryListAdapter.setCategoryClickPosition(groupPosition, position);
    mDishCategoryListAdapter.notifyDataSetChanged();
  }

  private void loadDishCategoryList() {
    new AsyncTask<Void, Void, List<DishGroup>>() {
      @Override
      protected List<DishGroup> doInBackground(Void... params) {
        return CpffMainDishListDataHandler.getGKDishGroupList();
      }

      @Override
      protected void onPostExecute(List<DishGroup> dishGroups) {
        addDishGroupList(dishGroups);
      }
    }.execute();
  }

  /**
   * Clears and refills the same list object the adapter was built with, so the adapter sees the
   * new entries without being recreated.
   */
  private void addDishGroupList(List<DishGroup> dishGroups) {
    mCateDishGroupList.clear();
    String mode = CpffSettingFragment.cpff_show_parent_cate();
    CateDishGroupList.initCateDishGroupList(mode, dishGroups, mCateDishGroupList);

    mDishCategoryListAdapter.notifyDataSetChanged();

    boolean hasPackage = hasPackage(dishGroups);

    // Chooses the starting selection. If any package group exists, it picks parent 1 (when there
    // is more than one parent) and child 1; otherwise parent 0, child 0. For example, three
    // parents plus a package group give parent 1, child 1, while one parent plus a package group
    // give parent 0, child 1.
    if (mCateDishGroupList.size() > 0) {
      int parentPosition = 0;
      if(hasPackage && mCateDishGroupList.size() > 1) {
        parentPosition = 1;
      }

      int postion = hasPackage ? 1 : 0;
      final int groupPosition = parentPosition;
      // The expand and the selection run 100 ms later through ExApplication.postDelayed, after
      // notifyDataSetChanged above has been issued.
      ExApplication.postDelayed(() -> {
        mHolder.dish_category_list.expandGroupWithAnimation(groupPosition);
        onDishCategoryListItemClicked(groupPosition, postion);
      }, 100);
    }

    // Pinned mode gives the dish area 210 dp of left padding (21 × 10 dp) for the fixed list and
    // hides the toggle button. The container also stops taking clicks and focus and the focus
    // listener is removed, so nothing triggers a hide.
    if (CpffSettingFragment.cpff_alway_show_cate_list()) {
      int dp10 = ViewUtils.getDipPx(activity.getResources(), 10);
      mHolder.ll_dish_container.setPadding(dp10 * 21, dp10, dp10, dp10);
      mHolder.dish_category_btn.setVisibility(View.GONE);
      mHolder.dish_category_list_container.setClickable(false);
      mHolder.dish_category_list_container.setFocusable(false);
      mHolder.dish_category_list.setBackgroundResource(R.drawable.dish_category_list_bg_no_shadow);
      mHolder.dish_category_list.setOnFocusChangeListener(null);
      show();

      // If the container still is not on screen, for example because an ancestor view is hidden,
      // the left padding falls back to 10 dp.
      if (!mHolder.dish_category_list_container.isShown()) {
        mHolder.ll_dish_container.setPadding(dp10, dp10, dp10, dp10);
      }
    }
  }

  /**
   * True as soon as any group number is a package group; null or empty input gives false.
   */
  private boolean hasPackage(List<DishGroup> groups) {
    if(groups == null || groups.isEmpty()) {
      return false;
    }

    for (DishGroup group : groups) {
      if(IOrderPackage.isPackageGroup(group.getBh())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Forwarded only after loadDishGroupData has created the adapter; earlier calls are dropped.
   */
  public void onDishGroupChanged(DishGroup o, DishGroup n) {
    if (mDishCategoryListAdapter != null) {
      mDishCategoryListAdapter.onDishGroupChanged(o, n);
    }
  }

  public static class Holder implements ViewHolder {
    private View dish_category_btn;
    private AnimatedExpandableListView dish_category_list;
    private View dish_category_list_container;
    private View ll_dish_container;
  }


  /**
   * Supplies the Cpff layouts and styling to the shared base adapter: selected entries in blue1 at
   * size 20, others in gray3 at size 18.
   */
  public class DishCategoryListAdapter extends BaseDishCategoryListAdapter {
    public DishCategoryListAdapter(ExActivity activity, AnimatedExpandableListView lv, List<CateDishGroupList> cateDishGroupLists) {
      super(activity, lv, cateDishGroupLists);
    }

    @Override
    public int getChildViewLayoutId() {
      return R.layout.cpff_category_entity_xml;
    }

    @Override
    protected int getGroupViewLayoutId() {
      return R.layout.cpff_category_entity_parent_xml;
    }

    @Override
    protected int getSelectTextColor() {
      return RUtils.getColor(R.color.blue1);
    }

    @Override
    protected int getSelectTextSize() {
      return 20;
    }

    @Override
    protected int getNormalTextSize() {
      return 18;
    }

    @Override
    protected int getNormalTextColor() {
      return RUtils.getColor(R.color.gray3);
    }
  }
}
