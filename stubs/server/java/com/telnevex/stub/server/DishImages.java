/*
 * Part of the restaurant server stand-in (see RestaurantServer): the dish images that the app
 * downloads after a sync, and the photo upload of a dish.
 *   static DishImages/Files.xml      root/DishImage{FileName, MD5 (of the file's bytes), DishBH}
 *   static DishImages/<ID>.jpg       each listed dish's image, for every dish of the catalogue
 *   static DishImages/default        the image of dishes without one
 *   V2 update_dish_image {dish_no, image_base64}
 *                                    the session's operator (password as MD5) replaces the dish's
 *                                    image with the uploaded one; a dish that doesn't exist fails
 * State: "dishImages" [{DishBH, FileName, and either width, height, color (a small one-colour JPEG
 * placeholder) or content (the file's bytes, base64, as uploaded)}], "dishImageDefault" {width,
 * height, color}.
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;


public final class DishImages {

    private DishImages() {
    }

    static void register(RestaurantServer server) {
        server.files.put("DishImages/Files.xml", DishImages::fileList);
        server.files.put("DishImages/default", state -> QueueDisplay.image(state.object("dishImageDefault"), "jpg"));
        for (JsonElement e : server.getState().list("dishes")) {
            String dishNo = RestaurantState.str(e.getAsJsonObject(), "ID");
            server.files.put("DishImages/" + dishNo + ".jpg", state -> content(image(state, dishNo)));
        }
        server.v2.put("update_dish_image", DishImages::updateDishImage);
    }

    /** The dish's image record, or null when it has none. */
    public static JsonObject image(RestaurantState state, String dishNo) {
        return state.find("dishImages", "DishBH", dishNo);
    }

    /** The bytes the server hands out for an image record; null for none. */
    public static byte[] content(JsonObject image) {
        if (image == null) {
            return null;
        }
        String content = RestaurantState.str(image, "content");
        return content != null ? Base64.getDecoder().decode(content) : QueueDisplay.image(image, "jpg");
    }

    private static byte[] fileList(RestaurantState state) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n");
        for (JsonElement e : state.list("dishImages")) {
            JsonObject image = e.getAsJsonObject();
            xml.append("  <DishImage><FileName>").append(RestaurantState.str(image, "FileName"))
                    .append("</FileName><MD5>").append(QueueDisplay.md5(content(image)))
                    .append("</MD5><DishBH>").append(RestaurantState.str(image, "DishBH"))
                    .append("</DishBH></DishImage>\n");
        }
        xml.append("</root>\n");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static XmlReply updateDishImage(Request req, RestaurantState state) {
        JsonObject operator = state.operator(req.head("operator_id"));
        boolean passwordOk = false;
        if (operator != null) {
            for (String password : req.all("password")) {
                passwordOk |= RestaurantState.passwordOrMd5Is(operator, password);
            }
        }
        if (!passwordOk) {
            return XmlReply.v2Fail("账号或密码错误");
        }
        String dishNo = req.param("dish_no");
        if (state.find("dishes", "ID", dishNo) == null) {
            return XmlReply.v2Fail("菜品不存在");
        }
        byte[] content;
        try {
            content = Base64.getMimeDecoder().decode(req.param("image_base64"));
        } catch (RuntimeException e) {
            return XmlReply.v2Fail("图片数据错误");
        }
        if (content.length == 0) {
            return XmlReply.v2Fail("图片数据错误");
        }
        JsonObject image = image(state, dishNo);
        if (image == null) {
            image = new JsonObject();
            JsonArray images = state.data.getAsJsonArray("dishImages");
            if (images == null) {
                images = new JsonArray();
                state.data.add("dishImages", images);
            }
            images.add(image);
        }
        image.entrySet().clear();
        image.addProperty("DishBH", dishNo);
        image.addProperty("FileName", dishNo + ".jpg");
        image.addProperty("content", Base64.getEncoder().encodeToString(content));
        return XmlReply.v2Ok("上传成功");
    }
}
