/*
 * Part of the restaurant server stand-in (see RestaurantServer): the bill screen's operations on the
 * bills that OpenTableAndBill keeps. In V1 the TableNO/TABLENO of these calls carries the bill number.
 * A bill dish (BillDish record) counts DCS ordered, SCS of them gifted, TCS returned; its SJDJ is the
 * price charged, YDCJ the price before a dish discount. After each change the bill's XFJE (sum of
 * SJDJ x (DCS - SCS), plus the cook way charges of the lines still charged, at the rate of the bill's
 * discount card), YSJE (XFJE less the payments in DCSYLB) and HYJ (the same at the VipPrice of each
 * line's unit in the catalogue, without the card) are worked out again (recompute).
 * A bill's ZT: 0 open, 1 checked out, 2 cancelled, 3 merged into another bill.
 *   V1 DROP_TABLE {TABLENO}                     cancels the bill; its tables go idle when no bill is left
 *   V1 MODIFY_TABLE {TableNO, CustomerNum, TableCardNo, DiningType}
 *   V1 BILL_REMOVE_UNION_TABLE {BillNO, TableIDs/ID*}   disconnects the tables (idle when left empty)
 *   V1 UNION_TABLE {SOURCE_TABLE_NO = bill, DEST_TABLE_NO = table}
 *                               the open bills of that table merge into the bill (their dishes move,
 *                               they end as merged) and the table is connected to it
 *   V2 CHANGE_TABLE {source_bill_no, dest_table_no, dest_bill_no?, bill_dishes_bh?}
 *                               without dishes the whole bill moves to the table; with dishes
 *                               ("1,2") those dishes move to dest_bill_no
 *   V1 PRESENT_DISH {TableNO, DishNO, UnitIndex, NUM, Memo?} / CANCEL_PRESENT_DISH {TableNO, DishNO}
 *   v3 /api/v3/bill/PresentDish, /api/v3/bill/returnDish {billNumber, operatorNumber, reason, loss?,
 *                               items:[{detailId, qty}]}: more than is left of a dish is refused (400)
 *   v3 /api/v3/bill/DishDiscount {billNumber, DiscountRate 0-100, DetailId}  SJDJ = YDCJ x rate / 100
 *   v3 /api/v3/Dish/PresentReasonList   [{number, name, spell}] from the state's presentReasons
 *   V1 FAST_TABLE_DISH {TableNO, DishNO ("" = all)}  hastens (counted in hastenCount; 等叫 ends)
 *   v3 /api/v3/bill/UpdateCookFlag {billNumber, cookFlag 3 hasten / 2 start / 1 pause, BillDetailIdList}
 *                               without BillDetailIdList (the whole bill) every dish of the bill
 *   V1 START_COOK_DISH, BATCH_SIGN_DISH {BillNO, BillDetailNOList/NO*}; SIGN_DISH {TableNO, DishNO};
 *      STOP_COOK_DISH {BillNO}     stops the timers of the bill's dishes priced by time
 *   V2 modify_dish_price_quantity {bill_no, bill_dish_bh, quantity, price}
 *   V1 CONFIRM_TEMP_DISH_PRICE {TableNO, DishNO, Price}; VERIFY_DISH_WEIGHT {TableNO, DishNO, Weight,
 *                               Amount}; STOP_DISH_TIMER {BillNO, DishSR}; PRINT_DISH_NOTE {BillNO,
 *                               DishSR, Note}; DISCOUNT {TABLENO, CardNO; "" cancels} (card kept; its
 *                               discountRate 0-100 in the data's discountCards)
 *   V2 set_bill_consumer {bill_no, consumers/consumer{consumer_type, num}}; bind_vip {bill_no, card_no}
 *   V2 get_bill_consumer {bill_no}  consumers/consumer{consumer_type, num}: those set_bill_consumer kept
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class BillOperations {

    private BillOperations() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("DROP_TABLE", BillOperations::dropBill);
        server.v1.put("MODIFY_TABLE", BillOperations::modifyBill);
        server.v1.put("UNION_TABLE", BillOperations::unionTable);
        server.v1.put("BILL_REMOVE_UNION_TABLE", BillOperations::removeUnionTables);
        server.v1.put("STOP_COOK_DISH", BillOperations::stopTimers);
        server.v2.put("CHANGE_TABLE", BillOperations::changeTable);
        server.v1.put("PRESENT_DISH", (req, state) -> v1(present(state, req.param("TableNO"), req.param("DishNO"), req.param("NUM"))));
        server.v1.put("CANCEL_PRESENT_DISH", BillOperations::cancelPresent);
        server.v1.put("FAST_TABLE_DISH", BillOperations::hasten);
        server.v1.put("SIGN_DISH", (req, state) -> v1(cookFlag(state, req.param("TableNO"), one(req.param("DishNO")), "sign")));
        server.v1.put("START_COOK_DISH", (req, state) -> v1(cookFlag(state, req.param("BillNO"), detailNos(req), "2")));
        server.v1.put("BATCH_SIGN_DISH", (req, state) -> v1(cookFlag(state, req.param("BillNO"), detailNos(req), "sign")));
        server.v1.put("CONFIRM_TEMP_DISH_PRICE", (req, state) -> editDish(state, req.param("TableNO"), req.param("DishNO"), null, req.param("Price"), "确认临时菜价格成功"));
        server.v1.put("VERIFY_DISH_WEIGHT", (req, state) -> editDish(state, req.param("TableNO"), req.param("DishNO"), req.param("Weight"), null, "确认重量成功"));
        server.v1.put("STOP_DISH_TIMER", (req, state) -> editDish(state, req.param("BillNO"), req.param("DishSR"), null, null, "停止计时成功"));
        server.v1.put("PRINT_DISH_NOTE", BillOperations::dishNote);
        server.v1.put("DISCOUNT", BillOperations::discountCard);
        server.v2.put("modify_dish_price_quantity", BillOperations::modifyPriceQuantity);
        server.v2.put("set_bill_consumer", BillOperations::setConsumers);
        server.v2.put("get_bill_consumer", BillOperations::getConsumers);
        server.v2.put("bind_vip", BillOperations::bindVip);
        server.v3.put("/api/v3/bill/returnDish", (query, body, state) -> returnDishes(state, JsonParser.parseString(body).getAsJsonObject()));
        server.v3.put("/api/v3/bill/PresentDish", (query, body, state) -> presentDishes(state, JsonParser.parseString(body).getAsJsonObject()));
        server.v3.put("/api/v3/bill/DishDiscount", (query, body, state) -> discountDish(state, JsonParser.parseString(body).getAsJsonObject()));
        server.v3.put("/api/v3/bill/UpdateCookFlag", BillOperations::updateCookFlag);
        server.v3.put("/api/v3/Dish/PresentReasonList", (query, body, state) -> new RestaurantServer.JsonReply(200, state.list("presentReasons").toString()));
    }

    /** The open bill of that number, or null. */
    public static JsonObject openBill(RestaurantState state, String billNo) {
        JsonObject bill = billNo == null ? null : OpenTableAndBill.bill(state, billNo);
        return bill != null && OpenTableAndBill.isOpen(bill) ? bill : null;
    }

    public static JsonObject dish(JsonObject bill, String dishBh) {
        for (JsonElement e : bill.getAsJsonArray("dishes")) {
            if (RestaurantState.str(e.getAsJsonObject(), "BH").equals(dishBh)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static BigDecimal dec(JsonObject o, String key) {
        String s = RestaurantState.str(o, key);
        return s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Works out the bill's XFJE, YSJE and HYJ again from its dishes, card and payments; an open bill's tables recount. */
    public static void recompute(RestaurantState state, JsonObject bill) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal member = BigDecimal.ZERO;
        for (JsonElement e : bill.getAsJsonArray("dishes")) {
            JsonObject dish = e.getAsJsonObject();
            BigDecimal charged = dec(dish, "DCS").subtract(dec(dish, "SCS"));
            // A line's cook way charges (OpenTableAndBill.addLine's extra) count while any of it is charged.
            BigDecimal extra = charged.signum() > 0 ? dec(dish, "extra") : BigDecimal.ZERO;
            amount = amount.add(dec(dish, "SJDJ").multiply(charged)).add(extra);
            member = member.add(vipPrice(state, dish).multiply(charged)).add(extra);
        }
        JsonObject card = state.find("discountCards", "KH", RestaurantState.str(bill, "discountCard"));
        if (card != null) {
            amount = amount.multiply(dec(card, "discountRate")).divide(BigDecimal.valueOf(100));
        }
        bill.addProperty("XFJE", money(amount));
        bill.addProperty("YSJE", money(amount.subtract(paid(bill))));
        bill.addProperty("HYJ", money(member));
        if (OpenTableAndBill.isOpen(bill)) {
            for (String tableNo : tablesOf(bill)) {
                JsonObject table = state.find("tables", "BH", tableNo);
                OpenTableAndBill.turnOpen(state, table, RestaurantState.str(table, "KTSJ"));
            }
        }
    }

    /** The VipPrice of the line's unit in the catalogue; its own price when it has none (set meals, temporary dishes). */
    private static BigDecimal vipPrice(RestaurantState state, JsonObject dish) {
        JsonObject catalogue = state.find("dishes", "ID", RestaurantState.str(dish, "CPH"));
        for (JsonElement e : catalogue == null ? new JsonArray() : catalogue.getAsJsonArray("DishUnits")) {
            JsonObject unit = e.getAsJsonObject();
            String vipPrice = RestaurantState.str(unit, "VipPrice");
            if (String.valueOf(RestaurantState.str(dish, "DW")).equals(RestaurantState.str(unit, "DishUnit"))
                    && vipPrice != null && !vipPrice.isEmpty()) {
                return new BigDecimal(vipPrice);
            }
        }
        return dec(dish, "SJDJ");
    }

    /** The sum of the bill's payments. */
    public static BigDecimal paid(JsonObject bill) {
        BigDecimal paid = BigDecimal.ZERO;
        for (JsonElement e : bill.getAsJsonArray("DCSYLB")) {
            paid = paid.add(dec(e.getAsJsonObject(), "JFJE"));
        }
        return paid;
    }

    /** The bill's own table and its connected tables. */
    static List<String> tablesOf(JsonObject bill) {
        List<String> tables = new ArrayList<>();
        tables.add(RestaurantState.str(bill, "TH"));
        for (JsonElement e : bill.getAsJsonArray("unionTables")) {
            tables.add(e.getAsString());
        }
        return tables;
    }

    /**
     * After a bill left its tables: each table with no open bill left turns to that state (1 idle,
     * its live fields dropped; 4 clearing), the others recount their bills.
     */
    static void leaveTables(RestaurantState state, List<String> tableNos, String emptyState) {
        for (String tableNo : tableNos) {
            JsonObject table = state.find("tables", "BH", tableNo);
            if (!OpenTableAndBill.openBills(state, tableNo).isEmpty()) {
                OpenTableAndBill.turnOpen(state, table, RestaurantState.str(table, "KTSJ"));
            } else if ("1".equals(emptyState)) {
                for (String live : RestaurantState.TABLE_LIVE) {
                    table.remove(live);
                }
                table.remove("open_user");
                table.addProperty("ZT", "1");
            } else {
                table.addProperty("ZT", emptyState);
                table.addProperty("DS", "0");
            }
        }
    }

    /** A V1 reply of a message: one starting with "!" is a refusal. */
    private static XmlReply v1(String message) {
        return message.startsWith("!") ? XmlReply.v1Fail(message.substring(1)) : XmlReply.v1Ok(message);
    }

    private static XmlReply dropBill(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("TABLENO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        if (!bill.getAsJsonArray("DCSYLB").isEmpty()) {
            return XmlReply.v1Fail("账单已有付款，请先删除付款");
        }
        bill.addProperty("ZT", "2");
        leaveTables(state, tablesOf(bill), "1");
        return XmlReply.v1Ok("撤单成功");
    }

    private static XmlReply modifyBill(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("TableNO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        String people = req.param("CustomerNum");
        try {
            if (new BigDecimal(people).signum() <= 0) {
                return XmlReply.v1Fail("人数不正确");
            }
        } catch (RuntimeException e) {
            return XmlReply.v1Fail("人数不正确");
        }
        bill.addProperty("RS", people);
        if (req.param("TableCardNo") != null) {
            bill.addProperty("KTK", req.param("TableCardNo"));
        }
        if (req.param("DiningType") != null) {
            bill.addProperty("JCLX", req.param("DiningType"));
        }
        recompute(state, bill);
        return XmlReply.v1Ok("修改账单成功");
    }

    private static XmlReply unionTable(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("SOURCE_TABLE_NO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        String tableNo = req.param("DEST_TABLE_NO");
        List<JsonObject> others = new ArrayList<>();
        for (JsonObject other : OpenTableAndBill.openBills(state, tableNo == null ? "" : tableNo)) {
            if (other != bill) {
                others.add(other);
            }
        }
        if (others.isEmpty()) {
            return XmlReply.v1Fail("目标餐台没有可合并的账单");
        }
        for (JsonObject other : others) {
            if (!other.getAsJsonArray("DCSYLB").isEmpty()) {
                return XmlReply.v1Fail("账单" + RestaurantState.str(other, "BH") + "已有付款，不能合并");
            }
        }
        for (JsonObject other : others) {
            moveDishes(other, bill, new ArrayList<>(other.getAsJsonArray("dishes").asList()));
            other.addProperty("ZT", "3");
            other.addProperty("mergedInto", RestaurantState.str(bill, "BH"));
            recompute(state, other);
        }
        if (!tablesOf(bill).contains(tableNo)) {
            bill.getAsJsonArray("unionTables").add(tableNo);
        }
        recompute(state, bill);
        return XmlReply.v1Ok("并台成功");
    }

    private static XmlReply removeUnionTables(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("BillNO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        List<String> removed = new ArrayList<>();
        Element list = Request.child(req.body, "TableIDs");
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && bill.getAsJsonArray("unionTables").remove(new JsonPrimitive(n.getTextContent()))) {
                removed.add(n.getTextContent());
            }
        }
        leaveTables(state, removed, "1");
        return XmlReply.v1Ok("取消连台成功");
    }

    private static XmlReply stopTimers(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("BillNO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        for (JsonElement e : bill.getAsJsonArray("dishes")) {
            JsonObject dish = e.getAsJsonObject();
            JsonObject catalogue = state.find("dishes", "ID", RestaurantState.str(dish, "CPH"));
            if (catalogue != null && "2".equals(RestaurantState.str(catalogue, "PAY_BY_WEIGHT"))) {
                dish.addProperty("ZLYSRF", "1");
            }
        }
        return XmlReply.v1Ok("停止计时成功");
    }

    private static XmlReply changeTable(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("source_bill_no"));
        if (bill == null) {
            return XmlReply.v2Fail("账单不存在或已结账");
        }
        String tableNo = req.param("dest_table_no");
        JsonObject table = tableNo == null ? null : state.find("tables", "BH", tableNo);
        if (table == null || "0".equals(RestaurantState.str(table, "ZT"))) {
            return XmlReply.v2Fail("目标餐台不可用");
        }
        String dishesBh = req.param("bill_dishes_bh");
        if (dishesBh == null || dishesBh.isEmpty()) {
            if (tableNo.equals(RestaurantState.str(bill, "TH"))) {
                return XmlReply.v2Fail("不能换到原餐台");
            }
            List<String> left = tablesOf(bill);
            int onTable = OpenTableAndBill.openBills(state, tableNo).size();
            bill.addProperty("TH", tableNo);
            bill.addProperty("TMC", RestaurantState.str(table, "MC"));
            bill.addProperty("DTH", onTable == 0 ? "" : String.valueOf((char) ('A' + onTable - 1)));
            bill.getAsJsonArray("unionTables").remove(new JsonPrimitive(tableNo));
            left.remove(tableNo);
            leaveTables(state, left, "1");
            OpenTableAndBill.turnOpen(state, table, new SimpleDateFormat("HH:mm").format(new Date()));
            recompute(state, bill);
            return XmlReply.v2Ok("换台成功，账单已转到" + RestaurantState.str(table, "MC"));
        }
        JsonObject dest = openBill(state, req.param("dest_bill_no"));
        if (dest == null || dest == bill) {
            return XmlReply.v2Fail("目标账单不存在");
        }
        List<JsonElement> moving = new ArrayList<>();
        for (String bh : dishesBh.split(",")) {
            JsonObject dish = dish(bill, bh.trim());
            if (dish == null) {
                return XmlReply.v2Fail("菜品不存在: " + bh);
            }
            moving.add(dish);
        }
        moveDishes(bill, dest, moving);
        recompute(state, bill);
        recompute(state, dest);
        return XmlReply.v2Ok("转台成功");
    }

    /** Moves the dishes from one bill to the end of another, numbered on there. */
    private static void moveDishes(JsonObject from, JsonObject to, List<JsonElement> dishes) {
        JsonArray target = to.getAsJsonArray("dishes");
        int next = 0;
        for (JsonElement e : target) {
            next = Math.max(next, Integer.parseInt(RestaurantState.str(e.getAsJsonObject(), "BH")));
        }
        for (JsonElement e : dishes) {
            from.getAsJsonArray("dishes").remove(e);
            JsonObject dish = e.getAsJsonObject();
            dish.addProperty("BH", String.valueOf(++next));
            dish.addProperty("ZDH", RestaurantState.str(to, "BH"));
            target.add(dish);
        }
    }

    /** Gifts that many of the dish; a message, or "!" and the reason it is refused. */
    private static String present(RestaurantState state, String billNo, String dishBh, String num) {
        JsonObject bill = openBill(state, billNo);
        if (bill == null) {
            return "!账单不存在或已结账";
        }
        JsonObject dish = dish(bill, dishBh);
        if (dish == null) {
            return "!菜品不存在";
        }
        BigDecimal qty;
        try {
            qty = new BigDecimal(num);
        } catch (RuntimeException e) {
            return "!赠送数量不正确";
        }
        if (qty.signum() <= 0 || dec(dish, "SCS").add(qty).compareTo(dec(dish, "DCS")) > 0) {
            return "!赠送数量不能大于点菜数量";
        }
        dish.addProperty("SCS", dec(dish, "SCS").add(qty).toPlainString());
        recompute(state, bill);
        return RestaurantState.str(dish, "ZWCM") + "赠送成功";
    }

    private static XmlReply cancelPresent(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("TableNO"));
        JsonObject dish = bill == null ? null : dish(bill, req.param("DishNO"));
        if (dish == null || dec(dish, "SCS").signum() <= 0) {
            return XmlReply.v1Fail("没有可取消的赠菜");
        }
        dish.addProperty("SCS", "0");
        recompute(state, bill);
        return XmlReply.v1Ok("取消赠菜成功");
    }

    private static XmlReply hasten(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("TableNO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        String dishBh = req.param("DishNO");
        List<String> bhs = new ArrayList<>();
        if (dishBh == null || dishBh.isEmpty()) {
            for (JsonElement e : bill.getAsJsonArray("dishes")) {
                bhs.add(RestaurantState.str(e.getAsJsonObject(), "BH"));
            }
        } else {
            bhs.add(dishBh);
        }
        String result = cookFlag(state, RestaurantState.str(bill, "BH"), bhs, "3");
        JsonObject dish = bhs.size() == 1 ? dish(bill, bhs.get(0)) : null;
        return dish == null || result.startsWith("!") ? v1(result) : XmlReply.v1Ok(RestaurantState.str(dish, "ZWCM") + "催菜成功");
    }

    /** Hastens (3), starts (2), pauses (1) or signs ("sign") those dishes of the bill; "!" and why when refused. */
    private static String cookFlag(RestaurantState state, String billNo, List<String> dishBhs, String flag) {
        JsonObject bill = openBill(state, billNo);
        if (bill == null) {
            return "!账单不存在或已结账";
        }
        List<JsonObject> dishes = new ArrayList<>();
        for (String bh : dishBhs) {
            JsonObject dish = dish(bill, bh);
            if (dish == null) {
                return "!菜品不存在: " + bh;
            }
            dishes.add(dish);
        }
        for (JsonObject dish : dishes) {
            if ("sign".equals(flag)) {
                dish.addProperty("ZT", "3");
            } else if ("1".equals(flag)) {
                dish.addProperty("ZZBJ", "1");
            } else {
                dish.addProperty("ZZBJ", "0");
                if ("3".equals(flag)) {
                    dish.addProperty("hastenCount", dish.has("hastenCount") ? dish.get("hastenCount").getAsInt() + 1 : 1);
                }
            }
        }
        return ("sign".equals(flag) ? "勾挑成功" : "3".equals(flag) ? "催菜成功" : "2".equals(flag) ? "起菜成功" : "叫起成功");
    }

    private static List<String> one(String bh) {
        return new ArrayList<>(Arrays.asList(bh));
    }

    private static List<String> detailNos(Request req) {
        List<String> nos = new ArrayList<>();
        Element list = Request.child(req.body, "BillDetailNOList");
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "NO".equals(n.getNodeName())) {
                nos.add(n.getTextContent());
            }
        }
        return nos;
    }

    /** Sets a dish's weight (its count) or price, and marks the line complete. */
    private static XmlReply editDish(RestaurantState state, String billNo, String dishBh, String quantity, String price, String msg) {
        JsonObject bill = openBill(state, billNo);
        JsonObject dish = bill == null ? null : dish(bill, dishBh);
        if (dish == null) {
            return XmlReply.v1Fail("菜品不存在");
        }
        try {
            if (quantity != null) {
                dish.addProperty("DCS", new BigDecimal(quantity).toPlainString());
            }
            if (price != null) {
                dish.addProperty("SJDJ", new BigDecimal(price).toPlainString());
                dish.addProperty("YDCJ", new BigDecimal(price).toPlainString());
                dish.addProperty("QRLSC", "1");
            }
        } catch (RuntimeException e) {
            return XmlReply.v1Fail("数值不正确");
        }
        dish.addProperty("ZLYSRF", "1");
        recompute(state, bill);
        return XmlReply.v1Ok(msg);
    }

    private static XmlReply dishNote(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("BillNO"));
        JsonObject dish = bill == null ? null : dish(bill, req.param("DishSR"));
        if (dish == null) {
            return XmlReply.v1Fail("菜品不存在");
        }
        dish.addProperty("BZ", req.param("Note") == null ? "" : req.param("Note"));
        return XmlReply.v1Ok("备注已打印");
    }

    private static XmlReply discountCard(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("TABLENO"));
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在或已结账");
        }
        String card = req.param("CardNO") == null ? "" : req.param("CardNO");
        if (!card.isEmpty() && state.find("discountCards", "KH", card) == null) {
            return XmlReply.v1Fail("打折卡不存在");
        }
        bill.addProperty("discountCard", card);
        recompute(state, bill);
        return XmlReply.v1Ok(card.isEmpty() ? "已取消打折" : "打折成功");
    }

    private static XmlReply modifyPriceQuantity(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("bill_no"));
        JsonObject dish = bill == null ? null : dish(bill, req.param("bill_dish_bh"));
        if (dish == null) {
            return XmlReply.v2Fail("菜品不存在");
        }
        BigDecimal quantity;
        BigDecimal price;
        try {
            quantity = new BigDecimal(req.param("quantity"));
            price = new BigDecimal(req.param("price"));
        } catch (RuntimeException e) {
            return XmlReply.v2Fail("数量或价格不正确");
        }
        if (quantity.signum() <= 0 || price.signum() < 0 || quantity.compareTo(dec(dish, "SCS")) < 0) {
            return XmlReply.v2Fail("数量或价格不正确");
        }
        dish.addProperty("DCS", quantity.toPlainString());
        dish.addProperty("SJDJ", price.toPlainString());
        dish.addProperty("YDCJ", price.toPlainString());
        recompute(state, bill);
        return XmlReply.v2Ok("改数变价成功");
    }

    private static XmlReply setConsumers(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("bill_no"));
        if (bill == null) {
            return XmlReply.v2Fail("账单不存在或已结账");
        }
        JsonArray consumers = new JsonArray();
        Element list = Request.child(req.body, "consumers");
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                JsonObject consumer = new JsonObject();
                consumer.addProperty("consumer_type", Request.text((Element) n, "consumer_type"));
                consumer.addProperty("num", Request.text((Element) n, "num"));
                consumers.add(consumer);
            }
        }
        bill.add("consumers", consumers);
        return XmlReply.v2Ok("设置成功");
    }

    private static XmlReply getConsumers(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("bill_no"));
        if (bill == null) {
            return XmlReply.v2Fail("账单不存在或已结账");
        }
        XmlReply reply = XmlReply.v2Ok("");
        JsonArray consumers = bill.getAsJsonArray("consumers");
        reply.records(reply.add(reply.data(), "consumers", null), "consumer", consumers == null ? new JsonArray() : consumers);
        return reply;
    }

    private static XmlReply bindVip(Request req, RestaurantState state) {
        JsonObject bill = openBill(state, req.param("bill_no"));
        if (bill == null) {
            return XmlReply.v2Fail("账单不存在或已结账");
        }
        JsonObject member = state.find("members", "KH", req.param("card_no"));
        if (member == null) {
            return XmlReply.v2Fail("会员卡不存在");
        }
        bill.addProperty("YHKH", RestaurantState.str(member, "KH"));
        bill.addProperty("KHBH", RestaurantState.str(member, "KHBH") == null ? "" : RestaurantState.str(member, "KHBH"));
        bill.addProperty("KHXM", RestaurantState.str(member, "XM") == null ? "" : RestaurantState.str(member, "XM"));
        return XmlReply.v2Ok("绑定会员成功");
    }

    private static RestaurantServer.JsonReply returnDishes(RestaurantState state, JsonObject body) {
        JsonObject bill = openBill(state, str(body, "billNumber"));
        if (bill == null) {
            return RestaurantServer.error(400, "账单不存在或已结账");
        }
        List<Object[]> lines = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject dish = dish(bill, str(item, "detailId"));
            if (dish == null) {
                return RestaurantServer.error(400, "菜品不存在");
            }
            BigDecimal qty = new BigDecimal(str(item, "qty"));
            if (qty.signum() <= 0 || qty.compareTo(dec(dish, "DCS").subtract(dec(dish, "SCS"))) > 0) {
                return RestaurantServer.error(400, RestaurantState.str(dish, "ZWCM") + "退菜数量不能大于点菜数量");
            }
            lines.add(new Object[]{dish, qty});
        }
        for (Object[] line : lines) {
            JsonObject dish = (JsonObject) line[0];
            BigDecimal qty = (BigDecimal) line[1];
            dish.addProperty("DCS", dec(dish, "DCS").subtract(qty).toPlainString());
            dish.addProperty("TCS", dec(dish, "TCS").add(qty).toPlainString());
            dish.addProperty("returnReason", str(body, "reason"));
            dish.addProperty("returnLoss", str(body, "loss"));
        }
        recompute(state, bill);
        return new RestaurantServer.JsonReply(200, "true");
    }

    private static RestaurantServer.JsonReply presentDishes(RestaurantState state, JsonObject body) {
        for (JsonElement e : body.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            String result = present(state, str(body, "billNumber"), str(item, "detailId"), str(item, "qty"));
            if (result.startsWith("!")) {
                return RestaurantServer.error(400, result.substring(1));
            }
        }
        return new RestaurantServer.JsonReply(200, "true");
    }

    private static RestaurantServer.JsonReply discountDish(RestaurantState state, JsonObject body) {
        JsonObject bill = openBill(state, str(body, "billNumber"));
        JsonObject dish = bill == null ? null : dish(bill, str(body, "DetailId"));
        if (dish == null) {
            return RestaurantServer.error(400, "菜品不存在");
        }
        int rate = Integer.parseInt(str(body, "DiscountRate"));
        if (rate < 0 || rate > 100) {
            return RestaurantServer.error(400, "折扣率必须在0-100之间");
        }
        dish.addProperty("discountRate", rate);
        dish.addProperty("SJDJ", money(dec(dish, "YDCJ").multiply(BigDecimal.valueOf(rate)).divide(BigDecimal.valueOf(100))));
        recompute(state, bill);
        return new RestaurantServer.JsonReply(200, "true");
    }

    private static RestaurantServer.JsonReply updateCookFlag(java.util.Map<String, String> query, String body, RestaurantState state) {
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        List<String> bhs = new ArrayList<>();
        JsonElement list = o.get("BillDetailIdList");
        if (list == null || list.isJsonNull()) {
            // The whole bill: every dish on it.
            JsonObject bill = openBill(state, str(o, "billNumber"));
            for (JsonElement e : bill == null ? new JsonArray() : bill.getAsJsonArray("dishes")) {
                bhs.add(RestaurantState.str(e.getAsJsonObject(), "BH"));
            }
        } else {
            for (JsonElement e : list.getAsJsonArray()) {
                bhs.add(e.getAsString());
            }
        }
        String flag = str(o, "cookFlag");
        if (!"1".equals(flag) && !"2".equals(flag) && !"3".equals(flag)) {
            return RestaurantServer.error(400, "不正确的操作");
        }
        String result = cookFlag(state, str(o, "billNumber"), bhs, flag);
        return result.startsWith("!") ? RestaurantServer.error(400, result.substring(1)) : new RestaurantServer.JsonReply(200, "true");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
