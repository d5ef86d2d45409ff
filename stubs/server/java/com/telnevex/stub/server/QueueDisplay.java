/*
 * Part of the restaurant server stand-in (see RestaurantServer): the queue display's calls and
 * files, and the queue desk's own requests that change the queues.
 *   V1 GET_QUEUE_INFO (no session)  Body/QueueInfos/QueueInfo{QueueLength, Describe, Prefix, CurrentNum}
 *   static Logo.png, LogoV1.png     the shop's logo (a placeholder: "logo" {width, height, color});
 *                                   LogoV1.png is the one the login screen shows
 *   static AdImage/Files.xml        root/AdImages/AdImage{md5, id, original_filename, size}
 *   static AdImage/<original_filename, \ as />  each ad image (placeholders: "adImages" {.., width, height, color})
 * The queue desk (admin requests, one pair per queue of the data file; each answers the queue's
 * record as JSON):
 *   GET admin/queue/<Prefix>/call   calls the next waiting number: CurrentNum + 1 (same width),
 *                                   QueueLength - 1; nothing changes when nobody waits
 *   GET admin/queue/<Prefix>/take   a guest takes a number: QueueLength + 1
 * State: "queues" [{Prefix, Describe, CurrentNum ("" before the first call), QueueLength}].
 */
package com.telnevex.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

final class QueueDisplay {

    private QueueDisplay() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("GET_QUEUE_INFO", (req, state) -> queueInfo(state));

        server.files.put("Logo.png", state -> image(state.object("logo")));
        server.files.put("LogoV1.png", state -> image(state.object("logo")));
        server.files.put("AdImage/Files.xml", QueueDisplay::adImageList);
        for (JsonElement e : server.getState().list("adImages")) {
            String name = RestaurantState.str(e.getAsJsonObject(), "original_filename");
            String id = RestaurantState.str(e.getAsJsonObject(), "id");
            server.files.put("AdImage/" + name.replace("\\", "/"),
                    state -> image(state.find("adImages", "id", id)));
        }

        for (JsonElement e : server.getState().list("queues")) {
            String prefix = RestaurantState.str(e.getAsJsonObject(), "Prefix");
            server.files.put("admin/queue/" + prefix + "/call", state -> json(call(state, prefix)));
            server.files.put("admin/queue/" + prefix + "/take", state -> json(take(state, prefix)));
        }
    }

    private static XmlReply queueInfo(RestaurantState state) {
        XmlReply reply = XmlReply.v1Ok("");
        reply.records(reply.add(reply.data(), "QueueInfos", null), "QueueInfo", state.list("queues"));
        return reply;
    }

    /** Calls the queue's next waiting number; the queue's record, or null when there is no such queue. */
    static JsonObject call(RestaurantState state, String prefix) {
        JsonObject queue = state.find("queues", "Prefix", prefix);
        if (queue == null) {
            return null;
        }
        int waiting = queue.get("QueueLength").getAsInt();
        if (waiting > 0) {
            String current = RestaurantState.str(queue, "CurrentNum");
            int width = current == null || current.isEmpty() ? 3 : current.length();
            int next = current == null || current.isEmpty() ? 1 : Integer.parseInt(current) + 1;
            queue.addProperty("CurrentNum", String.format("%0" + width + "d", next));
            queue.addProperty("QueueLength", waiting - 1);
        }
        return queue;
    }

    /** A guest takes the queue's next number; the queue's record, or null when there is no such queue. */
    static JsonObject take(RestaurantState state, String prefix) {
        JsonObject queue = state.find("queues", "Prefix", prefix);
        if (queue != null) {
            queue.addProperty("QueueLength", queue.get("QueueLength").getAsInt() + 1);
        }
        return queue;
    }

    private static byte[] json(JsonObject queue) {
        return queue == null ? null : queue.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] adImageList(RestaurantState state) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n  <AdImages>\n");
        for (JsonElement e : state.list("adImages")) {
            JsonObject ad = e.getAsJsonObject();
            byte[] content = image(ad);
            xml.append("    <AdImage>")
                    .append("<md5>").append(md5(content)).append("</md5>")
                    .append("<id>").append(escape(RestaurantState.str(ad, "id"))).append("</id>")
                    .append("<original_filename>").append(escape(RestaurantState.str(ad, "original_filename")))
                    .append("</original_filename>")
                    .append("<size>").append(content.length).append("</size>")
                    .append("</AdImage>\n");
        }
        xml.append("  </AdImages>\n</root>\n");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A small placeholder PNG of one colour; null (404) when the record is missing. */
    private static byte[] image(JsonObject spec) {
        return image(spec, "png");
    }

    /** A small placeholder image of one colour in that format (png, jpg); null when the record is missing. */
    static byte[] image(JsonObject spec, String format) {
        if (spec == null) {
            return null;
        }
        int width = spec.get("width").getAsInt();
        int height = spec.get("height").getAsInt();
        int rgb = Color.decode(RestaurantState.str(spec, "color")).getRGB();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
