/*
 * Holds one stored row of store-wide settings, with every column a nullable string. Most getters
 * return the raw column value. Three methods read switch columns: enableInternetAccess and
 * isCpffEnableOnlinepayQrCode are true only for exactly "1", and isAllowSoldOutDishOrder is true
 * only for exactly "0". getWorkDateTime turns the WorkDate text into epoch milliseconds.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.core.utils.DateUtil;

@Table(ver = 15)
public class SystemParam extends NDtoNTO {

	@Column(id = 10, canull = true)
	public String HotelName;

	@Column(id = 11, canull = true)
	public String WorkDate;
	@Column(id = 12, canull = true)
	public String WelcomeText;
	@Column(id = 13, canull = true)
	public String DBVersion;

	@Column(id = 14, canull = true)
	public String SoftName;

	@Column(id = 15, canull = true, len = 500)
	public String Company;

	@Column(id = 16, canull = true)
	public String Telephone;

	@Column(id = 17, canull = true)
	public String Website;

	@Column(id = 18, canull = true, len = 800)
	public String CompanyAddress;

	@Column(id = 19, canull = true, type = "text")
	public String RealTimeCustomerRequestType;

	@Column(id = 20, canull = true)
	public String LakalaSubjectCode;

	@Column(id = 22, canull = true)
	public String MessagePublishServerAddress;

	@Column(id = 23, canull = true)
	public String MeiTuanPosSubjectCode;

	@Column(id = 25, canull = true)
	public String JrpyUrl;

	@Column(id = 24, canull = true)
	public String CpffEnableOnlinepayQrCode;

	@Column(id = 27, canull = true)
	public String CreditCardSubjectCode;

	@Column(id = 28, canull = true)
	public String CustomerLabel;

	@Column(id = 29, canull = true)
	public String MobileReportStoreId;

	@Column(id = 30, canull = true)
	public String MobileReportAppSecret;

	@Column(id = 31, canull = true)
	public String EnableInternetAccess;
	@Column(id = 32, canull = true)
	public String GroupBuyCouponSubjectPrefix;

	/**
	 * Column ids are not assigned in declaration order: id 21 is declared here, after id 32, and
	 * id 24 comes after id 25.
	 */
	@Column(id = 21, canull = true)
	public String JalraRixSubjectCode;

	@Column(id = 26, canull = true)
	public String ConsumerTypes;

	@Column(id = 33, canull = true)
	public String SetMealDisplayOriginalPrice;

	@Column(id = 34, canull = true)
	public String EnableHangUpSms;

	@Column(id = 35, canull = true)
	public String SoldoutDishNotAllowOrder;





	public String getMobileReportStoreId() {
		return MobileReportStoreId;
	}

	public String getMobileReportAppSecret() {
		return MobileReportAppSecret;
	}

	/**
	 * Returns true only for the exact string "1", so null, "" or "true" all give false.
	 */
	public boolean enableInternetAccess() {
		return "1".equals(EnableInternetAccess);
	}

	public String getConsumerTypes() {
		return ConsumerTypes;
	}

	public String getHotelName() {
		return HotelName;
	}

	public String getWorkDate() {
		return WorkDate;
	}

	/**
	 * Null becomes "", so callers always get a non-null string to display.
	 */
	public String getWelcomeText() {
		return WelcomeText == null ? "" : WelcomeText;
	}

	public String getDBVersion() {
		return DBVersion;
	}

	public String getSoftName() {
		return SoftName;
	}

	public String getCompany() {
		return Company;
	}

	public String getTelephone() {
		return Telephone;
	}

	public String getWebsite() {
		return Website;
	}

	public String getCompanyAddress() {
		return CompanyAddress;
	}

	public String getRealTimeCustomerRequestType() {
		return RealTimeCustomerRequestType;
	}

	public String getCpffEnableOnlinepayQrCode() {
		return CpffEnableOnlinepayQrCode;
	}

	public String getJrpyUrl() {
		return JrpyUrl;
	}

	/**
	 * Parses WorkDate with the yyyy-MM-dd pattern through DateUtil and returns its epoch
	 * milliseconds. Any exception, such as a null WorkDate or text in another layout, yields -1.
	 * Callers must treat -1 as meaning no usable date rather than as a real instant.
	 */
	public long getWorkDateTime() {
		try {
			return DateUtil.parse("yyyy-MM-dd", WorkDate).getTime();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * True only when the stored value is exactly "1".
	 */
	public boolean isCpffEnableOnlinepayQrCode() {
		return "1".equals(CpffEnableOnlinepayQrCode);
	}

	public String getCreditCardSubjectCode() {
		return CreditCardSubjectCode;
	}

	public String getCustomerLabel() {
		return CustomerLabel;
	}

	public String getGroupBuyCouponSubjectPrefix() {
		return GroupBuyCouponSubjectPrefix;
	}

	/**
	 * The column records that ordering is NOT allowed, so this returns true only for exactly "0".
	 * Null, "1" or any other value give false, which means sold-out dishes cannot be ordered.
	 */
	public boolean isAllowSoldOutDishOrder(){
		return "0".equals(SoldoutDishNotAllowOrder);
	}
}
