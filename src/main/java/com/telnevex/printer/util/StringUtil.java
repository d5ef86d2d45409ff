package com.telnevex.printer.util;

/**
 * The printer module's name for com.telnevex.core.utils.StringUtil.
 */
public class StringUtil extends com.telnevex.core.utils.StringUtil {
}
