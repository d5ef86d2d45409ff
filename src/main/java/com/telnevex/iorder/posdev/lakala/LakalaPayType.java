/*
 * Pairs each Lakala payment mode with the PayType recorded for its trades and with the codes sent
 * to the payment app. These are pay_tp, the proc_cd for a payment and the proc_cd for its
 * cancellation. LaKaLaPayUtil reads the codes when it builds intents.
 */
package com.telnevex.iorder.posdev.lakala;

import com.telnevex.iorder.db.trade.PayType;

enum LakalaPayType {
    /**
     * Constructor arguments are, in order: label, PayType, pay_tp, payment proc_cd and cancel
     * proc_cd.
     */
    ShuaKa("刷卡", PayType.LAKALA, "0", "000000", "200000"),
    Saoma("扫码", PayType.LAKALA_SAOMA, "1", "660000", "680000");

    private String label;
    private PayType payType;
    private String payTp;
    private String payCd;
    private String cancelPayCd;

    LakalaPayType(String label, PayType payType, String payTp, String payCd, String cancelPayCd) {
        this.label = label;
        this.payType = payType;
        this.payTp = payTp;
        this.payCd = payCd;
        this.cancelPayCd = cancelPayCd;
    }

    public String getLabel() {
        return label;
    }

    public PayType getPayType() {
        return payType;
    }

    public String getPayTp() {
        return payTp;
    }

    /**
     * <p>
     * 刷卡:交易码["proc_cd"] "000000" 撤销码["proc_cd"] "200000"
     * <p>
     * 扫码:交易码["proc_cd"] "660000" 撤销码["proc_cd"] "680000"
     */
    public String getPayCd() {
        return payCd;
    }

    /**
     * Only PayType.LAKALA maps to ShuaKa; every other value, null included, maps to Saoma.
     */
    public static LakalaPayType fromPayType(PayType payType){
        if (payType == PayType.LAKALA){
            return ShuaKa;
        } else {
            return Saoma;
        }

    }

    public String getCancelPayCd(){
        return cancelPayCd;
    }
}
