/*
 * Part of the restaurant server stand-in (see RestaurantServer): the calls of the phone settings,
 * the password change, the log upload and the installers that the update check downloads.
 *   V1 CHANGE_PASSWORD {NEW_PWD}        the operator of the Head (OperatorID/Password must match)
 *                                       gets the new password; ResultMsg = 修改成功
 *   V1 SEND_LOG_FILE {FileName, Content} the file is kept in "receivedLogs" [{operator, FileName, Content}]
 *   static apk/i.apk, apk/cpff.apk      the installers; here placeholder bytes ("apkFiles" {i, cpff}:
 *                                       the text they hold)
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public final class SettingsAndLogs {

    private SettingsAndLogs() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("CHANGE_PASSWORD", SettingsAndLogs::changePassword);
        server.v1.put("SEND_LOG_FILE", SettingsAndLogs::sendLogFile);
        for (String name : new String[]{"i", "cpff"}) {
            server.files.put("apk/" + name + ".apk", state -> apk(state, name));
        }
    }

    /** The logs that SEND_LOG_FILE delivered, in order of arrival. */
    public static JsonArray receivedLogs(RestaurantState state) {
        synchronized (state) {
            JsonArray logs = state.data.getAsJsonArray("receivedLogs");
            if (logs == null) {
                logs = new JsonArray();
                state.data.add("receivedLogs", logs);
            }
            return logs;
        }
    }

    private static JsonObject sessionOperator(Request req, RestaurantState state) {
        JsonObject operator = state.operator(req.head("OperatorID"));
        return operator != null && RestaurantState.passwordIs(operator, req.head("Password")) ? operator : null;
    }

    private static XmlReply changePassword(Request req, RestaurantState state) {
        JsonObject operator = sessionOperator(req, state);
        if (operator == null) {
            return XmlReply.v1Fail("员工编号或密码错误");
        }
        String newPwd = req.param("NEW_PWD");
        if (newPwd == null || newPwd.isEmpty()) {
            return XmlReply.v1Fail("新密码不能为空");
        }
        operator.addProperty("password", newPwd);
        return XmlReply.v1Ok("修改成功");
    }

    private static XmlReply sendLogFile(Request req, RestaurantState state) {
        JsonObject operator = sessionOperator(req, state);
        if (operator == null) {
            return XmlReply.v1Fail("员工编号或密码错误");
        }
        String fileName = req.param("FileName");
        if (fileName == null || fileName.isEmpty()) {
            return XmlReply.v1Fail("缺少文件名");
        }
        JsonObject log = new JsonObject();
        log.addProperty("operator", RestaurantState.str(operator, "no"));
        log.addProperty("FileName", fileName);
        log.addProperty("Content", req.param("Content"));
        receivedLogs(state).add(log);
        return XmlReply.v1Ok("");
    }

    private static byte[] apk(RestaurantState state, String name) {
        JsonObject files = state.object("apkFiles");
        String text = files == null ? null : RestaurantState.str(files, name);
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
