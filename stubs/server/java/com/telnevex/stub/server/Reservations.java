/*
 * Part of the restaurant server stand-in (see RestaurantServer): reservations, their reserved
 * dishes and deposits, the booked tables and the booking SMS. The state is the "reservations"
 * object (made on first use; not part of the catalogue): "reserves" (each a reserve record as the
 * app reads it plus "status" booked|arrived|cancelled, "cancel_reason", "tables" (table numbers),
 * "dishes" (ReserveDish records), "bc_amount" and "deposit"), "booked" (the tables this class
 * turned to the booked state) and "sms" (every message the shop would have sent: {telephone,
 * kind, content}; the SMS gateway is outside, so the messages are recorded here instead).
 *   V2 add_reserve / update_reserve {account, send_sms, tables/table{table_no}, reserve{id?,
 *        telephone, arrive_time, customer_num (0 = a locked table), customer_name, customer_sex,
 *        reserve_type_no, meal_section_no, remark, sale_no | sales_no, ..}}  -> reserve_id
 *        refused: no table; a booking (customer_num > 0) with no telephone; a table that another
 *        reserve holds on the same date and section; an unknown or cancelled id
 *   V2 get_reserve {id}                 reserve{..}, tables/table{id, reserve_id, table_no, table_name}
 *   V2 get_reserve_by_meal_section {work_date, meal_section_no (-1 = all)}  the booked reserves
 *        of that date and section: reserves/reserve{..}, tables/table{..}
 *   V2 cancel_reserve {id, reason, send_sms}
 *   V2 get_reserve_statistics           reserve_count, not_arrived_count (today's bookings)
 *   V1 SET_RESERVE_DISH {ReserveId, BcAmount?, ReserveDishes/ReserveDish{DishNo, DishName, Price,
 *        Quantity, Unit, ..}} / GET_RESERVE_DISH {ReserveId} -> Body/ReserveDish*
 *   V1 GET_SCHEDULED {TABLENO}          the table's booking today: Body/ScheduledInfo{DH telephone,
 *        YDR name, DWMC, BZ remark, RS people, XS tables, YDH reserve number, YXY salesman,
 *        ScheduledTable{TH, MC}*, ScheduledDish{BH, MC, SL, DW, JE}*}
 *   V1 SCHEDULED_ARRIVE {TableNO, CancelScheduled}  "0": the guests arrived, a bill is opened on
 *        the table with the reserved dishes (OpenTableAndBill); "1": the booking is cancelled
 *   v3 /api/v3/member/GetCustomer?telephone  {customer{name, sex, label}, vipCards[..]} of the
 *        member with that telephone; none: 400 {title, status}
 *   v3 /api/v3/Booking/AddDeposit?bookingNumber&subjectCode&amount&paperSerialNumber&remark
 *        cash (subject 101..) is paid at once (status "0"); any other subject gets a payment
 *        link from the outside provider, which here never reports payment (status "5")
 *   v3 /api/v3/Booking/QueryDeposit?bookingNumber  the deposit, or null when there is none
 *   v3 /api/v3/Booking/CancelDeposit?bookingNumber  refunds or cancels it
 *   v3 /api/v3/Booking/GetBookingInvitationUrl, GetBookingDishUrl ?bookingNumber  {url}
 *   v3 /api/v3/Booking/GetSms?bookingNumber  the booking SMS text; SendSms records it
 *   v3 /api/v3/Booking/SendHangupSms?telephone  records the hang-up SMS
 * A table is shown booked (ZT 2, YDR name, DH telephone) while an idle table is held by a booking
 * (customer_num > 0) that arrives today.
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the reservation calls entirely from the state's "reservations" object: the handlers read
 * or edit the reserve records there, and markBooked re-derives which tables show as booked after
 * each change of status. No outside payment, booking-page or SMS service is contacted.
 */
public final class Reservations {

    /** The reserve fields that the app reads, in its order. */
    private static final String[] FIELDS = {"id", "create_time", "creator_name", "sales_no", "sales_name",
            "telephone", "arrive_time", "customer_no", "customer_name", "customer_sex", "reserve_type_no",
            "reserve_type", "meal_section_no", "deposit_no", "deposit_amount", "request", "remark", "vipcard_no",
            "print_flag", "customer_num"};
    /** The fields the app sends in reserve{..} and the stand-in keeps as sent. */
    private static final String[] SENT = {"telephone", "arrive_time", "customer_no", "customer_name",
            "customer_sex", "reserve_type_no", "meal_section_no", "request", "remark", "vipcard_no", "print_flag"};

    private Reservations() {
    }

    static void register(RestaurantServer server) {
        server.v2.put("add_reserve", (req, state) -> save(req, state, false));
        server.v2.put("update_reserve", (req, state) -> save(req, state, true));
        server.v2.put("get_reserve", Reservations::getReserve);
        server.v2.put("get_reserve_by_meal_section", Reservations::bySection);
        server.v2.put("cancel_reserve", Reservations::cancel);
        server.v2.put("get_reserve_statistics", Reservations::statistics);
        server.v1.put("SET_RESERVE_DISH", Reservations::setDishes);
        server.v1.put("GET_RESERVE_DISH", Reservations::getDishes);
        server.v1.put("GET_SCHEDULED", Reservations::scheduled);
        server.v1.put("SCHEDULED_ARRIVE", Reservations::arrive);
        server.v3.put("/api/v3/member/GetCustomer", (query, body, state) -> customer(state, query.get("telephone")));
        server.v3.put("/api/v3/Booking/AddDeposit", Reservations::addDeposit);
        server.v3.put("/api/v3/Booking/QueryDeposit", (query, body, state) -> queryDeposit(state, query));
        server.v3.put("/api/v3/Booking/CancelDeposit", (query, body, state) -> cancelDeposit(state, query));
        server.v3.put("/api/v3/Booking/GetBookingInvitationUrl", (query, body, state) -> url(state, query, "invitation"));
        server.v3.put("/api/v3/Booking/GetBookingDishUrl", (query, body, state) -> url(state, query, "dishes"));
        server.v3.put("/api/v3/Booking/GetSms", (query, body, state) -> getSms(state, query));
        server.v3.put("/api/v3/Booking/SendSms", (query, body, state) -> sendSms(state, query));
        server.v3.put("/api/v3/Booking/SendHangupSms", (query, body, state) -> hangupSms(state, query));
    }

    /** The reservation state, made empty on first use. */
    public static JsonObject reservations(RestaurantState state) {
        JsonObject r = state.data.getAsJsonObject("reservations");
        if (r == null) {
            r = new JsonObject();
            r.add("reserves", new JsonArray());
            r.add("booked", new JsonArray());
            r.add("sms", new JsonArray());
            state.data.add("reservations", r);
        }
        return r;
    }

    public static JsonArray reserves(RestaurantState state) {
        return reservations(state).getAsJsonArray("reserves");
    }

    /** The messages recorded instead of sent. */
    public static JsonArray sms(RestaurantState state) {
        return reservations(state).getAsJsonArray("sms");
    }

    public static JsonObject reserve(RestaurantState state, String id) {
        for (JsonElement e : reserves(state)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static XmlReply save(Request req, RestaurantState state, boolean update) {
        Element fields = Request.child(req.body, "reserve");
        List<String> tables = new ArrayList<>();
        Element tableList = Request.child(req.body, "tables");
        for (Node n = tableList == null ? null : tableList.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                tables.add(Request.text((Element) n, "table_no"));
            }
        }
        if (fields == null) {
            return XmlReply.v2Fail("预订信息为空");
        }
        if (tables.isEmpty()) {
            return XmlReply.v2Fail("请选择预订桌台");
        }
        int people = number(Request.text(fields, "customer_num"));
        String telephone = Request.text(fields, "telephone");
        if (people > 0 && (telephone == null || telephone.trim().isEmpty())) {
            return XmlReply.v2Fail("请输入客户联系电话");
        }
        for (String tableNo : tables) {
            if (state.find("tables", "BH", tableNo) == null) {
                return XmlReply.v2Fail("餐台" + tableNo + "不存在");
            }
        }

        JsonObject reserve;
        if (update) {
            reserve = reserve(state, Request.text(fields, "id"));
            if (reserve == null || !"booked".equals(RestaurantState.str(reserve, "status"))) {
                return XmlReply.v2Fail("预订不存在或已取消");
            }
        } else {
            reserve = new JsonObject();
            int id = 1;
            for (JsonElement e : reserves(state)) {
                id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
            }
            reserve.addProperty("id", String.valueOf(id));
            reserve.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            JsonObject creator = operator(req, state);
            reserve.addProperty("creator_name", creator == null ? "" : RestaurantState.str(creator, "name"));
            reserve.addProperty("deposit_no", "");
            reserve.addProperty("deposit_amount", "0");
            reserve.addProperty("status", "booked");
            reserve.add("dishes", new JsonArray());
        }
        String date = dateOf(Request.text(fields, "arrive_time"));
        String section = Request.text(fields, "meal_section_no");
        for (String tableNo : tables) {
            JsonObject holder = holderOf(state, tableNo, date, section);
            if (holder != null && holder != reserve) {
                return XmlReply.v2Fail("餐台" + RestaurantState.str(state.find("tables", "BH", tableNo), "MC") + "已被预订");
            }
        }

        for (String field : SENT) {
            String value = Request.text(fields, field);
            reserve.addProperty(field, value == null ? "" : value);
        }
        reserve.addProperty("customer_num", String.valueOf(people));
        JsonObject type = state.find("reserveTypes", "no", RestaurantState.str(reserve, "reserve_type_no"));
        reserve.addProperty("reserve_type", type == null ? "" : RestaurantState.str(type, "name"));
        // add_reserve sends the salesman as sale_no, update_reserve as sales_no; none: the operator.
        String salesNo = Request.text(fields, update ? "sales_no" : "sale_no");
        JsonObject sales = state.operator(salesNo != null && !salesNo.isEmpty() ? salesNo
                : RestaurantState.str(reserve, "sales_no") != null ? RestaurantState.str(reserve, "sales_no")
                : req.all("account").isEmpty() ? req.head("operator_id") : req.all("account").get(0));
        reserve.addProperty("sales_no", sales == null ? "" : RestaurantState.str(sales, "no"));
        reserve.addProperty("sales_name", sales == null ? "" : RestaurantState.str(sales, "name"));
        JsonArray held = new JsonArray();
        tables.forEach(held::add);
        reserve.add("tables", held);
        if (!update) {
            reserves(state).add(reserve);
        }
        if ("true".equals(req.param("send_sms"))) {
            record(state, RestaurantState.str(reserve, "telephone"), "booking", bookingSms(state, reserve));
        }
        markBooked(state);
        XmlReply reply = XmlReply.v2Ok("");
        reply.add(reply.data(), "reserve_id", RestaurantState.str(reserve, "id"));
        return reply;
    }

    private static XmlReply getReserve(Request req, RestaurantState state) {
        JsonObject reserve = reserve(state, req.param("id"));
        if (reserve == null) {
            return XmlReply.v2Fail("预订不存在");
        }
        XmlReply reply = XmlReply.v2Ok("");
        writeReserve(reply, reply.data(), reserve);
        Element tables = reply.add(reply.data(), "tables", null);
        writeTables(reply, tables, state, reserve);
        return reply;
    }

    private static XmlReply bySection(Request req, RestaurantState state) {
        String date = req.param("work_date");
        String section = req.param("meal_section_no");
        XmlReply reply = XmlReply.v2Ok("");
        Element reserves = reply.add(reply.data(), "reserves", null);
        Element tables = reply.add(reply.data(), "tables", null);
        for (JsonElement e : reserves(state)) {
            JsonObject reserve = e.getAsJsonObject();
            if ("booked".equals(RestaurantState.str(reserve, "status"))
                    && dateOf(RestaurantState.str(reserve, "arrive_time")).equals(date)
                    && ("-1".equals(section) || section == null || section.equals(RestaurantState.str(reserve, "meal_section_no")))) {
                writeReserve(reply, reserves, reserve);
                writeTables(reply, tables, state, reserve);
            }
        }
        return reply;
    }

    private static XmlReply cancel(Request req, RestaurantState state) {
        JsonObject reserve = reserve(state, req.param("id"));
        if (reserve == null || !"booked".equals(RestaurantState.str(reserve, "status"))) {
            return XmlReply.v2Fail("预订不存在或已取消");
        }
        reserve.addProperty("status", "cancelled");
        reserve.addProperty("cancel_reason", req.param("reason") == null ? "" : req.param("reason"));
        if ("true".equals(req.param("send_sms"))) {
            record(state, RestaurantState.str(reserve, "telephone"), "cancel",
                    "尊敬的" + RestaurantState.str(reserve, "customer_name") + "，您在"
                            + RestaurantState.str(state.object("systemParam"), "HotelName") + "的预订已取消。");
        }
        markBooked(state);
        return XmlReply.v2Ok("");
    }

    private static XmlReply statistics(Request req, RestaurantState state) {
        int count = 0;
        int notArrived = 0;
        String today = today();
        for (JsonElement e : reserves(state)) {
            JsonObject reserve = e.getAsJsonObject();
            String status = RestaurantState.str(reserve, "status");
            if (isBooking(reserve) && !"cancelled".equals(status) && today.equals(dateOf(RestaurantState.str(reserve, "arrive_time")))) {
                count++;
                if ("booked".equals(status)) {
                    notArrived++;
                }
            }
        }
        XmlReply reply = XmlReply.v2Ok("");
        reply.add(reply.data(), "reserve_count", String.valueOf(count));
        reply.add(reply.data(), "not_arrived_count", String.valueOf(notArrived));
        return reply;
    }

    private static XmlReply setDishes(Request req, RestaurantState state) {
        JsonObject reserve = reserve(state, req.param("ReserveId"));
        if (reserve == null || !"booked".equals(RestaurantState.str(reserve, "status"))) {
            return XmlReply.v1Fail("预订不存在或已取消");
        }
        JsonArray dishes = new JsonArray();
        Element list = Request.child(req.body, "ReserveDishes");
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            JsonObject dish = new JsonObject();
            for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling()) {
                if (f instanceof Element && !f.getTextContent().isEmpty()) {
                    dish.addProperty(f.getNodeName(), f.getTextContent());
                }
            }
            BigDecimal price = new BigDecimal(str(dish, "Price", "0"));
            BigDecimal quantity = new BigDecimal(str(dish, "Quantity", "1"));
            dish.addProperty("ReserveId", RestaurantState.str(reserve, "id"));
            dish.addProperty("Quantity", quantity.toPlainString());
            dish.addProperty("OriginalPrice", str(dish, "OriginalPrice", price.toPlainString()));
            dish.addProperty("Amount", price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            dishes.add(dish);
        }
        reserve.add("dishes", dishes);
        reserve.addProperty("bc_amount", req.param("BcAmount") == null ? "" : req.param("BcAmount"));
        return XmlReply.v1Ok("保存成功");
    }

    private static XmlReply getDishes(Request req, RestaurantState state) {
        JsonObject reserve = reserve(state, req.param("ReserveId"));
        if (reserve == null) {
            return XmlReply.v1Fail("预订不存在");
        }
        XmlReply reply = XmlReply.v1Ok("");
        reply.records(reply.data(), "ReserveDish", reserve.getAsJsonArray("dishes"));
        return reply;
    }

    private static XmlReply scheduled(Request req, RestaurantState state) {
        JsonObject reserve = todaysBooking(state, req.param("TABLENO"));
        if (reserve == null) {
            return XmlReply.v1Fail("该餐台今天没有预订");
        }
        XmlReply reply = XmlReply.v1Ok("");
        Element info = reply.add(reply.data(), "ScheduledInfo", null);
        reply.add(info, "DH", RestaurantState.str(reserve, "telephone"));
        reply.add(info, "YDR", RestaurantState.str(reserve, "customer_name"));
        reply.add(info, "DWMC", "");
        reply.add(info, "BZ", RestaurantState.str(reserve, "remark"));
        reply.add(info, "RS", RestaurantState.str(reserve, "customer_num"));
        reply.add(info, "XS", String.valueOf(reserve.getAsJsonArray("tables").size()));
        reply.add(info, "YDH", RestaurantState.str(reserve, "id"));
        reply.add(info, "YXY", RestaurantState.str(reserve, "sales_name"));
        for (JsonElement t : reserve.getAsJsonArray("tables")) {
            Element table = reply.add(info, "ScheduledTable", null);
            reply.add(table, "TH", t.getAsString());
            reply.add(table, "MC", RestaurantState.str(state.find("tables", "BH", t.getAsString()), "MC"));
        }
        for (JsonElement d : reserve.getAsJsonArray("dishes")) {
            JsonObject dish = d.getAsJsonObject();
            Element scheduled = reply.add(info, "ScheduledDish", null);
            reply.add(scheduled, "BH", RestaurantState.str(dish, "DishNo"));
            reply.add(scheduled, "MC", RestaurantState.str(dish, "DishName"));
            reply.add(scheduled, "SL", RestaurantState.str(dish, "Quantity"));
            reply.add(scheduled, "DW", str(dish, "Unit", ""));
            reply.add(scheduled, "JE", RestaurantState.str(dish, "Amount"));
        }
        return reply;
    }

    private static XmlReply arrive(Request req, RestaurantState state) {
        String tableNo = req.param("TableNO");
        JsonObject reserve = todaysBooking(state, tableNo);
        if (reserve == null) {
            return XmlReply.v1Fail("该餐台今天没有预订");
        }
        if ("1".equals(req.param("CancelScheduled"))) {
            reserve.addProperty("status", "cancelled");
            reserve.addProperty("cancel_reason", "");
            markBooked(state);
            return XmlReply.v1Ok("已取消预订");
        }
        reserve.addProperty("status", "arrived");
        markBooked(state);
        JsonObject operator = operatorV1(req, state);
        String operatorName = operator == null ? "" : RestaurantState.str(operator, "name");
        JsonObject bill = OpenTableAndBill.open(state, tableNo, RestaurantState.str(reserve, "customer_num"), operatorName,
                null, null, RestaurantState.str(reserve, "vipcard_no"), null, RestaurantState.str(reserve, "sales_no"));
        if (bill == null) {
            reserve.addProperty("status", "booked");
            markBooked(state);
            return XmlReply.v1Fail("餐台不能开台");
        }
        bill.addProperty("KHXM", RestaurantState.str(reserve, "customer_name"));
        for (JsonElement d : reserve.getAsJsonArray("dishes")) {
            JsonObject dish = d.getAsJsonObject();
            JsonObject catalogue = state.find("dishes", "ID", RestaurantState.str(dish, "DishNo"));
            if (catalogue == null) {
                continue;
            }
            int unit = 0;
            JsonArray units = catalogue.getAsJsonArray("DishUnits");
            for (int i = 0; i < units.size(); i++) {
                if (str(dish, "Unit", "").equals(RestaurantState.str(units.get(i).getAsJsonObject(), "DishUnit"))) {
                    unit = i;
                }
            }
            OpenTableAndBill.addDish(state, bill, RestaurantState.str(dish, "DishNo"), unit,
                    RestaurantState.str(dish, "Quantity"), operatorName);
        }
        return XmlReply.v1Ok("已到店开台，账单号" + RestaurantState.str(bill, "BH"));
    }

    private static RestaurantServer.JsonReply customer(RestaurantState state, String telephone) {
        JsonObject member = telephone == null || telephone.isEmpty() ? null : state.find("members", "SJH", telephone);
        if (member == null) {
            return RestaurantServer.error(400, "客户不存在");
        }
        JsonObject customer = new JsonObject();
        customer.addProperty("BH", RestaurantState.str(member, "KHBH"));
        customer.addProperty("name", RestaurantState.str(member, "XM"));
        customer.addProperty("sex", RestaurantState.str(member, "XB"));
        customer.addProperty("label", RestaurantState.str(member, "BQ"));
        JsonObject card = new JsonObject();
        card.addProperty("cardNumber", RestaurantState.str(member, "KH"));
        card.addProperty("customerNumber", RestaurantState.str(member, "KHBH"));
        card.addProperty("cardTypeName", RestaurantState.str(member, "KLX"));
        card.addProperty("storedValue", RestaurantState.str(member, "CZJE"));
        card.addProperty("rebateValue", RestaurantState.str(member, "FLJE"));
        card.addProperty("pointValue", RestaurantState.str(member, "JF"));
        card.addProperty("totalRechargeAmount", RestaurantState.str(member, "LJCZJE"));
        card.addProperty("totalConsumptionAmount", RestaurantState.str(member, "LJXFJE"));
        card.addProperty("consumptionTimes", RestaurantState.str(member, "LJXFCS"));
        JsonElement bill = member.get("recentBill");
        if (bill != null && bill.isJsonObject()) {
            card.addProperty("lastConsumptionTime", RestaurantState.str(bill.getAsJsonObject(), "WorkDate").replace('T', ' '));
        }
        JsonArray cards = new JsonArray();
        cards.add(card);
        JsonObject info = new JsonObject();
        info.add("customer", customer);
        info.add("vipCards", cards);
        return new RestaurantServer.JsonReply(200, info.toString());
    }

    private static RestaurantServer.JsonReply addDeposit(Map<String, String> query, String body, RestaurantState state) {
        JsonObject reserve = reserve(state, query.get("bookingNumber"));
        if (reserve == null || !"booked".equals(RestaurantState.str(reserve, "status"))) {
            return RestaurantServer.error(400, "预订不存在或已取消");
        }
        if (!RestaurantState.str(reserve, "deposit_no").isEmpty()) {
            return RestaurantServer.error(400, "已有订金，请先取消");
        }
        String subject = query.get("subjectCode");
        JsonObject payment = payment(state, subject);
        if (payment == null) {
            return RestaurantServer.error(400, "付款方式不存在");
        }
        BigDecimal amount = new BigDecimal(query.get("amount"));
        boolean cash = subject.startsWith("101");
        JsonObject deposit = new JsonObject();
        String number = "D" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + RestaurantState.str(reserve, "id");
        deposit.addProperty("number", number);
        deposit.addProperty("paperSerialNumber", query.get("paperSerialNumber"));
        deposit.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JsonObject operator = state.operator(query.get("u"));
        deposit.addProperty("cashierNo", query.get("u"));
        deposit.addProperty("cashierName", operator == null ? "" : RestaurantState.str(operator, "name"));
        deposit.addProperty("amount", amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        deposit.addProperty("status", cash ? "0" : "5");
        // The pay link is a fixed placeholder address built from the deposit number, and no
        // handler here ever moves a status-5 deposit to paid, so a non-cash deposit stays unpaid
        // until CancelDeposit voids it.
        deposit.addProperty("payUrl", cash ? "" : "https://pay.example/deposit/" + number);
        deposit.addProperty("paymentName", RestaurantState.str(payment, "MC"));
        deposit.addProperty("paymentCode", subject);
        deposit.addProperty("remark", query.get("remark"));
        reserve.add("deposit", deposit);
        reserve.addProperty("deposit_no", number);
        reserve.addProperty("deposit_amount", cash ? RestaurantState.str(deposit, "amount") : "0");
        return new RestaurantServer.JsonReply(200, deposit.toString());
    }

    private static RestaurantServer.JsonReply queryDeposit(RestaurantState state, Map<String, String> query) {
        JsonObject reserve = reserve(state, query.get("bookingNumber"));
        if (reserve == null) {
            return RestaurantServer.error(400, "预订不存在");
        }
        JsonElement deposit = reserve.get("deposit");
        return new RestaurantServer.JsonReply(200, deposit == null ? JsonNull.INSTANCE.toString() : deposit.toString());
    }

    private static RestaurantServer.JsonReply cancelDeposit(RestaurantState state, Map<String, String> query) {
        JsonObject reserve = reserve(state, query.get("bookingNumber"));
        if (reserve == null || reserve.get("deposit") == null) {
            return RestaurantServer.error(400, "没有订金");
        }
        // A paid deposit is refunded (status 1), an unpaid one is voided (status 4).
        JsonObject deposit = reserve.getAsJsonObject("deposit");
        deposit.addProperty("status", "0".equals(RestaurantState.str(deposit, "status")) ? "1" : "4");
        JsonArray past = reserve.getAsJsonArray("past_deposits");
        if (past == null) {
            past = new JsonArray();
            reserve.add("past_deposits", past);
        }
        past.add(deposit);
        reserve.remove("deposit");
        reserve.addProperty("deposit_no", "");
        reserve.addProperty("deposit_amount", "0");
        return new RestaurantServer.JsonReply(200, new JsonPrimitive(RestaurantState.str(deposit, "number")).toString());
    }

    private static RestaurantServer.JsonReply url(RestaurantState state, Map<String, String> query, String page) {
        JsonObject reserve = reserve(state, query.get("bookingNumber"));
        if (reserve == null) {
            return RestaurantServer.error(400, "预订不存在");
        }
        JsonObject url = new JsonObject();
        // Both the invitation and the dish page get a placeholder address made only from the page
        // name and the reserve id; nothing is served at that address.
        url.addProperty("url", "https://booking.example/" + page + "/" + RestaurantState.str(reserve, "id"));
        return new RestaurantServer.JsonReply(200, url.toString());
    }

    private static RestaurantServer.JsonReply getSms(RestaurantState state, Map<String, String> query) {
        JsonObject reserve = reserve(state, query.get("bookingNumber"));
        if (reserve == null) {
            return RestaurantServer.error(400, "预订不存在");
        }
        // The app takes the body as the message text itself.
        return new RestaurantServer.JsonReply(200, bookingSms(state, reserve));
    }

    private static RestaurantServer.JsonReply sendSms(RestaurantState state, Map<String, String> query) {
        JsonObject reserve = reserve(state, query.get("bookingNumber"));
        if (reserve == null) {
            return RestaurantServer.error(400, "预订不存在");
        }
        if (RestaurantState.str(reserve, "telephone").isEmpty()) {
            return RestaurantServer.error(400, "预订没有联系电话");
        }
        record(state, RestaurantState.str(reserve, "telephone"), "booking", bookingSms(state, reserve));
        return new RestaurantServer.JsonReply(200, "true");
    }

    private static RestaurantServer.JsonReply hangupSms(RestaurantState state, Map<String, String> query) {
        String telephone = query.get("telephone");
        if (telephone == null || !telephone.matches("1\\d{10}")) {
            return RestaurantServer.error(400, "不是手机号码");
        }
        String hotel = RestaurantState.str(state.object("systemParam"), "HotelName");
        record(state, telephone, "hangup", "感谢您致电" + hotel + "，欢迎预订。");
        return new RestaurantServer.JsonReply(200, "true");
    }

    private static String bookingSms(RestaurantState state, JsonObject reserve) {
        return "尊敬的" + RestaurantState.str(reserve, "customer_name") + "，您已成功预订"
                + RestaurantState.str(state.object("systemParam"), "HotelName") + "，"
                + RestaurantState.str(reserve, "arrive_time") + "恭候您的光临。";
    }

    /**
     * A message with no telephone is dropped without error; any other is only appended to the
     * state's "sms" list and is never delivered.
     */
    private static void record(RestaurantState state, String telephone, String kind, String content) {
        if (telephone == null || telephone.isEmpty()) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("telephone", telephone);
        message.addProperty("kind", kind);
        message.addProperty("content", content);
        sms(state).add(message);
    }

    /** Turns the idle tables of today's bookings booked (ZT 2) and the tables no booking holds back idle. */
    private static void markBooked(RestaurantState state) {
        JsonArray booked = reservations(state).getAsJsonArray("booked");
        for (JsonElement e : booked) {
            JsonObject table = state.find("tables", "BH", e.getAsString());
            if (table != null && "2".equals(RestaurantState.str(table, "ZT"))) {
                table.addProperty("ZT", "1");
                table.remove("YDR");
                table.remove("DH");
            }
        }
        JsonArray now = new JsonArray();
        for (JsonElement t : state.list("tables")) {
            JsonObject table = t.getAsJsonObject();
            JsonObject reserve = todaysBooking(state, RestaurantState.str(table, "BH"));
            if (reserve != null && "1".equals(RestaurantState.str(table, "ZT"))) {
                table.addProperty("ZT", "2");
                table.addProperty("YDR", RestaurantState.str(reserve, "customer_name"));
                table.addProperty("DH", RestaurantState.str(reserve, "telephone"));
                now.add(RestaurantState.str(table, "BH"));
            }
        }
        reservations(state).add("booked", now);
    }

    /** The booking (not a locked table) that holds the table today and is not arrived or cancelled. */
    private static JsonObject todaysBooking(RestaurantState state, String tableNo) {
        String today = today();
        for (JsonElement e : reserves(state)) {
            JsonObject reserve = e.getAsJsonObject();
            if ("booked".equals(RestaurantState.str(reserve, "status")) && isBooking(reserve)
                    && today.equals(dateOf(RestaurantState.str(reserve, "arrive_time")))
                    && reserve.getAsJsonArray("tables").contains(new JsonPrimitive(tableNo))) {
                return reserve;
            }
        }
        return null;
    }

    /** The booked reserve that holds the table on that date and meal section, or null. */
    private static JsonObject holderOf(RestaurantState state, String tableNo, String date, String section) {
        for (JsonElement e : reserves(state)) {
            JsonObject reserve = e.getAsJsonObject();
            if ("booked".equals(RestaurantState.str(reserve, "status"))
                    && date.equals(dateOf(RestaurantState.str(reserve, "arrive_time")))
                    && String.valueOf(section).equals(RestaurantState.str(reserve, "meal_section_no"))
                    && reserve.getAsJsonArray("tables").contains(new JsonPrimitive(tableNo))) {
                return reserve;
            }
        }
        return null;
    }

    private static boolean isBooking(JsonObject reserve) {
        return number(RestaurantState.str(reserve, "customer_num")) > 0;
    }

    private static void writeReserve(XmlReply reply, Element parent, JsonObject reserve) {
        Element e = reply.add(parent, "reserve", null);
        for (String field : FIELDS) {
            reply.add(e, field, RestaurantState.str(reserve, field));
        }
    }

    private static void writeTables(XmlReply reply, Element parent, RestaurantState state, JsonObject reserve) {
        for (JsonElement t : reserve.getAsJsonArray("tables")) {
            Element e = reply.add(parent, "table", null);
            reply.add(e, "id", RestaurantState.str(reserve, "id") + "-" + t.getAsString());
            reply.add(e, "reserve_id", RestaurantState.str(reserve, "id"));
            reply.add(e, "table_no", t.getAsString());
            reply.add(e, "table_name", RestaurantState.str(state.find("tables", "BH", t.getAsString()), "MC"));
        }
    }

    private static JsonObject payment(RestaurantState state, String code) {
        for (JsonElement e : state.list("payments")) {
            JsonObject payment = e.getAsJsonObject();
            if (code != null && code.equals(RestaurantState.str(payment, "BH"))) {
                return payment;
            }
            JsonArray childs = payment.getAsJsonArray("Childs");
            for (JsonElement c : childs == null ? new JsonArray() : childs) {
                if (code != null && code.equals(RestaurantState.str(c.getAsJsonObject(), "BH"))) {
                    return c.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** V2: the operator named by the first account or operator_id. */
    private static JsonObject operator(Request req, RestaurantState state) {
        List<String> accounts = req.all("account");
        String no = accounts.isEmpty() ? req.head("operator_id") : accounts.get(0);
        return state.operator(no);
    }

    private static JsonObject operatorV1(Request req, RestaurantState state) {
        return state.operator(req.head("OperatorID"));
    }

    private static String dateOf(String time) {
        return time == null || time.length() < 10 ? "" : time.substring(0, 10);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String str(JsonObject o, String key, String otherwise) {
        String value = RestaurantState.str(o, key);
        return value == null || value.isEmpty() ? otherwise : value;
    }
}
