/*
 * Builds the display text and text colour for one BillDish entry. getDishName joins the name, a
 * TCH tag, the YQ/KHYQ notes and a TCS/SCS line, separated by "<br/>" breaks. getTextColor picks a
 * colour from the entry's fields and uses the Dish only for its temporary-dish check.
 */
package com.telnevex.iorder.ui;

import android.graphics.Color;

import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.Dish;

import java.math.BigDecimal;

public class UtilBillDishListItem {

    /**
     * Every string getter used here must return non-null, because each value is trimmed or
     * appended directly.
     */
    public static String getDishName(BillDish dish) {
        StringBuilder dishName = new StringBuilder(dish.getZWCM());

        if (dish.getTCH().trim().length() > 0) {
            // The exact code "BC" gets a fixed tag. Any other non-blank TCH is inserted untrimmed
            // into the second format.
            if ("BC".equals(dish.getTCH().trim())) {
                dishName.append("/[标餐]");
            } else {
                dishName.append(String.format("/[套%s]", dish.getTCH()));
            }
        }

        if (dish.getYQ().trim().length() > 0 || dish.getKHYQ().trim().length() > 0) {
            dishName.append("<br/>");
            String yqKhyq = String.format("(%s，%s)", dish.getYQ().trim(), dish.getKHYQ().trim());

            // This removes the separator left by an empty part: YQ "A" with an empty KHYQ gives
            // "(A，)", which becomes "(A)". The next check handles an empty YQ the same way.
            if (yqKhyq.endsWith("，)")) {
                yqKhyq = yqKhyq.replace("，)", ")");
            }

            if (yqKhyq.startsWith("(，")) {
                yqKhyq = yqKhyq.replace("(，", "(");
            }

            dishName.append(yqKhyq);
        }

        if (dish.getTCS().compareTo(BigDecimal.ZERO) > 0 || dish.getSCS().compareTo(BigDecimal.ZERO) > 0) {
            dishName.append("<br/>");

            String tcsText = "";
            if (dish.getTCS().compareTo(BigDecimal.ZERO) > 0) {
                tcsText = String.format("[退%s%s] ", BigDecimalDisplay.toString(dish.getTCS()), dish.getDW());
            }

            if (dish.getSCS().compareTo(BigDecimal.ZERO) > 0) {
                tcsText = String.format("[赠%s%s] ", BigDecimalDisplay.toString(dish.getSCS()), dish.getDW());
            }

            dishName.append(tcsText);
            dishName.append(dish.getCZYM());
            dishName.append(" ");
            dishName.append(dish.getDCSJ());
        }

        // trim removes whitespace at the edges, such as the space added before DCSJ when that
        // value prints empty.
        return dishName.toString().trim();
    }

    /**
     * billDish must be non-null. dish may be null, which only disables the last rule. Rules are
     * tested in order, the first match wins, and dark grey is the fallback.
     */
    public static int getTextColor(Dish dish, BillDish billDish) {
        if (!billDish.canEdit()) return Color.DKGRAY;

        int color = Color.DKGRAY;

        if (!"1".equals(billDish.getZLYSRF())) {
            color = Color.MAGENTA;
        } else if (billDish.getDCS().compareTo(BigDecimal.ZERO) == 0 || "00".equals(billDish.getLXBH())) {
            color = Color.DKGRAY;
        } else if (dish != null && dish.isTempDish()
                && BigDecimal.ZERO.compareTo(billDish.getSJDJ()) == 0 && "0".equals(billDish.QRLSC)) {
            color = Color.MAGENTA;
        }
        return color;
    }

}
