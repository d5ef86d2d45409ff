package com.velrorio.cloudpos.util;

/**
 * Card numbers read from magnetic-stripe track data.
 */
public class M3Utility {

    /**
     * The card number of a track (start/end sentinels already stripped): the characters before the
     * first field separator, '=' or 'D'. "6222021234567890123=2412101" gives "6222021234567890123".
     */
    public static String getCardNo(byte[] track) {
        if (track == null) {
            return null;
        }
        String data = new String(track);
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '=' || c == 'D') {
                return data.substring(0, i);
            }
        }
        return data;
    }

    /**
     * The card number with all but its first 6 and last 4 digits replaced by '*':
     * "6222021234567890123" gives "622202*********0123". Numbers of 10 digits or fewer are
     * returned as they are.
     */
    public static String enctryCardNo(String cardNo) {
        if (cardNo == null || cardNo.length() <= 10) {
            return cardNo;
        }
        StringBuilder masked = new StringBuilder(cardNo.substring(0, 6));
        for (int i = 6; i < cardNo.length() - 4; i++) {
            masked.append('*');
        }
        masked.append(cardNo.substring(cardNo.length() - 4));
        return masked.toString();
    }
}
