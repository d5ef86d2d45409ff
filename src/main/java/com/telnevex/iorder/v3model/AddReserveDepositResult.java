package com.telnevex.iorder.v3model;

import lombok.Data;

/**
 * "number"             //凭证单号
 * "paperSerialNumber"  //单据流水号
 * "createTime"         //操作时间
 * "cashierNo"          //收银员编号
 * "cashierName"        //收银员名称
 * "amount"             //付款金额
 * "status"             //状态
 * "payUrl"             //支付链接
 * "paymentName"        //支付方式名称
 * "paymentCode"        //支付方式编码
 */
@Data
public class AddReserveDepositResult {

    private String number;

    private String paperSerialNumber;

    private String createTime;

    private String cashierNo;

    private String cashierName;

    private String amount;

    private String status;

    private String payUrl;

    private String paymentName;

    private String paymentCode;

    public String getStatusLabel() {
        // status must not be null, because switching on a null String throws NullPointerException.
        // Any code not listed here, such as "3", gets an empty label.
        switch (status) {
            case "0":
                return "未使用";
            case "1":
                return "已退";
            case "2":
                return "已使用";
            case "4":
                return "作废";
            case "5":
                return "支付中";
        }

        return "";
    }

}
