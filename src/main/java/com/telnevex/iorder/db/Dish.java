/*
 * Persisted dish record with up to three unit and price pairs, member and room prices per unit,
 * cook-way codes, a pricing mode and quantity rules. It is also exposed as a DishListItem and
 * passed between components as a Parcelable. Lookups go outward: findByBH delegates to
 * DishListDataHandler, getDeptName goes through DishGroupCache and then DepartmentGroupCache, and
 * getSpecificCookWayList resolves codes through DishCookWaysDao. Unit data comes from the JSON
 * DishUnits column, or is rebuilt from the flat UNIT and PRICE columns when that column is empty.
 * placeHolder and matchingRate have no @Column and hold in-memory state only.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.core.utils.ObjectUtils;
import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.handler.DishListDataHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Table(ver = 10)
public class Dish extends NDtoNTO implements DishListItem {

    @Column(id = 10, canull = true) public String _ID;
    @Column(id = 11, canull = true) public String NAME;
    @Column(id = 12, canull = true) public String GROUPID;
    @Column(id = 13, canull = true) public String WEIGHT_UNIT;
    @Column(id = 14, canull = true) public String UNIT;
    @Column(id = 15, canull = true) public BigDecimal PRICE;
    @Column(id = 16, canull = true) public String UNIT2;
    @Column(id = 17, canull = true) public BigDecimal PRICE2;
    @Column(id = 18, canull = true) public String UNIT3;
    @Column(id = 19, canull = true) public BigDecimal PRICE3;
    @Column(id = 20, canull = true) public String COOKWAY;
    /**
     * isPayByWeight tests for "1" and isPayByTimer tests for "2", so the default "0" makes both
     * false.
     */
    @Column(id = 21, canull = true) public String PAY_BY_WEIGHT = "0";//1按重量计价 2按时间计价
    @Column(id = 22, canull = true) public String SPELL;
    @Column(id = 23, canull = true) public String CANMODIFY;
    @Column(id = 24, canull = true) public String CALCTYPE;
    @Column(id = 25, canull = true) public String SERVICECHARGEFLAG;
    @Column(id = 26, canull = true) public BigDecimal SERVICECHARGE;
    @Column(id = 27, canull = true) public BigDecimal SERVICECHARGERATE;
    @Column(id = 28, canull = true) public String GK;
    /**
     * 会员价(折扣价)
     */
    @Column(id = 29, canull = true) public BigDecimal VIP_PRICE1;
    @Column(id = 30, canull = true) public BigDecimal VIP_PRICE2;
    @Column(id = 31, canull = true) public BigDecimal VIP_PRICE3;
    /**
     * 会员价(包房价)
     */
    @Column(id = 32, canull = true) public BigDecimal VIP_ROOM_PRICE1;
    @Column(id = 33, canull = true) public BigDecimal VIP_ROOM_PRICE2;
    @Column(id = 34, canull = true) public BigDecimal VIP_ROOM_PRICE3;
    // 描述
    @Column(id = 35, canull = true) public String DESCRIPTION;
    // 英文名称
    @Column(id = 36, canull = true) public String EN_NAME;
    // 起点份量
    @Column(id = 37, canull = true) public BigDecimal MIN_QUANTITY;
    // 加份数量倍数值
    @Column(id = 38, canull = true) public BigDecimal QUANTITY_OF_CHANGE;
    @Column(id = 39, canull = true) public Integer FOR_DISPLAY;
    // 菜品真实热度值
    @Column(id = 40, canull = true) public Integer POPULARITY;
    // 菜品真实辣度值
    @Column(id = 41, canull = true) public Integer SPICY;

    /**
     * Stored as JSON. When it is null or empty, getDishUnits builds the list from the UNIT and
     * PRICE columns instead.
     */
    @Column(id = 42, canull = true, type = "json") public List<DishUnit> DishUnits;

    public Dish() {
    }

    /**
     * Not a column; callers set and read it in memory, and it defaults to false.
     */
    private boolean placeHolder = false;

    public void setPlaceHolder(boolean flag) {
        this.placeHolder = flag;
    }

    public boolean isPlaceHolder() {
        return placeHolder;
    }

    /**
     * Not a column; callers set and read it in memory, and it defaults to 0.
     */
    private float matchingRate = 0;

    public void setMatchingRate(float rate) {
        this.matchingRate = rate;
    }

    public float getMatchingRate() {
        return matchingRate;
    }

    public String getId() {
        return _ID;
    }

    public String getItemId() {
        return _ID;
    }

    public String getDeptName() {
        // Returns null if either the dish group or its department group is not found.
        DishGroup group = DishGroupCache.get(GROUPID);
        if (group == null) {
            return null;
        }
        DepartmentGroup departmentGroup = DepartmentGroupCache.get(group.getDeptCateNo());
        if (departmentGroup == null) {
            return null;
        }
        return departmentGroup.getName();
    }

    public String getName() {
        // Substitutes the literal text "NULL" when NAME is missing.
        return NAME == null ? "NULL" : NAME;
    }

    public String getGroupId() {
        return GROUPID;
    }

    public String getWeightUnit() {
        return WEIGHT_UNIT;
    }

    public String getUnitStr() {
        return UNIT;
    }

    public BigDecimal getPrice() {
        return PRICE;
    }

    public String getUnit2() {
        return UNIT2;
    }

    public BigDecimal getPrice2() {
        return PRICE2;
    }

    public String getUnit3() {
        return UNIT3;
    }

    public BigDecimal getPrice3() {
        return PRICE3;
    }

    public String getCookWay() {
        return COOKWAY;
    }

    public String getPayByWeight() {
        return PAY_BY_WEIGHT;
    }

    public String getSpell() {
        return SPELL;
    }

    public String getCanModify() {
        return CANMODIFY;
    }

    public String getCalcType() {
        return CALCTYPE;
    }

    public String getServiceChargeFlag() {
        return SERVICECHARGEFLAG;
    }

    public BigDecimal getServiceCharge() {
        return SERVICECHARGE;
    }

    public BigDecimal getServiceChargeRate() {
        return SERVICECHARGERATE;
    }

    public String getGk() {
        return GK;
    }

    public boolean hasMultiUnit() {
        // True whenever UNIT2 or UNIT3 is set, even if UNIT is empty. By contrast, isHasMutiUnit
        // needs at least two of the three units.
        return StringUtil.isNotEmpty(UNIT2) || StringUtil.isNotEmpty(UNIT3);
    }

    public boolean hasSpecificCookWay() {
        return StringUtil.isNotEmpty(COOKWAY);
    }

    public String getTmpDish() {
        // Returns the raw CANMODIFY value; isTempDish tests the same field for "1".
        return CANMODIFY;
    }

    public Integer getCount() {
        // Always 0 for a catalog dish.
        return 0;
    }

    public boolean isTempDish() {
        return "1".equals(CANMODIFY);
    }

    public boolean isHasMutiUnit() {
        // True when at least two of UNIT, UNIT2 and UNIT3 are non-empty. For example, UNIT empty,
        // UNIT2 "kg" and UNIT3 empty gives false here but true from hasMultiUnit.
        return StringUtil.isNotEmpty(getUnitStr()) && StringUtil.isNotEmpty(getUnit2())
                || StringUtil.isNotEmpty(getUnitStr()) && StringUtil.isNotEmpty(getUnit3())
                || StringUtil.isNotEmpty(getUnit2()) && StringUtil.isNotEmpty(getUnit3());
    }

    public String getDishNO() {
        return _ID;
    }

    public String getGroupNO() {
        return getGroupId();
    }

    public boolean isPayByWeight() {
        return "1".equals(PAY_BY_WEIGHT);
    }

    public boolean isPayByTimer() {
        return "2".equals(PAY_BY_WEIGHT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing goes through ParcelableUtil.writeToParcel and CREATOR reads through
        // ParcelableUtil.readFromParcel with Dish.class, so the two must stay symmetric for a Dish
        // to survive a Parcel round trip.
        ParcelableUtil.writeToParcel(dest, this);
    }

    public static final Parcelable.Creator<Dish> CREATOR = new Parcelable.Creator<Dish>() {
        public Dish createFromParcel(Parcel source) {
            return ParcelableUtil.readFromParcel(source, Dish.class);
        }

        public Dish[] newArray(int size) {
            return new Dish[size];
        }
    };

    /**
     * Reads COOKWAY as consecutive three-character numeric codes, looks each one up in
     * DishCookWaysDao and skips codes that are not found. Parsing stops at the first short or
     * non-numeric chunk. For example, "001002x" yields codes 001 and 002 and then stops at "x".
     */
    public List<CookWay> getSpecificCookWayList() {

        String cookWayList = getCookWay();

        List<CookWay> cookWayItems = new ArrayList<CookWay>();

        for (int i = 0; i < cookWayList.length(); i = i + 3) {
            String cookWayNO = null;
            try {
                // substring throws when fewer than three characters remain, which ends the scan.
                cookWayNO = cookWayList.substring(i, 3 + i);
            } catch (StringIndexOutOfBoundsException e) {
                // 如果不足3位，也直接跳出循环
                return cookWayItems;
            }

            try {
                // Only checks that the chunk parses as an integer; the lookup still uses the
                // original string with its leading zeros.
                Integer.valueOf(cookWayNO);
            } catch (NumberFormatException e) {
                // 如果不是数字，直接跳出循环
                return cookWayItems;
            }
            CookWay cookWayItem = DishCookWaysDao.getCookWayItem(cookWayNO);

            if (cookWayItem != null) {
                cookWayItems.add(cookWayItem);
            }
        }
        return cookWayItems;
    }

    public String getUnit() {
        // Constant "0", whatever unit fields are set.
        return "0";
    }

    /**
     * Each code in the set maps to whatever findByBH returns for it, giving one entry per code.
     */
    public static Map<String, Dish> findByBHSet(Set<String> bhSet) {
        Map<String, Dish> map = new HashMap<String, Dish>();
        for (String bh : bhSet) {
            map.put(bh, findByBH(bh));
        }
        return map;
    }

    public static Dish findByBH(String dishNO) {
        return DishListDataHandler.findDishByBH(dishNO);
    }

    public String getUnitIndex(String unit) {
        // Maps a unit name to slot "0", "1" or "2" by checking UNIT, UNIT2 and UNIT3 in that
        // order. The first match wins, and a null or unknown unit gives null.
        if (unit == null) {
            return null;
        } else if (unit.equals(UNIT)) {
            return "0";
        } else if (unit.equals(UNIT2)) {
            return "1";
        } else if (unit.equals(UNIT3)) {
            return "2";
        }
        return null;
    }

    public boolean isGk() {
        return "1".equals(GK);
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
    public void setSelectedCount(BigDecimal count) {
        // Dish is not a selectable entry, so both selected-count methods throw RuntimeException.
        throw new RuntimeException("can not call this method.");
    }

    @Override
    public BigDecimal getSelectedCount() {
        throw new RuntimeException("can not call this method.");
    }

    public BigDecimal vipPrice() {
        return VIP_PRICE1;
    }

    public BigDecimal vipPrice2() {
        return VIP_PRICE2;
    }

    public BigDecimal vipPrice3() {
        return VIP_PRICE3;
    }

    @Override
    public boolean isRecommend() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    public static boolean isSpecDish(String dishId) {
        // A special dish is one whose id starts with "0000"; a null id is never special.
        return dishId != null && dishId.startsWith("0000");
    }

    public boolean isSpecDish() {
        return isSpecDish(_ID);
    }

    public boolean hasVipPrice() {
        // Checks only the member price of the first unit.
        return VIP_PRICE1 != null;
    }

    public BigDecimal getVipPrice() {
        return VIP_PRICE1;
    }

    public String getDescription() {
        // A null or empty description becomes "", so callers can display it directly.
        if (StringUtil.isEmpty(DESCRIPTION)) {
            return "";
        }
        return DESCRIPTION;
    }

    public String getEnName() {
        return EN_NAME;
    }

    public String getUnit1PriceStr() {
        return getUnitPriceStr(PRICE, VIP_PRICE1, UNIT);
    }

    public String getUnit2PriceStr() {
        return getUnitPriceStr(PRICE2, VIP_PRICE2, UNIT2);
    }

    public String getUnit3PriceStr() {
        return getUnitPriceStr(PRICE3, VIP_PRICE3, UNIT3);
    }

    /**
     * Builds "price/unit" and, when a member price exists, appends the member section for the same
     * unit. For example, price 38, member price 30 and unit u give toRMB(38)/u followed by the
     * member label and toRMB(30)/u. A missing price shows as zero, and an empty unit returns "".
     */
    private String getUnitPriceStr(BigDecimal price, BigDecimal vipPrice, String unit) {
        if (StringUtil.isEmpty(unit)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(BigDecimalDisplay.toRMB(price == null ? BigDecimal.ZERO : price));
        builder.append("/").append(unit);
        if (vipPrice != null) {
            builder.append("   [会员价]").append(BigDecimalDisplay.toRMB(vipPrice)).append("/").append(unit);
        }
        return builder.toString();
    }

    public BigDecimal getMinQuantity() {
        // Null or zero falls back to 1. compareTo ignores scale, so a stored 0.00 also becomes 1.
        if (MIN_QUANTITY == null || MIN_QUANTITY.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ONE;
        }
        return MIN_QUANTITY;
    }

    public BigDecimal getChangeQuantity() {
        // Same rule as getMinQuantity: null or zero becomes 1, so the step is never zero.
        if (QUANTITY_OF_CHANGE == null || QUANTITY_OF_CHANGE.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ONE;
        }
        return QUANTITY_OF_CHANGE;
    }

    public DishUnit getDishUnit(String unit) {
        // Searches only the stored JSON list, not the fallback that getDishUnits builds, so a dish
        // without DishUnits returns null here.
        if (DishUnits == null || DishUnits.isEmpty()) {
            return null;
        }
        for (DishUnit item : DishUnits) {
            if (ObjectUtils.equals(item.DishUnit, unit)) {
                return item;
            }
        }
        return null;
    }

    public List<DishUnit> getDishUnits() {
        if (DishUnits == null || DishUnits.isEmpty()) {
            // The fallback list is built fresh on each call and is not stored back into DishUnits.
            return fetchDishUnits();
        }
        return DishUnits;
    }

    private List<DishUnit> fetchDishUnits() {
        // Adds one DishUnit per non-empty unit column, in the order UNIT, UNIT2, UNIT3, each with
        // its matching price, member price and room price.
        List<DishUnit> lst = new ArrayList<DishUnit>();
        if  (StringUtil.isNotEmpty(UNIT)) {
            lst.add(createDishUnit(UNIT, PRICE, VIP_PRICE1, VIP_ROOM_PRICE1));
        }

        if  (StringUtil.isNotEmpty(UNIT2)) {
            lst.add(createDishUnit(UNIT2, PRICE2, VIP_PRICE2, VIP_ROOM_PRICE2));
        }

        if  (StringUtil.isNotEmpty(UNIT3)) {
            lst.add(createDishUnit(UNIT3, PRICE3, VIP_PRICE3, VIP_ROOM_PRICE3));
        }

        return lst;
    }

    private DishUnit createDishUnit(String unit, BigDecimal price, BigDecimal vipPrice, BigDecimal vipRoomPrice) {
        DishUnit dishUnit = new DishUnit();
        dishUnit.setDishNumber(_ID);
        dishUnit.setDishUnit(unit);
        dishUnit.setPrice(price);
        dishUnit.setVipPrice(vipPrice);
        dishUnit.setRoomVipPrice(vipRoomPrice);
        return dishUnit;
    }

    public enum GKOption {
        SHOW, HIDE, ALL
    }
}
