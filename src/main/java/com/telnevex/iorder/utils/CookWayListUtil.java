/*
 * Loads cooking methods and customer requirements from DishCookWaysDao on background tasks and
 * caches each list in a static field, so after the first load the database is not queried again
 * until clearCache resets both. load merges a dish's specific methods with the full method list
 * into CookWayItem lists, each item marked checked from the caller's set. groupCookWay sorts items
 * into CookWayGroup buckets by their ZZLB value. Callers receive new lists, so adding or removing
 * items in a result leaves the cached list unchanged.
 */
package com.telnevex.iorder.utils;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.CookWay;
import com.telnevex.iorder.db.CookWayGroup;
import com.telnevex.iorder.db.CookWayItem;
import com.telnevex.iorder.db.CustomerRequirement;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishCookWaysDao;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CookWayListUtil {


    /**
     * Null means not loaded yet; clearCache sets it back to null.
     */
    private static List<CookWay> mCookWays = null;

    /**
     * Builds a map with two keys: "specific" for the dish's own methods and "normal" for all
     * methods. Each list is sorted by bh, and an item is marked checked when its bh is in
     * checkedList. A null mDishNO leaves the specific list empty.
     */
    public static void load(String mDishNO, Set<String> checkedList, final UtilCallback<HashMap<String, List<CookWayItem>>> callback) {

        loadCookWayList(new UtilCallback<List<CookWay>>() {

            @Override
            public void callback(List<CookWay> cookWays) {
                //菜品的特定做法
                List<CookWayItem> specificCookWayList = null;
                //特定做法的数据字典，检索哪些做法是特定做法
                Map<String, CookWayItem> specificBhSet = new HashMap<>();

                if (mDishNO != null) {

                    //获取菜品底层数据
                    Dish dish = DishListDataHandler.findDishByBH(mDishNO);
                    //通过菜品数据，判断是否具有特定做法
                    if (dish.hasSpecificCookWay()) {
                        //获取特定做法
                        List<CookWay> items = dish.getSpecificCookWayList();
                        if (items != null) {
                            specificCookWayList = new ArrayList<>();
                            for (CookWay item : items) {
                                CookWayItem cookWayItem;
                                if (checkedList.contains(item.getBh())) {
                                    cookWayItem = new CookWayItem(item, true);
                                } else {
                                    cookWayItem = new CookWayItem(item, false);
                                }
                                specificCookWayList.add(cookWayItem);
                                specificBhSet.put(item.getBh(), cookWayItem);
                            }
                        }
                    }
                }

                HashMap<String, List<CookWayItem>> data = new HashMap<>();
                String specific = "specific";
                String normal = "normal";
                if (specificCookWayList != null) {
                    // Worked example: checkedList {"02"}, dish-specific methods 02 and 05, and all
                    // methods 01 and 02 give specific [02 checked, 05 unchecked] and normal [01
                    // unchecked, 02 as the same object found in specific].
                    sort(specificCookWayList);
                    data.put(specific, specificCookWayList);
                } else {
                    data.put(specific, new ArrayList<CookWayItem>());
                }

                List<CookWayItem> normalList = new ArrayList<>();
                for (CookWay item : cookWays) {
                    CookWayItem cookWayItem = specificBhSet.get(item.BH);
                    if (cookWayItem == null) {
                        if (checkedList.contains(item.getBh())) {
                            cookWayItem = new CookWayItem(item, true);
                        } else {
                            cookWayItem = new CookWayItem(item, false);
                        }
                    }
                    normalList.add(cookWayItem);
                }

                sort(normalList);

                data.put(normal, normalList);

                callback.callback(data);
            }

            private void sort(List<CookWayItem> list) {
                // Plain string comparison, so "10" sorts before "9"; bh values order numerically
                // only when they share a length.
                Collections.sort(list, (lhs, rhs) -> lhs.getBh().compareTo(rhs.getBh()));
            }
        });


        new AsyncTask<Integer, Void, List<CookWay>>() {
            @Override
            protected List<CookWay> doInBackground(Integer... params) {
                return DishCookWaysDao.getCookWayList();
            }

            @Override
            protected void onPostExecute(List<CookWay> cookWays) {
            }
        }.execute(0);
    }

    public static void loadCookWayList(final UtilCallback<List<CookWay>> callback) {
        // On a miss, the task fills the cache in onPostExecute and then calls this method again,
        // which now takes the else branch and delivers a copy.
        if (mCookWays == null) {
            new AsyncTask<Integer, Void, List<CookWay>>() {
                @Override
                protected List<CookWay> doInBackground(Integer... params) {
                    return DishCookWaysDao.getCookWayList();
                }

                @Override
                protected void onPostExecute(List<CookWay> cookWays) {
                    mCookWays = new ArrayList<>();
                    mCookWays.addAll(cookWays);
                    loadCookWayList(callback);
                }
            }.execute(0);
        } else {
            callback.callback(new ArrayList<>(mCookWays));
        }
    }

    private static List<CookWayItem> mCusReqs = null;

    public static void loadCusReq(final UtilCallback<List<CookWayItem>> callback) {
        // Same cache-then-recurse pattern as loadCookWayList. Every CookWayItem here is built
        // unchecked, and the items themselves are shared by all callers, even though each caller
        // gets its own list.
        if (mCusReqs == null) {
            new AsyncTask<Integer, Void, List<CookWayItem>>() {
                @Override
                protected List<CookWayItem> doInBackground(Integer... params) {
                    List<CustomerRequirement> list = DishCookWaysDao.getCustomerReqList();

                    List<CookWayItem> cusReqList = new ArrayList<>();

                    for (CustomerRequirement item : list) {
                        cusReqList.add(new CookWayItem(item, false));
                    }

                    return cusReqList;
                }

                @Override
                protected void onPostExecute(List<CookWayItem> cookWays) {
                    mCusReqs = new ArrayList<>();
                    mCusReqs.addAll(cookWays);
                    loadCusReq(callback);
                }
            }.execute(0);
        } else {
            callback.callback(new ArrayList<>(mCusReqs));
        }
    }

    //对做法进行分组
    public static List<CookWayGroup> groupCookWay(List<CookWayItem> items) {
        List<CookWayGroup> result = new ArrayList<>();

        if (items.isEmpty()) return result;

        //将具有相同zzlb的做法分组
        Map<String, List<CookWayItem>> groupMap = new HashMap<>();
        for (CookWayItem item : items) {
            String groupName = item.getZZLB();
            // Items with a null or empty ZZLB go under a placeholder key that is taken out after
            // the loop, so they end up together in one default group at the end of the result.
            if (StringUtil.isEmpty(groupName)) {
                groupName = "未分组";
            }

            List<CookWayItem> groupList = groupMap.get(groupName);

            if (groupList == null) {
                groupList = new ArrayList<>();
                groupMap.put(groupName, groupList);
            }

            groupList.add(item);
        }

        List<CookWayItem> noGroupItems = groupMap.remove("未分组");

        //生成对象bean
        for (String groupName : groupMap.keySet()) {
            CookWayGroup group = DishCookWaysDao.getGroup(groupName);

            CookWayGroup myGroup;
            // A group the DAO knows is used through its copy(); an unknown name gets a group built
            // by mockGroup from the name alone.
            if (group != null) {
                myGroup = group.copy();
            } else {
                myGroup = CookWayGroup.mockGroup(groupName);
            }
            myGroup.setItems(groupMap.get(groupName));

            result.add(myGroup);
        }

        //这里是没有分组的置于默认的分组中
        if (noGroupItems != null && !noGroupItems.isEmpty()) {
            CookWayGroup group = CookWayGroup.newDefaultGroup();
            group.setItems(noGroupItems);
            result.add(group);
        }

        return result;
    }

    /**
     * The next loadCookWayList or loadCusReq call queries the DAO again.
     */
    public static void clearCache() {
        mCusReqs = null;
        mCookWays = null;
    }

}
