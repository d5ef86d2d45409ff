/*
 * Part of the restaurant server stand-in (see RestaurantServer): members and their cards. The
 * members are the state's "members" list, each a VipCustomer record plus its "recentBill" (a Bill
 * record, or absent) and "favoriteDishes" (Dish records {BH, MC, SL, DW}). A member is named by
 * card number (KH) or customer number (KHBH) alike.
 *   V1 GET_VIP_CUSTOMER {CustomerNo}          Body/VipCustomer{KH, KHBH, XM, .., NeedPassword};
 *                                             an unknown number fails with a message
 *   V1 SEARCH_VIP_CUSTOMER {Keyword}          Body = one VipCustomer per member whose card,
 *                                             customer number or telephone is the keyword or whose
 *                                             name holds it (none: an empty Body)
 *   V1 GET_CUSTOMER_RECENT_BILL {CustomerNo}  Body/Bill{TableName, BillNumber, WaiterName,
 *                                             WorkDate, MealTimeName, TotalAmount, PeopleCount}
 *   V1 GET_CUSTOMER_FAVORITE_DISHES {CustomerNo}  Body = one Dish per dish
 *   V1 UPDATE_CUSTOMER_REMARK {CustomerNo, Remark}  sets BZ
 *   V1 UPDATE_CUSTOMER_LABEL {CustomerNo, Label}    sets BQ (comma-separated labels)
 *   V1 BIND_VIP_CUSTOMER_TELEPHONE {CardNO, Telephone}  sets SJH
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class MemberCards {

    /** Kept in a member record but not sent as VipCustomer fields. */
    private static final String[] MEMBER_ONLY = {"recentBill", "favoriteDishes"};

    private MemberCards() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("GET_VIP_CUSTOMER", MemberCards::getMember);
        server.v1.put("SEARCH_VIP_CUSTOMER", MemberCards::search);
        server.v1.put("GET_CUSTOMER_RECENT_BILL", MemberCards::recentBill);
        server.v1.put("GET_CUSTOMER_FAVORITE_DISHES", MemberCards::favoriteDishes);
        server.v1.put("UPDATE_CUSTOMER_REMARK", (req, state) -> update(state, req.param("CustomerNo"), "BZ", req.param("Remark")));
        server.v1.put("UPDATE_CUSTOMER_LABEL", (req, state) -> update(state, req.param("CustomerNo"), "BQ", req.param("Label")));
        server.v1.put("BIND_VIP_CUSTOMER_TELEPHONE", (req, state) -> update(state, req.param("CardNO"), "SJH", req.param("Telephone")));
    }

    /** The member whose card number or customer number that is, or null. */
    public static JsonObject member(RestaurantState state, String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        JsonObject member = state.find("members", "KH", number);
        return member != null ? member : state.find("members", "KHBH", number);
    }

    private static XmlReply getMember(Request req, RestaurantState state) {
        JsonObject member = member(state, req.param("CustomerNo"));
        if (member == null) {
            return XmlReply.v1Fail("会员卡不存在");
        }
        XmlReply reply = XmlReply.v1Ok("");
        reply.record(reply.data(), "VipCustomer", member, MEMBER_ONLY);
        return reply;
    }

    private static XmlReply search(Request req, RestaurantState state) {
        String keyword = req.param("Keyword") == null ? "" : req.param("Keyword").trim();
        if (keyword.isEmpty()) {
            return XmlReply.v1Fail("请输入卡号、手机号或姓名");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : state.list("members")) {
            JsonObject member = e.getAsJsonObject();
            String name = RestaurantState.str(member, "XM");
            if (keyword.equals(RestaurantState.str(member, "KH")) || keyword.equals(RestaurantState.str(member, "KHBH"))
                    || keyword.equals(RestaurantState.str(member, "SJH")) || (name != null && name.contains(keyword))) {
                found.add(member);
            }
        }
        XmlReply reply = XmlReply.v1Ok("");
        for (JsonObject member : found) {
            reply.record(reply.data(), "VipCustomer", member, MEMBER_ONLY);
        }
        return reply;
    }

    private static XmlReply recentBill(Request req, RestaurantState state) {
        JsonObject member = member(state, req.param("CustomerNo"));
        if (member == null) {
            return XmlReply.v1Fail("会员不存在");
        }
        XmlReply reply = XmlReply.v1Ok("");
        JsonElement bill = member.get("recentBill");
        if (bill != null && bill.isJsonObject()) {
            reply.record(reply.data(), "Bill", bill.getAsJsonObject());
        }
        return reply;
    }

    private static XmlReply favoriteDishes(Request req, RestaurantState state) {
        JsonObject member = member(state, req.param("CustomerNo"));
        if (member == null) {
            return XmlReply.v1Fail("会员不存在");
        }
        XmlReply reply = XmlReply.v1Ok("");
        JsonArray dishes = member.getAsJsonArray("favoriteDishes");
        if (dishes != null) {
            reply.records(reply.data(), "Dish", dishes);
        }
        return reply;
    }

    private static XmlReply update(RestaurantState state, String number, String field, String value) {
        JsonObject member = member(state, number);
        if (member == null) {
            return XmlReply.v1Fail("会员不存在");
        }
        member.addProperty(field, value == null ? "" : value);
        return XmlReply.v1Ok("保存成功");
    }
}
