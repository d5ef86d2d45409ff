/*
 * Wraps an IOrderPackage as a DishListItem so a whole package can appear in dish lists. Name,
 * price, member price and the id getters read the wrapped package. The unit, cook-way and flag
 * getters return fixed empty, null or false values.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.iorder.ui.adapter.DishListItem;

import java.math.BigDecimal;

public class TcDish implements DishListItem {

    /**
     * Held by reference, so the getters that read it reflect later changes to the package.
     */
    IOrderPackage iop;

    public TcDish(IOrderPackage iop) {
        this.iop = iop;
    }

    @Override
    public String getName() {
        return iop.MC;
    }

    @Override
    public BigDecimal getPrice() {
        return iop.getTCZJ();
    }

    @Override
    public String getUnit() {
        return "";
    }

    @Override
    public String getUnitStr() {
        return "";
    }

    /**
     * getId, getItemId and getDishNO all return BH, so a package has one identity in lists.
     */
    @Override
    public String getId() {
        return iop.BH;
    }

    @Override
    public String getItemId() {
        return iop.BH;
    }

    @Override
    public String getDeptName() {
        return null;
    }

    @Override
    public String getGroupId() {
        return null;
    }

    @Override
    public String getWeightUnit() {
        return "";
    }

    @Override
    public boolean hasSpecificCookWay() {
        return false;
    }

    @Override
    public String getTmpDish() {
        return null;
    }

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
        return iop.BH;
    }

    @Override
    public String getGroupNO() {
        return null;
    }

    /**
     * Both count methods always throw for packages, so callers must not use them on a TcDish.
     */
    @Override
    public void setSelectedCount(BigDecimal count) {
        throw new RuntimeException("TC setSelectedCount");
    }

    @Override
    public BigDecimal getSelectedCount() {
        throw new RuntimeException("TC getSelectedCount");
    }

    @Override
    public String getCookWay() {
        return "";
    }

    @Override
    public BigDecimal vipPrice() {
        return iop.getHYJ();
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
    public boolean isSigned() {
        return false;
    }

    @Override
    public boolean canDiscount() {
        return false;
    }

    @Override
    public boolean isRecommend() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    /**
     * Uses the package name, whereas TakeDishInfo returns an empty description.
     */
    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegates writing to ParcelableUtil; it must stay in step with createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, this);
    }

    public BigDecimal getYJ() {
        return iop.YJ;
    }

    public String getTcBh() {
        return iop.BH;
    }

    public IOrderPackage getIOrderPackage() {
        return this.iop;
    }

    public static final Parcelable.Creator<TcDish> CREATOR = new Parcelable.Creator<TcDish>() {

        @Override
        public TcDish[] newArray(int size) {
            return new TcDish[size];
        }

        @Override
        public TcDish createFromParcel(Parcel source) {
            return ParcelableUtil.readFromParcel(source, TcDish.class);
        }

    };
}
