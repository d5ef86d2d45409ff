/*
 * Holds one dish of a scheduled booking, with code, name, quantity, unit and total amount, and can
 * be passed in an Android Parcel. Both writing and reading go through ParcelableUtil, so the two
 * sides must stay paired through that helper; describeContents reports no special contents.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.iorder.http.result.NTO;

import java.math.BigDecimal;

public class ScheduledDish implements Parcelable, NTO {
    public String BH; //菜品编码
    public String MC; //菜品名称
    public BigDecimal SL; //订位菜品数量
    public String DW;  //订位菜品单位
    public BigDecimal JE; //订位菜品总金额

    public static final Creator<ScheduledDish> CREATOR = new Creator<ScheduledDish>() {
        @Override
        public ScheduledDish createFromParcel(Parcel source) {
            // Rebuilds the instance from the parcel by class, matching what writeToParcel wrote.
            return ParcelableUtil.readFromParcel(source, ScheduledDish.class);
        }

        @Override
        public ScheduledDish[] newArray(int size) {
            return new ScheduledDish[size];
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

    public String getBH() {
        return BH;
    }

    public String getMC() {
        return MC;
    }

    public BigDecimal getSL() {
        return SL;
    }

    public String getDW() {
        return DW;
    }

    public BigDecimal getJE() {
        return JE;
    }
}
