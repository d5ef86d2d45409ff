/*
 * Common contract for rows in the dish lists: identity, name, unit, price, count and display
 * flags. Extending Parcelable lets rows be written to a Parcel. The left list adapter multiplies
 * getSelectedCount by getPrice for amounts, and uses canEdit to choose between edit and removal or
 * sent marker.
 */
package com.telnevex.iorder.ui.adapter;

import android.os.Parcelable;

import java.math.BigDecimal;

public interface DishListItem extends Parcelable {
    String getId();

    String getDishNO();

    String getName();

    String getTmpDish();

    boolean isTempDish();

    String getGroupId();

    String getGroupNO();

    String getItemId();

    String getUnit();

    boolean isHasMutiUnit();

    boolean isPayByWeight();

    BigDecimal getPrice();

    String getUnitStr();

    BigDecimal getSelectedCount();

    void setSelectedCount(BigDecimal count);

    boolean canEdit();

    String getCookWay();

    boolean hasSpecificCookWay();

    String getDeptName();

    BigDecimal vipPrice();

    BigDecimal vipPrice2();

    BigDecimal vipPrice3();

    String getWeightUnit();

    String getDescription();

    boolean canDiscount();

    boolean isSigned();

    boolean isRecommend();

}
