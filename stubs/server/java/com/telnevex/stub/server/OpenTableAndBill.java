/*
 * Part of the restaurant server stand-in (see RestaurantServer): opening a table and reading its
 * bills. The bills are kept in the state's "bills" list (made on first use; not part of the
 * catalogue), each a BillInfo record plus its "dishes" (BillDish records), "unionTables" (the
 * connected table numbers) and "salesman"; opening turns the table's live state to open (ZT 3).
 *   V1 OPEN_TABLE {TableNO, CustomerNum, TableCardNO, SalesManNO, AttachedNumber?, VipCardNO?,
 *                  DiningType?, AutoAddDish}
 *                               ResultMsg = the new bill number; Body/DTH = its attached number
 *   V1 GET_BILLINFO {TableNO | BillNO; neither = every open bill}
 *                               Body = one BillInfo record per bill {BH, TH, TMC, DTH, ZT, JCLX, RS, ..,
 *                               DCSYLB}; by table: the open bills on it or connected to it
 *   V1 GET_BILL_DISHS {BillNO}  Body = one BillDish record per dish
 *   V1 BILL_ADD_UNION_TABLE {BillNO, TableIDs/ID*}   connects the tables to the bill (they turn open)
 *   V1 GET_BILL_UNION_TABLE {BillNO}                 Body/TableIDs/ID*
 *   v3 /api/v3/User/Salesman    [{account, name, groupNumber, authTableGroupNumbers, telephone}],
 *                               one per operator
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class OpenTableAndBill {

    /** Kept in a bill record but not sent as BillInfo fields. */
    private static final String[] BILL_ONLY = {"dishes", "unionTables", "salesman"};

    private OpenTableAndBill() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("OPEN_TABLE", OpenTableAndBill::openTable);
        server.v1.put("GET_BILLINFO", OpenTableAndBill::billInfo);
        server.v1.put("GET_BILL_DISHS", OpenTableAndBill::billDishes);
        server.v1.put("BILL_ADD_UNION_TABLE", OpenTableAndBill::addUnionTable);
        server.v1.put("GET_BILL_UNION_TABLE", OpenTableAndBill::unionTables);
        server.v3.put("/api/v3/User/Salesman", (query, body, state) -> salesmen(state));
    }

    /** The state's bills, made empty on first use. */
    public static JsonArray bills(RestaurantState state) {
        JsonArray bills = state.data.getAsJsonArray("bills");
        if (bills == null) {
            bills = new JsonArray();
            state.data.add("bills", bills);
        }
        return bills;
    }

    public static JsonObject bill(RestaurantState state, String billNo) {
        for (JsonElement e : bills(state)) {
            if (billNo.equals(RestaurantState.str(e.getAsJsonObject(), "BH"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Opens a bill on the table for that many people (no dishes yet) and turns the table open;
     * returns the bill, or null when the table can't be opened (unknown or out of use).
     */
    public static JsonObject open(RestaurantState state, String tableNo, String people, String operatorName,
                                  String attachedNumber, String tableCardNo, String vipCardNo, String diningType,
                                  String salesman) {
        JsonObject table = state.find("tables", "BH", tableNo);
        if (table == null || "0".equals(RestaurantState.str(table, "ZT"))) {
            return null;
        }
        List<JsonObject> onTable = openBills(state, tableNo);
        String dth = notEmpty(attachedNumber) ? attachedNumber
                : onTable.isEmpty() ? "" : String.valueOf((char) ('A' + onTable.size() - 1));
        Date now = new Date();
        JsonObject bill = new JsonObject();
        bill.addProperty("BH", nextBillNo(state));
        bill.addProperty("TH", tableNo);
        bill.addProperty("TMC", RestaurantState.str(table, "MC"));
        bill.addProperty("DTH", dth);
        bill.addProperty("ZT", "0");
        bill.addProperty("JCLX", diningType == null ? "" : diningType);
        bill.addProperty("RS", people);
        bill.addProperty("FWY", operatorName == null ? "" : operatorName);
        bill.addProperty("KHXM", "");
        bill.addProperty("KHBH", "");
        bill.addProperty("YHKH", "");
        bill.addProperty("CZKH", vipCardNo == null ? "" : vipCardNo);
        bill.addProperty("QTSJ", "");
        bill.addProperty("KTSJ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        bill.addProperty("YJSJ", "");
        bill.addProperty("XFJE", "0.00");
        bill.addProperty("KTK", tableCardNo == null ? "" : tableCardNo);
        bill.addProperty("YSJE", "0.00");
        bill.addProperty("HYJ", "0.00");
        bill.addProperty("YPTYHQ", "0");
        bill.addProperty("SFYJ", "0");
        bill.addProperty("YJY", "");
        bill.addProperty("XFDDYCS", "0");
        bill.add("DCSYLB", new JsonArray());
        bill.add("dishes", new JsonArray());
        bill.add("unionTables", new JsonArray());
        bill.addProperty("salesman", salesman == null ? "" : salesman);
        bills(state).add(bill);
        turnOpen(state, table, new SimpleDateFormat("HH:mm").format(now));
        return bill;
    }

    /**
     * Records a dish of the catalogue on the bill at its unit's price, as ordering does, and adds
     * its amount to the bill and its table; returns the BillDish record.
     */
    public static JsonObject addDish(RestaurantState state, JsonObject bill, String dishNo, int unitIndex,
                                     String quantity, String operatorName) {
        JsonObject catalogue = state.find("dishes", "ID", dishNo);
        JsonObject unit = catalogue.getAsJsonArray("DishUnits").get(unitIndex).getAsJsonObject();
        BigDecimal price = new BigDecimal(RestaurantState.str(unit, "Price"));
        return addLine(state, bill, dishNo, RestaurantState.str(catalogue, "NAME"), RestaurantState.str(unit, "DishUnit"),
                RestaurantState.str(catalogue, "GROUPID"), price, quantity, BigDecimal.ZERO, operatorName);
    }

    /**
     * Records a line on the bill at that price (set meals and temporary dishes have their own) and
     * works out the bill and its tables again with price x quantity + extra (cook way charges) and
     * the member price (BillOperations.recompute); returns the BillDish record.
     */
    public static JsonObject addLine(RestaurantState state, JsonObject bill, String dishNo, String name, String unitName,
                                     String groupNo, BigDecimal price, String quantity, BigDecimal extra,
                                     String operatorName) {
        JsonArray dishes = bill.getAsJsonArray("dishes");
        JsonObject dish = new JsonObject();
        dish.addProperty("BH", String.valueOf(dishes.size() + 1));
        dish.addProperty("ZT", "0");
        dish.addProperty("ZWCM", name);
        dish.addProperty("CPH", dishNo);
        dish.addProperty("DW", unitName);
        dish.addProperty("LXBH", groupNo);
        dish.addProperty("BMLBMC", "");
        dish.addProperty("SJDJ", price.toPlainString());
        dish.addProperty("YDCJ", price.toPlainString());
        dish.addProperty("DCS", quantity);
        dish.addProperty("TCS", "0");
        dish.addProperty("SCS", "0");
        dish.addProperty("DCSJ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        dish.addProperty("ZDH", RestaurantState.str(bill, "BH"));
        dish.addProperty("CZYM", operatorName == null ? "" : operatorName);
        dish.addProperty("TCH", "");
        dish.addProperty("YQ", "");
        dish.addProperty("KHYQ", "");
        dish.addProperty("BZ", "");
        // "1" once the line is complete; a dish priced by weight or time (PAY_BY_WEIGHT 1 or 2) waits at
        // "0" until its weight is checked or its timer stopped, and the bill screen offers it only that.
        JsonObject catalogue = state.find("dishes", "ID", dishNo);
        String byWeight = catalogue == null ? "" : RestaurantState.str(catalogue, "PAY_BY_WEIGHT");
        dish.addProperty("ZLYSRF", "1".equals(byWeight) || "2".equals(byWeight) ? "0" : "1");
        dish.addProperty("HXZ", "0");
        dish.addProperty("QRLSC", "");
        dish.addProperty("ZZBJ", "0");
        // Not a BillDish field: kept so that BillOperations.recompute counts the cook way charges.
        dish.addProperty("extra", extra.toPlainString());
        dishes.add(dish);
        BillOperations.recompute(state, bill);
        return dish;
    }

    private static XmlReply openTable(Request req, RestaurantState state) {
        String tableNo = req.param("TableNO");
        JsonObject table = state.find("tables", "BH", tableNo);
        if (table == null) {
            return XmlReply.v1Fail("餐台不存在");
        }
        if ("0".equals(RestaurantState.str(table, "ZT"))) {
            return XmlReply.v1Fail("餐台已损坏");
        }
        String people = req.param("CustomerNum");
        BigDecimal count;
        try {
            count = new BigDecimal(people);
        } catch (RuntimeException e) {
            return XmlReply.v1Fail("人数不正确");
        }
        if (count.signum() <= 0) {
            return XmlReply.v1Fail("人数不正确");
        }
        JsonObject operator = state.operator(req.head("OperatorID"));
        JsonObject bill = open(state, tableNo, count.toPlainString(),
                operator == null ? null : RestaurantState.str(operator, "name"), req.param("AttachedNumber"),
                req.param("TableCardNO"), req.param("VipCardNO"), req.param("DiningType"), req.param("SalesManNO"));
        XmlReply reply = XmlReply.v1Ok(RestaurantState.str(bill, "BH"));
        reply.add(reply.data(), "DTH", RestaurantState.str(bill, "DTH"));
        return reply;
    }

    private static XmlReply billInfo(Request req, RestaurantState state) {
        String tableNo = req.param("TableNO");
        String billNo = req.param("BillNO");
        List<JsonObject> found = new ArrayList<>();
        if (notEmpty(tableNo)) {
            found.addAll(openBills(state, tableNo));
        } else if (notEmpty(billNo)) {
            JsonObject bill = bill(state, billNo);
            if (bill != null) {
                found.add(bill);
            }
        } else {
            for (JsonElement e : bills(state)) {
                if (isOpen(e.getAsJsonObject())) {
                    found.add(e.getAsJsonObject());
                }
            }
        }
        XmlReply reply = XmlReply.v1Ok("");
        for (JsonObject bill : found) {
            reply.record(reply.data(), "BillInfo", bill, BILL_ONLY);
        }
        return reply;
    }

    private static XmlReply billDishes(Request req, RestaurantState state) {
        String billNo = req.param("BillNO");
        JsonObject bill = billNo == null ? null : bill(state, billNo);
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在");
        }
        XmlReply reply = XmlReply.v1Ok("");
        reply.records(reply.data(), "BillDish", bill.getAsJsonArray("dishes"));
        return reply;
    }

    private static XmlReply addUnionTable(Request req, RestaurantState state) {
        String billNo = req.param("BillNO");
        JsonObject bill = billNo == null ? null : bill(state, billNo);
        if (bill == null || !isOpen(bill)) {
            return XmlReply.v1Fail("账单不存在");
        }
        List<JsonObject> tables = new ArrayList<>();
        for (String id : ids(Request.child(req.body, "TableIDs"))) {
            JsonObject table = state.find("tables", "BH", id);
            if (table == null) {
                return XmlReply.v1Fail("餐台不存在: " + id);
            }
            if (!"1".equals(RestaurantState.str(table, "ZT")) && RestaurantState.str(table, "ZT") != null) {
                return XmlReply.v1Fail("餐台不是空闲状态: " + RestaurantState.str(table, "MC"));
            }
            tables.add(table);
        }
        String time = new SimpleDateFormat("HH:mm").format(new Date());
        JsonArray union = bill.getAsJsonArray("unionTables");
        for (JsonObject table : tables) {
            union.add(RestaurantState.str(table, "BH"));
            turnOpen(state, table, time);
        }
        return XmlReply.v1Ok("连台成功");
    }

    private static XmlReply unionTables(Request req, RestaurantState state) {
        String billNo = req.param("BillNO");
        JsonObject bill = billNo == null ? null : bill(state, billNo);
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在");
        }
        XmlReply reply = XmlReply.v1Ok("");
        Element list = reply.add(reply.data(), "TableIDs", null);
        for (JsonElement id : bill.getAsJsonArray("unionTables")) {
            reply.add(list, "ID", id.getAsString());
        }
        return reply;
    }

    private static RestaurantServer.JsonReply salesmen(RestaurantState state) {
        JsonArray list = new JsonArray();
        for (JsonElement e : state.list("operators")) {
            JsonObject operator = e.getAsJsonObject();
            JsonObject salesman = new JsonObject();
            salesman.addProperty("account", RestaurantState.str(operator, "no"));
            salesman.addProperty("name", RestaurantState.str(operator, "name"));
            salesman.addProperty("groupNumber", RestaurantState.str(operator, "group_no"));
            salesman.addProperty("authTableGroupNumbers", RestaurantState.str(operator, "can_access_table_group"));
            salesman.addProperty("telephone", RestaurantState.str(operator, "telephone"));
            list.add(salesman);
        }
        return new RestaurantServer.JsonReply(200, list.toString());
    }

    /** The open bills whose table is that one or which have it connected. */
    static List<JsonObject> openBills(RestaurantState state, String tableNo) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : bills(state)) {
            JsonObject bill = e.getAsJsonObject();
            if (isOpen(bill) && (tableNo.equals(RestaurantState.str(bill, "TH"))
                    || bill.getAsJsonArray("unionTables").contains(new JsonPrimitive(tableNo)))) {
                found.add(bill);
            }
        }
        return found;
    }

    static boolean isOpen(JsonObject bill) {
        return "0".equals(RestaurantState.str(bill, "ZT"));
    }

    /** The table turns open (ZT 3) with its diners and bill count taken from its open bills. */
    static void turnOpen(RestaurantState state, JsonObject table, String time) {
        String tableNo = RestaurantState.str(table, "BH");
        BigDecimal people = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        List<JsonObject> onTable = openBills(state, tableNo);
        for (JsonObject bill : onTable) {
            if (tableNo.equals(RestaurantState.str(bill, "TH"))) {
                people = people.add(new BigDecimal(RestaurantState.str(bill, "RS")));
                amount = amount.add(new BigDecimal(RestaurantState.str(bill, "XFJE")));
            }
        }
        table.addProperty("ZT", "3");
        table.addProperty("RS", people.toPlainString());
        table.addProperty("XFJE", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        table.addProperty("DS", String.valueOf(onTable.size()));
        if (!notEmpty(RestaurantState.str(table, "KTSJ"))) {
            table.addProperty("KTSJ", time);
        }
    }

    /** The work date's digits and a four-digit sequence, e.g. 202612170001. */
    private static String nextBillNo(RestaurantState state) {
        String date = RestaurantState.str(state.object("systemParam"), "WorkDate").replace("-", "");
        int max = 0;
        for (JsonElement e : bills(state)) {
            String no = RestaurantState.str(e.getAsJsonObject(), "BH");
            if (no.startsWith(date)) {
                max = Math.max(max, Integer.parseInt(no.substring(date.length())));
            }
        }
        return date + String.format("%04d", max + 1);
    }

    private static List<String> ids(Element list) {
        List<String> ids = new ArrayList<>();
        if (list != null) {
            for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "ID".equals(n.getNodeName())) {
                    ids.add(n.getTextContent());
                }
            }
        }
        return ids;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
