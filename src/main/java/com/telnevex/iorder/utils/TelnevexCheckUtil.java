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
    // Compare the exact decimal value so fractions and large values are range checked as entered.
    if (val.signum() < 0 || val.compareTo(BigDecimal.valueOf(9999999)) > 0) {
      AlertUtil.alert(activity, "输入的价格不合法，应控制在[0-9999999]之间。");
      return false;
    }
    return true;
  }

  public static boolean isPriceAll(Activity activity, BigDecimal val) {
    // Accepts negatives down to -9999999, unlike isPrice.
    if (val.compareTo(BigDecimal.valueOf(-9999999)) < 0 || val.compareTo(BigDecimal.valueOf(9999999)) > 0) {
      AlertUtil.alert(activity, "输入的价格不合法，应控制在[0-9999999]之间。");
      return false;
    }
    return true;
  }

  /**
   * intValue truncates the fraction; the upper bound is MAX_COUNT.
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
