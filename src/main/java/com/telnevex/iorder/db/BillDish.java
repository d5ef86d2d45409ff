/*
 * Read-only view of one dish line on an existing bill, filled from a server response and shown
 * through the DishListItem interface. Public fields hold the raw values, and the interface methods
 * map them: name to ZWCM, price to SJDJ, id to CPH, item id to BH, count to DCS. The remaining
 * interface methods return constants, while the unit and count setters throw, so callers cannot
 * edit a line. ZT holds a state from 0 to 3 that getZTStr, canSign, signed and isSigned read or
 * write. Parceling goes through ParcelableUtil.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.ui.adapter.DishListItem;

import java.math.BigDecimal;

public class BillDish implements NTO, DishListItem {
    /**
     * ZT value meaning the dish is signed off.
     */
    public static final int ZT_SIGN_DISH = 3;
    public String BH;
    public Integer ZT;
    public BigDecimal SJDJ;
    public String ZWCM;//中文长名
    public BigDecimal DCS;
    public BigDecimal TCS;// 订单退菜功能
    public BigDecimal SCS;// 订单桌台转台功能
    public String LXBH;
    public String BMLBMC;
    public String DCSJ;
    public String ZZBJ;
    public String ZDH;

    public OpenUser open_user;
    public String openUserId;
    public String CPH;
    public String HXZ = "0";
    public String QRLSC = "";
    public String DW;
    public String CZYM;
    public String ZLYSRF;// 是否准备要上
    public String YQ;// 口味要求

    public String KHYQ;// 客户要求
    public String TCH;
    public BigDecimal YDCJ;// 盐带出价
    public String BZ;

    public BillDish() {
    }

    /**
     * Keeps both the open user object and its id; getOpenUserId prefers the object's id when the
     * object is present.
     */
    public BillDish(OpenUser open_user, String openUserId, String dcsj, String czym) {
        this.open_user = open_user;
        this.openUserId = openUserId;
        this.DCSJ = dcsj;
        this.CZYM = czym;
    }

    /**
     * Returns open_user.getOpenId() when open_user is set and the stored openUserId otherwise, so
     * the object wins if the two differ.
     */
    public String getOpenUserId() {
        if (open_user != null) return open_user.getOpenId();
        return openUserId;
    }

    public OpenUser getOpenUser() {
        return open_user;
    }

    public String getZDH() {
        return ZDH;
    }

    public String getBH() {
        return BH;
    }

    public BigDecimal getDCS() {
        return DCS;
    }

    public BigDecimal getTCS() {
        return TCS;
    }

    public BigDecimal getSCS() {
        return SCS;
    }

    public String getDW() {
        return DW;
    }

    public String getCPH() {
        return CPH;
    }

    public String getLXBH() {
        return LXBH;
    }

    public String getZWCM() {
        return ZWCM;
    }

    //是否准备要上
    public String getZLYSRF() {
        return ZLYSRF;
    }

    public String getBMLBMC() {
        return BMLBMC;
    }

    /**
     * True only for the exact string "1"; null or any other value gives false.
     */
    public Boolean isZLYSRF() {
        return "1".equals(ZLYSRF);
    }

    public Integer getZT() {
        return ZT;
    }

    /**
     * Maps 0 to 3 to the labels for waiting, made, served and signed off; any other number gives
     * an empty string.
     */
    public String getZTStr() {
        switch (ZT) {
            case 0:
                return "待制作";
            case 1:
                return "已制作";
            case 2:
                return "已上菜";
            case 3:
                return "已勾挑";
            default:
                return "";
        }
    }

    /**
     * 待制作、已制作、已上菜的菜品才能勾挑
     */
    public boolean canSign() {
        // A null ZT returns false before any unboxing. State 3 (signed off) and unknown values are
        // excluded, so a dish cannot be signed twice.
        return ZT != null && (ZT == 0 || 1 == ZT || 2 == ZT);
    }

    public String getYQ() {
        return YQ;
    }

    public String getKHYQ() {
        return KHYQ;
    }

    public String getTCH() {
        return TCH;
    }

    public BigDecimal getYDCJ() {
        return YDCJ;
    }

    public BigDecimal getSJDJ() {
        return SJDJ;
    }

    public String getBZ() {
        return BZ;
    }

    public String getDCSJ() {
        return DCSJ;
    }

    public String getCZYM() {
        return CZYM;
    }

    public String getZZBJ() {
        return ZZBJ;
    }

    public String getHXZ() {
        return HXZ;
    }

    /**
     * Both codes must match exactly. For example, LXBH "00" with CPH "00001" is true, while CPH
     * "00002" is false.
     */
    public Boolean isSpecPayByTimerBillDish() {
        return "00".equals(LXBH) && "00001".equals(CPH);
    }

    /**
     * True when the ordered count is zero in value or the group code is "00". compareTo ignores
     * scale, so a DCS of 0.00 also counts as zero.
     */
    public boolean isCookWay() {
        return getDCS().compareTo(BigDecimal.ZERO) == 0 || "00".equals(getLXBH());
    }

    /**
     * Prefix test, so CPH "00001" and "00009" both qualify, while "10000" or null do not.
     */
    public Boolean isSpecDish() {
        return CPH != null && CPH.startsWith("0000");
    }

    /**
     * Only changes the local state to 3; nothing is sent anywhere from here.
     */
    public void signed() {
        ZT = ZT_SIGN_DISH;
    }

    @Override
    public boolean isSigned() {
        return ZT_SIGN_DISH == ZT.intValue();
    }

    @Override
    public boolean canDiscount() {
        return false;
    }

    @Override
    public String getName() {
        return ZWCM;
    }

    @Override
    public BigDecimal getPrice() {
        return SJDJ;
    }

    /**
     * Always throws; the unit text is available from getUnitStr instead.
     */
    @Override
    public String getUnit() {
        throw new RuntimeException("can not call this method");
    }

    @Override
    public String getUnitStr() {
        return DW;
    }

    @Override
    public String getId() {
        return CPH;
    }

    @Override
    public String getItemId() {
        return BH;
    }

    @Override
    public String getDeptName() {
        return BMLBMC;
    }

    @Override
    public String getGroupId() {
        return LXBH;
    }

    /**
     * Always throws; bill lines never report weight pricing, since isPayByWeight is false.
     */
    @Override
    public String getWeightUnit() {
        throw new RuntimeException("can not call this method");
    }

    @Override
    public boolean hasSpecificCookWay() {
        //永远没有特殊做法
        return false;
    }

    @Override
    public String getTmpDish() {
        return "0";
    }

    /**
     * 是否是临时菜品
     */
    @Override
    public boolean isTempDish() {
        return false;
    }

    @Override
    public boolean isHasMutiUnit() {
        return false;
    }

    @Override
    public boolean isPayByWeight() {
        return false;
    }

    @Override
    public String getDishNO() {
        return CPH;
    }

    @Override
    public String getGroupNO() {
        return LXBH;
    }

    /**
     * The count is fixed by the bill, so any attempt to change it throws; getSelectedCount reads
     * DCS.
     */
    @Override
    public void setSelectedCount(BigDecimal selectedCount) {
        throw new RuntimeException("can not modify select count");
    }

    @Override
    public BigDecimal getSelectedCount() {
        return DCS;
    }

    /**
     * Reports the customer requirement text as the cook way, even though hasSpecificCookWay
     * returns false.
     */
    @Override
    public String getCookWay() {
        return KHYQ;
    }

    /**
     * All three vipPrice methods return null for a bill line.
     */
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
        return false;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegates to ParcelableUtil; CREATOR reads through the same helper with BillDish.class so
     * the data round-trips.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, this);
    }

    public static final Parcelable.Creator<BillDish> CREATOR = new Parcelable.Creator<BillDish>() {
        @Override
        public BillDish createFromParcel(Parcel source) {
            return ParcelableUtil.readFromParcel(source, BillDish.class);
        }

        @Override
        public BillDish[] newArray(int size) {
            return new BillDish[size];
        }
    };

    public String getDcsj() {
        return DCSJ;
    }

    /**
     * True only when ZZBJ is exactly "1".
     */
    public boolean isWaitCall() {
        return "1".equals(ZZBJ);
    }
}
