/*
 * Part of the restaurant server stand-in (see RestaurantServer): the tickets of a bill. The
 * restaurant's server prints tickets on its own printers unless the app asks it not to
 * (DisablePrint), and renders a ticket as a picture for the app to print on the device's printer.
 Bills are those OpenTableAndBill keeps (BillInfo fields BH, TH, TMC, RS, FWY, KTSJ, SFYJ, ..;
 * their "dishes" are BillDish records: ZWCM, DW, DCS, TCS, SJDJ).
 *   V1 PRINT_YJD {TABLENO = bill no, DisablePrint}   pre-settles the bill and its table: SFYJ 1,
 *                                                     YJSJ now, YJY the operator; on a pre-settled
 *                                                     bill (取消预结) takes that off: SFYJ 0
 *   V1 PRINT_XFD {TABLENO = bill no, DishesScope, DisablePrint}  counts the desk ticket (XFDDYCS);
 *                                                     ResultMsg names the ticket and its count
 *   V2 get_report {bill_no?, report_type, dishes_scope?, data_type, device_type}
 *                               data_base64 = the ticket as a JPEG, 384 dots wide (58 mm paper);
 *                               report_type pre_checkout_report, order_report, checkout_report
 *                               (these need bill_no) or shift_report (the operator's shift)
 * Each printing that the server would do itself (DisablePrint not "true") is kept in the state's
 * "serverPrints" list as {report_type, bill_no}.
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

final class TicketsAndReports {

    /** Dots across a 58 mm ticket. */
    static final int WIDTH = 384;
    private static final int LINE_HEIGHT = 28;

    private TicketsAndReports() {
    }

    static void register(RestaurantServer server) {
        server.v1.put("PRINT_YJD", TicketsAndReports::printYjd);
        server.v1.put("PRINT_XFD", TicketsAndReports::printXfd);
        server.v2.put("get_report", TicketsAndReports::getReport);
    }

    private static XmlReply printYjd(Request req, RestaurantState state) {
        String billNo = req.param("TABLENO");
        JsonObject bill = bill(state, billNo);
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在: " + billNo);
        }
        JsonObject operator = state.operator(req.head("OperatorID"));
        boolean cancel = "1".equals(RestaurantState.str(bill, "SFYJ"));
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JsonObject table = state.find("tables", "BH", RestaurantState.str(bill, "TH"));
        for (JsonObject o : table == null ? new JsonObject[]{bill} : new JsonObject[]{bill, table}) {
            o.addProperty("SFYJ", cancel ? "0" : "1");
            o.addProperty("YJSJ", cancel ? "" : time);
            o.addProperty("YJY", cancel || operator == null ? "" : RestaurantState.str(operator, "name"));
        }
        if (cancel) {
            return XmlReply.v1Ok("取消预结成功");
        }
        serverPrint(state, req.param("DisablePrint"), "pre_checkout_report", billNo);
        return XmlReply.v1Ok("");
    }

    private static XmlReply printXfd(Request req, RestaurantState state) {
        String billNo = req.param("TABLENO");
        JsonObject bill = bill(state, billNo);
        if (bill == null) {
            return XmlReply.v1Fail("账单不存在: " + billNo);
        }
        String count = RestaurantState.str(bill, "XFDDYCS");
        int printed = count == null || count.isEmpty() ? 1 : Integer.parseInt(count) + 1;
        bill.addProperty("XFDDYCS", String.valueOf(printed));
        serverPrint(state, req.param("DisablePrint"), "order_report", billNo);
        return XmlReply.v1Ok(text(bill, "TMC") + "台面单已打印，第" + printed + "次");
    }

    private static void serverPrint(RestaurantState state, String disablePrint, String reportType, String billNo) {
        if ("true".equalsIgnoreCase(disablePrint)) {
            return;
        }
        JsonArray prints = state.data.getAsJsonArray("serverPrints");
        if (prints == null) {
            prints = new JsonArray();
            state.data.add("serverPrints", prints);
        }
        JsonObject print = new JsonObject();
        print.addProperty("report_type", reportType);
        print.addProperty("bill_no", billNo);
        prints.add(print);
    }

    private static XmlReply getReport(Request req, RestaurantState state) {
        JsonObject operator = null;
        for (String no : req.all("operator_id")) {
            if (operator == null) {
                operator = state.operator(no);
            }
        }
        boolean passwordOk = false;
        if (operator != null) {
            for (String password : req.all("password")) {
                passwordOk |= RestaurantState.passwordOrMd5Is(operator, password);
            }
        }
        if (!passwordOk) {
            return XmlReply.v2Fail("请先登录");
        }
        String type = req.param("report_type");
        String dataType = req.param("data_type");
        if (dataType != null && !dataType.isEmpty() && !"jpg".equals(dataType)) {
            return XmlReply.v2Fail("不支持的数据类型: " + dataType);
        }
        List<String[]> lines;
        if ("shift_report".equals(type)) {
            lines = shiftLines(state, operator);
        } else if ("pre_checkout_report".equals(type) || "order_report".equals(type) || "checkout_report".equals(type)) {
            JsonObject bill = bill(state, req.param("bill_no"));
            if (bill == null) {
                return XmlReply.v2Fail("账单不存在: " + req.param("bill_no"));
            }
            lines = billLines(state, bill, type, "all".equals(req.param("dishes_scope")));
        } else {
            return XmlReply.v2Fail("不支持的报表类型: " + type);
        }
        XmlReply reply = XmlReply.v2Ok("");
        reply.add(reply.data(), "data_base64", Base64.getEncoder().encodeToString(jpeg(lines)));
        return reply;
    }

    /** Each line is {left, right}; a line with a null right is a centred title. */
    private static List<String[]> billLines(RestaurantState state, JsonObject bill, String type, boolean allDishes) {
        List<String[]> lines = new ArrayList<>();
        JsonObject param = state.object("systemParam");
        lines.add(new String[]{param == null ? "" : RestaurantState.str(param, "HotelName"), null});
        String title = "pre_checkout_report".equals(type) ? "预结单"
                : "checkout_report".equals(type) ? "结账单" : allDishes ? "台面单" : "点菜单";
        lines.add(new String[]{title, null});
        lines.add(new String[]{"账单: " + text(bill, "BH"), "台号: " + text(bill, "TMC")});
        lines.add(new String[]{"人数: " + text(bill, "RS"), "服务员: " + text(bill, "FWY")});
        lines.add(new String[]{"开台: " + text(bill, "KTSJ"), ""});
        lines.add(new String[]{"----------------", "----------------"});
        BigDecimal total = BigDecimal.ZERO;
        JsonArray dishes = bill.getAsJsonArray("dishes");
        for (JsonElement e : dishes == null ? new JsonArray() : dishes) {
            JsonObject dish = e.getAsJsonObject();
            BigDecimal qty = number(dish, "DCS").subtract(number(dish, "TCS"));
            BigDecimal amount = qty.multiply(number(dish, "SJDJ"));
            total = total.add(amount);
            lines.add(new String[]{text(dish, "ZWCM") + " " + qty.stripTrailingZeros().toPlainString() + text(dish, "DW"),
                    amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()});
        }
        lines.add(new String[]{"----------------", "----------------"});
        lines.add(new String[]{"合计", total.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()});
        return lines;
    }

    private static List<String[]> shiftLines(RestaurantState state, JsonObject operator) {
        List<String[]> lines = new ArrayList<>();
        JsonObject param = state.object("systemParam");
        lines.add(new String[]{"交班表", null});
        lines.add(new String[]{"收银员: " + RestaurantState.str(operator, "name"), ""});
        lines.add(new String[]{"营业日: " + (param == null ? "" : RestaurantState.str(param, "WorkDate")), ""});
        return lines;
    }

    private static JsonObject bill(RestaurantState state, String billNo) {
        return billNo == null ? null : OpenTableAndBill.bill(state, billNo);
    }

    private static String text(JsonObject o, String key) {
        String s = RestaurantState.str(o, key);
        return s == null ? "" : s;
    }

    private static BigDecimal number(JsonObject o, String key) {
        String s = RestaurantState.str(o, key);
        return s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** Black text on white paper, one line per entry. */
    static byte[] jpeg(List<String[]> lines) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(WIDTH, LINE_HEIGHT * (lines.size() + 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.BLACK);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));
            int y = LINE_HEIGHT;
            for (String[] line : lines) {
                if (line[1] == null) {
                    int w = g.getFontMetrics().stringWidth(line[0]);
                    g.drawString(line[0], (WIDTH - w) / 2, y);
                } else {
                    g.drawString(line[0], 4, y);
                    g.drawString(line[1], WIDTH - 4 - g.getFontMetrics().stringWidth(line[1]), y);
                }
                y += LINE_HEIGHT;
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}
