/*
 * toSoundPlayText parses the text, drops the sign with abs, writes out the plain digits through
 * toString and splits them at the dot. readInteger voices the whole part in groups of four digits,
 * reading each group with readGroup, and the fraction is appended unchanged.
 */
package com.telnevex.core.utils;

import java.math.BigDecimal;

/**
 * Turns an amount into the text that PayBillSoundPlayUtil speaks clip by clip: digits, ".", and
 * the units 拾 百 千 万 亿, e.g. "1205.5" gives "1千2百05.5" and "12" gives "拾2".
 */
public class CreatePlaySoundTextUtil {
    private static final String[] UNITS = {"", "拾", "百", "千"};
    private static final String[] GROUP_UNITS = {"", "万", "亿"};

    /**
     * The amount as plain digits without trailing zeros: 12.50 gives "12.5", 3.00 gives "3".
     */
    public static String toString(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        BigDecimal stripped = amount.stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2 with scale -2; this step sets the scale back to 0
        // so it is never negative.
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return stripped.toPlainString();
    }

    /**
     * Empty or non-numeric text gives "".
     */
    public static String toSoundPlayText(String amount) {
        if (StringUtil.isEmpty(amount)) {
            return "";
        }
        BigDecimal value;
        try {
            value = new BigDecimal(amount.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        String plain = toString(value.abs());
        String intPart = plain;
        String decPart = "";
        int dot = plain.indexOf('.');
        if (dot >= 0) {
            intPart = plain.substring(0, dot);
            decPart = plain.substring(dot);
        }
        return readInteger(intPart) + decPart;
    }

    private static String readInteger(String digits) {
        long n = Long.parseLong(digits);
        if (n == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        // groups of four digits: ones, 万, 亿
        long[] groups = new long[3];
        groups[0] = n % 10000;
        groups[1] = (n / 10000) % 10000;
        groups[2] = n / 100000000;
        boolean pendingZero = false;
        for (int g = 2; g >= 0; g--) {
            long group = groups[g];
            if (group == 0) {
                if (sb.length() > 0) {
                    pendingZero = true;
                }
                continue;
            }
            // A "0" marks skipped digits between groups: 10005 splits into groups 1 and 5, giving
            // "1万" then "0" because 5 < 1000, so "1万05"; 100000005 gets its "0" from the empty 万
            // group, giving "1亿05".
            if (sb.length() > 0 && (pendingZero || group < 1000)) {
                sb.append('0');
            }
            pendingZero = false;
            sb.append(readGroup((int) group)).append(GROUP_UNITS[g]);
        }
        String text = sb.toString();
        // 10..19 are read "拾", "拾2", not "1拾2"
        if (text.startsWith("1拾")) {
            text = text.substring(1);
        }
        return text;
    }

    private static String readGroup(int group) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int pos = 3; pos >= 0; pos--) {
            // Reads the digit worth 10^pos; a zero is written only before a later non-zero digit,
            // so 1205 gives "1千2百05" and 1200 gives "1千2百".
            int d = (int) (group / Math.pow(10, pos)) % 10;
            if (d == 0) {
                if (sb.length() > 0) {
                    zero = true;
                }
            } else {
                if (zero) {
                    sb.append('0');
                    zero = false;
                }
                sb.append(d).append(UNITS[pos]);
            }
        }
        return sb.toString();
    }
}
