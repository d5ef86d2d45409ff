/*
 * Parcelable bill header: bill and table numbers, customer count, card and staff codes, and a
 * digest of the bill's taken dishes. Factories build it from a BillInfo row, from explicit values,
 * or from a quick-dish mock bill number, which is the configured prefix followed by a table
 * number. generateMockBillNumber and createFromQuickDishMockBillNo undo each other. getMd5Str
 * stays null until createMD5 has run. Parceling goes through ParcelableUtil in both directions.
 */
package com.telnevex.iorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.utils.MD5Utils;
import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.handler.TakeDishManager;

import java.util.List;

public class OpenBillInfo implements Parcelable,PreBill {
	public String billNO;
	public String tableNO;
	public String tableName;
	public String customerNum;
	public String cardNO;
	public String CZKH;//储值卡卡号
	public String DTH;// 大堂点菜员
	public String YHKH;// 银行卡号
	public String md5Str;
	public String ZDYQ;//锁定语
	/**
	 * Nullable. isReserve() treats null as false, and of the factories only the one taking a
	 * Boolean sets it.
	 */
	public Boolean isReserve;//是否是预定的

	public static boolean isQuickDishMockBill(String billNO){
		// A null bill number is never a mock bill, and matching is by prefix only.
		return billNO != null && billNO.startsWith(ParamSettingFragment.quickDishMockBillNOPrefix());
	}

	public static OpenBillInfo createFromQuickDishMockBillNo(String billNo) {
		if (OpenBillInfo.isQuickDishMockBill(billNo)) {
			// String.replace removes every occurrence of the prefix, not just the leading one. For
			// prefix P and bill P12, the table number is 12.
			String tableNo = billNo.replace(ParamSettingFragment.quickDishMockBillNOPrefix(), "");
			DishTable table = DishTable.findByBH(tableNo);
			String tableName = null;
			if (table != null) {
				tableName = table.getMc();
			}
			// An unknown table leaves tableName null. Customer count and card stay null, and DTH
			// becomes an empty string.
			return OpenBillInfo.create(tableNo, tableName, billNo, null, null, null, "");
		}
		return null;
	}

	public static String generateMockBillNumber(String tableNo) {
		// Table 12 becomes the prefix followed by 12.
		return ParamSettingFragment.quickDishMockBillNOPrefix() + tableNo;
	}
	
	public static OpenBillInfo create(BillInfo billInfo){
		OpenBillInfo openBillInfo = new OpenBillInfo();
		openBillInfo.billNO = billInfo.getBH();
		openBillInfo.cardNO = billInfo.getKTK();
		openBillInfo.customerNum = billInfo.getRS();
		openBillInfo.tableNO = billInfo.getTH();
		openBillInfo.tableName = billInfo.getTMC();
		openBillInfo.YHKH = billInfo.getYHKH();
		openBillInfo.CZKH = billInfo.getCZKH();
		openBillInfo.DTH = billInfo.getDTH();
		return openBillInfo;
	}
	public static OpenBillInfo create(String tableNO,String tableName,String billNO,String customerNum,String cardNO,String yhkh,String dth){
		OpenBillInfo openBillInfo = new OpenBillInfo();
		openBillInfo.tableNO = tableNO;
		openBillInfo.tableName = tableName;
		openBillInfo.billNO = billNO;
		openBillInfo.customerNum = customerNum;
		openBillInfo.cardNO = cardNO;
		openBillInfo.YHKH = yhkh;
		openBillInfo.DTH = dth;
		return openBillInfo;
	}

	public static OpenBillInfo create(String tableNO,String tableName,String billNO,String customerNum,String cardNO,Boolean isReserve){
		OpenBillInfo openBillInfo = new OpenBillInfo();
		openBillInfo.tableNO = tableNO;
		openBillInfo.tableName = tableName;
		openBillInfo.billNO = billNO;
		openBillInfo.customerNum = customerNum;
		openBillInfo.cardNO = cardNO;
		openBillInfo.YHKH = "";
		openBillInfo.DTH = "";
		openBillInfo.isReserve = isReserve;
		return openBillInfo;
	}
	
	public OpenBillInfo(){}
	
	public OpenBillInfo(String billNO){
		this.billNO = billNO;
	}
	
	public String getBillNO() {
		return billNO;
	}
	public String getTableNO() {
		return tableNO;
	}
	public String getCardNO() {
		return cardNO;
	}
	public String getCustomerNum() {
		// When StringUtil.isEmpty reports the count empty, "1" is stored into the field and
		// returned, so this getter also writes state.
		if(StringUtil.isEmpty(customerNum)){
			customerNum = "1";
		}
		return customerNum;
	}

	public String getTableName() {
		return tableName;
	}

	public String getZDYQ() {
		return ZDYQ;
	}

	public void setZDYQ(String ZDYQ) {
		this.ZDYQ = ZDYQ;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing is delegated to ParcelableUtil, and CREATOR reads back through the same utility
		// with this class, so both sides must keep using it.
		ParcelableUtil.writeToParcel(dest, this);
	}
	
    public static final Parcelable.Creator<OpenBillInfo> CREATOR = new Parcelable.Creator<OpenBillInfo>() {
        public OpenBillInfo createFromParcel(Parcel in) {
            return ParcelableUtil.readFromParcel(in,OpenBillInfo.class);
        }

        public OpenBillInfo[] newArray(int size) {
            return new OpenBillInfo[size];
        }
    };
    
    public boolean isQuickDishMockBill(){
    	return isQuickDishMockBill(billNO);
    }

	public void changeTable(DishTable table) {
		tableNO = table.getBh();
		// Only the table changes. billNO, including a mock number built from the old table, stays
		// as it is until generateMockBillNumber() is called.
		tableName = table.getMc();
	}
	
	public void setYHKH(String kh){
		YHKH = kh;
	}
	
	public void createMD5(){
		md5Str = createMD5(this.billNO);
	}
	
	public static String createMD5(String billNO){
		// The hash input is each taken dish's extended number followed by its formatted count, in
		// list order, so reordering the list changes the digest. An empty list hashes the empty
		// string.
		List<TakeDishInfo> infos = TakeDishManager.getTakeDishInfoList(billNO);
		StringBuilder sb = new StringBuilder("");
		for(TakeDishInfo info : infos){
			sb.append(TakeDishInfo.createExDishNO(info));
			sb.append(BigDecimalDisplay.toString(info.getCount()));
		}
		return MD5Utils.MD5(sb.toString());
	}
	
	public String getMd5Str() {
		return md5Str;
	}
	
	public String getDTH(){
		return DTH == null ? "" : DTH;
	}

	public boolean isReserve(){
		return isReserve == null ? Boolean.FALSE : isReserve;
	}

	public void generateMockBillNumber() {
		billNO = generateMockBillNumber(tableNO);
	}
}
