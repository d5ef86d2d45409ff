/*
 * Stores payment trade records through DBInterface and offers static helpers that create them,
 * look them up and move them between states. A trade either starts as NEW through createNew or is
 * written straight as SUCCESS through the five-argument success. After that, success, failure and
 * refund overwrite state and remark and save again. Lookups by bill only return NEW or SUCCESS
 * rows, so failed and refunded attempts are skipped. newTradeNo keeps the last bill number and
 * second in static fields so that repeated trades for one bill get distinct trade numbers.
 */
package com.telnevex.iorder.db.trade;

import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table(ver = 7)
public class PayTrade extends Dto {

    @Column(id = 10)
    public String operatorId;
    @Column(id = 11)
    public PayType type;       // 交易类型
    @Column(id = 12)
    public String billNo;       // 账单号
    /**
     * Unique column, filled by newTradeNo from the bill number followed by an HHmmss time stamp.
     */
    @Column(id = 13, unique = true)
    public String tradeNo;      // 交易号
    @Column(id = 14)
    public PayState state;      // 状态
    @Column(id = 15, canull = true)
    public String remark;       // 备注
    @Column(id = 16, canull = true)
    public String outTradeNo;   // 对方交易号
    @Column(id = 17, def = "1462937190317")
    public Long createTime;
    @Column(id = 18, canull = true)
    public String paymentCode;

    public PayTrade() {
    }

    /**
     * Returns the newest (highest id) NEW or SUCCESS trade for this operator, type and bill, or
     * null when none matches; the enum is matched by its name() string.
     */
    public static synchronized PayTrade read(String operatorId, PayType type, String billNo) {
        List<PayTrade> dtos = DBInterface.readByWhere(
                PayTrade.class,
                "operatorId = ? and type = ?  and billNo = ? and state in('NEW','SUCCESS') order by id desc limit 1",
                operatorId, type.name(), billNo);
        if (dtos != null && dtos.size() > 0)
            return dtos.get(0);
        return null;
    }

    /**
     * Same as the operator lookup, but keyed by paymentCode, which only the five-argument success
     * sets, so trades from createNew are not found here.
     */
    public static synchronized PayTrade read(PayType type, String billNo, String paymentCode) {
        List<PayTrade> dtos = DBInterface.readByWhere(
                PayTrade.class,
                "type = ?  and billNo = ? and paymentCode = ? and state in('NEW','SUCCESS') order by id desc limit 1",
                type.name(), billNo, paymentCode);
        if (dtos != null && dtos.size() > 0)
            return dtos.get(0);
        return null;
    }

    public static void main(String[] args) {
        System.out.print(System.currentTimeMillis());
    }

    /**
     * Matches outTradeNo regardless of type or state and returns the first row fetched, or null;
     * there is no ordering, so if two rows match, which one comes back is not fixed.
     */
    public static synchronized PayTrade findByOutTradeNo(String outTradeNo) {
        List<PayTrade> dtos = DBInterface.readByWhere(PayTrade.class, "outTradeNo = ? limit 2", outTradeNo);
        if (dtos != null && dtos.size() > 0)
            return dtos.get(0);
        return null;
    }

    /**
     * Narrows the counterpart-number lookup to one payment type; refund(type, ...) relies on it.
     */
    public static synchronized PayTrade findByOutTradeNo(PayType type, String outTradeNo) {
        List<PayTrade> dtos = DBInterface.readByWhere(PayTrade.class, "type = ?  and outTradeNo = ? limit 1", type.name(), outTradeNo);
        if (dtos != null && dtos.size() > 0)
            return dtos.get(0);
        return null;
    }

    /**
     * Stamps a fresh trade number and the current time, makes sure the table exists before the
     * first write, saves, and returns the saved object.
     */
    public static synchronized PayTrade createNew(String operatorId, PayType type, String billNo) {
        PayTrade trade = new PayTrade();
        trade.operatorId = operatorId;
        trade.type = type;
        trade.billNo = billNo;
        trade.tradeNo = newTradeNo(billNo);
        trade.createTime = System.currentTimeMillis();
        trade.state = PayState.NEW;
        DBInterface.checkAndCreateTable(PayTrade.class);
        DBInterface.saveOrUpdate(trade);
        return trade;
    }

    /**
     * Trade number is billNo plus HHmmss; if the same bill asks again within the same or an
     * earlier-bumped second, the second is pushed forward by one.
     */
    private static synchronized String newTradeNo(String billNo) {
        long sec = System.currentTimeMillis() / 1000L;
        // Example: bill "B1" at 10:15:30 gives "B1101530"; a second call in that second gives
        // "B1101531"; a third gives "B1101532", because <= also catches seconds already bumped
        // past the clock.
        if (billNo != null && billNo.equals(lastTradeBillNo) && sec <= lastTradeSecond)
            sec = lastTradeSecond + 1;
        lastTradeBillNo = billNo;
        lastTradeSecond = sec;
        String s = sdf.format(new Date(sec * 1000L));
        return billNo + s;
    }

    /**
     * Last bill number and epoch second handed out; read and written only inside synchronized
     * newTradeNo.
     */
    private static String lastTradeBillNo;
    private static long lastTradeSecond;

    /**
     * Records the counterpart trade number and clears any earlier failure remark before saving.
     */
    public static synchronized void success(PayTrade trade, String outTradeNo) {
        trade.state = PayState.SUCCESS;
        trade.outTradeNo = outTradeNo;
        trade.remark = "";
        trade.saveOrUpdate();
    }

    /**
     * Writes an already-paid trade in one step with no NEW stage, and also stores paymentCode for
     * the paymentCode lookup.
     */
    public static synchronized PayTrade success(String operatorId, PayType type, String billNo, String outTradeNo, String paymentCode) {
        PayTrade trade = new PayTrade();
        trade.operatorId = operatorId;
        trade.type = type;
        trade.billNo = billNo;
        trade.tradeNo = newTradeNo(billNo);
        trade.createTime = System.currentTimeMillis();
        trade.state = PayState.SUCCESS;
        trade.outTradeNo = outTradeNo;
        trade.paymentCode = paymentCode;
        DBInterface.checkAndCreateTable(PayTrade.class);
        DBInterface.saveOrUpdate(trade);
        return trade;
    }

    public static synchronized void failure(PayTrade trade, String reason) {
        trade.state = PayState.FAILURE;
        trade.remark = reason;
        trade.saveOrUpdate();
    }

    /**
     * Does nothing when no trade of this type carries the given counterpart number.
     */
    public static synchronized void refund(PayType type, String outTradeNo, String reason) {
        PayTrade trade = PayTrade.findByOutTradeNo(type, outTradeNo);
        if (trade != null)
            refund(trade, reason);
    }

    /**
     * Overwrites the state whatever it was before, and replaces the remark with the reason.
     */
    public static synchronized void refund(PayTrade trade, String reason) {
        trade.state = PayState.REFUND;
        trade.remark = reason;
        trade.saveOrUpdate();
    }

    public boolean isNew() {
        return PayState.NEW == state;
    }

    public boolean isSuccess() {
        return PayState.SUCCESS == state;
    }

    /**
     * Used only inside synchronized newTradeNo, so the shared SimpleDateFormat is never formatted
     * from two threads at once; it uses the default time zone.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");

    /**
     * 删除过期交易记录。
     */
    public static void deleteOld(final int beforeDay) {
        // Runs the delete off the caller's thread and returns at once; nothing reports completion.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // The 24L makes the product long, so large day counts do not overflow int; e.g. 30
                // days is 2,592,000,000 ms before now.
                long beforeDayTime = System.currentTimeMillis() - beforeDay * 24L * 60 * 60 * 1000L;
                DBInterface.deleteByWhere(PayTrade.class, "createTime<" + beforeDayTime);
                return null;
            }
        }.execute();
    }
}
