/*
 * Holds fields of a scanned-payment transaction and joins the batch number and the trace number
 * into one bill number.
 */
package com.telnevex.iorder.utils.download;

public class TxnDetail {
    private String merid;       //商户代码
    private String termid;      //终端ID
    private String systraceno;  //流水跟踪号
    private String batchno;     //批次号
    private String orderid_scan;//原订单号
    private String authcode;    //授权码

    public String getBatchBillNo() {
        try {
            return batchno + systraceno;
        } catch (Exception e) {
        }

        return null;
    }
}
