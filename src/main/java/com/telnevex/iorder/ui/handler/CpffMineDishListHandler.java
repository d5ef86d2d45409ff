/*
 * Static store of the current order's taken dishes, all keyed by one fixed bill number from
 * getBillNO. Dish records go through TakeDishManager. add, save and remove run on a background
 * AsyncTask whose completion calls fireMinDishListDataChanged. That method reads the bill's count
 * totals and passes them to every registered MineDishCountChangedListener. Bill-level extras
 * (request text, people count, table number) live in the getMinJieKaiFaProperties preferences
 * under keys made of the bill number plus a suffix, and the table is also cached in billTable.
 * clear wipes the dishes, these extras and the bill's package counts together.
 */
package com.telnevex.iorder.ui.handler;

import android.content.SharedPreferences;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CpffMineDishListHandler {
    /**
     * Fixed bill number; every preference key and TakeDishManager query in this class uses it
     * through getBillNO.
     */
    public static final String billNO = "20131121UNKOWNBILLNO";
    /**
     * Add, remove and fire synchronize on this set itself. Being a HashSet, it keeps a listener
     * that is added twice only once.
     */
    public static final HashSet<MineDishCountChangedListener> mMineDishCountChangedListeners = new HashSet<>();


    public static boolean contains(String dishNO, String dishGroupNO) {
        BigDecimal dishCount = TakeDishManager.getCountByDishNO(getBillNO(), dishGroupNO, dishNO);
        // True only for a count above zero, so a dish with a zero count counts as absent.
        return dishCount.compareTo(BigDecimal.ZERO) > 0;
    }

    public static void fireMinDishListDataChanged() {
        synchronized (mMineDishCountChangedListeners) {
            // With no listeners registered, the totals are not read at all.
            if (mMineDishCountChangedListeners.size() > 0) {
                TakeDishManager.UtilCountAndTotalPrice.read(getBillNO(), new UtilCallback<HashMap<String, BigDecimal>>() {
                    @Override
                    public void callback(HashMap<String, BigDecimal> result) {
                        // The map's dish_count goes to each listener's first argument, and
                        // dish_length goes to the second.
                        BigDecimal dishCount = result.get("dish_count");
                        BigDecimal dishLength = result.get("dish_length");
                        for (MineDishCountChangedListener listener : mMineDishCountChangedListeners) {
                            listener.onChanged(dishCount, dishLength);
                        }
                    }
                });
            }
        }
    }

    public static void clearBillRequest() {
        SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().remove(getCpffBillRequestKey()).apply();
    }

    public static String getBillRequest() {
        SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        // Returns an empty string when no request is stored.
        return preferences.getString(getCpffBillRequestKey(), "");
    }

    public static void setBillRequest(String billRequest) {
        SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        preferences.edit().putString(getCpffBillRequestKey(), billRequest).apply();
        // Notifies listeners after storing; clearBillRequest does not.
        fireMinDishListDataChanged();
    }

    private static String getCpffBillRequestKey() {
        // The key is the bill number followed by _billReq; the two sibling methods use
        // _peopleNumber and _dishTable.
        return getBillNO() + "_" + "billReq";
    }

    private static String getCpffPeopleNumberKey() {
        return getBillNO() + "_" + "peopleNumber";
    }

    private static String getCpffDishTableKey() {
        return getBillNO() + "_" + "dishTable";
    }

    public static void remove(Dish groupDish) {
        // Converts the dish into a take-dish record on this bill before removing it.
        remove(TakeDishInfo.convertFromDish(groupDish, getBillNO()));
    }

    public static void remove(final TakeDishInfo takeDishInfo) {
        // The database work runs in doInBackground, and listeners are notified in onPostExecute
        // once it finishes.
        new AsyncTask<TakeDishInfo, Void, Void>() {
            @Override
            protected Void doInBackground(TakeDishInfo... takeDishInfos) {
                TakeDishManager.removeDish(takeDishInfos[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                fireMinDishListDataChanged();
            }
        }.execute(takeDishInfo);
    }

    public static void save(final TakeDishInfo takeDishInfo) {
        new AsyncTask<TakeDishInfo, Void, Void>() {
            @Override
            protected Void doInBackground(TakeDishInfo... params) {
                TakeDishManager.saveDish(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                fireMinDishListDataChanged();
            }
        }.execute(takeDishInfo);
    }

    public static void add(final List<TakeDishInfo> takeDishInfoList) {
        new AsyncTask<List<TakeDishInfo>, Void, Void>() {
            @Override
            protected Void doInBackground(List<TakeDishInfo>... params) {
                // Adds each record in turn inside one task and sends one notification for the
                // whole list. An empty list still notifies.
                for (TakeDishInfo takeDishInfo : params[0]) {
                    TakeDishManager.addDish(takeDishInfo);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                fireMinDishListDataChanged();
            }
        }.execute(takeDishInfoList);
    }

    public static void add(final TakeDishInfo takeDishInfo) {
        new AsyncTask<TakeDishInfo, Void, Void>() {
            @Override
            protected Void doInBackground(TakeDishInfo... params) {
                TakeDishManager.addDish(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                fireMinDishListDataChanged();
            }
        }.execute(takeDishInfo);
    }

    public static void add(final Dish groupDish) {
        // Converts the dish into a take-dish record on this bill, then adds it in the background.
        add(TakeDishInfo.convertFromDish(groupDish, getBillNO()));
    }

    public static void addMineDishCountChangedListener(MineDishCountChangedListener changedListener) {
        synchronized (mMineDishCountChangedListeners) {
            mMineDishCountChangedListeners.add(changedListener);
        }
    }

    public static void removeMineDishCountChangedListener(MineDishCountChangedListener changedListener) {
        synchronized (mMineDishCountChangedListeners) {
            mMineDishCountChangedListeners.remove(changedListener);
        }
    }

    public static boolean hasDish() {
        return TakeDishManager.hasDish(getBillNO());
    }

    public static List<TakeDishInfo> getMineDishList() {
        return TakeDishManager.getTakeDishInfoList(getBillNO());
    }

    public static List<TakeDishInfo> getMineDishListOrderBySelect() {
        return TakeDishManager.getTakeDishInfoListAsc(getBillNO());
    }

    public static BigDecimal getMineDishListCount() {
        return TakeDishManager.getBillDishCount(getBillNO());
    }

    /**
     * Price times count plus the cook-way surcharges, as UtilCountAndTotalPrice adds them up.
     */
    public static BigDecimal getTotalPrice() {
        // Runs synchronously and looks up each dish by number. For example, a row priced 12 with
        // count 2 and a cook-way amount of 3 adds 27.
        BigDecimal totalPrice = BigDecimal.ZERO;
        for (TakeDishInfo info : getMineDishList()) {
            totalPrice = totalPrice.add(info.getPrice().multiply(info.getCount()))
                    .add(TakeDishManager.calculateCookWayAmount(Dish.findByBH(info.getDishNO()), info, info.getCookWay()));
        }
        return totalPrice;
    }

    public static void clear() {
        // Dishes, table, people count and request are cleared before the notification, so
        // listeners see the empty bill. Package counts are removed afterwards.
        TakeDishManager.removeAll(getBillNO());
        clearBillDishTable();
        clearBillPeopleNumber();
        clearBillRequest();
        fireMinDishListDataChanged();
        TCHandler.removeTcCount(getBillNO());
    }

    public static boolean isWaitAll() {
        return TakeDishManager.isAllWait(getBillNO());
    }

    public static String getBillNO() {
        return billNO;
    }

    public static void waitAll() {
        // Marks every dish with print flag "1"; cancelWaitAll writes "0".
        setBillPrintFlag("1");
    }

    public static void cancelWaitAll() {
        setBillPrintFlag("0");
    }

    public static void setBillPrintFlag(String flag) {
        List<TakeDishInfo> takeDishInfoList = getMineDishList();
        // Saves each record synchronously on the calling thread, then notifies once for the whole
        // list.
        for (TakeDishInfo t : takeDishInfoList) {
            t.setPrintFlag(flag);
            TakeDishManager.saveDish(t);
        }
        fireMinDishListDataChanged();
    }

    public static void clearBillPeopleNumber() {
        SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        preferences.edit().remove(getCpffPeopleNumberKey()).apply();
    }

    public static String getBillPeopleNumber() {
        SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        return preferences.getString(getCpffPeopleNumberKey(), "");
    }

    public static void setBillPeopleNumber(Integer billPeopleNumber) {
        SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        // Stored as a string through String.valueOf, so a null Integer is stored as "null".
        preferences.edit().putString(getCpffPeopleNumberKey(), String.valueOf(billPeopleNumber)).apply();
        fireMinDishListDataChanged();
    }

    /**
     * Cache of the bill's table. The first lookup or setBillDishTable fills it, and
     * clearBillDishTable empties it.
     */
    public static DishTable billTable = null;

    private static String getBillDishTableNO() {
        SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        return preferences.getString(getCpffDishTableKey(), "");
    }

    public static DishTable getBillDishTable() {
        // The cached table wins. Otherwise an empty stored number means no table; any other number
        // is looked up and the result is cached.
        if (billTable != null) {
            return billTable;
        } else {
            String billDishTableNO = getBillDishTableNO();
            if ("".equals(billDishTableNO)) {
                return null;
            } else {
                billTable = DishTable.findByBH(billDishTableNO);
                return billTable;
            }
        }
    }

    public static void setBillDishTable(DishTable dishTable) {
        // A null table is ignored: nothing is stored, cached or notified.
        if (dishTable != null) {
            billTable = dishTable;
            SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
            // Stores getBh as text, which is the number that getBillDishTable later looks up.
            preferences.edit().putString(getCpffDishTableKey(), String.valueOf(dishTable.getBh())).apply();
            fireMinDishListDataChanged();
        }
    }

    public static void clearBillDishTable() {
        SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        preferences.edit().remove(getCpffDishTableKey()).apply();
        // The cache is dropped as well, so the next getBillDishTable reads the now-empty
        // preference and returns null.
        billTable = null;
    }

    /**
     * Reads the count totals for the fixed bill without the caller passing a bill number.
     */
    public static class UtilCountAndTotalPrice {
        public static void read(UtilCallback<HashMap<String, BigDecimal>> callback) {
            TakeDishManager.UtilCountAndTotalPrice.read(getBillNO(), callback);
        }
    }

    /**
     * Receives the totals after each change notification.
     */
    public interface MineDishCountChangedListener {
        void onChanged(BigDecimal selectTotalCount, BigDecimal dishCount);
    }

    public static TakeDishInfo findTakeDishInfo(String dishNO, String dishGroupNO) {
        // Finds one record on this bill by dish number and group number.
        return TakeDishManager.findTakeDishInfo(getBillNO(), dishNO, dishGroupNO);
    }
}
