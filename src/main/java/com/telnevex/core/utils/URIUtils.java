/*
 * Parses a string into a Uri, returning null for null, the literal text "null", or any parse
 * failure.
 */
package com.telnevex.core.utils;

import android.net.Uri;

public class URIUtils {

    public static Uri create(String uri) {
        try {
            return (uri == null || "null".equals(uri)) ? null : Uri.parse(uri);
        } catch (Exception e) {
            return null;
        }
    }

}
