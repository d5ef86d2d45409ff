/*
 * Adds or removes one package's dishes on a bill's selected-dish list. It reads the PackageDish
 * rows for a TCH value in the background and checks that each dish exists. It may show a selection
 * dialog. Each row is turned into a TakeDishInfo, and dishes with a required cook way wait for a
 * confirm dialog. If the new selection matches the rows from the last add, their counts go up or
 * down; otherwise new rows are added or old ones modified. A per-bill, per-package add counter
 * kept in SharedPreferences under "add_tc_<billNO>_<TCH>" decides which rows count as the last
 * add.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.PackageDish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.SelectTcDialog;
import com.telnevex.iorder.dialog.TakeDishDetailDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TCHandler {
    /**
     * Static store shared by every call and bill. It holds only the add counters read and written
     * below, and all access runs on the calling thread.
     */
    static SharedPreferences mSharedPreferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());

    //是否与上次添加相同
    private static boolean eqLastAddTcList(List<TakeDishInfo> lastTcList, List<PackageDish> tcDishList, boolean isByUser) {
        // True only when the previous add has rows and every non-title row's getNumberUnit key is
        // matched by the new list. With isByUser it is also false when the new list has any
        // unmatched non-title dish. Example: last rows A and B, new list title, A, B gives an
        // empty map and no additions, so true. New list A and C leaves B in the map, so false.
        if (lastTcList == null || lastTcList.isEmpty()) {
            return false;
        } else {
            //记录id
            HashMap<String, TakeDishInfo> dataList = new HashMap<>();
            for (TakeDishInfo takeDishInfo : lastTcList) {
                //跳过套餐主菜
                if (takeDishInfo.getPackagesID().equals(takeDishInfo.getDishNO())) {
                    continue;
                }
                dataList.put(takeDishInfo.getNumberUnit(), takeDishInfo);
            }
            //记录新增
            List<PackageDish> newAddList = new ArrayList<>();

            for (PackageDish pd : tcDishList) {
                // Removing instead of reading consumes each matched key. Keys still in the map
                // afterwards are previous dishes missing from the new selection.
                TakeDishInfo dish = dataList.remove(pd.getNumberUnit());
                if (isByUser && dish == null && !pd.isPackageTitle()) {
                    newAddList.add(pd);
                }
            }
            return dataList.isEmpty() && newAddList.isEmpty();
        }
    }

    /**
     * Same comparison as eqLastAddTcList, but keyed by getNumberUnitCookWay. The same dish and
     * unit with a different cook way counts as a different row.
     */
    private static boolean eqLastAddTcTakeDishInfoList(List<TakeDishInfo> lastTcList, List<TakeDishInfo> tcDishList, boolean isByUser) {
        if (lastTcList == null || lastTcList.isEmpty()) {
            return false;
        } else {
            //记录id
            HashMap<String, TakeDishInfo> dataList = new HashMap<>();
            for (TakeDishInfo tdi : lastTcList) {
                //跳过套餐主菜
                if (tdi.getPackagesID().equals(tdi.getDishNO())) {
                    continue;
                }
                dataList.put(tdi.getNumberUnitCookWay(), tdi);
            }
            //记录新增
            List<TakeDishInfo> newAddList = new ArrayList<>();

            for (TakeDishInfo tdi : tcDishList) {
                TakeDishInfo dish = dataList.remove(tdi.getNumberUnitCookWay());
                if (isByUser && dish == null && !tdi.isPackageTitle()) {
                    newAddList.add(tdi);
                }
            }
            return dataList.isEmpty() && newAddList.isEmpty();
        }
    }

    /**
     * With isAddFunc the conversion runs asynchronously, and the listener fires only after all
     * rows are saved. Otherwise removal runs synchronously. A null or empty list returns without
     * calling the listener.
     */
    public static void addOrModToSelectList(DialogInterface d /*dialog*/,
                                            final List<PackageDish> tcDishList /*套餐菜品*/,
                                            OpenBillInfo openBillInfo /*账单*/,
                                            String billNO,
                                            final Boolean isAddFunc /*增加减少*/,
                                            final boolean isByUser /*是否用户选择*/,
                                            final AddOrModPackageListener listener) {
        if (tcDishList == null || tcDishList.size() <= 0) {
            return;
        }
        // The package id comes from the first row only, so all rows in tcDishList are taken to
        // share the same TCH.
        final String packageId = tcDishList.get(0).getTCH();
        // Current add counter, 0 if never stored. If it reads 2, lastTcList below holds the rows
        // saved with pack add index 2.
        final int addIndex = getAddPackageCount(mSharedPreferences, billNO, packageId);
        //上次添加的套餐菜品列表
        final List<TakeDishInfo> lastTcList = TakeDishManager.getLastAddTcList(billNO, packageId, addIndex);
        //制作成takedishInfo
        if (isAddFunc) {
            // The next add gets index one above the counter. The first add of a package on a bill
            // is stored as index 1.
            final Integer packAddIndex = addIndex + 1;
            wrapToTakeDishInfoList(tcDishList, openBillInfo, billNO, packAddIndex, new UtilCallback<List<TakeDishInfo>>() {
                @Override
                public void callback(List<TakeDishInfo> tdisList) {
                    // Runs only after every dish has been handled and any cook-way dialog has
                    // been confirmed.
                    addPackageInfoList(billNO, packageId, packAddIndex, isByUser, lastTcList, tdisList);

                    // Dismissed only after the rows are saved, so the selection dialog stays up
                    // while any cook-way dialog waits.
                    DialogUtils.Cancel(d);
                    listener.onDone();
                }
            });
        } else {
            //取消
            if (eqLastAddTcList(lastTcList, tcDishList, isByUser)) {
                HashMap<String, PackageDish> dataList = new HashMap<>();
                for (PackageDish pd : tcDishList) {
                    dataList.put(pd.getNumberUnit(), pd);
                }

                for (TakeDishInfo tdi : lastTcList) {
                    BigDecimal selectCount;
                    if (tdi.isPackageTitle()) {
                        selectCount = BigDecimal.ONE;
                    } else {
                        // This lookup finds a row because eqLastAddTcList succeeded, which means
                        // every non-title key from lastTcList was present in tcDishList.
                        PackageDish takeDishInfo = dataList.get(tdi.getNumberUnit());
                        selectCount = tdi.getLastCount(takeDishInfo.getSL());
                    }

                    // Subtracts one add's share: 1 for the title row, or what getLastCount derives
                    // from the package's SL for a dish. The rows are then pointed back at the
                    // previous add index.
                    tdi.setSelectedCount(tdi.getSelectedCount().subtract(selectCount));
                    tdi.setPackAddIndex(addIndex - 1);
                    TakeDishManager.saveDish(tdi);
                }
            } else {
                //全部删除
                if (lastTcList.isEmpty()) {
                    List<TakeDishInfo> packageLeftDishList = TakeDishManager.getPackageLeftDish(billNO, packageId);
                    if (!packageLeftDishList.isEmpty()) {
                        for (TakeDishInfo takeDishInfo : packageLeftDishList) {
                            TakeDishManager.modDish(takeDishInfo);
                        }
                    }
                } else {
                    for (TakeDishInfo takeDishInfo : lastTcList) {
                        TakeDishManager.modDish(takeDishInfo);
                    }
                }
            }

            // The counter is lowered once per removal and never goes below 0. At 0 the key is left
            // unchanged.
            if (addIndex > 0) {
                //移除上次的套餐数量
                mSharedPreferences.edit().putInt(getAddPackageKey(billNO, packageId), addIndex - 1).apply();
            }
            listener.onDone();
        }
    }

    /**
     * Each row is converted and then passed through the cook-way check before the batch is
     * delivered. On an empty list nothing decrements, so utilCallback would never run;
     * addOrModToSelectList returns before reaching here in that case.
     */
    private static void wrapToTakeDishInfoList(final List<PackageDish> tcDishList, OpenBillInfo openBillInfo, String billNO, final Integer packAddIndex, final UtilCallback<List<TakeDishInfo>> utilCallback) {
        final List<TakeDishInfo> newTdisList = new ArrayList<>();
        // Counts down once per package dish, whether or not it converted. utilCallback runs from
        // whichever decrement reaches zero. Rows land in newTdisList in
        // completion order, which can differ from tcDishList order when a cook-way dialog waits
        // for the user.
        final AtomicInteger atomicInteger = new AtomicInteger(tcDishList.size());
        for (PackageDish pd : tcDishList) {
            // Null means the package or dish lookup in convertTakeDishInfo found nothing.
            TakeDishInfo tdi = TCHandler.convertTakeDishInfo(openBillInfo, billNO, pd, packAddIndex);
            if (tdi != null) {
                checkShowTakeDishDetailDialog(openBillInfo, billNO, tdi, new UtilCallback<TakeDishInfo>() {
                    @Override
                    public void callback(TakeDishInfo tdiParam) {
                        newTdisList.add(tdiParam);
                        if (atomicInteger.decrementAndGet() <= 0) {
                            utilCallback.callback(newTdisList);
                        }
                    }
                });
            } else {
                // A missing dish is reported and dropped but still counted down. The batch is
                // still delivered, just with fewer rows.
                String errMsg = "套餐号[" + pd.getTCH() + "]菜品号[" + pd.getCPH() + "],对应的菜品不存在。";
                AlertUtil.toast(errMsg);
                if (atomicInteger.decrementAndGet() <= 0) {
                    utilCallback.callback(newTdisList);
                }
            }
        }
    }

    /**
     * If the new rows match the last add, the existing rows are incremented in place. Otherwise
     * every new row is added as a separate entry. Either way the counter is then stored as the new
     * add index.
     */
    private static void addPackageInfoList(String billNO, String packageId, Integer packAddIndex, boolean isByUser, List<TakeDishInfo> lastTcList, List<TakeDishInfo> tdisList) {
        if (eqLastAddTcTakeDishInfoList(lastTcList, tdisList, isByUser)) {
            //构造map
            HashMap<String, TakeDishInfo> dataList = new HashMap<>();
            for (TakeDishInfo takeDishInfo : tdisList) {
                // Keyed with the cook way, so a dish confirmed with a changed cook way is not
                // merged into the old row.
                dataList.put(takeDishInfo.getNumberUnitCookWay(), takeDishInfo);
            }

            for (TakeDishInfo tdi : lastTcList) {
                BigDecimal addCount;
                if (tdi.isPackageTitle()) {
                    addCount = BigDecimal.ONE;
                } else {
                    //当前选择
                    TakeDishInfo takeDishInfo = dataList.get(tdi.getNumberUnitCookWay());
                    // getLastCount turns this selection's count into the amount to add. Title rows
                    // always add exactly 1.
                    addCount = tdi.getLastCount(takeDishInfo.getCount());
                }

                //相同则合并
                tdi.setSelectedCount(tdi.getSelectedCount().add(addCount));
                // Records the amount added by this add on the row, next to the merged total.
                tdi.setPackDishCountStr(addCount);
                tdi.setPackAddIndex(packAddIndex);
                TakeDishManager.saveDish(tdi);
            }
        } else {
            for (TakeDishInfo takeDishInfo : tdisList) {
                TakeDishManager.addDish(takeDishInfo);
            }
        }

        // Clamps the stored counter to at least 1. With addIndex 2 the value 3 is stored
        // unchanged.
        Integer nextAddIndex = packAddIndex >= 1 ? packAddIndex : 1;
        //保存套餐添加次数
        mSharedPreferences.edit().putInt(getAddPackageKey(billNO, packageId), nextAddIndex).apply();
    }

    /**
     * Dishes whose Dish record has a specific cook way get a dialog over the top activity. The
     * dialog has no cancel button and cannot be cancelled, so the user must confirm before the
     * callback gets the edited row. Every other row passes straight through.
     */
    private static void checkShowTakeDishDetailDialog(OpenBillInfo openBillInfo, String billNo, final TakeDishInfo tdi, final UtilCallback<TakeDishInfo> utilCallback) {
        Dish dishByBH = Dish.findByBH(tdi.getDishNO());
        if (dishByBH != null && dishByBH.hasSpecificCookWay()) {
            //做法必选
            TakeDishDetailDialog.Builder builder = new TakeDishDetailDialog.Builder(ExActivity.getTopActivity())
                    .setDishListItem(tdi)
                    .setOpenBillInfo(openBillInfo)
                    .setHideCancelBtn(true)
                    .setCancelable(false)
                    .setTitle("确认" + tdi.getName() + "菜品");
            builder.setOnOkBtnClickListener(new TakeDishDetailDialog.OnOkBtnClickListener() {
                @Override
                public void onOk(Dialog d, TakeDishInfo newTdi) {
                    // The row returned by the dialog has its ExDishNO cleared before it joins the
                    // batch.
                    newTdi.setExDishNO(null);
                    DialogUtils.MakeCanCancelDialog(d);
                    utilCallback.callback(newTdi);
                }
            });
            builder.show();
        } else {
            utilCallback.callback(tdi);
        }
    }

    /**
     * Deleting the counter along with the rows makes the next add of this package start again at
     * index 1.
     */
    public static void removeTc(String billNO, String TCH) {
        TakeDishManager.removeTc(billNO, TCH);
        mSharedPreferences.edit().remove(getAddPackageKey(billNO, TCH)).apply();
    }

    /**
     * Builds a TakeDishInfo in one of two ways. A title row is built from IOrderPackage with unit
     * index "0". A dish row is built from its Dish record and gets count, price, unit and package
     * fields. Null is returned when the package or dish cannot be found.
     */
    public static TakeDishInfo convertTakeDishInfo(OpenBillInfo openBillInfo, String billNO, PackageDish pd, Integer packAddIndex) {
        TakeDishInfo tdi = null;
        if (pd.isPackageTitle()) {/*套餐主菜*/
            IOrderPackage packageInfo = IOrderPackage.loadPackage(pd.getTCH());
            if (packageInfo != null) {
                tdi = IOrderPackage.createTakeDishInfo(packageInfo);
                tdi.setUnit("0");
                tdi.setUnitStr(pd.getDW());
                tdi.setPackagesID(pd.getTCH());
                tdi.setPackAddIndex(packAddIndex);
                if (billNO != null) {
                    tdi.setBillNO(billNO);
                }
            }
        } else {
            Dish dishBaseInfo = Dish.findByBH(pd.getCPH());
            // The table number is null when no bill info is available, and is then passed on as
            // null to the conversion and the price lookup.
            String tableNO = openBillInfo != null ? openBillInfo.getTableNO() : null;
            if (dishBaseInfo != null) {
                tdi = TakeDishInfo.convertFromDish(dishBaseInfo, billNO, tableNO);
                //数量
                tdi.setCount(pd.getSL());
                //单位
                String tcDishDw = pd.getDW();
                //单价
                BigDecimal price = CachePromotionPrice.getPrice(tableNO, pd.getCPH(), tcDishDw, pd.getTCH());
                // A price from CachePromotionPrice wins. The package row's JG is used only when
                // that lookup gives null.
                if (price == null) {
                    price = pd.getJG();
                }
                tdi.setPrice(price);
                tdi.setUnitStr(tcDishDw);
                // Matches the DW value against the dish's three units to pick index "0", "1" or
                // "2". For example, DW equal to getUnit2 gives "1". A DW matching none of them
                // stays "0".
                String unitIndex = "0";
                if (tcDishDw.equals(dishBaseInfo.getUnit())) {
                    unitIndex = "0";
                } else if (tcDishDw.equals(dishBaseInfo.getUnit2())) {
                    unitIndex = "1";
                } else if (tcDishDw.equals(dishBaseInfo.getUnit3())) {
                    unitIndex = "2";
                }
                tdi.setUnit(unitIndex);
                tdi.setPackDishCountStr(pd.getSL());
                tdi.setPackagesID(pd.getTCH());
                // With a null packAddIndex the row keeps whatever convertFromDish set.
                if (packAddIndex != null) {
                    tdi.setPackAddIndex(packAddIndex);
                }
            }
        }
        if (tdi == null) {
            return null;
        } else {
            tdi.getExDishNO();
        }
        return tdi;
    }

    /**
     * Missing keys read as 0, meaning the package has not been added on that bill.
     */
    public static Integer getAddPackageCount(SharedPreferences sp, String billNO, String tch) {
        return sp.getInt(getAddPackageKey(billNO, tch), 0);
    }

    public static Integer getAddPackageCount(String billNO, String tch) {
        return getAddPackageCount(mSharedPreferences, billNO, tch);
    }

    /**
     * For example, billNO "B1" and TCH "T2" give the key "add_tc_B1_T2".
     */
    private static String getAddPackageKey(String billNO, String tch) {
        return getAddPackageKeyStart(billNO) + tch;
    }

    /**
     * The shared prefix lets removeTcCount drop every package counter of one bill in one pass.
     */
    private static String getAddPackageKeyStart(String billNO) {
        return "add_tc" + "_" + billNO + "_";
    }

    /**
     * Resolves the bill info off the main thread. Quick-dish mock bill numbers are built locally,
     * and the rest are loaded over HTTP. The result goes on to the overload below, which may
     * receive null when the load fails.
     */
    public static void addOrModByPackageId(Activity activity, String billNO, String requestPackageId, Boolean isTrue, boolean isByUser, AddOrModPackageListener listener) {
        new AsyncTask<Object, Void, OpenBillInfo>() {
            @Override
            protected OpenBillInfo doInBackground(Object... params) {
                if (OpenBillInfo.isQuickDishMockBill(billNO)) {
                    return OpenBillInfo.createFromQuickDishMockBillNo(billNO);
                } else {
                    BillInfo billInfo;
                    HttpResult<BillInfo> result = HttpAccess.loadBillInfoByBillNO(billNO);
                    // A failed request yields null rather than an exception.
                    billInfo = result.isSuccess() ? result.getData() : null;
                    return billInfo != null ? OpenBillInfo.create(billInfo) : null;
                }
            }

            @Override
            protected void onPostExecute(OpenBillInfo openBillInfo) {
                addOrModByPackageId(activity, openBillInfo, billNO, requestPackageId, isTrue, isByUser, listener);
            }
        }.execute();
    }

    /**
     * Needs a non-null openBillInfo, since the bill number is taken from it.
     */
    public static void addOrModByPackageId(final Activity activity, OpenBillInfo openBillInfo, final String requestPackageId, final Boolean isTrue, final boolean isByUser, final AddOrModPackageListener listener) {
        addOrModByPackageId(activity, openBillInfo, openBillInfo.getBillNO(), requestPackageId, isTrue, isByUser, listener);
    }

    /**
     * Reads the package's rows from the database in the background. On the main thread it checks
     * every dish, then picks one path: a direct add, the selection dialog, an add with the title
     * row, or a removal.
     */
    public static void addOrModByPackageId(final Activity activity, final OpenBillInfo openBillInfo, final String billNO, final String packageId, final Boolean isTrue, final boolean isByUser, final AddOrModPackageListener listener) {
        new AsyncTask<Object, Void, List<PackageDish>>() {
            @Override
            protected List<PackageDish> doInBackground(Object... params) {
                return DBInterface.readByWhere(PackageDish.class, "TCH=?", packageId);
            }

            @Override
            protected void onPostExecute(List<PackageDish> tcDishList) {
                final IOrderPackage packageInfo = IOrderPackage.loadPackage(packageId);

                if (tcDishList != null) {
                    for (PackageDish pd : tcDishList) {
                        // One missing or disabled dish aborts the whole operation with an alert,
                        // and the listener is not called.
                        Dish baseDish = pd.getDish();
                        if (baseDish == null) {
                            AlertUtil.alert(activity, "套餐：[" + packageInfo.getMC() + "]内菜品不存在或已停用,菜品号[" + pd.getCPH() + "]");
                            return;
                        }
                    }
                }
                /*完成后进行后续操作或者弹窗*/
                if (isTrue) {
                    Integer addPackageCount = getAddPackageCount(billNO, packageId);
                    //需要选择
                    boolean displayChooseDialog = hasCanChangeDish(tcDishList);
                    // A repeat add not made by the user reuses the rows unchanged, with no dialog
                    // and no title row inserted. Because isByUser is false, extra dishes do not
                    // break the match with the last add.
                    if (!isByUser && addPackageCount > 0) {
                        //不弹窗且套餐已添加过
                        addOrModToSelectList(null, tcDishList, openBillInfo, billNO, isTrue, false, listener);
                    } else {
                        // The dialog is needed when any row can be changed or has not been
                        // selected.
                        if (displayChooseDialog) {
                            new SelectTcDialog.Builder((ExActivity) activity, packageInfo)
                                    .setTag(new Object[]{openBillInfo, billNO, listener})
                                    .setCancelListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int which) {
                                            d.cancel();
                                            SelectTcDialog selectTcDialog = (SelectTcDialog) d;
                                            // The listener is read back from index 2 of the tag
                                            // array set on the builder.
                                            final AddOrModPackageListener handler = (AddOrModPackageListener) ((Object[]) selectTcDialog.getTag())[2];
                                            handler.onCancel();
                                        }
                                    })
                                    .setOnConfirmListener(new SelectTcDialog.onConfirmListener() {
                                        @Override
                                        public void onSelect(SelectTcDialog selectTcDialog, List selected) {
                                            // The tag array carries openBillInfo, billNO and
                                            // listener at indices 0 to 2. A confirmed selection is
                                            // passed on as a user choice, so any new non-title
                                            // dish forces fresh rows.
                                            Object[] objects = (Object[]) selectTcDialog.getTag();
                                            OpenBillInfo openBillInfo = (OpenBillInfo) objects[0];
                                            String billNO = (String) objects[1];
                                            final AddOrModPackageListener listener = (AddOrModPackageListener) objects[2];
                                            addOrModToSelectList(selectTcDialog, selected, openBillInfo, billNO, true, true, listener);
                                        }
                                    }).show();
                        } else {
                            //套餐主菜放到最前面
                            PackageDish packageTitleDish = IOrderPackage.getPackageTitleDish(packageInfo);
                            tcDishList.add(0, packageTitleDish);
                            addOrModToSelectList(null, tcDishList, openBillInfo, billNO, isTrue, false, listener);
                        }
                    }
                } else {
                    //移除
                    addOrModToSelectList(null, tcDishList, openBillInfo, billNO, isTrue, false, listener);
                }
            }

            /**
             * 判断是否存在可更换或未选择的套餐菜品
             */
            public boolean hasCanChangeDish(List<PackageDish> tcDishList) {
                // Returns true at the first row that has a non-empty CPZH, or an empty CPZH and is
                // not selected. It returns false only when every row has an empty CPZH and is
                // selected, and also for an empty list.
                for (PackageDish pd : tcDishList) {
                    String cpzh = pd.getCPZH();
                    //可更换的套餐菜品
                    if (StringUtil.isNotEmpty(cpzh)) {
                        return true;
                    } else {
                        //不可更换但是未选择
                        if (StringUtil.isEmpty(cpzh) && !pd.isSelected()) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }.execute();
    }

    /**
     * Removal shortcut: isTrue and isByUser are both false, so this always takes the synchronous
     * removal path once the rows have loaded.
     */
    public static void modPackageByID(Activity activity, String billNO, String packageId, AddOrModPackageListener listener) {
        addOrModByPackageId(activity, billNO, packageId, false, false, listener);
    }

    /**
     * Same removal as above, using the bill number held by openBillInfo.
     */
    public static void modPackageByID(Activity activity, OpenBillInfo openBillInfo, String packageId, AddOrModPackageListener listener) {
        addOrModByPackageId(activity, openBillInfo, packageId, false, false, listener);
    }

    /**
     * Clears every package counter of the bill by prefix match. The keys are collected first, and
     * a single editor applies all removals at once.
     */
    public static void removeTcCount(String billNO) {
        Map<String, ?> allKv = mSharedPreferences.getAll();
        String keyStart = getAddPackageKeyStart(billNO);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (String k : allKv.keySet()) {
            if (k != null && k.startsWith(keyStart)) {
                editor.remove(k);
            }
        }
        editor.apply();
    }


    /**
     * onDone fires after an add or removal has saved its rows. onCancel fires only when the
     * selection dialog is cancelled.
     */
    public interface AddOrModPackageListener {
        void onDone();

        void onCancel();
    }
}
