/*
 * Part of the restaurant server stand-in (see RestaurantServer): pre-orders placed outside the app
 * (WIFI, cloud platform, ...). They are kept in the state's "preorders" list (made on first use; a
 * data file given to RestaurantServer.main may hold one), each record as get_preorder sends it plus
 * the server's own "bill_no" and "cancel_reason"; add() puts a new one in. Every change takes the
 * next row_version, so the app's incremental poll picks it up. Status: 1 new, 2 handled (its
 * dishes sent to a bill), 3 cancelled.
 *   V2 get_preorder {from (row_version), status (1 = only new ones, -1 = any)}
 *                               preorders/preorder{id, status, create_time, table_no, contact, mobile,
 *                               source, address, row_version, pay_status, preorder_details/
 *                               preorder_detail{id, OrderId, name, dish_no, dish_group_no, amount,
 *                               dish_unit, price, cook_way}} whose row_version is above from
 *   V1 DELETE_PREORDER {PreOrderID, Reason, ReasonType}   cancels a new pre-order
 *   V1 HANDLE_PREORDER {BillNO, PreOrderID}               marks a new pre-order handled on that bill
 *   V1 GET_SUBMITED_PREORDER   Body = one record per handled pre-order {id, table_no, bill_no, ..}
 * ADD_DISHS (OrderingAndSending) marks the pre-orders its dishes name (PreOrderId) handled.
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public final class PreOrders {

    /** Kept in a pre-order record but not sent. */
    private static final String[] SERVER_ONLY = {"bill_no", "cancel_reason"};

    private PreOrders() {
    }

    static void register(RestaurantServer server) {
        server.v2.put("get_preorder", PreOrders::list);
        server.v1.put("DELETE_PREORDER", PreOrders::delete);
        server.v1.put("HANDLE_PREORDER", (req, state) -> {
            String billNo = req.param("BillNO");
            if (billNo == null || OpenTableAndBill.bill(state, billNo) == null) {
                return XmlReply.v1Fail("账单不存在");
            }
            JsonObject order = find(state, req.param("PreOrderID"));
            if (order == null || !"1".equals(RestaurantState.str(order, "status"))) {
                return XmlReply.v1Fail("预点单不存在或已处理");
            }
            handled(state, order, billNo);
            return XmlReply.v1Ok("处理成功");
        });
        server.v1.put("GET_SUBMITED_PREORDER", (req, state) -> {
            XmlReply reply = XmlReply.v1Ok("");
            for (JsonElement e : preorders(state)) {
                if ("2".equals(RestaurantState.str(e.getAsJsonObject(), "status"))) {
                    reply.record(reply.data(), "PreOrder", e.getAsJsonObject(), "cancel_reason");
                }
            }
            return reply;
        });
    }

    /** The state's pre-orders, made empty on first use. */
    public static JsonArray preorders(RestaurantState state) {
        JsonArray list = state.data.getAsJsonArray("preorders");
        if (list == null) {
            list = new JsonArray();
            state.data.add("preorders", list);
        }
        return list;
    }

    public static JsonObject find(RestaurantState state, String id) {
        for (JsonElement e : preorders(state)) {
            if (id != null && id.equals(RestaurantState.str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Adds a new pre-order (status 1) for the table from that source (a PreOrder.ESource name such
     * as LocalWifi), with lines of {dishNo, amount, cookWay} taken at the dish's first unit and
     * price; returns it.
     */
    public static JsonObject add(RestaurantState state, String tableNo, String source, String contact, String mobile,
                                 String[]... lines) {
        String id = "P" + (preorders(state).size() + 1);
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("status", "1");
        order.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        order.addProperty("table_no", tableNo);
        order.addProperty("contact", contact);
        order.addProperty("mobile", mobile);
        order.addProperty("source", source);
        order.addProperty("address", "");
        order.addProperty("pay_status", "");
        JsonArray details = new JsonArray();
        for (String[] line : lines) {
            JsonObject dish = state.find("dishes", "ID", line[0]);
            JsonObject detail = new JsonObject();
            detail.addProperty("id", id + "-" + (details.size() + 1));
            detail.addProperty("OrderId", id);
            detail.addProperty("name", RestaurantState.str(dish, "NAME"));
            detail.addProperty("dish_no", line[0]);
            detail.addProperty("dish_group_no", RestaurantState.str(dish, "GROUPID"));
            detail.addProperty("amount", line[1]);
            detail.addProperty("dish_unit", RestaurantState.str(dish, "UNIT"));
            detail.addProperty("price", RestaurantState.str(dish, "PRICE"));
            detail.addProperty("cook_way", line.length > 2 ? line[2] : "");
            details.add(detail);
        }
        order.add("preorder_details", details);
        order.addProperty("bill_no", "");
        order.addProperty("cancel_reason", "");
        touch(state, order);
        preorders(state).add(order);
        Notifications.newOrder(state);
        return order;
    }

    /** Marks the pre-order handled by that bill (ADD_DISHS and HANDLE_PREORDER). */
    static void handled(RestaurantState state, JsonObject order, String billNo) {
        order.addProperty("status", "2");
        order.addProperty("bill_no", billNo);
        touch(state, order);
    }

    /** Gives the record the next row_version. */
    private static void touch(RestaurantState state, JsonObject order) {
        long max = 0;
        for (JsonElement e : preorders(state)) {
            max = Math.max(max, Long.parseLong(RestaurantState.str(e.getAsJsonObject(), "row_version")));
        }
        order.addProperty("row_version", String.valueOf(max + 1));
    }

    private static XmlReply list(Request req, RestaurantState state) {
        long from;
        try {
            from = Long.parseLong(req.param("from"));
        } catch (RuntimeException e) {
            from = 0;
        }
        boolean onlyNew = "1".equals(req.param("status"));
        XmlReply reply = XmlReply.v2Ok("");
        Element list = reply.add(reply.data(), "preorders", null);
        for (JsonElement e : preorders(state)) {
            JsonObject order = e.getAsJsonObject();
            if (Long.parseLong(RestaurantState.str(order, "row_version")) > from
                    && (!onlyNew || "1".equals(RestaurantState.str(order, "status")))) {
                reply.record(list, "preorder", order, SERVER_ONLY);
            }
        }
        return reply;
    }

    private static XmlReply delete(Request req, RestaurantState state) {
        JsonObject order = find(state, req.param("PreOrderID"));
        if (order == null) {
            return XmlReply.v1Fail("预点单不存在");
        }
        if (!"1".equals(RestaurantState.str(order, "status"))) {
            return XmlReply.v1Fail("预点单已处理");
        }
        String reason = req.param("Reason");
        order.addProperty("status", "3");
        order.addProperty("cancel_reason", reason == null ? "" : reason);
        touch(state, order);
        return XmlReply.v1Ok("作废成功");
    }
}
