/*
 * Kinds of limit that a cook-way group can carry, each with a display label.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.utils.StringUtil;

public enum CookWayLimitType {
    MIN("最少"), MAX("最多"), FIXED("只能"), NONE("不限");

    private String label;

    CookWayLimitType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Null or empty input maps to NONE. Any other string must match a constant name exactly,
     * because valueOf throws IllegalArgumentException otherwise.
     */
    public static CookWayLimitType getType(String limitType) {
        if (StringUtil.isEmpty(limitType)) {
            return NONE;
        }
        return CookWayLimitType.valueOf(limitType);
    }
}
