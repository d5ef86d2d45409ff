/*
 * Result of a card payment: a success flag, a failure reason, and voucher, batch, reference, card
 * serial and amount details, all assigned by the constructor, with no setters.
 */
package com.telnevex.iorder.model;

/**
 * 扫呗刷卡支付交易返回结果
 *
 */
public class SaoBeiBankCardPayResult {
    private boolean paySuccess;//支付是否成功
    private String  failedReason;//支付失败原因
    /**
     * These five fields are package-private, so code in the same package can still change them
     * after construction.
     */
    String traceNo;//凭证号
    String batchNo;//批次号
    String orderNumber;//参考号
    String cardNo;//卡序列号
    /**
     * Kept as text. Nothing here parses or checks it.
     */
    String amount;//支付金额

    public SaoBeiBankCardPayResult(boolean paySuccess, String failedReason, String traceNo, String batchNo, String orderNumber, String cardNo, String amount) {
        this.paySuccess = paySuccess;
        this.failedReason = failedReason;
        this.traceNo = traceNo;
        this.batchNo = batchNo;
        this.orderNumber = orderNumber;
        this.cardNo = cardNo;
        this.amount = amount;
    }

    public boolean isPaySuccess() {
        return paySuccess;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getAmount() {
        return amount;
    }
}
