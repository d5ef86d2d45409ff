/*
 * Part of the restaurant server stand-in (see RestaurantServer): stands in for the restaurant
 * server's message publisher, which tells the handsets of changes as they happen. It publishes on
 * a ZeroMQ (jeromq) XPUB socket bound to a free port on 127.0.0.1, whose address the state's
 * systemParam.MessagePublishServerAddress names (GET_SYSTEMPARAM sends it), so the app subscribes
 * there. Each message is two frames, the topic, then {"EVENT_NAME": .., "DATA": {..}}:
 *   NOTIFY_DISH_SOLDOUT {DishNo}                            a dish sold out (SoldOutDishes)
 *   NOTIFY_DISH_LIMITE_SALE_QUANTITY_CHANGE {DishNo, Remain} a dish limited to Remain (SoldOutDishes)
 *   NOTIFY_DISH_SOLDOUT {}                                   dishes released: no DishNo, the
 *                                                            handsets fetch the whole list again
 *   NOTIFY_BILL_SHROFF {billNo, tableNo, tableName}          a bill checked out (PaymentAndCheckout)
 *   NOTIFY_NEW_ORDER {}                                      a pre-order arrived (PreOrders.add)
 *   NOTIFY_NEW_CUSTOMER_CALL {TableNo, Request}              a guest called for service (TablesAndClearing)
 * Publishing happens in the call that changed the state; a message with no subscriber is lost, as
 * on the real publisher (awaitSubscriber waits for the app's subscription).
 */
package com.telnevex.stub.server;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public final class Notifications {

    public static final String TOPIC = "iorder";

    private static final Map<RestaurantState, Notifications> BY_STATE =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private final ZContext context = new ZContext(1);
    private final ZMQ.Socket socket;
    private boolean subscribed;

    private Notifications() {
        socket = context.createSocket(SocketType.XPUB);
        socket.setLinger(0);
        socket.setReceiveTimeOut(50);
    }

    /** Binds the publisher and names its address in the state's system parameters. */
    static void register(RestaurantServer server) {
        Notifications publisher = new Notifications();
        int port = publisher.socket.bindToRandomPort("tcp://127.0.0.1");
        RestaurantState state = server.getState();
        synchronized (state) {
            state.object("systemParam").addProperty("MessagePublishServerAddress", "tcp://127.0.0.1:" + port);
        }
        BY_STATE.put(state, publisher);
    }

    /** Closes the state's publisher (when its server stops). */
    static void close(RestaurantState state) {
        Notifications publisher = BY_STATE.remove(state);
        if (publisher != null) {
            synchronized (publisher) {
                publisher.context.close();
            }
        }
    }

    /** Publishes the event with its data to every subscriber of the state's publisher. */
    public static void publish(RestaurantState state, String eventName, JsonObject data) {
        Notifications publisher = BY_STATE.get(state);
        if (publisher == null) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("EVENT_NAME", eventName);
        message.add("DATA", data == null ? new JsonObject() : data);
        synchronized (publisher) {
            publisher.socket.sendMore(TOPIC);
            publisher.socket.send(message.toString());
        }
    }

    /** Waits up to the time given until a subscriber has subscribed; true when one has. */
    public static boolean awaitSubscriber(RestaurantState state, long millis) {
        Notifications publisher = BY_STATE.get(state);
        long end = System.currentTimeMillis() + millis;
        while (publisher != null && System.currentTimeMillis() < end) {
            synchronized (publisher) {
                byte[] frame = publisher.socket.recv();
                // A subscription frame starts with 1, an unsubscription with 0.
                if (frame != null && frame.length > 0 && frame[0] == 1) {
                    publisher.subscribed = true;
                }
                if (publisher.subscribed) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The hook for a bill that has been paid: NOTIFY_BILL_SHROFF with its bill and table. */
    public static void billPaid(RestaurantState state, String billNo) {
        JsonObject bill = OpenTableAndBill.bill(state, billNo);
        JsonObject data = new JsonObject();
        data.addProperty("billNo", billNo);
        data.addProperty("tableNo", bill == null ? "" : RestaurantState.str(bill, "TH"));
        data.addProperty("tableName", bill == null ? "" : RestaurantState.str(bill, "TMC"));
        publish(state, "NOTIFY_BILL_SHROFF", data);
    }

    /** The hook for a pre-order that has arrived: NOTIFY_NEW_ORDER. */
    public static void newOrder(RestaurantState state) {
        publish(state, "NOTIFY_NEW_ORDER", null);
    }

    /** The hook for a guest's call for service at a table: NOTIFY_NEW_CUSTOMER_CALL. */
    public static void customerCall(RestaurantState state, String tableNo, String request) {
        JsonObject data = new JsonObject();
        data.addProperty("TableNo", tableNo);
        data.addProperty("Request", request);
        publish(state, "NOTIFY_NEW_CUSTOMER_CALL", data);
    }
}
