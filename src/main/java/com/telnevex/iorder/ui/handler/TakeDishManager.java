/*
 * Keeps the dishes ordered on each bill as TakeDishInfo rows in the database and mirrors their
 * counts in a static in-memory map, keyed by bill number, then group number, then DishID, with
 * every cache read and write done under mLock. init fills the map from all stored rows on a daemon
 * thread, so until it finishes the cached count queries return zero. The edit methods first refuse
 * any change while a send sign for the bill is stored in SharedPreferences. They then update the
 * map and write the same change to the database, deleting a row once its count is zero or below.
 * getReqId stores that sign and clearReqId drops it; the other lookups and the cook-way surcharge
 * read the database directly.
 */
package com.telnevex.iorder.ui.handler;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.Database;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.UtilClearSelectBillDish;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishCookWaysDao;
import com.telnevex.iorder.db.DishTagItem;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TakeDishManager {

    /**
     * Computes a bill's summary straight from the stored rows, without using the count cache.
     */
    public static class UtilCountAndTotalPrice {

        /**
         * Reads the rows in doInBackground and builds the result map in onPostExecute, which hands
         * it to the callback. Example: a row with count 2 and price 10 and no cook way, plus a row
         * with count 1, price 5 and one cook way with fjsf 3 on a dish whose calc type is "2",
         * give dish_count 3, total_price 20 + (5 + 3) = 28 and dish_length 2.
         */
        public static void read(String billNO, final UtilCallback<HashMap<String,BigDecimal>> callback) {
            new AsyncTask<Integer, Void, Object>() {

                @Override
                protected Object doInBackground(Integer... params) {
                    List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "billNO=?", billNO);
                    BigDecimal dishCount = BigDecimal.ZERO, dishLength = BigDecimal.ZERO, totalPrice = BigDecimal.ZERO;
                    if (list != null) {
                        Set<String> bhSet = new HashSet<>();
                        for (TakeDishInfo info : list) {
                            bhSet.add(info.getDishNO());
                        }
                        // All dish numbers are collected first, so the dishes are fetched in one
                        // lookup instead of once per row.
                        Map<String, Dish> dishMap = Dish.findByBHSet(bhSet);
                        for (TakeDishInfo takeDishInfo : list) {
                            //已点数量
                            dishCount = dishCount.add(takeDishInfo.getCount());
                            //已点菜品的总价
                            Dish dish = dishMap.get(takeDishInfo.getDishNO());
                            String cookWay = takeDishInfo.getCookWay();
                            // The cook-way surcharge is added on top of price times count for each
                            // row.
                            BigDecimal cookWayAmount = calculateCookWayAmount(dish, takeDishInfo, cookWay);
                            BigDecimal dishPriceWithCount = takeDishInfo.getPrice().multiply(takeDishInfo.getCount());
                            totalPrice = totalPrice.add(dishPriceWithCount.add(cookWayAmount));
                            //已点菜品种类
                            if(takeDishInfo.getCount().compareTo(BigDecimal.ZERO) > 0){
                                dishLength = dishLength.add(BigDecimal.ONE);
                            }
                        }
                        return new Object[]{dishCount,totalPrice,dishLength};
                    }else{
                        // With no rows, all three totals stay zero.
                        return new Object[]{dishCount,totalPrice,dishLength};
                    }

                }

                @Override
                protected void onPostExecute(Object o) {
                    // The array order here must match the order built in doInBackground: count,
                    // total price, then kinds.
                    Object[] obj = (Object[]) o;
                    BigDecimal dishCount = (BigDecimal)obj[0], totalPrice = (BigDecimal)obj[1], dishLength = (BigDecimal)obj[2];
                    HashMap<String,BigDecimal> result = new HashMap<>();
                    result.put("dish_count",dishCount);
                    result.put("total_price",totalPrice);
                    result.put("dish_length",dishLength);
                    callback.callback(result);
                }
            }.execute(0);
        }
    }

    /**
     * Prefix of the SharedPreferences key that holds a bill's send sign; getSignKey appends the
     * bill number.
     */
    private static final String sign_key = "send_dish_list_sign_";

    /**
     * Mutable holder, so a cached count can be changed in place without putting the entry back
     * into its map.
     */
    public static class ExInt {
        BigDecimal value = BigDecimal.ZERO;
    }

    /**
     * Guards mData. Every method that reads or changes the map holds it, including the init
     * thread.
     */
    private static final Object mLock = new Object();
    /**
     * Bill number -> group number -> DishID -> count. Only counts are kept; the full rows live in
     * the database.
     */
    private static final HashMap<String, HashMap<String, HashMap<DishID, ExInt>>> mData = new HashMap();

    /**
     * Takes both the class lock and mLock, so it also waits for an init thread that is still
     * loading.
     */
    public static synchronized void clearAllCache() {
        synchronized (mLock) {
            mData.clear();
        }
    }

    /**
     * Returns before the map is rebuilt, because init loads on its own thread; until then the
     * cached counts read as zero.
     */
    public static synchronized void reload() {
        clearAllCache();
        init();
    }

    public static void init() {
        // The load runs while holding mLock, so readers and editors wait until it finishes or fail
        // fast on its early return.
        Thread thread = new Thread(() -> {
            synchronized (mLock) {
                // Cleared again inside the lock, so a second init replaces the map rather than
                // adding to it.
                mData.clear();

                List<TakeDishInfo> list = DBInterface.readAll(TakeDishInfo.class);
                // With no stored rows the map stays empty.
                if (list == null) {
                    return;
                }
                for (TakeDishInfo info : list) {
                    String billNO = info.getBillNO();
                    HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
                    if (billData == null) {
                        billData = new HashMap<>();
                        mData.put(billNO, billData);
                    }

                    String groupNO = info.getGroupNO();
                    HashMap<DishID, ExInt> groupData = billData.get(groupNO);
                    if (groupData == null) {
                        groupData = new HashMap();
                        billData.put(groupNO, groupData);
                    }

                    String exDishNO = info.getExDishNO();
                    DishID dishID = new DishID(exDishNO, info.getDishNO());
                    ExInt value = groupData.get(dishID);
                    // Two rows with the same ExDishNO in one bill and group stop the load with an
                    // exception. The rows read before that stay in the map, and the lock is
                    // released.
                    if (value != null) {
                        throw new RuntimeException("data error");
                    }
                    value = new ExInt();
                    value.value = info.getCount();
                    groupData.put(dishID, value);
                }
            }
        });
        // A daemon thread does not keep the process alive if the load is still running at exit.
        thread.setDaemon(true);
        thread.setName("TakeDishManagerInitThread");
        thread.start();
    }

    /**
     * Sums the cached counts over every group of the bill; an uncached bill gives zero.
     */
    public static BigDecimal getBillDishCount(String billNO) {
        synchronized (mLock) {
            HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
            BigDecimal retCount = BigDecimal.ZERO;
            if (billData == null) {
                return retCount;
            }
            Collection<HashMap<DishID, ExInt>> groupDataCollection = billData.values();
            for (HashMap<DishID, ExInt> map : groupDataCollection) {
                Collection<ExInt> exIntCollection = map.values();
                for (ExInt exInt : exIntCollection) {
                    retCount = retCount.add(exInt.value);
                }
            }
            return retCount;
        }
    }

    /**
     * Sums the cached counts of one group in one bill; zero when either level is missing.
     */
    public static BigDecimal getGroupCount(String billNO, String groupNO) {
        synchronized (mLock) {
            HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
            BigDecimal retCount = BigDecimal.ZERO;
            if (billData == null) {
                return retCount;
            }
            HashMap<DishID, ExInt> map = billData.get(groupNO);
            if (map == null) {
                return retCount;
            }
            Collection<ExInt> exIntCollection = map.values();
            for (ExInt exInt : exIntCollection) {
                retCount = retCount.add(exInt.value);
            }
            return retCount;
        }
    }

    /**
     * Returns the cached count for the row's ExDishNO in its bill and group, not a row. Null info
     * or a missing entry gives zero.
     */
    public static BigDecimal getTakeDishInfo(TakeDishInfo info) {
        synchronized (mLock) {
            if (info == null) {
                return BigDecimal.ZERO;
            }
            String billNO = info.getBillNO();
            String groupNO = info.getGroupNO();
            String exDishNO = info.getExDishNO();
            BigDecimal retCount = BigDecimal.ZERO;
            HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
            if (billData == null) {
                return retCount;
            }
            HashMap<DishID, ExInt> map = billData.get(groupNO);
            if (map == null) {
                return retCount;
            }
            // A DishID built from ExDishNO alone finds the entry, because DishID compares only
            // ExDishNO.
            ExInt count = map.get(new DishID(exDishNO));
            if (count == null) {
                return retCount;
            }
            return count.value;
        }
    }

    /**
     * Returns the first matching row the query yields. No order is given, so with several rows for
     * one dish any of them may come back.
     */
    public static TakeDishInfo findTakeDishInfo(String billNO, String dishNO) {
        List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "billNO=? and dishNO=?", billNO, dishNO);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Same as the two-argument lookup, narrowed to one group.
     */
    public static TakeDishInfo findTakeDishInfo(String billNO, String dishNO, String groupNO) {
        List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "billNO=? and dishNO=? and groupNO=?",
                billNO, dishNO, groupNO);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Adds up every cached entry in the group whose DishID carries this dish number. Example: two
     * lines of one dish with counts 1 and 2 give 3.
     */
    public static BigDecimal getCountByDishNO(String billNO, String groupNO, String dishNO) {
        synchronized (mLock) {
            HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
            BigDecimal retCount = BigDecimal.ZERO;
            if (billData == null) {
                return retCount;
            }
            HashMap<DishID, ExInt> map = billData.get(groupNO);
            if (map == null) {
                return retCount;
            }
            Set<DishID> dishIDSet = map.keySet();
            for (DishID dishID : dishIDSet) {
                if (dishNO.equals(dishID.dishNO)) {
                    ExInt value = map.get(dishID);
                    retCount = retCount.add(value.value);
                }
            }
            return retCount;
        }
    }

    /**
     * Sets the count to the row's value, replacing any cached count; addDish adds to it instead.
     */
    public static void saveDish(TakeDishInfo info) {
        synchronized (mLock) {
            if (info == null) {
                return;
            }

            // The sign check comes before any cache change, so a refused edit leaves both cache
            // and database untouched.
            if (checkAndAlertLastSendSign(info.getBillNO())) {
                return;
            }
            String billNO = info.getBillNO();
            String groupNO = info.getGroupNO();
            String exDishNO = info.getExDishNO();
            HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
            if (billData == null) {
                billData = new HashMap<>();
                mData.put(billNO, billData);
            }
            HashMap<DishID, ExInt> map = billData.get(groupNO);
            if (map == null) {
                map = new HashMap<>();
                billData.put(groupNO, map);
            }
            DishID dishID = new DishID(exDishNO, info.getDishNO());
            ExInt count = map.get(dishID);
            if (count == null) {
                count = new ExInt();
                map.put(dishID, count);
            }
            count.value = info.getCount();
            saveOrUpdateToDB(info);
        }
    }

    /**
     * Writes the row and rebuilds the cache from the database.
     */
    public static void updateTakeDishById(TakeDishInfo info) {
        synchronized (mLock) {
            if (info == null) {
                return;
            }

            if (checkAndAlertLastSendSign(info.getBillNO())) {
                return;
            }
            String billNO = info.getBillNO();
            String groupNO = info.getGroupNO();
            String exDishNO = info.getExDishNO();
            // For the short time until the rebuild, the bill's cache holds only this one entry.
            mData.remove(billNO);
            HashMap<DishID, ExInt> map = new HashMap<>();
            DishID dishID = new DishID(exDishNO, info.getDishNO());
            ExInt count = new ExInt();
            count.value = info.getCount();
            map.put(dishID, count);
            HashMap<String, HashMap<DishID, ExInt>> billData = new HashMap<>();
            billData.put(groupNO, map);
            mData.put(billNO, billData);
            // The database is written before reload, so the init thread reads the new row. That
            // thread waits on mLock until this method returns.
            updateById(info);
            reload();
        }
    }

    /**
     * A count of zero or less deletes the row by its database id. Otherwise every row with this
     * ExDishNO is deleted before saving, so one row remains for it.
     */
    private static void updateById(TakeDishInfo info) {
        if (info.getCount().compareTo(BigDecimal.ZERO) <= 0) {
            DBInterface.deleteByWhere(TakeDishInfo.class, "id = ?", info.getDbId());
        } else {
            DBInterface.deleteByWhere(TakeDishInfo.class, "ExDishNO = ?", info.getExDishNO());
            DBInterface.saveOrUpdate(info);
        }
    }

    /**
     * Adds the row's count to the cached count. Example: cached 2 plus added 3 leaves 5 in both
     * cache and database.
     */
    public static void addDish(TakeDishInfo info) {
        synchronized (mLock) {
            if (info == null) {
                return;
            }

            if (checkAndAlertLastSendSign(info.getBillNO())) {
                return;
            }
            String billNO = info.getBillNO();
            String groupNO = info.getGroupNO();
            String exDishNO = info.getExDishNO();
            HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
            if (billData == null) {
                billData = new HashMap<>();
                mData.put(billNO, billData);
            }
            HashMap<DishID, ExInt> map = billData.get(groupNO);
            if (map == null) {
                map = new HashMap<>();
                billData.put(groupNO, map);
            }
            DishID dishID = new DishID(exDishNO, info.getDishNO());
            ExInt count = map.get(dishID);
            if (count == null) {
                count = new ExInt();
                count.value = info.getCount();
                map.put(dishID, count);
            } else {
                count.value = count.value.add(info.getCount());
            }
            // The row is saved with the new total, not the amount just added.
            info.setCount(count.value);
            saveOrUpdateToDB(info);
        }
    }

    /**
     * Subtracts the row's count from the cached count and returns what remains. Returns null when
     * info is null or the bill is blocked by its send sign.
     */
    public static BigDecimal modDish(TakeDishInfo info) {
        synchronized (mLock) {
            if (info == null) {
                return null;
            }

            if (checkAndAlertLastSendSign(info.getBillNO())) {
                return null;
            }
            String billNO = info.getBillNO();
            String groupNO = info.getGroupNO();
            String exDishNO = info.getExDishNO();
            HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
            if (billData == null) {
                billData = new HashMap<>();
                mData.put(billNO, billData);
            }
            HashMap<DishID, ExInt> map = billData.get(groupNO);
            if (map == null) {
                map = new HashMap<>();
                billData.put(groupNO, map);
            }
            DishID dishID = new DishID(exDishNO, info.getDishNO());
            ExInt count = map.get(dishID);
            if (count != null) {
                // The result never goes below zero. Example: cached 3 minus 2 leaves 1 and updates
                // the row; cached 3 minus 5 leaves 0 and deletes the row.
                if (count.value.compareTo(info.getCount()) >= 0) {
                    count.value = count.value.subtract(info.getCount());
                } else {
                    count.value = BigDecimal.ZERO;
                }
            } else {
                // Without a cached entry the count becomes zero and is not put into the map. The
                // database write below then deletes any row with this ExDishNO.
                count = new ExInt();
                count.value = BigDecimal.ZERO;
            }
            info.setCount(count.value);
            saveOrUpdateToDB(info);
            return count.value;
        }
    }

    public static TakeDishInfo findByExDishNO(String exDishNO) {
        // The limit clause is part of the where string, so at most one row is read.
        List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "ExDishNO=? limit 0,1", exDishNO);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Takes the newest row of this dish on the bill and subtracts count from it through modDish.
     * Returns null if there is no such row.
     */
    public static BigDecimal modLastDishByDishNO(String billNO, String dishNO, BigDecimal count) {
        TakeDishInfo mod = findLastTakeDishInfo(billNO, dishNO);
        if (mod != null) {
            mod.setCount(count);
            return modDish(mod);
        } else {
            return null;
        }
    }

    /**
     * Here count is the amount to subtract, since modDish subtracts the row's count.
     */
    public static BigDecimal modTakeDishInfo(TakeDishInfo mod, BigDecimal count) {
        if (mod != null) {
            mod.setCount(count);
            return modDish(mod);
        } else {
            return null;
        }
    }

    /**
     * A stored sign means the last send for this bill has not been cleared. Edits are then refused
     * with a toast until the sign is cleared. When the bill has no dishes left the sign is
     * dropped, so an empty bill is never blocked. The stored rows decide that, not the cache,
     * which is still empty while init loads it.
     */
    public static boolean checkAndAlertLastSendSign(String billNO) {
        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        String sendDishListSign = sp.getString(getSignKey(billNO), null);
        if (!hasDish(billNO)) {
            SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).edit().putString(getSignKey(billNO), null).apply();
            sendDishListSign = null;
        }
        if (sendDishListSign != null) {
            // Returning true makes the calling edit stop. The toast is posted rather than shown
            // inline.
            ExApplication.post(() -> Toast.makeText(ExApplication.get(), "上次送单失败，请先重新送单后再操作。", Toast.LENGTH_SHORT).show());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes each row of the bill whose packages id equals tch. Each removal checks the send sign
     * again.
     */
    public static void removeTc(String billNO, String tch) {
        List<TakeDishInfo> list = getTakeDishInfoList(billNO);
        for (TakeDishInfo info : list) {
            if (tch.equals(info.getPackagesID())) {
                removeDish(info);
            }
        }
    }

    /**
     * Drops the bill from the cache and deletes all its rows, including rows with zero count.
     */
    public static void removeAll(String billNO) {
        synchronized (mLock) {
            if (checkAndAlertLastSendSign(billNO)) {
                return;
            }
            mData.remove(billNO);

            DBInterface.deleteByWhere(TakeDishInfo.class, "billNO=?", billNO);
        }
    }

    /**
     * Removes the entry from the cache and deletes its row by ExDishNO.
     */
    public static void removeDish(TakeDishInfo info) {
        synchronized (mLock) {
            if (info == null) {
                return;
            }
            if (checkAndAlertLastSendSign(info.getBillNO())) {
                return;
            }
            String billNO = info.getBillNO();
            String groupNO = info.getGroupNO();
            String exDishNO = info.getExDishNO();
            HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
            // If the bill or group is not cached, the method returns before the row is deleted.
            if (billData == null) {
                return;
            }
            HashMap<DishID, ExInt> map = billData.get(groupNO);
            if (map == null) {
                return;
            }
            DishID dishID = new DishID(exDishNO, info.getDishNO());
            map.remove(dishID);

            info.setCount(BigDecimal.ZERO);
            saveOrUpdateToDB(info);
        }
    }

    /**
     * Rows are matched by ExDishNO. A positive count updates or inserts that row, and zero or less
     * deletes it.
     */
    private static void saveOrUpdateToDB(TakeDishInfo info) {
        if (info == null) {
            return;
        }
        if (info.getCount().compareTo(BigDecimal.ZERO) <= 0) {
            DBInterface.deleteByWhere(TakeDishInfo.class, "ExDishNO=?", info.getExDishNO());
        } else {
            DBInterface.updateOrInsertByWhere(info, "ExDishNO=?", info.getExDishNO());
        }
    }

    /**
     * Newest row for the dish on the bill, by highest id; null when none.
     */
    public static TakeDishInfo findLastTakeDishInfo(String billNO, String dishNO) {
        List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "billNO=? and dishNO=? order by id desc limit 0,1",
                billNO, dishNO);

        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Counts the bill's rows with a positive count in the database, independent of the cache.
     */
    public static boolean hasDish(String billNO) {
        String result;
        try {
            result = DBInterface.readString("select count(id) from TakeDishInfo where billNO=? and count>0 order by id desc", billNO);
        } catch (RuntimeException e) {
            String msg = e.getMessage();
            if (msg == null) msg = "";
            // A missing table counts as no dishes, so the sign check still works before any row
            // has been stored. Any other failure is rethrown.
            if (msg.contains("no such table")) {
                return false;
            }
            throw e;
        }
        try {
            // A null or non-numeric result counts as no dishes.
            int cnt = Integer.valueOf(result);
            return cnt > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Only rows with a positive count, newest first; never null.
     */
    public static List<TakeDishInfo> getTakeDishInfoList(String billNO) {
        List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "billNO=? and count>0 order by id desc", billNO);
        if (list == null) {
            return new ArrayList<>();
        } else {
            return list;
        }
    }

    /**
     * All rows of the bill, including those with zero count, oldest first; never null.
     */
    public static List<TakeDishInfo> getTakeDishInfoListAsc(String billNo){
        List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "billNO=? ORDER BY id", billNo);
        if (list == null){
            list = new ArrayList<>();
        }
        return list;
    }
    // 全部等叫
    public static Boolean isAllWait(String billNO) {
        // A null result gives false.
        String result = DBInterface.readString("select count(id) from TakeDishInfo where billNO=? and count>0 and printFlag<>'1'", billNO);
        return result != null && Integer.valueOf(result) == 0;
    }

    /**
     * Example: bill "A12" gives "send_dish_list_sign_A12".
     */
    public static String getSignKey(String billNO) {
        return sign_key + billNO;
    }

    /**
     * Deletes the bill's rows that carry a non-empty PreOrderID and a positive count, and drops
     * their cache entries, in one database transaction. This method does not check the send sign.
     */
    public static void clearPreOrderNoSendTakeDishInfoList(String billNO) {
        synchronized (mLock) {
            Database db = DBInterface.openWritableDatabase();
            try {
                db.beginTransaction();
                HashMap<String, HashMap<DishID, ExInt>> billData = mData.get(billNO);
                if (billData != null) {

                    final List<String> removeKeyList = new ArrayList<>();
                    // 清空内存
                    for (String key : billData.keySet()) {
                        HashMap<DishID, ExInt> item = billData.get(key);
                        List<DishID> removeList = new ArrayList<>();
                        for (DishID dishID : item.keySet()) {
                            // The delete runs per cached ExDishNO. Only entries whose delete
                            // removed a row leave the cache.
                            int count = DBInterface.deleteByWhere(db, TakeDishInfo.class, "billNO=? AND ExDishNO=? AND (PreOrderID is not null AND PreOrderID!=?) and count>0", billNO, dishID.exDishNO, "");
                            if (count > 0) {
                                removeList.add(dishID);
                            }
                        }

                        // Removal happens after each loop, because removing from a map while
                        // iterating over its keys would throw.
                        for (DishID dishID : removeList) {
                            item.remove(dishID);
                        }
                        // Groups left empty are dropped so they no longer appear in count sums.
                        if (item.isEmpty()) {
                            removeKeyList.add(key);
                        }
                    }

                    for (String key : removeKeyList) {
                        billData.remove(key);
                    }
                }
                // 清空数据库
                DBInterface.deleteByWhere(db, TakeDishInfo.class, "billNO=? and (PreOrderID is not null AND PreOrderID!=?) and count>0", billNO, "");

                // Marked successful only if every step before it ran without an exception.
                // Otherwise endTransaction rolls the deletes back, while the cache changes remain.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * True when any row refers to this pre-order detail id.
     */
    public static boolean existPreOrderDetail(String preDetailId) {
        String result = DBInterface.readString("select 1 from TakeDishInfo where PreOrderDetailID=?", preDetailId);
        return StringUtil.isNotEmpty(result);
    }

    /**
     * Returns the bill's stored sign, creating it from the current time if none exists. Repeated
     * calls return the same value until clearReqId. While it is stored, checkAndAlertLastSendSign
     * blocks edits on a bill that still has dishes.
     */
    public static synchronized String getReqId(String billNO) {
        String sign_key = getSignKey(billNO);
        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        String sendDishListSign = sp.getString(sign_key, null);
        SharedPreferences.Editor spEditor = sp.edit();
        if (sendDishListSign == null) {
            sendDishListSign = String.valueOf(System.currentTimeMillis());
            spEditor.putString(sign_key, sendDishListSign).apply();
        }
        return sendDishListSign;
    }

    /**
     * Stores null for the key, which the sign checks read as no sign.
     */
    public static void clearReqId(String billNO) {
        String sign_key = getSignKey(billNO);
        SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).edit().putString(sign_key, null).apply();
    }

    /**
     * Rows of one package on the bill for the given add index, newest first.
     */
    public static List<TakeDishInfo> getLastAddTcList(String billNO, String packageId, int addPackageCount) {
        return DBInterface.readByWhere(TakeDishInfo.class, "billNO=? AND PackagesID = ? AND PackAddIndex=? ORDER BY id DESC", billNO, packageId, String.valueOf(addPackageCount));
    }

    /**
     * All rows of one package on the bill, newest first.
     */
    public static List<TakeDishInfo> getPackageLeftDish(String billNO, String packageId) {
        return DBInterface.readByWhere(TakeDishInfo.class, "billNO=? AND PackagesID = ? ORDER BY id DESC", billNO, packageId);
    }


    /**
     * Sums the surcharges of the cook ways encoded in cookWay for one row. An empty cookWay gives
     * zero.
     */
    static BigDecimal calculateCookWayAmount(Dish dish, TakeDishInfo t, String cookWay) {
        if (StringUtil.isEmpty(cookWay)) {
            return BigDecimal.ZERO;
        }
        BigDecimal cookWayTotalAmount = BigDecimal.ZERO;
        BigDecimal dishPrice = t.getPrice();

        // cookWay is read as consecutive three-character codes; for example "001002" gives "001"
        // and "002".
        for (int i = 0; i < cookWay.length(); i += 3) {
            String str;

            try {
                str = cookWay.substring(i, i + 3);
            } catch (StringIndexOutOfBoundsException e) {
                return cookWayTotalAmount;
            }

            try {
                // A chunk that does not parse as an integer also stops the loop with the partial
                // sum.
                Integer.valueOf(str);
            } catch (NumberFormatException e) {
                return cookWayTotalAmount;
            }
            DishTagItem item = DishCookWaysDao.getCookWayItem(str);
            if (item == null) {
                // A code that is not a cook way is looked up as a custom request. Codes found in
                // neither add nothing.
                item = DishCookWaysDao.getCusReqItem(str);
            }
            if (item != null) {
                BigDecimal fjsf = item.getFjsf();
                BigDecimal fjsfBl = item.getFjsfbl();
                // A positive fjsf takes precedence over fjsfbl. With calc type "1" it is added
                // once, with "2" once per unit, and with any other type not at all.
                if (fjsf != null && fjsf.compareTo(BigDecimal.ZERO) > 0) {
                    if ("1".equals(dish.getCalcType())) {
                        cookWayTotalAmount = cookWayTotalAmount.add(fjsf);
                    } else if ("2".equals(dish.getCalcType())) {
                        cookWayTotalAmount = cookWayTotalAmount.add(fjsf.multiply(t.getCount()));
                    }
                } else if (fjsfBl != null && fjsfBl.compareTo(BigDecimal.ZERO) > 0) {
                    // fjsfbl is a percentage. Example: fjsfbl 15 gives 0.1500; price 38 gives 5.70
                    // per unit; count 2 adds 11.40.
                    BigDecimal bl = fjsfBl.divide(new BigDecimal(100), 4, BigDecimal.ROUND_HALF_UP);
                    BigDecimal fjsfBlAmount = dishPrice.multiply(bl).setScale(2, BigDecimal.ROUND_HALF_UP);
                    cookWayTotalAmount = cookWayTotalAmount.add(fjsfBlAmount.multiply(t.getCount()));
                }
            }

        }
        return cookWayTotalAmount;
    }

    /**
     * 将一个账单中已点菜品转到另一个账单中
     * @param oldBillNumber 原账单号
     * @param newBillNumber 新账单号
     */
    public static void moveTakeDishListToNewBill(String oldBillNumber, String newBillNumber) {
        // Oldest first, so the copied rows are created in their original order.
        List<TakeDishInfo> dishInfoList = getTakeDishInfoListAsc(oldBillNumber);
        for (final TakeDishInfo info : dishInfoList) {
            // Clearing the id makes each copy a new row rather than an update of the old one.
            info.nullId();
            info.setBillNO(newBillNumber);
            info.setExDishNO(null);
            info.getExDishNO();
            // addDish merges the copy into the new bill's cache and rows, and is refused if the
            // new bill has a send sign.
            addDish(info);
        }
        // The old bill's selection is then cleared through UtilClearSelectBillDish.
        UtilClearSelectBillDish.execute(ExApplication.get(), oldBillNumber);
    }

    /**
     * Cache key for one ordered line. dishNO is carried only so getCountByDishNO can filter on it.
     */
    public static class DishID {
        private String exDishNO;
        private String dishNO;

        public DishID(String exDishNO) {
            this.exDishNO = exDishNO;
        }

        public DishID(String exDishNO, String dishNO) {
            this.exDishNO = exDishNO;
            this.dishNO = dishNO;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DishID dishID = (DishID) o;

            // Equality uses only exDishNO, so ids with the same exDishNO but different dish
            // numbers are the same key.
            return exDishNO != null ? exDishNO.equals(dishID.exDishNO) : dishID.exDishNO == null;

        }
        @Override
        public int hashCode() {
            // Hashes only exDishNO, which keeps it consistent with equals.
            return exDishNO != null ? exDishNO.hashCode() : 0;
        }
    }
}
