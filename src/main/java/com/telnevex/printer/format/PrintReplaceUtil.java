/*
 * Fills #{key} placeholders in a ReplaceText in place, keeping the placeholder's printed width
 * when the value is narrower. Widths are counted in columns by get_char_len.
 */
package com.telnevex.printer.format;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintReplaceUtil {

    public static boolean replace(ReplaceText text,String key,String value){
        if(!text.contains(key)){
            return false;
        }
        if(text.contains("#{")) {
            // Space, '|' and full-width space are allowed around the key. Group 1 is everything
            // inside the braces; groups 2 and 3 are the padding before and after the key.
            String find = "#\\{(([ |　]*?)" + key + "([ |　]*?))\\}";
            Pattern p = Pattern.compile(find);
            Matcher matcher = p.matcher(text.getText());
            if (matcher.find()) {
                int valueLen = get_char_len(value);
                int keyLen = get_char_len(matcher.group(1));
                // Example: "#{接待人数  }" is 10 columns wide and the value "12" is 2. The 8 spare
                // columns are split in the ratio of the padding (0 before, 2 after), giving
                // leftAll 0 and rightAll 8.
                if (keyLen > valueLen) {    //key大    空格对齐覆盖
                    int left = get_char_len(matcher.group(2));      //key替换覆盖空格
                    int right = get_char_len(matcher.group(3));
                    float fAll = left + right;
                    int all = 0;
                    // Without any padding around the key, all stays 0, so no spaces are added and
                    // the value alone replaces the placeholder.
                    if(0 != fAll)
                        all = keyLen - valueLen;
                    int leftAll = (int) (all * (left / fAll));
                    int rightAll = all - leftAll;  //右边+ 精度弥补
                    // replaceAll replaces every match, using the padding worked out from the first
                    // one.
                    text.text = matcher.replaceAll(Matcher.quoteReplacement(get_space_str(leftAll) + value + get_space_str(rightAll)));
                } else {      //value大   直接overwrite
                    // A value at least as wide as the placeholder replaces it entirely, so the
                    // line grows by the difference.
                    text.text = matcher.replaceAll(Matcher.quoteReplacement(value));
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Counts the full-width space and characters from U+4E00 to U+9FA5 as two columns, and every
     * other character as one.
     */
    private static int get_char_len(String text) {
        int len = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '　') {
                len += 2;
            } else if (c >= 0x4E00 && c <= 0x9FA5) {
                len += 2;
            } else {
                len += 1;
            }
        }
        return len;
    }

    private static String get_space_str(int len) {
        if (len == 0)
            return "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < len; i++) {
            s.append(' ');
        }
        return s.toString();
    }


    public static class ReplaceText {
        public String text;

        public ReplaceText(String text) {
            this.text = text;
        }

        public boolean contains(String key) {
            return text.contains(key);
        }

        public String getText() {
            return text;
        }

    }
}
