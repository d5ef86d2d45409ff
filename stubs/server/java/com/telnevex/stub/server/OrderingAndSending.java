/*
 * Part of the restaurant server stand-in (see RestaurantServer): the calls of the ordering screen
 * and of sending the order.
 *   V1 GET_PROMOTION_PRICE {TableNumber}
 *                               Body = one PromotionPrice record {PromotionName, SetMealNumber,
 *                               OriginPrice, Price, DishUnit, DishNumber} per record of the state's
 *                               "promotions" list (made on first use) whose TableNumber is that table
 *                               or empty
 *   V2 check_permission {permission}
 *                               result true when the operator's authorities hold {id: permission}
 *   V1 ADD_DISHS {Data{TableNO, BillNO, BillRequest, CustomerCount, XS, BC, ModifyPreOrder, Sign,
 *                DisablePrint, VipCardNO?, VipCardPassword?, Dishs/Dish{DishID, DishName, Amount,
 *                UNIT (unit index), UnitName, TmpDish, DishPrice, CookWay (3-digit codes), PrintFlag
 *                ("1" = wait to be called), PackagesID?, DishZS?, PreOrderId?, PreOrderDetailID?}*}}
 *                               adds the lines to the open bill (OpenTableAndBill.addLine): a temporary
 *                               dish at its DishPrice, a set meal's dishes at their set-meal price and its
 *                               title line at 0, other dishes at the table's promotion price or their
 *                               unit's price, cook way and request charges by the dish's CALCTYPE
 *                               (1 once, 2 per unit); the customer count replaces the bill's.
 *                               Refused as a whole: an unknown or closed bill, no dishes, an unknown
 *                               dish, a Sign already taken, a dish sold out, or more of a limited dish
 *                               than remains (the remainder is lowered by what is sent; at 0 it is
 *                               sold out). The pre-orders that the lines name (PreOrderId) turn
 *                               handled (PreOrders).
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class OrderingAndSending {

    private OrderingAndSending() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("GET_PROMOTION_PRICE", OrderingAndSending::promotionPrices);
        server.v2.put("check_permission", OrderingAndSending::checkPermission);
        server.v1.put("ADD_DISHS", OrderingAndSending::addDishes);
    }

    /** The state's promotions, made empty on first use. */
    public static JsonArray promotions(RestaurantState state) {
        return listOf(state, "promotions");
    }

    private static JsonArray listOf(RestaurantState state, String section) {
        JsonArray list = state.data.getAsJsonArray(section);
        if (list == null) {
            list = new JsonArray();
            state.data.add(section, list);
        }
        return list;
    }

    private static XmlReply promotionPrices(Request req, RestaurantState state) {
        String tableNo = req.param("TableNumber");
        XmlReply reply = XmlReply.v1Ok("");
        for (JsonElement e : promotions(state)) {
            JsonObject promotion = e.getAsJsonObject();
            String table = RestaurantState.str(promotion, "TableNumber");
            if (table == null || table.isEmpty() || table.equals(tableNo)) {
                reply.record(reply.data(), "PromotionPrice", promotion, "TableNumber");
            }
        }
        return reply;
    }

    private static XmlReply checkPermission(Request req, RestaurantState state) {
        JsonObject operator = state.operator(req.head("operator_id"));
        String permission = req.param("permission");
        if (operator != null && operator.getAsJsonArray("authorities") != null) {
            for (JsonElement e : operator.getAsJsonArray("authorities")) {
                if (e.isJsonObject() && permission != null && permission.equals(RestaurantState.str(e.getAsJsonObject(), "id"))) {
                    return XmlReply.v2Ok("");
                }
            }
        }
        return XmlReply.v2Fail("没有权限");
    }

    private static XmlReply addDishes(Request req, RestaurantState state) {
        Element data = Request.child(req.body, "Data");
        String billNo = Request.text(data, "BillNO");
        JsonObject bill = billNo == null ? null : OpenTableAndBill.bill(state, billNo);
        if (bill == null || !"0".equals(RestaurantState.str(bill, "ZT"))) {
            return XmlReply.v1Fail("账单不存在");
        }
        String sign = Request.text(data, "Sign");
        JsonArray signs = listOf(state, "addDishSigns");
        if (sign != null && !sign.isEmpty() && signs.contains(new JsonPrimitive(sign))) {
            return XmlReply.v1Fail("重复送单");
        }
        List<Element> dishes = children(Request.child(data, "Dishs"), "Dish");
        if (dishes.isEmpty()) {
            return XmlReply.v1Fail("没有要送的菜品");
        }

        // Checked before anything changes, so a refused order leaves the bill as it was.
        Map<String, BigDecimal> ordered = new LinkedHashMap<>();
        for (Element dish : dishes) {
            String id = Request.text(dish, "DishID");
            String packageId = Request.text(dish, "PackagesID");
            boolean title = id != null && id.equals(packageId) && state.find("packages", "BH", id) != null;
            if (!title && !"1".equals(Request.text(dish, "TmpDish")) && state.find("dishes", "ID", id) == null) {
                return XmlReply.v1Fail("菜品不存在: " + id);
            }
            BigDecimal amount;
            try {
                amount = new BigDecimal(Request.text(dish, "Amount"));
            } catch (RuntimeException e) {
                return XmlReply.v1Fail("数量不正确: " + Request.text(dish, "DishName"));
            }
            if (!title) {
                ordered.merge(id, amount, BigDecimal::add);
            }
        }
        for (Map.Entry<String, BigDecimal> e : ordered.entrySet()) {
            JsonObject limit = SoldOutDishes.find(state, e.getKey());
            if (limit == null) {
                continue;
            }
            String name = RestaurantState.str(state.find("dishes", "ID", e.getKey()), "NAME");
            if ("1".equals(RestaurantState.str(limit, "SGGQ"))) {
                return XmlReply.v1Fail(name + "已沽清");
            }
            if (new BigDecimal(RestaurantState.str(limit, "SL")).compareTo(e.getValue()) < 0) {
                return XmlReply.v1Fail(name + "限量剩余" + RestaurantState.str(limit, "SL"));
            }
        }

        for (Map.Entry<String, BigDecimal> e : ordered.entrySet()) {
            JsonObject limit = SoldOutDishes.find(state, e.getKey());
            if (limit != null) {
                BigDecimal left = new BigDecimal(RestaurantState.str(limit, "SL")).subtract(e.getValue());
                limit.addProperty("SL", left.stripTrailingZeros().toPlainString());
                if (left.signum() == 0) {
                    limit.addProperty("SGGQ", "1");
                }
            }
        }
        if (sign != null && !sign.isEmpty()) {
            signs.add(sign);
        }
        String people = Request.text(data, "CustomerCount");
        if (people != null && people.matches("[1-9][0-9]*")) {
            bill.addProperty("RS", people);
        }
        JsonObject operator = state.operator(req.head("OperatorID"));
        String operatorName = operator == null ? null : RestaurantState.str(operator, "name");
        String tableNo = RestaurantState.str(bill, "TH");
        for (Element dish : dishes) {
            addLine(state, bill, tableNo, dish, operatorName);
            JsonObject preorder = PreOrders.find(state, Request.text(dish, "PreOrderId"));
            if (preorder != null && "1".equals(RestaurantState.str(preorder, "status"))) {
                PreOrders.handled(state, preorder, billNo);
            }
        }
        return XmlReply.v1Ok("送单成功");
    }

    private static JsonObject addLine(RestaurantState state, JsonObject bill, String tableNo, Element dish,
                                      String operatorName) {
        String id = Request.text(dish, "DishID");
        String name = Request.text(dish, "DishName");
        String unitName = Request.text(dish, "UnitName");
        String packageId = Request.text(dish, "PackagesID");
        String amount = new BigDecimal(Request.text(dish, "Amount")).stripTrailingZeros().toPlainString();
        JsonObject catalogue = state.find("dishes", "ID", id);
        String group = catalogue == null ? "" : RestaurantState.str(catalogue, "GROUPID");
        BigDecimal price;
        if ("1".equals(Request.text(dish, "TmpDish"))) {
            price = new BigDecimal(Request.text(dish, "DishPrice"));
        } else if (packageId != null && !packageId.isEmpty()) {
            JsonObject member = packageDish(state, packageId, id);
            price = promotionPrice(state, tableNo, id, unitName, packageId);
            if (price == null) {
                price = member == null ? BigDecimal.ZERO : new BigDecimal(RestaurantState.str(member, "JG"));
            }
        } else {
            price = promotionPrice(state, tableNo, id, unitName, null);
            if (price == null) {
                JsonArray units = catalogue.getAsJsonArray("DishUnits");
                int index = Integer.parseInt(Request.text(dish, "UNIT"));
                price = new BigDecimal(RestaurantState.str(units.get(Math.min(index, units.size() - 1)).getAsJsonObject(), "Price"));
            }
        }
        List<String> cookWays = new ArrayList<>();
        List<String> requests = new ArrayList<>();
        BigDecimal extra = BigDecimal.ZERO;
        String codes = Request.text(dish, "CookWay");
        for (int i = 0; codes != null && i + 3 <= codes.length(); i += 3) {
            String code = codes.substring(i, i + 3);
            JsonObject item = state.find("cookWays", "BH", code);
            if (item != null) {
                cookWays.add(RestaurantState.str(item, "MC"));
            } else {
                item = state.find("customerRequirements", "BH", code);
                if (item == null) {
                    continue;
                }
                requests.add(RestaurantState.str(item, "MC"));
            }
            BigDecimal charge = new BigDecimal(RestaurantState.str(item, "FJSF"));
            String calcType = catalogue == null ? null : RestaurantState.str(catalogue, "CALCTYPE");
            if ("1".equals(calcType)) {
                extra = extra.add(charge);
            } else if ("2".equals(calcType)) {
                extra = extra.add(charge.multiply(new BigDecimal(amount)));
            }
        }
        JsonObject line = OpenTableAndBill.addLine(state, bill, id, name, unitName, group, price, amount, extra, operatorName);
        line.addProperty("TCH", packageId == null ? "" : packageId);
        line.addProperty("YQ", String.join(",", cookWays));
        line.addProperty("KHYQ", String.join(",", requests));
        line.addProperty("ZZBJ", "1".equals(Request.text(dish, "PrintFlag")) ? "1" : "0");
        return line;
    }

    private static JsonObject packageDish(RestaurantState state, String packageId, String dishNo) {
        for (JsonElement e : state.list("packageDishes")) {
            JsonObject o = e.getAsJsonObject();
            if (packageId.equals(RestaurantState.str(o, "TCH")) && dishNo.equals(RestaurantState.str(o, "CPH"))) {
                return o;
            }
        }
        return null;
    }

    /** The table's promotion price of the dish in that unit (in that set meal, or outside any), or null. */
    private static BigDecimal promotionPrice(RestaurantState state, String tableNo, String dishNo, String unitName,
                                             String setMeal) {
        for (JsonElement e : promotions(state)) {
            JsonObject promotion = e.getAsJsonObject();
            String table = RestaurantState.str(promotion, "TableNumber");
            if ((table == null || table.isEmpty() || table.equals(tableNo))
                    && dishNo.equals(RestaurantState.str(promotion, "DishNumber"))
                    && (unitName == null || unitName.equals(RestaurantState.str(promotion, "DishUnit")))
                    && orEmpty(setMeal).equals(orEmpty(RestaurantState.str(promotion, "SetMealNumber")))) {
                return new BigDecimal(RestaurantState.str(promotion, "Price"));
            }
        }
        return null;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && tag.equals(n.getNodeName())) {
                    found.add((Element) n);
                }
            }
        }
        return found;
    }
}
