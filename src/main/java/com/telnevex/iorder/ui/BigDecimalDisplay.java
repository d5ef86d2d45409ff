/*
 * Formats BigDecimal amounts as display strings and converts amounts to and from a fixed 12-digit
 * string of cents. Most formatters round to two places with HALF_UP through toString(decimal,
 * round) and then drop trailing zeros.
 */
package com.telnevex.iorder.ui;

import com.telnevex.core.utils.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BigDecimalDisplay {
    public final static BigDecimal _100 = new BigDecimal(100);

    public static String toString(BigDecimal bigDecimal, String suffix) {
        return toString(bigDecimal) + suffix;
    }

    public static String toString(BigDecimal bigDecimal) {
        return toString(bigDecimal, 2);
    }


    public static String toStringTrimZeros(BigDecimal bigDecimal) {
        return bigDecimal.stripTrailingZeros().toPlainString();
    }


    public static String toYuan(BigDecimal bigDecimal) {
        return toString(bigDecimal) + "元";
    }

    public static String toRMB(BigDecimal bigDecimal) {
        return "￥" + toString(bigDecimal);
    }

    /**
     * Reads a count of cents. For example, "1234" gives 12.34 and "5" gives 0.05. An empty string
     * gives zero, and text that is not a number makes the BigDecimal constructor throw.
     */
    public static BigDecimal saoBeiAmountToRealAmount(String saoBeiAmountStr) {
        if (StringUtil.isEmpty(saoBeiAmountStr)) {
            return BigDecimal.ZERO;
        }
        BigDecimal bigDecimal = new BigDecimal(saoBeiAmountStr);
        return bigDecimal.divide(_100, 2, RoundingMode.HALF_UP);
    }


    /**
     * Formats to ten integer digits and two decimals, then removes the point. For example, 0.9
     * gives "0000000000.90", which becomes "000000000090". DecimalFormat rounds HALF_EVEN, and
     * larger values give longer strings.
     */
    public static String toSaoBeiPayAmount(BigDecimal bigDecimal) {
        if (bigDecimal == null) {
            return "000000000000";
        }
        //比如:0000000000.90
        DecimalFormat format = new DecimalFormat("0000000000.00");
        String numberStr = format.format(bigDecimal);
        return numberStr.replace(".", "");
    }


    /**
     * Rounds, then drops the fraction for whole values: 12.00 gives "12" and 12.50 gives "12.5".
     * All significant digits are kept, in plain notation.
     */
    public static String toString(BigDecimal decimal, int round) {
        BigDecimal scaled = decimal.setScale(round, BigDecimal.ROUND_HALF_UP);
        // Any value that rounds to zero, such as 0.004 or -0.001 at two places, returns "0"
        // directly instead of going through stripTrailingZeros.
        if (scaled.signum() == 0) {
            return "0";
        }
        return scaled.stripTrailingZeros().toPlainString();
    }

    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        // When the two values compare equal, a is returned.
        return a.compareTo(b) > 0 ? b : a;
    }

}
