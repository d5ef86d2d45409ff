/*
 * Represents one ordered dish line: a database row, a Parcelable passed between Android
 * components, and a DishListItem for lists. Lines are usually built from a Dish by
 * convertFromDish, which uses a cached promotion price when there is one. getExDishNO computes a
 * content key once, on first use, as an MD5 of the identifying fields and caches it in ExDishNO.
 * Package lines carry the PackagesID of their title line. packDishCountStr works as a small stack
 * of counts, pushed by setPackDishCountStr and popped by getLastCount.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.core.utils.MD5Utils;
import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.handler.CachePromotionPrice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Table(ver = 6)
public class TakeDishInfo extends Dto implements DishListItem, Cloneable {

    /**
     * Cached content key. It is null until getExDishNO or setExDishNO fills it, and it is not
     * recomputed afterwards, so later field changes keep the old key.
     */
    @Column(canull = true, id = 10)
    public String ExDishNO;

    @Column(canull = true, id = 11)
    public String billNO;

    @Column(canull = true, id = 12)
    public String groupNO;

    @Column(canull = true, id = 13)
    public String dishNO;

    @Column(canull = true, id = 14)
    public String cookWay = "";

    /**
     * "1" marks a temporary dish, as isTempDish checks; the default "0" does not.
     */
    @Column(canull = true, id = 15)
    public String tmpDish = "0";

    @Column(canull = true, id = 16)
    public String weightUnit = "";

    @Column(canull = true, id = 17)
    public String unit = "";

    @Column(canull = true, id = 18)
    public String unitStr = "";

    @Column(canull = true, id = 19)
    public String name = "";

    @Column(canull = true, id = 20)
    public BigDecimal price = BigDecimal.ZERO;

    @Column(canull = true, id = 21)
    public String PackagesID = "";

    @Column(canull = true, id = 22)
    public Integer PackAddIndex = 0;

    @Column(id = 25)
    public String zs = "";

    /**
     * isNoPrintFlag tests for "2" and isWaitFlag tests for "1"; the default "0" matches neither.
     */
    @Column(id = 26)
    public String printFlag = "0";

    /**
     * Also backs getSelectedCount and setSelectedCount. It is not part of the content key.
     */
    @Column(id = 27)
    public BigDecimal count = BigDecimal.ZERO;

    @Column(canull = true, id = 28)
    public String PreOrderDetailID;

    @Column(canull = true, id = 24)
    public String PreOrderID;

    @Column(canull = true, id = 23)
    public String AssistRemark;

    @Column(canull = true, id = 29)
    public String inputNote = "";

    /**
     * Holds counts joined by "|", newest last, for example "2|3".
     */
    @Column(canull = true, id = 30)
    public String packDishCountStr = "";

    public String getDbId() {
        return String.valueOf(id);
    }

    public TakeDishInfo() {
    }

    /**
     * Computes the key on first use and stores it. Call setExDishNO(null) first to get a fresh key
     * after changing fields.
     */
    public String getExDishNO() {
        if (ExDishNO == null) {
            ExDishNO = createExDishNO(this);
        }
        return ExDishNO;
    }

    public String getNumberUnit() {
        return dishNO + unitStr;
    }

    public String getNumberUnitCookWay() {
        return dishNO + unitStr + cookWay;
    }

    /**
     * Collects the identifying fields, sorts them, joins them with "%" and hashes the result.
     * billNO and weightUnit are added when non-null even if empty, price is always added, and
     * count is left out, so lines that differ only in quantity share a key. Example: billNO "B1",
     * weightUnit "", dishNO "D7", tmpDish "0", price 12 and the other fields empty give "", "0",
     * "12", "B1", "D7" after sorting.
     */
    public static String createExDishNO(TakeDishInfo t) {
        final List<String> fields = new ArrayList<>();
        if (null != t.billNO) {
            fields.add(t.billNO);
        }
        if (null != t.weightUnit) {
            fields.add(t.weightUnit);
        }
        if (StringUtil.isNotEmpty(t.groupNO)) {
            fields.add(t.groupNO);
        }
        if (StringUtil.isNotEmpty(t.dishNO)) {
            fields.add(t.dishNO);
        }
        if (StringUtil.isNotEmpty(t.cookWay)) {
            fields.add(t.cookWay);
        }
        if (StringUtil.isNotEmpty(t.tmpDish)) {
            fields.add(t.tmpDish);
        }
        if (StringUtil.isNotEmpty(t.unit)) {
            fields.add(t.unit);
        }
        if (StringUtil.isNotEmpty(t.unitStr)) {
            fields.add(t.unitStr);
        }
        if (StringUtil.isNotEmpty(t.name)) {
            fields.add(t.name);
        }
        if (StringUtil.isNotEmpty(t.PackagesID)) {
            fields.add(t.PackagesID);
            // The index only counts alongside PackagesID, so it has no effect on lines outside a
            // package.
            fields.add(String.valueOf(t.PackAddIndex));
        }
        fields.add(String.valueOf(t.price));

        // 不合并辅助备注
        if (StringUtil.isNotEmpty(t.AssistRemark)) {
            fields.add(String.valueOf(t.AssistRemark));
        }

        if (StringUtil.isNotEmpty(t.PreOrderID)) {
            fields.add(String.valueOf(t.PreOrderID));
        }
        if (StringUtil.isNotEmpty(t.PreOrderDetailID)) {
            fields.add(String.valueOf(t.PreOrderDetailID));
        }

        // Sorting makes the key depend on the set of values, not on the order they were added.
        Collections.sort(fields);
        String str = StringUtil.join(fields, "%");
        return MD5Utils.MD5(str);
    }

    public void setExDishNO(String exDishNO) {
        this.ExDishNO = exDishNO;
    }

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    @Override
    public String getGroupNO() {
        return groupNO;
    }

    public void setGroupNO(String groupNO) {
        this.groupNO = groupNO;
    }

    @Override
    public String getDishNO() {
        return dishNO;
    }

    public void setDishNO(String dishNO) {
        this.dishNO = dishNO;
    }

    @Override
    public String getCookWay() {
        return cookWay;
    }

    public void setCookWay(String cookWay) {
        this.cookWay = cookWay;
    }

    @Override
    public String getTmpDish() {
        return tmpDish;
    }

    public void setTmpDish(String tmpDish) {
        this.tmpDish = tmpDish;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String getUnitStr() {
        return unitStr;
    }

    public void setUnitStr(String unitStr) {
        this.unitStr = unitStr;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getPackagesID() {
        return PackagesID;
    }

    public void setPackagesID(String packagesID) {
        PackagesID = packagesID;
    }

    public Integer getPackAddIndex() {
        return PackAddIndex;
    }

    public void setPackAddIndex(Integer packAddIndex) {
        PackAddIndex = packAddIndex;
    }

    public String getZs() {
        return zs;
    }

    public void setZs(String zs) {
        this.zs = zs;
    }

    public Boolean isNoPrintFlag() {
        return "2".equals(printFlag);
    }

    public Boolean isWaitFlag() {
        return "1".equals(printFlag);
    }

    public String getPrintFlag() {
        return printFlag;
    }

    public void setPrintFlag(String printFlag) {
        this.printFlag = printFlag;
    }

    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    /**
     * The dish number is the identity in lists, so every line of the same dish shares it;
     * getItemId gives the per-line key.
     */
    @Override
    public String getId() {
        return dishNO;
    }

    /**
     * Reads the field directly, so it is null until getExDishNO or setExDishNO has filled it.
     */
    @Override
    public String getItemId() {
        return ExDishNO;
    }

    /**
     * Resolves the department in two cache steps: groupNO gives a DishGroup, and that group's
     * department category gives a DepartmentGroup. A miss at either step returns null.
     */
    @Override
    public String getDeptName() {
        DishGroup group = DishGroupCache.get(groupNO);
        if (group == null) {
            return null;
        }
        DepartmentGroup dg = DepartmentGroupCache.get(group.getDeptCateNo());
        if (dg == null) {
            return null;
        }
        return dg.getName();
    }

    @Override
    public String getWeightUnit() {
        return weightUnit;
    }

    @Override
    public String getGroupId() {
        return groupNO;
    }

    public void setAssistRemark(String assistRemark) {
        this.AssistRemark = assistRemark;
    }

    public String getPreOrderID() {
        return PreOrderID;
    }

    public void setPreOrderID(String preOrderID) {
        PreOrderID = preOrderID;
    }

    public String getPreOrderDetailID() {
        return PreOrderDetailID;
    }

    public void setPreOrderDetailID(String preOrderDetailID) {
        PreOrderDetailID = preOrderDetailID;
    }

    @Override
    public boolean hasSpecificCookWay() {
        return StringUtil.isNotEmpty(cookWay);
    }

    @Override
    public boolean isTempDish() {
        return "1".equals(tmpDish);
    }

    @Override
    public boolean isHasMutiUnit() {
        return false;
    }

    @Override
    public boolean isPayByWeight() {
        return false;
    }

    /**
     * Android rebuilds instances through this public static CREATOR. Reading is left to
     * ParcelableUtil and must match writeToParcel.
     */
    public static final Parcelable.Creator<TakeDishInfo> CREATOR = new Parcelable.Creator<TakeDishInfo>() {

        @Override
        public TakeDishInfo[] newArray(int size) {
            return new TakeDishInfo[size];
        }

        @Override
        public TakeDishInfo createFromParcel(Parcel source) {
            return ParcelableUtil.readFromParcel(source, TakeDishInfo.class);
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, this);
    }

    /**
     * Makes a shallow clone, so the copy shares field references and keeps the same ExDishNO until
     * that is reset. The checked exception is rethrown unchecked.
     */
    public TakeDishInfo copy() {
        try {
            return (TakeDishInfo) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public static TakeDishInfo convertFromDish(Dish dish) {
        return convertFromDish(dish, null);
    }

    public static TakeDishInfo convertFromDish(Dish dish, String billNO) {
        return convertFromDish(dish, billNO, null);
    }

    /**
     * The price comes from CachePromotionPrice for the table, dish number and unit text, and falls
     * back to the dish's own price when that gives null. unit is fixed to "0", count starts at the
     * dish's minimum quantity, and billNO stays null when none is given. The key is not computed
     * here.
     */
    public static TakeDishInfo convertFromDish(Dish dish, String billNO, String tableNo) {
        final TakeDishInfo takeDishInfo = new TakeDishInfo();
        takeDishInfo.setName(dish.getName());
        takeDishInfo.setDishNO(dish.getDishNO());
        takeDishInfo.setGroupNO(dish.getGroupNO());
        final String unitStr = dish.getUnitStr();

        BigDecimal price = CachePromotionPrice.getPrice(
                tableNo,
                dish.getDishNO(),
                unitStr);

        if (price == null) {
            price = dish.getPrice();
        }

        takeDishInfo.setPrice(price);
        takeDishInfo.setWeightUnit(dish.getWeightUnit());
        takeDishInfo.setUnit("0");
        takeDishInfo.setUnitStr(unitStr);
        takeDishInfo.setTmpDish(dish.getTmpDish());
        takeDishInfo.setCount(dish.getMinQuantity());
        if (billNO != null) {
            takeDishInfo.setBillNO(billNO);
        }
        return takeDishInfo;
    }

    @Override
    public BigDecimal getSelectedCount() {
        return count;
    }

    @Override
    public void setSelectedCount(BigDecimal count) {
        this.count = count;
    }

    @Override
    public boolean canDiscount() {
        return false;
    }

    @Override
    public boolean isSigned() {
        return false;
    }

    @Override
    public BigDecimal vipPrice() {
        return null;
    }

    @Override
    public BigDecimal vipPrice2() {
        return null;
    }

    @Override
    public BigDecimal vipPrice3() {
        return null;
    }

    @Override
    public boolean isRecommend() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public String getDescription() {
        return "";
    }

    public void setInputNote(String inputNote) {
        this.inputNote = inputNote;
    }

    public String getInputNote() {
        return this.inputNote;
    }

    //===========================================
    // 套餐剩余数量
    //===========================================
    public void setPackDishCountStr(BigDecimal count) {
        // Pushes a count: the first is stored alone and later ones are appended after "|", so 2
        // then 3 gives "2|3".
        if (StringUtil.isEmpty(packDishCountStr)) {
            packDishCountStr = String.valueOf(count);
        } else {
            packDishCountStr = packDishCountStr + "|" + count;
        }
    }

    /**
     * Pops the newest count: with "2|3" it returns 3 and leaves "2". A single remaining value is
     * returned without being removed, so later calls keep returning it. With nothing stored, it
     * returns packCount.
     */
    public BigDecimal getLastCount(BigDecimal packCount) {
        if (StringUtil.isEmpty(packDishCountStr)) {
            return packCount;
        } else if (packDishCountStr.contains("|")) {
            int index = packDishCountStr.lastIndexOf("|");
            String countStr = packDishCountStr.substring(index + 1);
            packDishCountStr = packDishCountStr.substring(0, index);
            return new BigDecimal(countStr);
        } else {
            return new BigDecimal(packDishCountStr);
        }
    }

    /**
     * A line is its package's title when its dishNO equals its PackagesID; if either is empty the
     * result is false.
     */
    public boolean isPackageTitle(){
        if(!StringUtil.isEmpty(dishNO) && !StringUtil.isEmpty(PackagesID)){
            return dishNO.equals(PackagesID);
        }
        return false;
    }
}
