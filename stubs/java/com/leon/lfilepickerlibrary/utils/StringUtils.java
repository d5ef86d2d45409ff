// Stand-in for LFilePicker's string helper (the app's customised fork of the file-picker library;
// no registry serves it).
package com.leon.lfilepickerlibrary.utils;

public class StringUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
