/*
 * Part of the restaurant server stand-in (see RestaurantServer): payments, checkout and the cashier's
 * settlement, on the bills that OpenTableAndBill keeps (what is due is worked out by
 * BillOperations.recompute). A payment is a DCSYLB record {BH, KH, JFJE, KMDM, KMMC, WBJYBH, CZY}; a
 * checked-out bill (ZT 1) also holds JZSJ (checkout time), JZDLSH (checkout sequence), SSJE (amount
 * received) and cashier (the operator's number); "shifted" once its cashier has handed over.
 *   V1 SET_BILL_PAYMENT {TABLENO = bill, PaymentAccount, Amount ("0" deletes), OutTradeNo?, SignaturePicture?}
 *                               sets the amount paid by that method; more than the bill comes to is refused,
 *                               and so is a 113* (signed for) payment without a signature
 *   V1 CHECKOUT {BillNO, Quick, DisablePrint}   refused while anything is due; the bill's tables turn
 *                               clearing (ZT 4) when no other bill is open on them
 *   V1 VIP_PAY {BillNO, CardNO, Amount, Password?} / CANCEL_VIP_PAY {BillNO, CardNO}
 *                               pays from (refunds to) the member card's balance CZJE, as method 20402
 *   v3 /api/v3/Coupon/QueryCouponCanUseCount {couponNumber, accountCode?} → how many are left
 *   V2 use_coupon {bill_no, coupon_no, coupon_account?, coupon_quantity?} / cancel_use_coupon
 *      {bill_no, coupon_account?}   a coupon of the state's "coupons" {coupon_no, account ("" = 云点),
 *                               value, quantity} pays value x quantity as a payment whose KMDM is its
 *                               account (云点: YPT, and the bill's YPTYHQ turns "1"); cancelling gives
 *                               the coupons back
 *   V2 get_pay_qr_code {bill_no, subject_no, fee} → qr_code; auth_pay {.., auth_code, fee};
 *      update_online_payment_status {bill_no, subject_no} → have_wait_pay_order; close_thrid_pay_order
 *                               an online order is paid only when the pay provider says so (PayProvider)
 *   V1 CLEARING_ACCOUNT_SUMMARY → Body/ClearingAccounts/ClearingAccount{ID, NAME, AMOUNT} and
 *      MY_SHROFFED_BILL → Body/PayedBill{BH, TMC, SSJE, JZSJ, JZDLSH}: the operator's checked-out bills
 *                               since the last shift handover
 *   V2 cancel_checkout {bill_no}   reopens a checked-out bill; shift   hands over the operator's bills
 *   V2 get_consumer_summary {start_date, end_date} → consumers/consumer{consumer_type, num}, summed
 *                               over the bills checked out that were opened in those days
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public final class PaymentAndCheckout {

    /** Methods the app has built in, beyond the synced payment list. */
    private static final String[][] BUILT_IN = {{"10205", "支付宝扫码"}, {"10208", "微信扫码"},
            {"10206", "一码付"}, {"20402", "会员卡"}, {"YPT", "云点优惠券"}, {"100301", "美团优惠券"},
            {"100303", "抖音优惠券"}};

    private PaymentAndCheckout() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("SET_BILL_PAYMENT", PaymentAndCheckout::setPayment);
        server.v1.put("CHECKOUT", PaymentAndCheckout::checkout);
        server.v1.put("VIP_PAY", PaymentAndCheckout::vipPay);
        server.v1.put("CANCEL_VIP_PAY", PaymentAndCheckout::cancelVipPay);
        server.v3.put("/api/v3/Coupon/QueryCouponCanUseCount", PaymentAndCheckout::couponCount);
        server.v2.put("use_coupon", PaymentAndCheckout::useCoupon);
        server.v2.put("cancel_use_coupon", PaymentAndCheckout::cancelCoupon);
        server.v2.put("get_pay_qr_code", PaymentAndCheckout::payQrCode);
        server.v2.put("auth_pay", PaymentAndCheckout::authPay);
        server.v2.put("update_online_payment_status", PaymentAndCheckout::onlinePaymentStatus);
        server.v2.put("close_thrid_pay_order", PaymentAndCheckout::closeOnlineOrder);
        server.v1.put("CLEARING_ACCOUNT_SUMMARY", PaymentAndCheckout::clearingSummary);
        server.v1.put("MY_SHROFFED_BILL", PaymentAndCheckout::myCheckedOutBills);
        server.v2.put("cancel_checkout", PaymentAndCheckout::cancelCheckout);
        server.v2.put("shift", PaymentAndCheckout::shift);
        server.v2.put("get_consumer_summary", PaymentAndCheckout::consumerSummary);
    }

    /**
     * Stands in for the online pay provider, which is outside: an order (or a scanned auth code) is
     * unpaid unless the state says paid ("providerPaid" on the order, or the code in the state's
     * "paidAuthCodes").
     */
    static final class PayProvider {
        static boolean isPaid(RestaurantState state, JsonObject order) {
            if (order.has("providerPaid") && order.get("providerPaid").getAsBoolean()) {
                return true;
            }
            String authCode = RestaurantState.str(order, "auth_code");
            return authCode != null && state.data.has("paidAuthCodes")
                    && state.list("paidAuthCodes").toString().contains("\"" + authCode + "\"");
        }
    }

    /** The payment method's name, or null when the shop has no such method. */
    private static String methodName(RestaurantState state, String code) {
        for (JsonElement e : state.list("payments")) {
            JsonObject payment = e.getAsJsonObject();
            if (code.equals(RestaurantState.str(payment, "BH"))) {
                return RestaurantState.str(payment, "MC");
            }
            for (JsonElement c : payment.getAsJsonArray("Childs")) {
                if (code.equals(RestaurantState.str(c.getAsJsonObject(), "BH"))) {
                    return RestaurantState.str(c.getAsJsonObject(), "MC");
                }
            }
        }
        for (String[] builtIn : BUILT_IN) {
            if (builtIn[0].equals(code)) {
                return builtIn[1];
            }
        }
        return null;
    }

    /**
     * Sets what the bill has paid by that method (a card or trade number kept with it); zero removes
     * it. Returns null, or why it is refused.
     */
    public static String pay(RestaurantState state, JsonObject bill, String code, BigDecimal amount, String card,
                      String outTradeNo, String operator) {
        String name = code == null ? null : methodName(state, code);
        if (name == null) {
            return "付款方式不存在";
        }
        if (amount.signum() < 0) {
            return "付款金额不正确";
        }
        JsonArray payments = bill.getAsJsonArray("DCSYLB");
        JsonObject existing = null;
        for (JsonElement e : payments) {
            if (code.equals(RestaurantState.str(e.getAsJsonObject(), "KMDM"))) {
                existing = e.getAsJsonObject();
            }
        }
        BigDecimal others = BillOperations.paid(bill).subtract(existing == null ? BigDecimal.ZERO : BillOperations.dec(existing, "JFJE"));
        if (others.add(amount).compareTo(BillOperations.dec(bill, "XFJE")) > 0) {
            return "付款金额不能大于应收金额，还需付" + BillOperations.money(BillOperations.dec(bill, "XFJE").subtract(others)) + "元";
        }
        if (existing != null) {
            payments.remove(existing);
        }
        if (amount.signum() > 0) {
            int next = 0;
            for (JsonElement e : payments) {
                next = Math.max(next, Integer.parseInt(RestaurantState.str(e.getAsJsonObject(), "BH")));
            }
            JsonObject payment = new JsonObject();
            payment.addProperty("BH", String.valueOf(next + 1));
            payment.addProperty("KH", card == null ? "" : card);
            payment.addProperty("JFJE", BillOperations.money(amount));
            payment.addProperty("KMDM", code);
            payment.addProperty("KMMC", name);
            payment.addProperty("WBJYBH", outTradeNo == null ? "" : outTradeNo);
            payment.addProperty("CZY", operator == null ? "" : operator);
            payments.add(payment);
        }
        BillOperations.recompute(state, bill);
        return null;
    }

    private static XmlReply setPayment(Request req, RestaurantState state) {
        JsonObject bill = BillOperations.openBill(state, req.param("TABLENO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(req.param("Amount"));
        } catch (RuntimeException e) {
            return XmlReply.v1Fail("付款金额不正确");
        }
        String signature = req.param("SignaturePicture");
        if (amount.signum() > 0 && String.valueOf(req.param("PaymentAccount")).startsWith("113")
                && (signature == null || signature.isEmpty())) {
            return XmlReply.v1Fail("签单付款需要客人签名");
        }
        String refused = pay(state, bill, req.param("PaymentAccount"), amount, null, req.param("OutTradeNo"), req.head("OperatorID"));
        if (refused != null) {
            return XmlReply.v1Fail(refused);
        }
        if (req.param("SignaturePicture") != null) {
            bill.addProperty("signature" + req.param("PaymentAccount"), req.param("SignaturePicture"));
        }
        return XmlReply.v1Ok(amount.signum() == 0 ? "删除付款成功" : "付款成功");
    }

    private static XmlReply checkout(Request req, RestaurantState state) {
        JsonObject bill = BillOperations.openBill(state, req.param("BillNO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        String refused = checkOut(state, bill, req.head("OperatorID"));
        return refused == null ? XmlReply.v1Ok("结账成功") : XmlReply.v1Fail(refused);
    }

    /** Checks the open bill out by that operator; returns null, or why it is refused. */
    public static String checkOut(RestaurantState state, JsonObject bill, String operator) {
        BillOperations.recompute(state, bill);
        BigDecimal due = BillOperations.dec(bill, "YSJE");
        if (due.signum() != 0) {
            return "账单还有" + BillOperations.money(due) + "元未付，不能结账";
        }
        int sequence = 0;
        for (JsonElement e : OpenTableAndBill.bills(state)) {
            if (e.getAsJsonObject().has("JZDLSH")) {
                sequence = Math.max(sequence, Integer.parseInt(RestaurantState.str(e.getAsJsonObject(), "JZDLSH")));
            }
        }
        bill.addProperty("ZT", "1");
        bill.addProperty("JZSJ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        bill.addProperty("JZDLSH", String.format("%04d", sequence + 1));
        bill.addProperty("SSJE", BillOperations.money(BillOperations.paid(bill)));
        bill.addProperty("cashier", operator);
        bill.addProperty("shifted", false);
        BillOperations.leaveTables(state, BillOperations.tablesOf(bill), "4");
        Notifications.billPaid(state, RestaurantState.str(bill, "BH"));
        return null;
    }

    private static XmlReply vipPay(Request req, RestaurantState state) {
        JsonObject bill = BillOperations.openBill(state, req.param("BillNO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        JsonObject member = state.find("members", "KH", req.param("CardNO"));
        if (member == null) {
            return XmlReply.v1Fail("会员卡不存在");
        }
        if ("1".equals(RestaurantState.str(member, "NeedPassword"))
                && (req.param("Password") == null || req.param("Password").isEmpty())) {
            return XmlReply.v1Fail("请输入会员卡密码");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(req.param("Amount"));
        } catch (RuntimeException e) {
            return XmlReply.v1Fail("付款金额不正确");
        }
        BigDecimal balance = BillOperations.dec(member, "CZJE");
        if (amount.compareTo(balance) > 0) {
            return XmlReply.v1Fail("会员卡余额不足，余额" + BillOperations.money(balance) + "元");
        }
        String refused = pay(state, bill, "20402", amount, req.param("CardNO"), null, req.head("OperatorID"));
        if (refused != null) {
            return XmlReply.v1Fail(refused);
        }
        member.addProperty("CZJE", BillOperations.money(balance.subtract(amount)));
        return XmlReply.v1Ok("会员卡付款成功");
    }

    private static XmlReply cancelVipPay(Request req, RestaurantState state) {
        JsonObject bill = BillOperations.openBill(state, req.param("BillNO"));
        JsonObject member = state.find("members", "KH", req.param("CardNO"));
        if (bill == null || member == null) {
            return XmlReply.v1Fail("账单或会员卡不存在");
        }
        for (JsonElement e : bill.getAsJsonArray("DCSYLB")) {
            JsonObject payment = e.getAsJsonObject();
            if ("20402".equals(RestaurantState.str(payment, "KMDM")) && req.param("CardNO").equals(RestaurantState.str(payment, "KH"))) {
                member.addProperty("CZJE", BillOperations.money(BillOperations.dec(member, "CZJE").add(BillOperations.dec(payment, "JFJE"))));
                pay(state, bill, "20402", BigDecimal.ZERO, null, null, null);
                return XmlReply.v1Ok("已取消会员卡付款");
            }
        }
        return XmlReply.v1Fail("没有该卡的付款");
    }

    /** The state's coupon of that number and account ("" or null = 云点), or null. */
    private static JsonObject coupon(RestaurantState state, String number, String account) {
        String wanted = account == null ? "" : account;
        for (JsonElement e : state.data.has("coupons") ? state.list("coupons") : new JsonArray()) {
            JsonObject coupon = e.getAsJsonObject();
            if (String.valueOf(number).equals(RestaurantState.str(coupon, "coupon_no"))
                    && wanted.equals(RestaurantState.str(coupon, "account"))) {
                return coupon;
            }
        }
        return null;
    }

    private static RestaurantServer.JsonReply couponCount(Map<String, String> query, String body, RestaurantState state) {
        JsonObject coupon = coupon(state, query.get("couponNumber"), query.get("accountCode"));
        return coupon == null ? RestaurantServer.error(400, "优惠券不存在")
                : new RestaurantServer.JsonReply(200, RestaurantState.str(coupon, "quantity"));
    }

    private static XmlReply useCoupon(Request req, RestaurantState state) {
        JsonObject bill = BillOperations.openBill(state, req.param("bill_no"));
        if (bill == null) {
            return XmlReply.v2Fail("账单不存在或已结账");
        }
        String account = req.param("coupon_account") == null ? "" : req.param("coupon_account");
        JsonObject coupon = coupon(state, req.param("coupon_no"), account);
        if (coupon == null) {
            return XmlReply.v2Fail("优惠券不存在");
        }
        int quantity = req.param("coupon_quantity") == null ? 1 : Integer.parseInt(req.param("coupon_quantity"));
        int left = Integer.parseInt(RestaurantState.str(coupon, "quantity"));
        if (quantity <= 0 || quantity > left) {
            return XmlReply.v2Fail("优惠券只剩" + left + "张");
        }
        String code = account.isEmpty() ? "YPT" : account;
        BigDecimal already = BigDecimal.ZERO;
        for (JsonElement e : bill.getAsJsonArray("DCSYLB")) {
            if (code.equals(RestaurantState.str(e.getAsJsonObject(), "KMDM"))) {
                already = BillOperations.dec(e.getAsJsonObject(), "JFJE");
            }
        }
        BigDecimal value = BillOperations.dec(coupon, "value").multiply(BigDecimal.valueOf(quantity));
        String refused = pay(state, bill, code, already.add(value), RestaurantState.str(coupon, "coupon_no"), null, req.head("operator_id"));
        if (refused != null) {
            return XmlReply.v2Fail(refused);
        }
        coupon.addProperty("quantity", String.valueOf(left - quantity));
        coupon.addProperty("usedOn", RestaurantState.str(bill, "BH"));
        coupon.addProperty("used", (coupon.has("used") ? coupon.get("used").getAsInt() : 0) + quantity);
        if (account.isEmpty()) {
            bill.addProperty("YPTYHQ", "1");
        }
        return XmlReply.v2Ok("使用优惠券成功");
    }

    private static XmlReply cancelCoupon(Request req, RestaurantState state) {
        JsonObject bill = BillOperations.openBill(state, req.param("bill_no"));
        if (bill == null) {
            return XmlReply.v2Fail("账单不存在或已结账");
        }
        String account = req.param("coupon_account") == null ? "" : req.param("coupon_account");
        boolean found = false;
        for (JsonElement e : state.data.has("coupons") ? state.list("coupons") : new JsonArray()) {
            JsonObject coupon = e.getAsJsonObject();
            if (account.equals(RestaurantState.str(coupon, "account")) && RestaurantState.str(bill, "BH").equals(RestaurantState.str(coupon, "usedOn"))) {
                coupon.addProperty("quantity", String.valueOf(Integer.parseInt(RestaurantState.str(coupon, "quantity")) + coupon.get("used").getAsInt()));
                coupon.remove("used");
                coupon.remove("usedOn");
                found = true;
            }
        }
        if (!found) {
            return XmlReply.v2Fail("账单未使用该优惠券");
        }
        pay(state, bill, account.isEmpty() ? "YPT" : account, BigDecimal.ZERO, null, null, null);
        if (account.isEmpty()) {
            bill.addProperty("YPTYHQ", "0");
        }
        return XmlReply.v2Ok("已取消使用优惠券");
    }

    /** The online orders kept in the state, made empty on first use. */
    static JsonArray onlineOrders(RestaurantState state) {
        if (!state.data.has("onlineOrders")) {
            state.data.add("onlineOrders", new JsonArray());
        }
        return state.data.getAsJsonArray("onlineOrders");
    }

    private static JsonObject newOrder(RestaurantState state, JsonObject bill, String subject, BigDecimal fee, String authCode) {
        JsonObject order = new JsonObject();
        order.addProperty("out_trade_no", RestaurantState.str(bill, "BH") + String.format("%03d", onlineOrders(state).size() + 1));
        order.addProperty("bill_no", RestaurantState.str(bill, "BH"));
        order.addProperty("subject_no", subject);
        order.addProperty("fee", BillOperations.money(fee));
        order.addProperty("status", "waiting");
        if (authCode != null) {
            order.addProperty("auth_code", authCode);
        }
        onlineOrders(state).add(order);
        return order;
    }

    /** Records a waiting order as paid when the provider says so; returns whether it is paid. */
    private static boolean settle(RestaurantState state, JsonObject order, String operator) {
        if (!"waiting".equals(RestaurantState.str(order, "status")) || !PayProvider.isPaid(state, order)) {
            return "paid".equals(RestaurantState.str(order, "status"));
        }
        JsonObject bill = BillOperations.openBill(state, RestaurantState.str(order, "bill_no"));
        String subject = RestaurantState.str(order, "subject_no");
        BigDecimal already = BigDecimal.ZERO;
        for (JsonElement e : bill == null ? new JsonArray() : bill.getAsJsonArray("DCSYLB")) {
            if (subject.equals(RestaurantState.str(e.getAsJsonObject(), "KMDM"))) {
                already = BillOperations.dec(e.getAsJsonObject(), "JFJE");
            }
        }
        if (bill == null || pay(state, bill, subject, already.add(BillOperations.dec(order, "fee")), null,
                RestaurantState.str(order, "out_trade_no"), operator) != null) {
            return false;
        }
        order.addProperty("status", "paid");
        return true;
    }

    private static XmlReply payQrCode(Request req, RestaurantState state) {
        JsonObject bill = BillOperations.openBill(state, req.param("bill_no"));
        if (bill == null) {
            return XmlReply.v2Fail("账单不存在或已结账");
        }
        BigDecimal fee = new BigDecimal(req.param("fee"));
        if (fee.signum() <= 0 || fee.compareTo(BillOperations.dec(bill, "YSJE")) > 0) {
            return XmlReply.v2Fail("支付金额不正确");
        }
        JsonObject order = newOrder(state, bill, req.param("subject_no"), fee, null);
        XmlReply reply = XmlReply.v2Ok("");
        reply.add(reply.data(), "qr_code", "pay:" + RestaurantState.str(order, "out_trade_no"));
        return reply;
    }

    private static XmlReply authPay(Request req, RestaurantState state) {
        JsonObject bill = BillOperations.openBill(state, req.param("bill_no"));
        if (bill == null) {
            return XmlReply.v2Fail("账单不存在或已结账");
        }
        BigDecimal fee = new BigDecimal(req.param("fee"));
        if (fee.signum() <= 0 || fee.compareTo(BillOperations.dec(bill, "YSJE")) > 0) {
            return XmlReply.v2Fail("支付金额不正确");
        }
        JsonObject order = newOrder(state, bill, req.param("subject_no"), fee, req.param("auth_code"));
        return settle(state, order, req.head("operator_id")) ? XmlReply.v2Ok("支付成功")
                : XmlReply.v2Fail("支付未完成，请稍后查询支付结果");
    }

    private static XmlReply onlinePaymentStatus(Request req, RestaurantState state) {
        boolean waiting = false;
        for (JsonElement e : onlineOrders(state)) {
            JsonObject order = e.getAsJsonObject();
            if (order.get("bill_no").getAsString().equals(req.param("bill_no"))
                    && order.get("subject_no").getAsString().equals(req.param("subject_no"))
                    && !settle(state, order, req.head("operator_id"))
                    && "waiting".equals(RestaurantState.str(order, "status"))) {
                waiting = true;
            }
        }
        XmlReply reply = XmlReply.v2Ok("");
        reply.add(reply.data(), "have_wait_pay_order", String.valueOf(waiting));
        return reply;
    }

    private static XmlReply closeOnlineOrder(Request req, RestaurantState state) {
        for (JsonElement e : onlineOrders(state)) {
            JsonObject order = e.getAsJsonObject();
            if (order.get("bill_no").getAsString().equals(req.param("bill_no"))
                    && order.get("subject_no").getAsString().equals(req.param("subject_no"))
                    && "waiting".equals(RestaurantState.str(order, "status"))) {
                order.addProperty("status", "closed");
            }
        }
        return XmlReply.v2Ok("已关闭支付订单");
    }

    /** The bills that operator checked out since the last handover. */
    private static List<JsonObject> checkedOutBy(RestaurantState state, String operator) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : OpenTableAndBill.bills(state)) {
            JsonObject bill = e.getAsJsonObject();
            if ("1".equals(RestaurantState.str(bill, "ZT")) && operator != null && operator.equals(RestaurantState.str(bill, "cashier"))
                    && !bill.get("shifted").getAsBoolean()) {
                found.add(bill);
            }
        }
        return found;
    }

    private static XmlReply clearingSummary(Request req, RestaurantState state) {
        Map<String, String[]> byMethod = new LinkedHashMap<>();
        for (JsonObject bill : checkedOutBy(state, req.head("OperatorID"))) {
            for (JsonElement e : bill.getAsJsonArray("DCSYLB")) {
                JsonObject payment = e.getAsJsonObject();
                String[] sum = byMethod.computeIfAbsent(RestaurantState.str(payment, "KMDM"),
                        code -> new String[]{RestaurantState.str(payment, "KMMC"), "0"});
                sum[1] = BillOperations.money(new BigDecimal(sum[1]).add(BillOperations.dec(payment, "JFJE")));
            }
        }
        XmlReply reply = XmlReply.v1Ok("");
        Element accounts = reply.add(reply.data(), "ClearingAccounts", null);
        for (Map.Entry<String, String[]> sum : byMethod.entrySet()) {
            Element account = reply.add(accounts, "ClearingAccount", null);
            reply.add(account, "ID", sum.getKey());
            reply.add(account, "NAME", sum.getValue()[0]);
            reply.add(account, "AMOUNT", sum.getValue()[1]);
        }
        return reply;
    }

    private static XmlReply myCheckedOutBills(Request req, RestaurantState state) {
        XmlReply reply = XmlReply.v1Ok("");
        for (JsonObject bill : checkedOutBy(state, req.head("OperatorID"))) {
            Element record = reply.add(reply.data(), "PayedBill", null);
            for (String field : new String[]{"BH", "TMC", "SSJE", "JZSJ", "JZDLSH"}) {
                reply.add(record, field, RestaurantState.str(bill, field));
            }
        }
        return reply;
    }

    private static XmlReply cancelCheckout(Request req, RestaurantState state) {
        JsonObject bill = req.param("bill_no") == null ? null : OpenTableAndBill.bill(state, req.param("bill_no"));
        if (bill == null || !"1".equals(RestaurantState.str(bill, "ZT"))) {
            return XmlReply.v2Fail("账单未结账");
        }
        for (String tableNo : BillOperations.tablesOf(bill)) {
            if ("0".equals(RestaurantState.str(state.find("tables", "BH", tableNo), "ZT"))) {
                return XmlReply.v2Fail("餐台" + tableNo + "不可用");
            }
        }
        bill.addProperty("ZT", "0");
        for (String field : new String[]{"JZSJ", "JZDLSH", "SSJE", "cashier", "shifted"}) {
            bill.remove(field);
        }
        BillOperations.recompute(state, bill);
        return XmlReply.v2Ok("取消结账成功，账单" + RestaurantState.str(bill, "BH") + "已重新打开");
    }

    private static XmlReply shift(Request req, RestaurantState state) {
        for (JsonObject bill : checkedOutBy(state, req.head("operator_id"))) {
            bill.addProperty("shifted", true);
        }
        return XmlReply.v2Ok("交班成功");
    }

    private static XmlReply consumerSummary(Request req, RestaurantState state) {
        String start = req.param("start_date");
        String end = req.param("end_date");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonElement e : OpenTableAndBill.bills(state)) {
            JsonObject bill = e.getAsJsonObject();
            String day = RestaurantState.str(bill, "KTSJ").substring(0, 10);
            if (!"1".equals(RestaurantState.str(bill, "ZT")) || !bill.has("consumers")
                    || day.compareTo(start) < 0 || day.compareTo(end) > 0) {
                continue;
            }
            for (JsonElement c : bill.getAsJsonArray("consumers")) {
                String type = RestaurantState.str(c.getAsJsonObject(), "consumer_type");
                counts.merge(type, Integer.parseInt(RestaurantState.str(c.getAsJsonObject(), "num")), Integer::sum);
            }
        }
        XmlReply reply = XmlReply.v2Ok("");
        Element consumers = reply.add(reply.data(), "consumers", null);
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            Element consumer = reply.add(consumers, "consumer", null);
            reply.add(consumer, "consumer_type", count.getKey());
            reply.add(consumer, "num", String.valueOf(count.getValue()));
        }
        return reply;
    }
}
