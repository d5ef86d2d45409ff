/*
 * Describes a payment method by code (BH) and display name (MC), with a few predefined instances
 * and codes used for lookup checks. A method can hold child payment methods: genChildJson
 * serialises the in-memory Childs list into childsJson, and getChildPayments rebuilds Childs from
 * that JSON when the list is null, keeping the parsed list for later calls.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.utils.GsonUtil;
import com.google.gson.reflect.TypeToken;

import java.util.List;

@Table(ver = 4)
public class Payment extends NDtoNTO {

    public static final String CREDIT_CODE = "10202";
    public static final String SIGN_PAYMENT = "113";
    public static final Payment ALIPAY_2dCODE = new Payment("10205", "支付宝二维码");
    public static final Payment WEIXIN_2dCODE = new Payment("10208", "微信二维码");
    public static final Payment UNIFIED_PAY_2dCODE = new Payment("10206", "一码付");
    public static final Payment MEMBER_CARD = new Payment("20402", "会员卡");

    @Column(canull = true, id = 10)
    public String BH;
    @Column(canull = true, id = 11)
    public String MC;
    public List<Payment> Childs;
    @Column(canull = true, id = 12)
    public String childsJson;

    public String getChildsJson() {
        return childsJson;
    }

    public boolean isNeedSignPayment() {
        // True when the code begins with SIGN_PAYMENT, e.g. a code of "11301" matches; a null code
        // gives false.
        return BH != null && BH.startsWith(SIGN_PAYMENT);
    }

    public Payment(String BH, String MC) {
        this.BH = BH;
        this.MC = MC;
    }

    public Payment() {
        super();
    }

    public String getBh() {
        return BH;
    }

    public String getMc() {
        return MC;
    }

    @Override
    public String toString() {
        return MC;
    }

    public static boolean isMemberCard(String payId) {
        // Calls equals on the constant's code, so a null payId returns false rather than throwing.
        return MEMBER_CARD.BH.equals(payId);
    }

    public boolean isEmpty() {
        // Both fields must equal the empty string; a null code or name makes this false.
        return "".equals(getBh()) && "".equals(getMc());
    }

    /**
     * 将子支付方式序列化为json
     */
    public void genChildJson() {
        // A null or empty list leaves any earlier childsJson unchanged.
        if (Childs != null && !Childs.isEmpty()) {
            this.childsJson = GsonUtil.toJson(Childs);
        }
    }

    public List<Payment> getChildPayments() {
        // A non-null Childs list, even an empty one, takes priority over the JSON.
        if (Childs != null) {
            return Childs;
        }
        if (StringUtil.isNotEmpty(childsJson)) {
           return Childs = (List<Payment>) GsonUtil.fromJson(childsJson, new TypeToken<List<Payment>>() {
            }.getType());
        }

        // Reached when Childs is null and the JSON is empty, so this returns null.
        return Childs;
    }

}
