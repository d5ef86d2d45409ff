/*
 * Text held as characters with a display width per character, so lengths, splits and indexes are
 * measured in printed columns. splitByLen cuts it into pieces of about a given width, building
 * each piece with the private getText. Those pieces carry no string, so their toString comes from
 * their characters.
 */
package com.telnevex.printer.format;

import java.util.ArrayList;
import java.util.List;

public class PrintText {

    private String text;
    char[] chars;
    int[] charLengths;

    public PrintText(char[] chars, int[] charLengths) {
        this(null, chars, charLengths);
    }

    public PrintText(String text, char[] chars, int[] charLengths) {
        this.text = text;
        this.chars = chars;
        this.charLengths = charLengths;
    }

    @Override
    public String toString() {
        if(text != null)
            return text;
        return new String(chars);
    }

    public List<PrintText> splitByLen(int len) {
        List<PrintText> list = new ArrayList<PrintText>();

        int startLen = 0;
        int startIndex = 0;
        for (int i = 0; i < charLengths.length; i++) {
            // A piece is closed only once it has reached len, before the next character is added,
            // so a piece can overshoot by part of one character: widths 1,1,1,2 with len 4 give
            // one piece of width 5. With len zero or less the check fires at once, giving an empty
            // first piece and then one character per piece.
            if (startLen >= len) {
                list.add(getText(startIndex, i));
                startLen = 0;
                startIndex = i;
            }
            int charLen = charLengths[i];
            startLen += charLen;
        }

        // Adds the remainder; an empty text yields an empty list.
        if (startIndex < charLengths.length) {
            list.add(getText(startIndex, charLengths.length));
        }
        return list;
    }

    private PrintText getText(int startIndex, int endIndex) {
        int splitItemLen = endIndex - startIndex;
        char[] cs = new char[splitItemLen];
        int[] cls = new int[splitItemLen];
        for (int j = startIndex; j < endIndex; j++) {
            cs[j - startIndex] = chars[j];
            cls[j - startIndex] = charLengths[j];
        }
        return new PrintText(cs, cls);
    }

    public int length() {
        int length = 0;
        for (int len : charLengths) {
            length += len;
        }
        return length;
    }

    /**
     * Converts the character index found in toString() into a printed column by summing the widths
     * before it; returns -1 when the string is absent.
     */
    public int indexOf(String str) {
        String st = toString();
        int index;
        if ((index = st.indexOf(str)) > -1) {
            int length = 0;
            for (int i = 0; i < index; i++) {
                length += charLengths[i];
            }
            return length;
        } else {
            return -1;
        }
    }

}
