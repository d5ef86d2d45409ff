/*
 * Cheap check for an XML document: null is false, and the trimmed text must begin with the <?xml
 * declaration and end with a closing angle bracket. For example, <a/> fails because it has no
 * declaration.
 */
package com.telnevex.iorder.utils;

public class XMLUtils {

    public static boolean isXML(String xmlData) {
        if (xmlData == null) {
            return false;
        }
        xmlData = xmlData.trim();
        return xmlData.startsWith("<?xml") && xmlData.endsWith(">");
    }
}
