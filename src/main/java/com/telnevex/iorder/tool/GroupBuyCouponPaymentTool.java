/*
 * Decides whether a payment code is a group-buy coupon by matching it against a comma-separated
 * prefix list from the system parameters. load must have delivered those parameters before is is
 * called.
 */
package com.telnevex.iorder.tool;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.utils.SystemParamLoader;

// 代表是否团购券的付款方式工具类
public class GroupBuyCouponPaymentTool {
    private static SystemParam mSystemParam;

    /**
     * Skips blank entries and trims the rest. With the prefixes " TG, ,QT", the code "TG001"
     * matches "TG" and returns true, while "XX1" returns false.
     */
    public static boolean is(String paymentBh) {
        String GroupBuyCouponSubjectPrefix = mSystemParam.GroupBuyCouponSubjectPrefix;
        if (StringUtil.isEmpty(GroupBuyCouponSubjectPrefix) || StringUtil.isEmpty(paymentBh))
            return false;

        for (String prefix : GroupBuyCouponSubjectPrefix.split(",")) {
            prefix = prefix.trim();
            if (StringUtil.isEmpty(prefix))
                continue;

            if (paymentBh.startsWith(prefix))
                return true;
        }

        return false;
    }

    public static void load() {
        SystemParamLoader.load(param -> mSystemParam = param);
    }
}
