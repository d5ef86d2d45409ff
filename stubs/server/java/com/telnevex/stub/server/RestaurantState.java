/*
 * Part of the restaurant server stand-in (see RestaurantServer): the restaurant's data, seeded
 * from restaurant.json (the JSON tree is kept as it is and changed in place by the calls), with
 * the look-ups the methods share. Callers hold the lock on this object (the server does).
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class RestaurantState {

    /** The sections that the app's catalogue sync copies into its local tables. */
    static final String[] CATALOGUE = {"tableGroups", "tables", "dishGroups", "dishes", "cookWays",
            "cookWayGroups", "customerRequirements", "backReasons", "packages", "packageDishes",
            "tempPackages", "payments", "discountCards", "mealSections", "reserveTypes",
            "preorderCancelReasons", "printGroups", "departmentGroups", "autoAddDishes"};

    /**
     * A table's live fields (as GET_TABLESTATUS reports them), kept in its record beside the catalogue
     * fields; ZTBH, ZTMC name the master table (主台) of a table joined to another's bill.
     */
    static final String[] TABLE_LIVE = {"ZT", "RS", "DYCS", "SFYJ", "YJY", "YJSJ", "KHXM", "KTSJ", "QTSJ",
            "XFJE", "DS", "QRZL", "YDR", "DH", "ZZBJ", "ZTBH", "ZTMC"};

    public final JsonObject data;

    private RestaurantState(JsonObject data) {
        this.data = data;
    }

    public static RestaurantState load(String json) {
        return new RestaurantState(JsonParser.parseString(json).getAsJsonObject());
    }

    /** The restaurant.json that ships beside the server (on the class path next to this class). */
    public static RestaurantState loadDefault() throws IOException {
        try (InputStream in = RestaurantState.class.getResourceAsStream("restaurant.json")) {
            if (in == null) {
                throw new IOException("restaurant.json is not on the class path");
            }
            return load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public JsonObject object(String section) {
        return data.getAsJsonObject(section);
    }

    public JsonArray list(String section) {
        JsonArray list = data.getAsJsonArray(section);
        return list == null ? new JsonArray() : list;
    }

    /** The first record of the section whose key field has that value, or null. */
    public JsonObject find(String section, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : list(section)) {
            JsonObject o = e.getAsJsonObject();
            if (value.equals(str(o, key))) {
                return o;
            }
        }
        return null;
    }

    public JsonObject operator(String no) {
        return find("operators", "no", no);
    }

    /** A plain password as V1 sends it. */
    public static boolean passwordIs(JsonObject operator, String given) {
        return given != null && given.equals(str(operator, "password"));
    }

    /** A password as V2 and v3 send it: MD5 hex of the plain one (either letter case), or plain. */
    public static boolean passwordOrMd5Is(JsonObject operator, String given) {
        return passwordIs(operator, given)
                || (given != null && given.equalsIgnoreCase(md5(str(operator, "password"))));
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Changes whenever anything that the catalogue sync reads changes; live table fields don't count. */
    public String dbIdentifier() {
        JsonObject catalogue = new JsonObject();
        for (String section : CATALOGUE) {
            JsonArray copy = list(section).deepCopy();
            if ("tables".equals(section)) {
                for (JsonElement t : copy) {
                    for (String live : TABLE_LIVE) {
                        t.getAsJsonObject().remove(live);
                    }
                }
            }
            catalogue.add(section, copy);
        }
        return md5(catalogue.toString());
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
