/*
 * Holds one bill's header as returned by the server (table, guests, waiter, customer, amounts and
 * times) plus the list of payments already made, and can fetch itself by bill number. query runs
 * the request in an AsyncTask, parses the XML reply and keeps the first BillInfo from the body. It
 * always answers the callback, passing null on any failure. toOpenBillInfo and copyFrom move the
 * same data into an OpenBillInfo or into an existing instance, and parceling goes through
 * ParcelableUtil.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.ReturnCode;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.List;

/**
 * 查单桌台的菜单信息
 */
public class BillInfo implements Parcelable, NTO{
    public String BH;
    public String TH;// 桌名
    public String RS;// 就餐人数
    public String FWY;// 服务员
    public String KHXM;// 客户姓名
    public String KHBH;// 客户编号
    public String YHKH;// 银行卡号
    public String CZKH;// 操作卡号（会员卡卡号）
    public String SFYJ;// 是否有预存：有预存--1，没有预存--0
    public String YJY;// 预存员
    public String TMC;// 台名称
    public String ZT;// 桌台状态
    public String QTSJ;// 起台时间
    public String KTSJ;// 开台时间
    public String YJSJ;// 预结时间
    public String XFDDYCS;// 菜单打印次数
    public String XFJE;// 消费金额
    public String KTK;// 可退款金额
    public String YSJE;// 应收金额
    public String HYJ;
    public String DTH; //默认桌台id
    public String YPTYHQ;// 已领平台优惠劵
    public List<BillInfoPaid> DCSYLB;
    public String JCLX; //就餐类型

    public String getBH() {
        return BH;
    }

    public String getTH() {
        return TH;
    }

    public String getRS() {
        return RS;
    }

    public String getFWY() {
        return FWY;
    }

    public String getKHXM() {
        return KHXM;
    }

    public String getYHKH() {
        return YHKH;
    }

    public String getCZKH() {
        return CZKH;
    }

    public String getSFYJ() {
        return SFYJ;
    }

    /**
     * True only for "1"; "0", null or anything else means there is no deposit.
     */
    public boolean isSFYJ() {
        return "1".equals(SFYJ);
    }

    public String getYJY() {
        return YJY;
    }

    public String getTMC() {
        return TMC;
    }

    /**
     * Returns an empty string for null, so callers can compare or display the value without a null
     * check.
     */
    public String getDTH() {
        return DTH == null ? "" : DTH;
    }


    public String getZT() {
        return ZT;
    }

    public String getQTSJ() {
        return QTSJ;
    }

    public String getKTSJ() {
        return KTSJ;
    }

    public String getYJSJ() {
        return YJSJ;
    }

    public String getXFDDYCS() {
        return XFDDYCS;
    }


    public String getXFJE() {
        return XFJE;
    }


    public String getKTK() {
        return KTK;
    }

    public String getYSJE() {
        return YSJE;
    }


    /**
     * Parses YSJE as a decimal string; for example, "128.50" gives 128.50 with scale 2. A
     * non-numeric string throws NumberFormatException.
     */
    public BigDecimal getYSJEDecimal() {
        return new BigDecimal(YSJE);
    }


    public String getHYJ() {
        return HYJ;
    }

    public List<BillInfoPaid> getDCSYLB() {
        return DCSYLB;
    }

    public String getYPTYHQ() {
        return YPTYHQ;
    }

    public String getKHBH() {
        return KHBH;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelableUtil.writeToParcel(dest, this);
	}    

	public static final Creator<BillInfo> CREATOR = new Creator<BillInfo>() {
		@Override
		public BillInfo createFromParcel(Parcel source) {
			return ParcelableUtil.readFromParcel(source,BillInfo.class);
		}

		@Override
		public BillInfo[] newArray(int size) {
			return new BillInfo[size];
		}
	};

	/**
	 * Builds the OpenBillInfo from the bill, then overwrites its table number and name with the
	 * given values, so the caller's table replaces any values create() set.
	 */
	public static OpenBillInfo toOpenBillInfo(String tableNO, String tableMc,BillInfo billInfo) {
		OpenBillInfo open_billInfo = OpenBillInfo.create(billInfo);
		
		open_billInfo.tableNO = tableNO;
		open_billInfo.tableName = tableMc;
		
		return open_billInfo;
	}
	
	public void setYHKH(String cardNO){
		this.YHKH = cardNO ;
	}
	/**
	 * Copies each header field in place but leaves DCSYLB untouched, so this object keeps its own
	 * payment list.
	 */
	public void copyFrom(BillInfo billInfo){
		this.BH = billInfo.BH;
		this.TH = billInfo.TH;
		this.RS = billInfo.RS;
		this.FWY = billInfo.FWY;
		this.KHXM = billInfo.KHXM;
		this.KHBH = billInfo.KHBH;
		this.YHKH = billInfo.YHKH;
		this.CZKH = billInfo.CZKH;
		this.SFYJ = billInfo.SFYJ;
		this.YJY = billInfo.YJY;
		this.TMC = billInfo.TMC;
		this.ZT = billInfo.ZT;
		this.QTSJ = billInfo.QTSJ;
		this.KTSJ = billInfo.KTSJ;
		this.YJSJ = billInfo.YJSJ;
		this.XFDDYCS = billInfo.XFDDYCS;
		this.XFJE = billInfo.XFJE;
		this.YSJE = billInfo.YSJE;
		this.KTK = billInfo.KTK;
		this.HYJ = billInfo.HYJ;
		this.DTH = billInfo.DTH;
		this.YPTYHQ = billInfo.YPTYHQ;
		this.JCLX = billInfo.JCLX;
	}

	/**
	 * An empty or null dining type falls back to the default label "散餐".
	 */
	public String getJCLX() {
		return StringUtil.isEmpty(JCLX) ? "散餐" : JCLX;
	}

	public void setSFYJ(String YJ) {
		this.SFYJ = YJ;
	}

	/**
	 * 查询当前订单信息
	 */
	public static void query(final ExActivity activity,String billNO, final UtilCallback<BillInfo> callback) {
	    // Shows the progress dialog only when an activity is given. The activity may be null;
	    // dialogs and alerts are then skipped, but the callback still runs.
	    new AsyncTask<String,Void,HttpResult<BillInfo>>(){
			@Override
			protected void onPreExecute() {
				if(activity != null){
					activity.showProgressDialog("正在检查菜单菜品...");
				}
			}
		    @Override
		    protected HttpResult<BillInfo> doInBackground(String... params) {
			    // The bill number arrives as the single argument passed to execute().
			    String billNO = params[0];

			    HttpResult<String> rs = HttpAccess.getBillInfoByBillNO(billNO);
			    // There are three failure layers. A transport failure keeps the HTTP code and
			    // message, a failed XML head gives code -1 with ResultMsg, and an empty body gives
			    // -1 with an order-not-found message.
			    if(rs.isSuccess()){
				    XMLHead retHead = XMLHead.parse(rs.getData());
				    if(retHead.isSuccess()){
					    // Only the first mapped row is used; any further rows in the body are
					    // ignored.
					    List<BillInfo> billList = XPathUtils.formatList(BillInfo.class, retHead.getBodyNodeList());
					    if(billList.size()>0){
						    BillInfo billInfo = billList.get(0);
						    return new HttpResult<BillInfo>(billInfo);
					    }
					    return new HttpResult<BillInfo>(new ReturnCode(-1,"订单不存在"));
				    }else {
					    return new HttpResult<BillInfo>(new ReturnCode(-1,retHead.ResultMsg));
				    }
			    }else{
				    return new HttpResult<BillInfo>(new ReturnCode(rs.getCode(),rs.getMsg()));
			    }
		    }
		    @Override
		    protected void onPostExecute(HttpResult<BillInfo> result) {
			    // Closes the dialog first, then calls back. On failure the callback receives null
			    // before the alert appears, so callers must handle null.
			    if(activity != null){
				    activity.closeProgressDialog();
			    }
			    if (result.isSuccess()) {
				    callback.callback(result.getData());
			    }else {
				    callback.callback(null);
				    if(activity != null){
					    activity.alert(result.getMsg());
				    }
			    }
		    }
	    }.execute(billNO);
    }

}
