/*
 * Runs a payment through the cashier SDK and interprets its JSON reply. pay converts the amount to
 * fen, builds the request map with createPayData and hands it to CashierHelper.consume. The SDK's
 * success or failed callback then parses the reply with Gson into PayResult or PayErrResult.
 * PayData holds request fields named with a p_ prefix; ReqData reads them by reflection, drops
 * that two-character prefix to form parameter names, and can also build an MD5 signature over
 * them. Only a reply with errCode 0 and trade_status "101" reaches the caller's callback; every
 * other outcome becomes a toast.
 */
package com.telnevex.iorder.posdev.jalrarix;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.ClassFieldFetcher;
import com.telnevex.core.utils.MD5Utils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.GsonUtil;
import com.jalrarix.by.cashier3.CashierHelper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

class JalraRixPayHandler {
    private static final String APPID = "YOUR_JALRARIX_APP_ID";

    public static void pay(ExActivity activity, String tradeNo, BigDecimal amount, Integer payType, final UtilCallback<String> successCallback) {
        // Fen are hundredths; intValue drops any fraction left after the multiply, so 12.30
        // becomes 1230 and 12.345 becomes 1234.
        int payAmountFen = amount.multiply(new BigDecimal(100)).intValue();
        HashMap<String, String> payData = createPayData(tradeNo, payType, payAmountFen);
        CashierHelper.consume(activity, payData, new CashierHelper.PayCallBack() {
            @Override
            public void success(String data) {
                // Two levels must pass: the envelope errCode, then the trade status inside data;
                // only then is the literal "success" passed on, not the trade number.
                PayResult result = GsonUtil.gson.fromJson(data, PayResult.class);
                if (result.isSuccess()) {
                    PayResultData resultData = result.data;
                    if (resultData.isSuccess()) {
                        successCallback.callback("success");
                    } else
                        AlertUtil.toast("交易状态(" + resultData.trade_status + ")不正常");
                } else
                    AlertUtil.toast(result.errMsg);
            }

            @Override
            public void failed(String jsonData) {
                // If the failure text is not JSON of the expected shape, the raw text is shown
                // instead.
                try {
                    PayErrResult result = GsonUtil.gson.fromJson(jsonData, PayErrResult.class);
                    AlertUtil.toast(result.errMsg);
                } catch (Exception e) {
                    AlertUtil.toast(jsonData);
                }
            }
        });
    }

    /**
     * Shared formatter for the start and expiry timestamps, giving 14 digits from year down to
     * second.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    public static HashMap<String, String> createPayData(String tradeNo, Integer payType, int payAmountFen) {
        PayData pd = new PayData();
        pd.p_app_id = APPID;
        pd.p_out_trade_no = tradeNo;
        pd.p_body = "旺POS支付";
        pd.p_pay_type = String.valueOf(payType);
        pd.p_total_fee = String.valueOf(payAmountFen);
        pd.p_time_start = sdf.format(new Date());
        // The order expires 60000 ms, one minute, after the start time taken a moment earlier.
        pd.p_time_expire = sdf.format(new Date(System.currentTimeMillis() + 60000));
        pd.p_print_note = String.valueOf(payAmountFen);

        // Only non-empty fields are sent, so unset PayData fields such as notify_url never appear
        // in the map.
        return pd.getRequestMap();
    }

    /**
     * Base for request beans: subclasses declare p_-prefixed String fields, and this class turns
     * them into parameters by reflection.
     */
    public static class ReqData {
        private String p_sign;

        public void sign(String key) {
            // Signing runs once; a non-empty p_sign makes later calls return without recomputing,
            // even when they pass a different key.
            if (StringUtil.isNotEmpty(p_sign))
                return;
            List<Field> fields = ClassFieldFetcher.getFields(this.getClass());
            // A TreeSet keeps the name=value& pairs in ascending string order, which fixes the
            // order the digest sees; identical pairs collapse into one.
            TreeSet<String> signSet = new TreeSet<>();
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    Object fieldValue = field.get(this);
                    if (fieldValue == null)
                        continue;
                    String filedValueStr = fieldValue.toString();
                    if (StringUtil.isEmpty(filedValueStr))
                        continue;
                    // substring(2) strips the p_ prefix, so p_total_fee with value 1230 yields
                    // total_fee=1230&.
                    String paramsName = field.getName().substring(2);
                    signSet.add(paramsName + "=" + filedValueStr + "&");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String s : signSet) {
                sb.append(s);
            }
            // The key comes last, after the trailing &, as in a=1&b=2&key=K, and the MD5 of that
            // UTF-8 string becomes p_sign.
            sb.append("key=").append(key);
            p_sign = MD5Utils.MD5(sb.toString(), "utf-8");
        }

        /**
         * Same field walk as sign but unsorted: null or empty values are left out, names lose
         * their p_ prefix, and reflection errors are rethrown unchecked.
         */
        public HashMap<String, String> getRequestMap() {
            List<Field> fields = ClassFieldFetcher.getFields(this.getClass());
            HashMap<String, String> map = new HashMap<>();
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    Object fieldValue = field.get(this);
                    if (fieldValue == null)
                        continue;
                    String filedValueStr = fieldValue.toString();
                    if (StringUtil.isEmpty(filedValueStr))
                        continue;
                    String paramsName = field.getName().substring(2);
                    map.put(paramsName, filedValueStr);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return map;
        }
    }

    public static final class PayData extends ReqData {
        private String p_app_id;
        private String p_out_trade_no;
        private String p_body;
        private String p_notify_url;
        private String p_pay_type;
        private String p_goods_id;
        private String p_activity_path;
        private String p_show_url;
        private String p_time_start;
        private String p_time_expire;
        private String p_wang_goods_id;
        private String p_total_fee;
        private String p_goods_category;
        private String p_goods_detail;
        private String p_goods_name;
        private String p_price;
        private String p_quantity;
        private String p_unfavor_fee;
        private String p_operator;
        private String p_attach;
        private String p_print_note;
    }

    public static class PayErrResult {
        private Integer errCode;
        private String errMsg;
    }

    /**
     * Top-level reply from the cashier success callback; data is read only when errCode is 0.
     */
    public static class PayResult {
        private Integer errCode;
        private String errMsg;
        private PayResultData data;

        public boolean isSuccess() {
            return errCode == 0;
        }
    }

    public static class PayResultData {
        private String cashier_trade_no;
        private String out_trade_no;
        private String trade_no;
        private String trade_status;
        private String seller_id;
        private String active_amount;
        private String pricing_amount;
        private String discount_channel;
        private String discount_platform;
        private String buyer_logon_id;
        private String bank_no;
        private String pay_type;
        private String en;
        private String es_url;
        private String attach;
        private String mch_id;
        private String operator;
        private String voucher_no;
        private String ref_no;
        private String open_id;
        private String transaction_id;

        /**
         * The payment counts as done only when trade_status is exactly "101"; any other status,
         * including null, is shown to the user.
         */
        public boolean isSuccess() {
            return "101".equals(trade_status);
        }
    }
}
