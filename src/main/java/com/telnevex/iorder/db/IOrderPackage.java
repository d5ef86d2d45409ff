/*
 * Represents a set-meal package stored as a database table, fills in its price totals from its
 * PackageDish rows, and keeps a static cache that groups packages by category for the menu.
 * updateAllTotalPrice rewrites YJ, TCZJ and HYJ for each stored package in one transaction.
 * initGroup fills two static maps together: category to packages, and group number to DishGroup.
 * Readers call initGroup or check mGroups first, so the cache is built on first use. clearCache
 * drops both maps so the next read rebuilds them from the database.
 */
package com.telnevex.iorder.db;

import android.database.Cursor;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.Database;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.utils.UtilPackage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Table(ver=7)
/**
 * 一菜一格里面的套餐对象
 */
public class IOrderPackage extends NDtoNTO {
    /**
     * Category (TCLB) to its packages, in database read order; null until initGroup runs and again
     * after clearCache.
     */
    private static Map<String, List<IOrderPackage>> mPackageGroupMap;
    /**
     * Group number ("TC|" plus category) to DishGroup; whether this is null is the flag initGroup
     * checks to decide if the cache must be built.
     */
    private static Map<String, DishGroup> mGroups;
    @Column(id = 10, canull = true)
    public String BH;//编号
    @Column(id = 11, canull = true)
    public String MC;//名称
    @Column(id = 12, canull = true)
    public BigDecimal YJ;//原价
    @Column(id = 13, canull = true)
    public BigDecimal TCZJ;//套餐总计（商品详情保存使用）
    @Column(id = 14, canull = true)
    public BigDecimal RS = BigDecimal.ZERO;//人数
    @Column(id = 15, canull = true)
    public String TCLB;//套餐类别
    @Column(id = 16, canull = true)
    public String MS;//描述
    @Column(id = 17, canull = true)
    public String GDJE;//固定价格 1
    @Column(id = 18, canull = true)
    public String GK;//餐品分发 1 为开 0为关
    /**
     * 会员价
     */
    @Column(id=19,canull = true)
    public BigDecimal HYJ;

    /**
     * True only when GDJE is exactly "1"; null or empty gives false.
     */
    public boolean isGDJE() {
        if (StringUtil.isEmpty(GDJE)) {
            return false;
        }
        return "1".equals(GDJE);
    }

    public String getBH() {
        return BH;
    }

    public String getMC() {
        return MC;
    }

    /**
     * Returns zero instead of null so callers can do arithmetic without a null check.
     */
    public BigDecimal getYJ() {
        return YJ != null ? YJ : BigDecimal.ZERO;
    }

    public BigDecimal getRS() {
        return RS;
    }

    public String getTCLB() {
        return TCLB;
    }

    public String getMS() {
        return MS;
    }

    public BigDecimal getTCZJ() {
        return TCZJ != null ? TCZJ : BigDecimal.ZERO;
    }

    public BigDecimal getHYJ() {
        return HYJ;
    }

    /**
     * For each package, sums only the selected rows (XZBZ "1") of PackageDish whose TCH equals its
     * BH. TCZJ is the sum of SL×JG, YJ is the sum of SL×the dish's own unit price, and HYJ is the
     * sum of SL×member price. Example: selected rows (SL 2, JG 5, HYJ 4) and (SL 1, JG 3, HYJ
     * empty) give TCZJ 13 and HYJ null.
     */
    public static void updateAllTotalPrice() {
        List<IOrderPackage> all = DBInterface.readAll(IOrderPackage.class);
        if (all == null) {
            return;
        }
        Database db = DBInterface.openWritableDatabase();
        try {
            db.beginTransaction();
            // The loop reads columns by position 0–5, so the select list order must match the
            // getString indexes below.
            String SQL = "select p.XZBZ,p.CPH,p.SL,p.JG,p.HYJ,p.DW from PackageDish as p where p.TCH=?";
            for (IOrderPackage pack : all) {
                Cursor cursor = DBInterface.rawQuery(SQL, new String[]{pack.getBH()});
                BigDecimal sumPrice = BigDecimal.ZERO;
                BigDecimal orgSumPrice = BigDecimal.ZERO;
                // Starts as null rather than zero so a package whose rows have no member price
                // saves HYJ as null.
                BigDecimal vipSumPrice = null;
                boolean selectedHaveEmptyHyj = false;
                try {
                while (cursor.moveToNext()) {
                    String selectText = cursor.getString(0);
                    if ("1".equals(selectText)) {
                        String dishNo = cursor.getString(1);
                        // SL and JG must be numeric text. A parse exception leaves the method
                        // before setTransactionSuccessful, so none of the updates are marked
                        // successful.
                        BigDecimal count = new BigDecimal(cursor.getString(2));
                        BigDecimal price = new BigDecimal(cursor.getString(3));
                        String hyj = cursor.getString(4);
                        String dw = cursor.getString(5);
                        if (StringUtil.isEmpty(hyj)) selectedHaveEmptyHyj = true;
                        //计算会员价
                        if (StringUtil.isNotEmpty(hyj)) {
                            BigDecimal hyjPrice = new BigDecimal(hyj);
                            if (vipSumPrice == null) vipSumPrice = BigDecimal.ZERO;
                            vipSumPrice = vipSumPrice.add(count.multiply(hyjPrice));
                        }
                        sumPrice = sumPrice.add(count.multiply(price));

                        Dish checkedDish = DishCache.get(dishNo);
                        // A dish missing from DishCache still counts toward TCZJ and HYJ but adds
                        // nothing to YJ.
                        if (checkedDish == null) continue;
                        DishUnit unit = checkedDish.getDishUnit(dw);
                        BigDecimal orgDishPrice;
                        // The price of the row's unit (DW) takes precedence over the dish's base
                        // price, and zero is used when neither is set.
                        if (unit != null && unit.Price != null) {
                            orgDishPrice = unit.Price;
                        } else {
                            orgDishPrice = checkedDish.getPrice();
                            if (orgDishPrice == null) orgDishPrice = BigDecimal.ZERO;
                        }
                        orgSumPrice = orgSumPrice.add(count.multiply(orgDishPrice));
                    }
                }
                } finally {
                    cursor.close();
                }
                // One selected row without a member price makes the whole member total unknown,
                // even if other rows had one.
                if (selectedHaveEmptyHyj) vipSumPrice = null;
                pack.TCZJ = sumPrice;
                pack.YJ = orgSumPrice;
                pack.HYJ = vipSumPrice;
                String hyjForSave = vipSumPrice == null ? null : vipSumPrice.toString();
                // Writes through the same db handle so the update is part of the open transaction.
                // HYJ is stored as null when there is no member total.
                DBInterface.updateByWhere(db, IOrderPackage.class, "YJ=?,TCZJ=?,HYJ=?", "BH=?", pack.YJ.toString(), pack.TCZJ.toString(), hyjForSave, String.valueOf(pack.BH));
            }
            DBInterface.checkAndCreateTable(db, PackageDish.class);
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    public static boolean hasPackage() {
        int packageSize = DBInterface.getRowCount(IOrderPackage.class);
        return packageSize > 0;
    }

    /**
     * Does nothing once mGroups exists. Otherwise it reads every package, gives an empty category
     * the default "套餐", and buckets packages by category. It then creates one DishGroup per
     * category with number "TC|" plus the name, so category "午市" becomes "TC|午市".
     */
    public static void initGroup() {
        if (null == mGroups) {
            mPackageGroupMap = new HashMap<String, List<IOrderPackage>>(8);
            List<IOrderPackage> imgPackges = DBInterface.readBySQL(IOrderPackage.class, "SELECT * from IOrderPackage");
            for (IOrderPackage pkg : imgPackges) {
                setDefaultTCLB(pkg);
                List<IOrderPackage> pkgss = mPackageGroupMap.get(pkg.getTCLB());
                if (null == pkgss) {
                    pkgss = new ArrayList<IOrderPackage>();
                    mPackageGroupMap.put(pkg.getTCLB(), pkgss);
                }
                pkgss.add(pkg);
            }
            // mGroups is assigned only after all packages are bucketed, so a failure part-way
            // leaves it null and the next call starts over.
            mGroups = new HashMap<String, DishGroup>(8);
            Set<String> mGroupsNames = mPackageGroupMap.keySet();
            for (String groupName : mGroupsNames) {
                String bh = createGroupName(groupName);
                DishGroup group = new DishGroup(bh, groupName, "1", true);
                mGroups.put(bh, group);
            }

        }
    }

    private static String createGroupName(String groupName) {
        return TC_GROUP_NO + groupName;
    }

    private static void setDefaultTCLB(IOrderPackage pkg) {
        if (StringUtil.isEmpty(pkg.TCLB)) {
            pkg.TCLB = "套餐";
        }
    }

    /**
     * Call this after the package table changes; the next getter rebuilds both maps from the
     * database.
     */
    public static void clearCache() {
        mPackageGroupMap = null;
        mGroups = null;
    }

    public static List<DishGroup> getPackageGroups() {
        if (null == mGroups) {
            initGroup();
        }
        List<DishGroup> groups = new ArrayList<DishGroup>(mGroups.values());
        sorGroups(groups);
        return groups;
    }

    /**
     * Every package group number starts with "TC|", so this string order is effectively ordering
     * by category name.
     */
    public static void sorGroups(List<DishGroup> groups) {
        Collections.sort(groups, new Comparator<DishGroup>() {
            @Override
            public int compare(DishGroup lhs, DishGroup rhs) {
                String lBh = lhs.getBh();
                String rBh = rhs.getBh();
                return lBh.compareTo(rBh);
            }
        });
    }

    public static DishGroup getGroup(String bh) {
        if (null == mGroups) {
            initGroup();
        }
        return mGroups.get(bh);
    }

    public static DishGroup getGroupByTCLB(String TCLB) {
        return getGroup(createGroupName(TCLB));
    }

    /**
     * Returns the number of distinct categories, counting packages whose empty category was
     * replaced by the default.
     */
    public static int packageGroupSize() {
        initGroup();
        Set<String> groupNameSet = mPackageGroupMap.keySet();
        return groupNameSet.size();
    }

    public static final String TC_GROUP_NO = "TC|";

    /**
     * Strips "TC|" to get the category. A number without the prefix looks up the empty category.
     * When UtilPackage.isCpff() is true, only packages whose isGK() is true are returned, in a new
     * list. Otherwise the cached list itself is returned, so changing it changes the cache.
     */
    public static List<IOrderPackage> getPackageList(String groupNO) {
        initGroup();
        String tCLB = "";
        if(groupNO.contains(TC_GROUP_NO)){
            tCLB = groupNO.replace(TC_GROUP_NO, "");
        }
        ArrayList<IOrderPackage> orderPackages = new ArrayList<IOrderPackage>();
        List<IOrderPackage> packages = mPackageGroupMap.get(tCLB);
        if (null == packages || packages.isEmpty()) {
            return orderPackages;
        } else {
            if (UtilPackage.isCpff()) {
                for (IOrderPackage pkg : packages) {
                    if (pkg.isGK()) {
                        orderPackages.add(pkg);
                    }
                }
                return orderPackages;
            } else
                return packages;
        }

    }

    public static boolean isPackageGroup(String groupNO) {
        return groupNO != null && groupNO.startsWith(TC_GROUP_NO);
    }

    /**
     * An empty GK counts as on; any value other than "1" counts as off.
     */
    public boolean isGK() {
        if (StringUtil.isEmpty(GK)) return true;
        return "1".equals(GK);
    }


    /**
     * Matches on the _ID column and returns the first match, or null for an empty number or no
     * match.
     */
    private static Dish findDishByBh(String dishBh) {
        if(StringUtil.isEmpty(dishBh)){
            return null;
        }
        List<Dish> sameDishList = DBInterface.readByWhere(Dish.class, "_ID=?", dishBh);
        if (sameDishList.isEmpty()) {
            return null;
        } else{
            return sameDishList.get(0);
        }
    }

    /**
     * 加载套餐对象
     */
    public static IOrderPackage loadPackage(String packageId) {
        // Returns the first package with this BH, with the default category applied so
        // getGroupByTCLB can find its group; returns null when none match.
        List<IOrderPackage> packageList = DBInterface.readByWhere(IOrderPackage.class, "BH = ?", packageId);
        if (!packageList.isEmpty()){
            IOrderPackage iOrderPackage = packageList.get(0);
            setDefaultTCLB(iOrderPackage);
            return iOrderPackage;
        }
        return null;
    }

    private Boolean canShow;

    /**
     * 创建套餐的抬头
     */
    public static TakeDishInfo createTakeDishInfo(IOrderPackage iOrderPackage){

        // Builds the header entry that heads a package in an order: price zero, count one, unit
        // "套" from the title dish, and dish and package IDs both set to BH. The package's category
        // must already be a cached group, because group.getBh() is called directly.
        PackageDish titleDish = IOrderPackage.getPackageTitleDish(iOrderPackage);
        TakeDishInfo takeDishInfo = new TakeDishInfo();
        takeDishInfo.setName(iOrderPackage.getMC());
        takeDishInfo.setDishNO(iOrderPackage.getBH());
        DishGroup group = IOrderPackage.getGroupByTCLB(iOrderPackage.getTCLB());
        takeDishInfo.setGroupNO(group.getBh());
        takeDishInfo.setPrice(BigDecimal.ZERO);
        takeDishInfo.setUnit("0");
        takeDishInfo.setUnitStr(titleDish.getDW());
        takeDishInfo.setTmpDish("0");
        takeDishInfo.setCount(BigDecimal.ONE);
        takeDishInfo.setPackDishCountStr(BigDecimal.ONE);
        takeDishInfo.setPackagesID(iOrderPackage.getBH());
        return takeDishInfo;
    }

    /**
     * 套餐标题 商品对象
     */
    public static PackageDish getPackageTitleDish(IOrderPackage iOrderPackage) {
        // The title row uses the package's BH as both package number and dish number, with
        // quantity one and unit "套".
        PackageDish packageTitle = new PackageDish();
        packageTitle.setSL(BigDecimal.ONE);
        packageTitle.setTCH(iOrderPackage.BH);
        packageTitle.setCPH(iOrderPackage.BH);
        packageTitle.setDW("套");
        packageTitle.setPackageTitle(true);
        return packageTitle;
    }

}
