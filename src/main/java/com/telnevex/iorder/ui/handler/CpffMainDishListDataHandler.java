/*
 * Splits the visible dishes of the category filter groups into pages keyed 0, 1, 2 and so on, and
 * answers page, dish and group lookups from them. Each lookup except getDish first calls init,
 * which rebuilds only when the page size or the cancel-join setting differs from the last build.
 * With cancel-join off, all groups' dishes are concatenated before paging, so a page may span
 * groups. With it on, each group is paged alone and its last page may be short. With isPublic set,
 * only groups and dishes whose isGk is true are kept.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CpffMainDishListDataHandler {

  /**
   * Static, so init and isInit of every instance share one lock.
   */
  private static final Object mLock = new Object();
  /**
   * LinkedHashMap keeps insertion order, so key iteration runs from page 0 upward and the searches
   * below return the earliest matching page.
   */
  private HashMap<Integer, List<Dish>> data = new LinkedHashMap<>();
  private volatile Integer pageCount = -1;
  private volatile Boolean mIsCancelJoin;
  private boolean mIsPublic = false;
  /**
   * Next page key. It is reset to 0 on each rebuild and carried across groups, so keys stay
   * consecutive.
   */
  private int mPageIndex = 0;

  public CpffMainDishListDataHandler(Boolean isPublic) {
    mIsPublic = isPublic;
    mIsCancelJoin = getIsCancelJoin();
  }

  private void init(int pageCount, boolean isCancelJoin) {
    synchronized (mLock) {
      if (pageCount != this.pageCount || isCancelJoin != mIsCancelJoin) {
        this.pageCount = pageCount;
        mIsCancelJoin = isCancelJoin;
        this.mPageIndex = 0;
        // drop pages of the previous layout before rebuilding
        this.data.clear();
        List<DishGroup> groups = new ArrayList<>();
        groups.addAll(CpffSettingFragment.getCpffCategoryFilterList());
        groups = filterPublicDishGroupList(groups);
        if (isCancelJoin) {
          addNoJoinToMapData(groups);
        } else {
          addJoinToMapData(groups);
        }
      }
    }
  }

  private void addJoinToMapData(List<DishGroup> groups) {
    List<Dish> allDishs = new ArrayList<>();

    for (DishGroup group : groups) {
      List<Dish> list = DishListDataHandler.getCpffMainDishes(group.getBh(), Dish.GKOption.SHOW);
      list = filterPublicDishList(list);
      if (!list.isEmpty()) {
        allDishs.addAll(list);
      }
    }

    addDishToData(allDishs);
  }

  private void addNoJoinToMapData(List<DishGroup> groups) {
    for (DishGroup group : groups) {
      List<Dish> list = DishListDataHandler.getCpffMainDishes(group.getBh(), Dish.GKOption.SHOW);
      list = filterPublicDishList(list);
      addDishToData(list);
    }
  }


  /**
   * Pages the list by ceiling division. For example, 23 dishes with pageCount 10 give 23 % 10 = 3
   * > 0, so 3 pages holding 10, 10 and 3 dishes. An empty list adds no page, and a pageCount of 0
   * throws ArithmeticException.
   */
  private void addDishToData(List<Dish> list) {
    int groupCount = list.size();
    int groupPageCount = 0;

    if (groupCount % pageCount > 0) {
      groupPageCount = groupCount / pageCount + 1;
    } else {
      groupPageCount = (groupCount / pageCount);
    }


    for (int i = 0; i < groupPageCount; i++) {
      List<Dish> pageList = new ArrayList<>();

      for (int j = 0; j < pageCount; j++) {
        int index = pageCount * i + j;
        if (index >= groupCount) {
          break;
        }

        pageList.add(list.get(index));
      }

      this.data.put(this.mPageIndex++, pageList);
    }
  }

  private List<DishGroup> filterPublicDishGroupList(List<DishGroup> list) {
    if (!mIsPublic) {
      return list;
    }

    List<DishGroup> retList = new ArrayList<>();
    for (DishGroup group : list) {
      if (group.isGk()) {
        retList.add(group);
      }
    }
    return retList;
  }

  private List<Dish> filterPublicDishList(List<Dish> list) {
    if (!mIsPublic) {
      return list;
    }

    List<Dish> retList = new ArrayList<>();
    if (list != null) {
      for (Dish dish : list) {
        if (dish.isGk()) {
          retList.add(dish);
        }
      }
    }
    return retList;
  }

  public List<Dish> getPage(int pageCount, int pageIndex) {
    init(pageCount, getIsCancelJoin());

    return data.get(pageIndex);
  }

  public DishGroup getPageGroup(int pageCount, int pageIndex) {
    init(pageCount, getIsCancelJoin());
    List<Dish> list = data.get(pageIndex);
    if (list != null && list.size() > 0) {
      Dish dish = list.get(0);
      if (dish != null) {
        return DishListDataHandler.findDishGroup(dish.getGroupNO());
      }
    }

    return null;
  }

  public int getPageCount(int pageCount) {
    init(pageCount, getIsCancelJoin());

    return data.keySet().size();
  }

  /**
   * Returns the key of the first page holding any dish of the group, or -1 when none does.
   */
  public int getGroupPageIndex(int pageCount, DishGroup group) {
    init(pageCount, getIsCancelJoin());

    for (Integer key : data.keySet()) {
      List<Dish> list = data.get(key);

      for (Dish dish : list) {
        if (dish != null && group.getBh().equals(dish.getGroupNO())) {
          return key;
        }

      }
    }

    return -1;
  }

  private boolean getIsCancelJoin() {
    return CpffSettingFragment.cpff_main_ui_cancel_join_dish();
  }

  public Dish loadPageFirstDish(int pageCount, int pageIndex) {
    List<Dish> list = getPage(pageCount, pageIndex);
    if (list != null && list.size() > 0) {
      return list.get(0);
    }

    return null;
  }

  /**
   * Placeholder entries are skipped before dish numbers are compared; the result is -1 when the
   * dish is on no page.
   */
  public int getPageIndexFromDish(int pageCount, Dish dish) {
    init(pageCount, getIsCancelJoin());

    for (Integer integer : data.keySet()) {
      List<Dish> list = data.get(integer);

      for (Dish dish1 : list) {
        if (dish1.isPlaceHolder()) {
          continue;
        }

        if (dish1.getDishNO().equals(dish.getDishNO())) {
          return integer;
        }
      }
    }

    return -1;
  }

  /**
   * Takes no page size and reuses the one from the last build, so a lookup with a real page size
   * must come first.
   */
  public Dish getDish(int pageIndex, int listIndex) {
    if (!isInit()) {
      init(pageCount, getIsCancelJoin());
    }


    List<Dish> list = data.get(pageIndex);
    if (list != null && list.size() > listIndex) {
      return list.get(listIndex);
    }

    return null;
  }

  private boolean isInit() {
    synchronized (mLock) {
      return !data.isEmpty() && pageCount.equals(pageCount);
    }
  }

  /**
   * Static and independent of isPublic: it always keeps only the groups whose isGk is true.
   */
  public static List<DishGroup> getGKDishGroupList() {
    List<DishGroup> groups = new ArrayList<>();
    groups.addAll(CpffSettingFragment.getCpffCategoryFilterList());
    List<DishGroup> retList = new ArrayList<>();
    for (DishGroup group : groups) {
      if (group.isGk()) {
        retList.add(group);
      }
    }
    return retList;
  }
}
