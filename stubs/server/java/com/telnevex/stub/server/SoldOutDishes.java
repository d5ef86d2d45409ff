/*
 * Part of the restaurant server stand-in (see RestaurantServer): sold-out and limited dishes. They
 * are kept in the state's "soldOut" list (made on first use; not part of the catalogue), one
 * record per dish {BH dish number, SL remaining quantity, SGGQ "1" sold out / "0" limited}.
 *   V1 GET_SOLDOUT_DISHS_EX         Body/Dishs/Dish{BH, SL, SGGQ}, one per dish
 *   V1 SOLDOUT_DISH {Dishs/Dish{ID, QTY}*}   QTY 0 (or none) marks the dish sold out, a positive
 *                                   QTY limits it to that many; a dish given again is replaced
 *   V1 CANCEL_SOLDOUT_DISH {Dishs/Dish{ID}*} releases the dishes
 * A request naming an unknown dish or a negative quantity changes nothing. Each change is published
 * to the handsets (Notifications).
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SoldOutDishes {

    private SoldOutDishes() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("GET_SOLDOUT_DISHS_EX", (req, state) -> list(state));
        server.v1.put("SOLDOUT_DISH", SoldOutDishes::soldOut);
        server.v1.put("CANCEL_SOLDOUT_DISH", SoldOutDishes::cancel);
    }

    /** The state's sold-out records, made empty on first use. */
    public static JsonArray soldOut(RestaurantState state) {
        JsonArray list = state.data.getAsJsonArray("soldOut");
        if (list == null) {
            list = new JsonArray();
            state.data.add("soldOut", list);
        }
        return list;
    }

    /** The dish's sold-out record, or null when it is neither sold out nor limited. */
    public static JsonObject find(RestaurantState state, String dishNo) {
        for (JsonElement e : soldOut(state)) {
            if (dishNo.equals(RestaurantState.str(e.getAsJsonObject(), "BH"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static XmlReply list(RestaurantState state) {
        XmlReply reply = XmlReply.v1Ok("");
        reply.records(reply.add(reply.data(), "Dishs", null), "Dish", soldOut(state));
        return reply;
    }

    private static XmlReply soldOut(Request req, RestaurantState state) {
        List<JsonObject> marked = new ArrayList<>();
        for (Element dish : dishes(req)) {
            String id = Request.text(dish, "ID");
            if (state.find("dishes", "ID", id) == null) {
                return XmlReply.v1Fail("菜品不存在: " + id);
            }
            String qty = Request.text(dish, "QTY");
            BigDecimal count;
            try {
                count = qty == null || qty.isEmpty() ? BigDecimal.ZERO : new BigDecimal(qty);
            } catch (RuntimeException e) {
                return XmlReply.v1Fail("数量不正确: " + qty);
            }
            if (count.signum() < 0) {
                return XmlReply.v1Fail("数量不正确: " + qty);
            }
            JsonObject record = new JsonObject();
            record.addProperty("BH", id);
            record.addProperty("SL", count.stripTrailingZeros().toPlainString());
            record.addProperty("SGGQ", count.signum() == 0 ? "1" : "0");
            marked.add(record);
        }
        for (JsonObject record : marked) {
            remove(state, RestaurantState.str(record, "BH"));
            soldOut(state).add(record);
            publish(state, record);
        }
        return XmlReply.v1Ok("沽清成功");
    }

    private static XmlReply cancel(Request req, RestaurantState state) {
        for (Element dish : dishes(req)) {
            remove(state, Request.text(dish, "ID"));
        }
        // A message without DishNo: the handsets fetch the whole list again.
        Notifications.publish(state, "NOTIFY_DISH_SOLDOUT", null);
        return XmlReply.v1Ok("取消沽清成功");
    }

    /** Tells the handsets of a dish now sold out (SL 0) or limited to SL (Notifications). */
    private static void publish(RestaurantState state, JsonObject record) {
        JsonObject data = new JsonObject();
        data.addProperty("DishNo", RestaurantState.str(record, "BH"));
        if ("1".equals(RestaurantState.str(record, "SGGQ"))) {
            Notifications.publish(state, "NOTIFY_DISH_SOLDOUT", data);
        } else {
            data.addProperty("Remain", new BigDecimal(RestaurantState.str(record, "SL")));
            Notifications.publish(state, "NOTIFY_DISH_LIMITE_SALE_QUANTITY_CHANGE", data);
        }
    }

    private static void remove(RestaurantState state, String dishNo) {
        for (Iterator<JsonElement> it = soldOut(state).iterator(); it.hasNext(); ) {
            if (dishNo != null && dishNo.equals(RestaurantState.str(it.next().getAsJsonObject(), "BH"))) {
                it.remove();
            }
        }
    }

    /** The Dish elements under Body/Dishs. */
    private static List<Element> dishes(Request req) {
        List<Element> found = new ArrayList<>();
        Element list = Request.child(req.body, "Dishs");
        if (list != null) {
            for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "Dish".equals(n.getNodeName())) {
                    found.add((Element) n);
                }
            }
        }
        return found;
    }
}
