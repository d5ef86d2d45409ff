package com.telnevex.iorder.posdev;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.trade.PayTrade;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.printer.Printer;

import java.util.List;

/**
 * POS设备接口
 */
public interface PosDevice {

    /**
     * 获取设备类型
     */
    String getType();

    /**
     * 获取设备名称
     */
    String getName();

    /**
     * 获取设备支持的付款方式列表
     */
    List<Payment> getSupportPayments();

    /**
     * @return 是否支持指定的付款方式
     */
    boolean hasPayment(Payment payment);

    /**
     * POS机支付
     */
    void pay(ExActivity activity, BillInfo billInfo, Payment payment, UtilCallback<String> callback);

    /**
     * POS机撤销支付
     */
    void cancelPay(ExActivity activity, BillInfo billInfo, PayTrade payTrade, PosCancelPayCallback callBack);

    /**
     * @return 获取打印机
     */
    Printer getPrinter();

}
