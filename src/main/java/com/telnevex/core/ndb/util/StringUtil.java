package com.telnevex.core.ndb.util;

/**
 * The database layer's name for com.telnevex.core.utils.StringUtil.
 */
public class StringUtil extends com.telnevex.core.utils.StringUtil {
}
