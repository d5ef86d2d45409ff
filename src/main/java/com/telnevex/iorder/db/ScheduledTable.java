/*
 * Holds one table of a scheduled booking, its code and name, and can be passed in an Android
 * Parcel through ParcelableUtil on both the write and read sides. ScheduledInfo.parse builds
 * instances from XML nodes, and getYdctListStr joins their names.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.iorder.http.result.NTO;

public class ScheduledTable implements Parcelable, NTO {
    public String TH; //桌台代码
    public String MC; //桌台名称

    public ScheduledTable() {
    }

    /**
     * Takes a ScheduledInfo but sets no fields, so the result matches the no-argument constructor.
     */
    public ScheduledTable(ScheduledInfo si) {
    }

    public static final Parcelable.Creator<ScheduledTable> CREATOR = new Creator<ScheduledTable>() {
        @Override
        public ScheduledTable createFromParcel(Parcel source) {
            return ParcelableUtil.readFromParcel(source, ScheduledTable.class);
        }

        @Override
        public ScheduledTable[] newArray(int size) {
            return new ScheduledTable[size];
        }
    };

    public String getTH() {
        return TH;
    }

    public String getMC() {
        return MC;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, this);
    }

}
