/*
 * Part of the restaurant server stand-in (see RestaurantServer): the table list's calls, on the
 * tables' live fields that the state keeps in each table record (RestaurantState.TABLE_LIVE).
 *   V1 GET_TABLESTATUS {TableGroupID}  as StartAndCatalogue answers it, plus open_user{open_id,
 *                               open_user_name, visit_count, ..} for a table whose record holds one
 *   V1 CLEAR_TABLE {TableNO}    a table in the clearing state (ZT 4) becomes idle (ZT 1, its live
 *                               fields dropped); ResultMsg says so. Another state or an unknown
 *                               table is refused with Result 0 and the reason.
 *   V1 REALTIME_CUSTOMER_REQUEST {BillNO, TableNO, Request}  a guest's call for service at the
 *                               self-service tablet: kept in the state's "customerRequests"
 *                               [{TableNo, BillNO, Request}] and published as
 *                               NOTIFY_NEW_CUSTOMER_CALL; ResultMsg (the tablet shows it) names the
 *                               table and the request. An unknown table or an empty request is refused.
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TablesAndClearing {

    private TablesAndClearing() {
    }

    static void register(RestaurantServer server) {
        RestaurantServer.XmlMethod tableStatus = server.v1.get("GET_TABLESTATUS");
        server.v1.put("GET_TABLESTATUS", (req, state) -> withOpenUsers(tableStatus.call(req, state), state));
        server.v1.put("CLEAR_TABLE", TablesAndClearing::clearTable);
        server.v1.put("REALTIME_CUSTOMER_REQUEST", TablesAndClearing::customerRequest);
    }

    private static XmlReply withOpenUsers(XmlReply reply, RestaurantState state) {
        for (Node n = reply.data().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element record = (Element) n;
            JsonObject table = state.find("tables", "BH", Request.text(record, "TH"));
            JsonElement openUser = table == null ? null : table.get("open_user");
            if (openUser != null && openUser.isJsonObject()) {
                reply.record(record, "open_user", openUser.getAsJsonObject());
            }
        }
        return reply;
    }

    private static XmlReply clearTable(Request req, RestaurantState state) {
        JsonObject table = state.find("tables", "BH", req.param("TableNO"));
        if (table == null) {
            return XmlReply.v1Fail("餐台不存在");
        }
        if (!"4".equals(RestaurantState.str(table, "ZT"))) {
            return XmlReply.v1Fail("餐台" + RestaurantState.str(table, "MC") + "不是清台状态");
        }
        for (String live : RestaurantState.TABLE_LIVE) {
            table.remove(live);
        }
        table.remove("open_user");
        table.addProperty("ZT", "1");
        return XmlReply.v1Ok("清台成功");
    }

    private static XmlReply customerRequest(Request req, RestaurantState state) {
        String tableNo = req.param("TableNO");
        JsonObject table = state.find("tables", "BH", tableNo);
        if (table == null) {
            return XmlReply.v1Fail("餐台不存在");
        }
        String request = req.param("Request");
        if (request == null || request.isEmpty()) {
            return XmlReply.v1Fail("呼叫内容不能为空");
        }
        JsonArray requests = state.data.getAsJsonArray("customerRequests");
        if (requests == null) {
            requests = new JsonArray();
            state.data.add("customerRequests", requests);
        }
        JsonObject call = new JsonObject();
        call.addProperty("TableNo", tableNo);
        call.addProperty("BillNO", req.param("BillNO"));
        call.addProperty("Request", request);
        requests.add(call);
        Notifications.customerCall(state, tableNo, request);
        return XmlReply.v1Ok(RestaurantState.str(table, "MC") + "：" + request + "，已通知服务员");
    }
}
