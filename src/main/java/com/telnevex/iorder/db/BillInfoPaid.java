/*
 * Parcelable record for one payment line of a bill, held in BillInfo.DCSYLB; its fields are public
 * strings, and parceling goes through ParcelableUtil.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.iorder.http.result.NTO;

public class BillInfoPaid implements NTO,Parcelable{
	public String BH ;
	public String KH ;
	public String JFJE ;
	public String KMDM ;
	public String KMMC ;
	public String WBJYBH;
	public String CZY;
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelableUtil.writeToParcel(dest, this);
	}    

	/**
	 * Required Parcelable creator; it reads with the same helper that writeToParcel uses, so both
	 * sides match.
	 */
	public static final Creator<BillInfoPaid> CREATOR = new Creator<BillInfoPaid>() {
		@Override
		public BillInfoPaid createFromParcel(Parcel source) {
			return ParcelableUtil.readFromParcel(source,BillInfoPaid.class);
		}

		@Override
		public BillInfoPaid[] newArray(int size) {
			return new BillInfoPaid[size];
		}
	};

	public BillInfoPaid(){}
	public BillInfoPaid(BillInfo billInfo){

	}
}
