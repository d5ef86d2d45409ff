package com.telnevex.iorder.utils;

import android.app.Activity;

import com.telnevex.core.utils.AlertUtil;

import java.math.BigDecimal;

/**
 * 验证参数合法性(价格,数量),验证不通过给出提示
 */
public class TelnevexCheckUtil {

  public static final int MAX_COUNT = 99999;

  public static boolean isPrice(Activity activity, BigDecimal val) {
    // intValue truncates the fraction, so -0.5 becomes 0 and passes, and 9999999.9 passes too.
    int value = val.intValue();
    if (value < 0 || value > 9999999) {
      AlertUtil.alert(activity, "输入的价格不合法，应控制在[0-9999999]之间。");
      return false;
    }
    return true;
  }

  public static boolean isPriceAll(Activity activity, BigDecimal val) {
    int value = val.intValue();
    // Accepts negatives down to -9999999, unlike isPrice.
    if (-9999999 > value || value > 9999999) {
      AlertUtil.alert(activity, "输入的价格不合法，应控制在[0-9999999]之间。");
      return false;
    }
    return true;
  }

  /**
   * Same truncation as isPrice; the upper bound is MAX_COUNT.
   */
  public static boolean isCount(Activity activity, BigDecimal val) {
    int value = val.intValue();
    if (value < 0 || value > MAX_COUNT) {
      AlertUtil.alert(activity, "输入的数量不合法，应控制在[0-99999]之间。");
      return false;
    }
    return true;
  }
}
