/*
 * NTO with public fields summarising a bill: table, bill number, waiter, work date, meal period
 * and total amount, all as strings, plus a nullable Integer head count. Each getter returns its
 * field unchanged.
 */
package com.telnevex.iorder.model;

import com.telnevex.iorder.http.result.NTO;

public class RecentBill implements NTO {
	public String TableName;
	public String BillNumber;
	public String WaiterName;
	public String WorkDate;
	public String MealTimeName;
	public String TotalAmount;
	public Integer PeopleCount;

	public String getBillNumber() {
		return BillNumber;
	}

	public String getWorkDate() {
		return WorkDate;
	}

	public String getMealTimeName() {
		return MealTimeName;
	}

	public String getTotalAmount() {
		return TotalAmount;
	}

	public Integer getPeopleCount() {
		return PeopleCount;
	}

	public String getTableName() {
		return TableName;
	}

	public String getWaiterName() {
		return WaiterName;
	}

}
