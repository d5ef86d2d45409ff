/*
 * Caches dish groups, dishes, packages, discount cards and payments read through DBInterface in
 * static collections, and hands callers copies of them. init loads groups, dishes (indexed by
 * group number and by id) and packages under the mGroupList lock. Every dish reader calls it
 * first, so the first caller pays the load cost, and initInThread lets that load start early.
 * Package groups are answered with Dish objects built from IOrderPackage rows rather than from the
 * dish cache. clearAllCache empties the lists so the next reader reloads from the database.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.core.ndb.DBInterface;
import com.telnevex.iorder.db.DiscountCard;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.UtilPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DishListDataHandler {

    /**
     * Dishes keyed by group number. Only init fills it, and readers hand out copies so callers
     * never change these lists.
     */
    private static final HashMap<String, List<Dish>> mGroupDishList = new HashMap<>();

    private static final List<DishGroup> mGroupList = new ArrayList<>();

    private static final List<IOrderPackage> mPackageList = new ArrayList<>();

    private static final List<DiscountCard> mDiscountCardList = new ArrayList<>();

    private static final List<Payment> mPaymentList = new ArrayList<>();

    /**
     * Dishes keyed by getId(), which findDishByBH checks before it scans every group. init
     * rebuilds it together with mGroupDishList.
     */
    private static final HashMap<String, Dish> mCacheDishList = new HashMap<>();

    /**
     * Holds the mGroupList lock so a concurrent init cannot interleave with the clear. Because
     * init reloads only when mGroupList is empty, clearing it makes the next reader rebuild the
     * group, dish and dish-id caches.
     */
    public static void clearAllCache() {
        synchronized (mGroupList) {
            mGroupList.clear();
            mGroupDishList.clear();
            mPackageList.clear();
            mDiscountCardList.clear();
            mPaymentList.clear();
        }
    }

    public static List<Dish> getDishList(String group, Dish.GKOption gk) {
        List<Dish> dishes = getDishListInternal(group, gk);
        // The padding goes into the returned copy, so placeholders never enter the cache.
        if (UtilPackage.isCpff() && CpffSettingFragment.isElectronicCookbookMode()) {
            addPlaceHolderDishes(dishes);
        }
        return dishes;
    }

    private static List<Dish> getDishListInternal(String group, Dish.GKOption gk) {
        init();
        // For a package group, every package of the group comes back as a dish and gk is ignored.
        if (IOrderPackage.isPackageGroup(group)) {
            return readMockTCDishList(group);
        }

        List<Dish> list = copyGroupDishes(group);

        // ALL returns the copy as is. SHOW keeps dishes whose isGk() is true, and any other option
        // keeps dishes where it is false.
        if (gk == Dish.GKOption.ALL) {
            return list;
        }

        List<Dish> retList = new ArrayList<>();
        for (Dish dish : list) {
            if (gk == Dish.GKOption.SHOW) {
                if (dish.isGk()) {
                    retList.add(dish);
                }
            } else {
                if (!dish.isGk()) {
                    retList.add(dish);
                }
            }
        }
        return retList;
    }

    /**
     * The copy is made under the lock, so filtering or padding by the caller cannot alter the
     * cached list. An unknown group yields an empty list.
     */
    private static List<Dish> copyGroupDishes(String group) {
        synchronized (mGroupList) {
            List<Dish> list = mGroupDishList.get(group);
            return list == null ? new ArrayList<Dish>() : new ArrayList<Dish>(list);
        }
    }

    public static List<Dish> getCpffMainDishes(String group, Dish.GKOption gk) {
        List<Dish> dishes = getCpffMainDishInternal(group, gk);
        if (UtilPackage.isCpff() && CpffSettingFragment.isElectronicCookbookMode()) {
            addPlaceHolderDishes(dishes);
        }
        return dishes;
    }

    private static List<Dish> getCpffMainDishInternal(String group, Dish.GKOption gk) {
        init();
        // Unlike getDishListInternal, package groups here keep only packages whose isGK() is true.
        if (IOrderPackage.isPackageGroup(group)) {
            return getCpffGKPackage(group);
        }

        List<Dish> list = copyGroupDishes(group);

        if (gk == Dish.GKOption.ALL) {
            return list;
        }

        List<Dish> retList = new ArrayList<>();
        for (Dish dish : list) {
            if (gk == Dish.GKOption.SHOW) {
                if (dish.isGk()) {
                    retList.add(dish);
                }
            } else {
                if (!dish.isGk()) {
                    retList.add(dish);
                }
            }
        }
        return retList;
    }

    /**
     * Builds dishes from packages the same way readMockTCDishList does, but skips packages whose
     * isGK() is false.
     */
    private static List<Dish> getCpffGKPackage(String groupNo) {
        List<Dish> dishes = new ArrayList<>();
        List<IOrderPackage> list = IOrderPackage.getPackageList(groupNo);
        for (IOrderPackage pack : list) {
            if (pack.isGK()) {
                Dish dish = new Dish();
                dish._ID = pack.getBH();
                dish.NAME = pack.getMC();
                dish.PRICE = pack.getYJ();
                dish.PRICE2 = pack.getTCZJ();
                dish.VIP_PRICE1 = pack.getHYJ();
                dish.GROUPID = groupNo;
                dish.UNIT = "份";
                dish.UNIT2 = "份";
                dish.UNIT3 = "份";
                dish.GK = "1";
                dishes.add(dish);
            }
        }
        return dishes;
    }

    public static List<Dish> getDishList(String group) {
        return getDishList(group, Dish.GKOption.ALL);
    }

    public static List<DishGroup> getDishGroupList(DishGroup.GKOption gk) {
        init();

        // A copy is returned in every branch, so callers may sort or edit the result.
        if (gk == DishGroup.GKOption.ALL) {
            return new ArrayList<DishGroup>(mGroupList);
        }

        List<DishGroup> retList = new ArrayList<>();
        for (DishGroup group : mGroupList) {
            if (gk == DishGroup.GKOption.SHOW) {
                if (group.isGk()) {
                    retList.add(group);
                }
            } else {
                if (!group.isGk()) {
                    retList.add(group);
                }
            }
        }
        return retList;
    }

    public static List<DishGroup> getDishGroupList() {
        return getDishGroupList(DishGroup.GKOption.ALL);
    }

    public static List<IOrderPackage> readAllPackage() {
        init();
        return new ArrayList<IOrderPackage>(mPackageList);
    }

    /**
     * Package group numbers are resolved by IOrderPackage before init and never touch the cache.
     * Otherwise the group with an equal BH is returned, or null if none matches.
     */
    public static DishGroup findDishGroup(String groupNO) {
        if (IOrderPackage.isPackageGroup(groupNO)) {
            return IOrderPackage.getGroup(groupNO);
        }

        init();

        for (DishGroup group : mGroupList) {
            if (groupNO.equals(group.BH)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Loads lazily: groups and dishes only when mGroupList is empty, and packages only when
     * mPackageList is empty. Once loaded, each call costs one lock and two checks.
     */
    public static void init() {
        synchronized (mGroupList) {
            if (mGroupList.isEmpty()) {
                mGroupDishList.clear();
                mCacheDishList.clear();
                List<DishGroup> gl = DBInterface.readAll(DishGroup.class);
                // If the group read returns null, nothing is added and the next call tries again.
                // Dishes are loaded only together with groups.
                if (gl != null) {
                    mGroupList.addAll(gl);
                    List<Dish> dishList = DBInterface.readAll(Dish.class);
                    for (Dish dish : dishList) {
                        List<Dish> groupDishList = mGroupDishList.get(dish.getGroupNO());
                        if (groupDishList == null) {
                            groupDishList = new ArrayList<>();
                            mGroupDishList.put(dish.getGroupNO(), groupDishList);
                        }
                        // A repeated id replaces the earlier dish in the id cache, while both
                        // dishes stay in their group list.
                        mCacheDishList.put(dish.getId(), dish);
                        groupDishList.add(dish);
                    }
                }
            }
            if (mPackageList.isEmpty()) {
                List<IOrderPackage> list = DBInterface.readAll(IOrderPackage.class);
                for (IOrderPackage iOrderPackage : list) {
                    mPackageList.add(iOrderPackage);
                }
            }
        }
    }

    // Pads the list with placeholder dishes so the last page is filled completely.
    public static void addPlaceHolderDishes(List<Dish> list) {
        int columnNumber = CpffSettingFragment.getCpffMainUIColumnNumber();
        int lineNumber = CpffSettingFragment.getCpffMainUIRowNumber();
        int pageCount = columnNumber * lineNumber;
        // Example: 4 columns by 3 rows give a pageCount of 12. With 14 dishes, 14 % 12 = 2 remain
        // on the last page, so 10 placeholders are added; with 24 dishes the remainder is 0 and
        // none are added. The row and column settings must multiply to a non-zero value for the
        // remainder to be taken.
        int hasLeftCount = list.size() % pageCount;
        int addCount;
        if (hasLeftCount > 0) {
            addCount = pageCount - hasLeftCount;
        } else {
            addCount = 0;
        }

        for (int i = 0; i < addCount; i++) {
            Dish dish = new Dish();
            dish.setPlaceHolder(true);
            dish.GK = "1";
            list.add(dish);
        }
    }

    /**
     * Runs init on a low-priority daemon thread. A reader that calls init meanwhile blocks on the
     * mGroupList lock until this load finishes, then sees the filled caches.
     */
    public static void initInThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static Dish findDishByBH(String dishNO) {
        init();
        synchronized (mGroupList) {
            // Looks up by id first. If that fails, it scans every group for a dish whose
            // getDishNO() equals dishNO, and returns null if neither search finds one.
            Dish found = mCacheDishList.get(dishNO);
            if (found == null) {
                for (String group : mGroupDishList.keySet()) {
                    List<Dish> list = mGroupDishList.get(group);
                    for (Dish dish : list) {
                        if (dishNO.equals(dish.getDishNO())) {
                            found = dish;
                            break;
                        }
                    }
                }
            }
            return found;
        }
    }

    public static List<DiscountCard> getDiscountCardList() {
        // Discount cards use their own lock. They are read from the database on first use or after
        // clearAllCache has emptied them, and a copy is returned.
        synchronized (mDiscountCardList) {
            if (mDiscountCardList.isEmpty()) {
                List<DiscountCard> list = DBInterface.readAll(DiscountCard.class);
                mDiscountCardList.addAll(list);
            }
            return new ArrayList<>(mDiscountCardList);
        }

    }

    public static List<Payment> getPaymentList() {
        // Uses the same lazy load-and-copy pattern as getDiscountCardList, with its own lock.
        synchronized (mPaymentList) {
            if (mPaymentList.isEmpty()) {
                List<Payment> list = DBInterface.readAll(Payment.class);
                mPaymentList.addAll(list);
            }
            return new ArrayList<>(mPaymentList);
        }

    }

    /**
     * Turns every package of the group into a new Dish whose id, name and prices come from the
     * package, with one fixed unit label for all three units. Nothing is cached, so each call
     * builds fresh objects.
     */
    public static List<Dish> readMockTCDishList(String grouoNo) {
        List<Dish> dishs = new ArrayList<>();
        List<IOrderPackage> list = IOrderPackage.getPackageList(grouoNo);
        for (IOrderPackage pack : list) {
            Dish menu = new Dish();
            menu._ID = pack.getBH();
            menu.NAME = pack.getMC();
            menu.PRICE = pack.getYJ();
            menu.PRICE2 = pack.getTCZJ();
            menu.VIP_PRICE1 = pack.getHYJ();
            menu.GROUPID = grouoNo;
            menu.UNIT = "份";
            menu.UNIT2 = "份";
            menu.UNIT3 = "份";
            menu.GK = "1";
            dishs.add(menu);
        }
        return dishs;
    }

    /**
     * Calls back on the caller's thread, with a null value, once init has returned.
     */
    public static void ready(UtilCallback<Void> callback) {
        init();
        callback.callback(null);
    }
}
