/*
 * Part of the restaurant server stand-in (see RestaurantServer): the calls of the app's start,
 * login and catalogue sync. Reply shapes (records are read by the app's XPathUtils by field name):
 *   V1 GET_SYSTEMPARAM          Body = the SystemParam fields
 *   V1 LOGIN                    Head OperatorID/Password; ResultMsg = the operator's name
 *   V1 ID_LOGIN {IDCardNO}      Body/Operator{ID, Name, Password}
 *   V1 GET_DB_IDENTIFIER        ResultMsg = the catalogue's identifier (changes with the catalogue)
 *   V1 GET_TABLEGROUPS, GET_TABLES, GET_DISHGROUPS, GET_DISHS (DishUnits/DishUnit{..}), GET_COOKWAYS,
 *      GET_COOKWAYGROUPS, GET_CUSTOMERREQUIREMENTS, GET_BACKREASON, GET_PACKAGES, GET_PACKAGE_DISHS,
 *      GET_PAYMENTS (Childs/Child{BH, MC}), GET_DISCOUNT_CARD
 *                               Body = one element per record
 *   V1 GET_TEMP_PACKAGE_DISHS {PeopleNumber; absent or 0 = all}
 *                               Body/TempPackages/TempPackage{Index, RS, TempPackageDishs/TempPackageDish{CPH, SL}}
 *   V1 GET_TABLESTATUS {TableGroupID; "" = all}
 *                               Body = one record per table {TH, ZT, RS, DYCS, .., ZTBH, ZTMC (master table)}
 *   V2 get_operator_info        operator{no, name, telephone, id_card_no, group_no,
 *                               can_access_table_group, can_access_dish_group, authorities/authority{id}}
 *   V2 get_meal_section         meal_sections/meal_section{no, name, start_time, end_time}
 *   V2 get_reserve_type         reserve_types/reserve_type{no, name, parent_no}
 *   V2 get_preorder_cancel_reasons  cancel_reasons/cancel_reason{code, reason}
 *   V2 get_print_group          print_groups/print_group{number, name}
 *   V2 get_department_group     department_groups/department_group{number, name}
 *   v3 /api/v3/Table/TableAutoAddDishList  [{tableGroupNumber, dishNumber, qty, byPeopleQtyFlag}]
 *   static apk/v.xml, apk/cpff_v.xml, apk/booking_v.xml  <manifest android:versionCode=".." ../>
 */
package com.telnevex.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

final class StartAndCatalogue {

    private StartAndCatalogue() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("GET_SYSTEMPARAM", (req, state) -> {
            XmlReply reply = XmlReply.v1Ok("");
            reply.fields(reply.data(), state.object("systemParam"));
            return reply;
        });
        server.v1.put("LOGIN", StartAndCatalogue::login);
        server.v1.put("ID_LOGIN", StartAndCatalogue::idLogin);
        server.v1.put("GET_DB_IDENTIFIER", (req, state) -> XmlReply.v1Ok(state.dbIdentifier()));

        v1List(server, "GET_TABLEGROUPS", "tableGroups", "TableGroup");
        v1List(server, "GET_TABLES", "tables", "Table", RestaurantState.TABLE_LIVE);
        v1List(server, "GET_DISHGROUPS", "dishGroups", "DishGroup");
        v1List(server, "GET_DISHS", "dishes", "Dish");
        v1List(server, "GET_COOKWAYS", "cookWays", "CookWay");
        v1List(server, "GET_COOKWAYGROUPS", "cookWayGroups", "CookWayGroup");
        v1List(server, "GET_CUSTOMERREQUIREMENTS", "customerRequirements", "CustomerRequirement");
        v1List(server, "GET_BACKREASON", "backReasons", "BackReason");
        v1List(server, "GET_PACKAGES", "packages", "Package");
        v1List(server, "GET_PACKAGE_DISHS", "packageDishes", "PackageDish");
        v1List(server, "GET_PAYMENTS", "payments", "Payment");
        v1List(server, "GET_DISCOUNT_CARD", "discountCards", "DiscountCard");
        server.v1.put("GET_TEMP_PACKAGE_DISHS", StartAndCatalogue::tempPackages);
        server.v1.put("GET_TABLESTATUS", StartAndCatalogue::tableStatus);

        server.v2.put("get_operator_info", StartAndCatalogue::operatorInfo);
        v2List(server, "get_meal_section", "mealSections", "meal_sections", "meal_section");
        v2List(server, "get_reserve_type", "reserveTypes", "reserve_types", "reserve_type");
        v2List(server, "get_preorder_cancel_reasons", "preorderCancelReasons", "cancel_reasons", "cancel_reason");
        v2List(server, "get_print_group", "printGroups", "print_groups", "print_group");
        v2List(server, "get_department_group", "departmentGroups", "department_groups", "department_group");

        server.v3.put("/api/v3/Table/TableAutoAddDishList",
                (query, body, state) -> new RestaurantServer.JsonReply(200, state.list("autoAddDishes").toString()));

        for (String type : new String[]{"v", "cpff_v", "booking_v"}) {
            server.files.put("apk/" + type + ".xml", state -> versionFile(state, type));
        }
    }

    private static void v1List(RestaurantServer server, String method, String section, String tag, String... skip) {
        server.v1.put(method, (req, state) -> {
            XmlReply reply = XmlReply.v1Ok("");
            reply.records(reply.data(), tag, state.list(section), skip);
            return reply;
        });
    }

    private static void v2List(RestaurantServer server, String method, String section, String listTag, String tag) {
        server.v2.put(method, (req, state) -> {
            XmlReply reply = XmlReply.v2Ok("");
            reply.records(reply.add(reply.data(), listTag, null), tag, state.list(section));
            return reply;
        });
    }

    private static XmlReply login(Request req, RestaurantState state) {
        String refused = refusal(req, state);
        if (refused != null) {
            return XmlReply.v1Fail(refused);
        }
        return XmlReply.v1Ok(RestaurantState.str(state.operator(req.head("OperatorID")), "name"));
    }

    /** Why the Head's OperatorID and Password are refused, or null when they are an operator's. */
    static String refusal(Request req, RestaurantState state) {
        JsonObject operator = state.operator(req.head("OperatorID"));
        if (operator == null) {
            return "员工编号不存在";
        }
        if (!RestaurantState.passwordIs(operator, req.head("Password"))) {
            return "密码错误";
        }
        return null;
    }

    private static XmlReply idLogin(Request req, RestaurantState state) {
        String card = req.param("IDCardNO");
        JsonObject operator = card == null || card.isEmpty() ? null : state.find("operators", "id_card_no", card);
        if (operator == null) {
            return XmlReply.v1Fail("身份卡未登记");
        }
        XmlReply reply = XmlReply.v1Ok("");
        Element e = reply.add(reply.data(), "Operator", null);
        reply.add(e, "ID", RestaurantState.str(operator, "no"));
        reply.add(e, "Name", RestaurantState.str(operator, "name"));
        reply.add(e, "Password", RestaurantState.str(operator, "password"));
        return reply;
    }

    /** The operator named by account (or operator_id), if one of the passwords sent is theirs. */
    private static XmlReply operatorInfo(Request req, RestaurantState state) {
        JsonObject operator = null;
        for (String name : new String[]{"account", "operator_id"}) {
            for (String no : req.all(name)) {
                if (operator == null) {
                    operator = state.operator(no);
                }
            }
        }
        boolean passwordOk = false;
        if (operator != null) {
            for (String password : req.all("password")) {
                passwordOk |= RestaurantState.passwordOrMd5Is(operator, password);
            }
        }
        if (!passwordOk) {
            return XmlReply.v2Fail("账号或密码错误");
        }
        XmlReply reply = XmlReply.v2Ok("");
        reply.record(reply.data(), "operator", operator, "password");
        return reply;
    }

    private static XmlReply tempPackages(Request req, RestaurantState state) {
        String people = req.param("PeopleNumber");
        boolean all = people == null || people.isEmpty() || "0".equals(people);
        XmlReply reply = XmlReply.v1Ok("");
        Element list = reply.add(reply.data(), "TempPackages", null);
        for (JsonElement e : state.list("tempPackages")) {
            JsonObject p = e.getAsJsonObject();
            if (all || people.equals(RestaurantState.str(p, "RS"))) {
                reply.record(list, "TempPackage", p);
            }
        }
        return reply;
    }

    private static XmlReply tableStatus(Request req, RestaurantState state) {
        String group = req.param("TableGroupID");
        XmlReply reply = XmlReply.v1Ok("");
        for (JsonElement e : state.list("tables")) {
            JsonObject table = e.getAsJsonObject();
            String tableGroup = RestaurantState.str(table, "LBH");
            if (group != null && !group.isEmpty() && !group.equals(tableGroup)) {
                continue;
            }
            JsonObject status = new JsonObject();
            status.addProperty("TH", RestaurantState.str(table, "BH"));
            for (String live : RestaurantState.TABLE_LIVE) {
                String value = RestaurantState.str(table, live);
                status.addProperty(live, value != null ? value : liveDefault(live));
            }
            reply.record(reply.data(), "TableStatus", status);
        }
        return reply;
    }

    /** An idle table: state 1, no diners, nothing spent, not called. */
    private static String liveDefault(String field) {
        switch (field) {
            case "ZT":
                return "1";
            case "RS":
            case "DYCS":
            case "SFYJ":
            case "XFJE":
            case "DS":
            case "ZZBJ":
                return "0";
            default:
                return "";
        }
    }

    private static byte[] versionFile(RestaurantState state, String type) {
        JsonObject versions = state.object("apkVersions");
        JsonObject version = versions == null ? null : versions.getAsJsonObject(type);
        if (version == null) {
            return null;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + RestaurantState.str(version, "package") + "\""
                + " android:versionCode=\"" + RestaurantState.str(version, "versionCode") + "\""
                + " android:versionName=\"" + RestaurantState.str(version, "versionName") + "\"/>\n";
        return xml.getBytes(StandardCharsets.UTF_8);
    }
}
