/*
 * Holds a member card's account data and checks whether its balance covers an order. hasBalance
 * and getBalance combine the stored amount fields. checkBalance computes the order total after an
 * item change. When funds are short it shows a dialog whose confirm button reloads the card by KH
 * through refreshThis and then checks again. copyFrom writes the reloaded values into this same
 * object.
 */
package com.telnevex.iorder.dto;

import android.content.DialogInterface;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilReadYHKNumber;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;

import java.io.Serializable;
import java.math.BigDecimal;

public class VipCustomer implements NTO,Serializable {
    public String KH; // 卡号,
    public String KHBH; // 客户编号,
    public String XM; // 客户名称,
    public String XB; // 性别,
    public String SJH; // 手机号码,
    public String KLX; // 卡类型,
    public BigDecimal LJCZJE; // 累计充值金额（不包含首次充值）,
    public BigDecimal LJXFCS; // 累计消费次数,
    public BigDecimal LJXFJE; // 累计消费金额,
    public BigDecimal FLJE; // 赠送金额,
    public BigDecimal CZJE; // 余额,
    public String QYSJ; // 启用时间,
    public String JSSJ; // 截起时间(为空时表示一直使用),
    public BigDecimal JF; // 积分,
    public BigDecimal ZDCZE; // 最低储值额,
    public String SR; // 生日,
    public String BQ; // 标签,
    public String BZ; // 备注,
    public String NeedPassword; // 刷卡时是否需要输入密码,(值为1 时表示需要，为0 和空时表示不需要),

    /**
     * 比较是否有充足的余额. true表示有, false则提示余额不足
     */
    public boolean hasBalance(BigDecimal totalAmount){
        // Spendable funds are CZJE plus FLJE minus ZDCZE. With 100, 20 and 50 the limit is 70, so
        // a total of 80 fails and 70 passes. All three amounts must be set.
        return CZJE.add(FLJE).subtract(ZDCZE).compareTo(totalAmount) >= 0;
    }

    public BigDecimal getBalance(){
        // Unlike hasBalance, this does not subtract ZDCZE, so the dialog shows the full figure.
        return CZJE.add(FLJE);
    }

    public boolean needPwd() {
        return "1".equals(NeedPassword);
    }

    /**
     * 检查余额是否足够, 不足时弹框提示充值.
     * @param oldUnitPrice 旧单位价
     * @param oldCount 旧数量
     * @param newUnitPrice 新单位价
     * @param newCount 新数量
     * @param unSendTotalAmount 待点金额
     * @return 返回是否余额充足.
     */
    public boolean checkBalance(final ExActivity activity,
                                final BigDecimal oldUnitPrice, final BigDecimal oldCount,
                                final BigDecimal newUnitPrice, final BigDecimal newCount, final BigDecimal unSendTotalAmount){

        // Only the difference between the new and old line amounts is added to the pending total.
        // For example, old 10 x 2 = 20, new 10 x 3 = 30 and pending 50 give 60 to check.
        BigDecimal oldAmount = oldUnitPrice.multiply(oldCount);
        BigDecimal amount = newUnitPrice.multiply(newCount);
        BigDecimal changeAmount = amount.subtract(oldAmount);
        final BigDecimal newTotalAmount = unSendTotalAmount.add(changeAmount);
        if(!hasBalance(newTotalAmount)){

            String lowDiscountStr = "";
            // The ZDCZE line appears only when ZDCZE is above zero; it explains why a balance
            // above the total can still fail.
            if(this.ZDCZE.compareTo(BigDecimal.ZERO) > 0){
                lowDiscountStr = "\n本卡最低储值额为：" + BigDecimalDisplay.toYuan(ZDCZE);
            }
            String balanceStr = String.format("当前余额：%s\n所需金额：%s" + lowDiscountStr, BigDecimalDisplay.toYuan(getBalance()),
                    BigDecimalDisplay.toYuan(newTotalAmount));
            AlertUtil.showAlertDialog(activity, "余额不足，请先充值！", balanceStr, true, true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // After the dialog closes, the card is read again. On success the
                            // check repeats with the same arguments and shows the dialog again if
                            // funds are still short. Its result reaches no caller, because this
                            // call has already returned false.
                            refreshThis(activity, new UtilCallback<String>() {
                                @Override
                                public void callback(String result) {
                                    if ("success".equals(result)) {
                                        // 重新判断
                                        checkBalance(activity, oldUnitPrice, oldCount, newUnitPrice, newCount, unSendTotalAmount);
                                    }
                                }
                            });
                        }
                    }, "充值完成", null);
            return false;
        }
        return true;
    }
    private void refreshThis (final ExActivity activity, final UtilCallback<String> callback) {
        // With no card number nothing can be reloaded, so the callback gets "failure" at once.
        if(StringUtil.isEmpty(KH)){
            if (callback != null) {
                callback.callback("failure");
            }
            return;
        }
        // The lookup runs under the session of the self-service operator configured in
        // CpffSettingFragment.
        UtilReadYHKNumber.checkCardNumber(activity, getOperatorSession(), KH, new UtilCallback<VipCustomer>() {
            @Override
            public void callback(VipCustomer data) {
                String result = "failure";
                if (data != null) {
                    VipCustomer.this.copyFrom(data);
                    result = "success";
                }
                if (callback != null) {
                    callback.callback(result);
                }
            }
        });
    }

    private static Session getOperatorSession() {
        String operator = CpffSettingFragment.get_cpff_self_service_operator();
        String operatorPwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();
        return new Session(operator, operatorPwd);
    }

    /**
     * Copies only these fields, so LJCZJE, LJXFCS, LJXFJE, SR, BQ and BZ keep their old values.
     */
    public void copyFrom(VipCustomer src){
        VipCustomer.this.XM = src.XM;
        VipCustomer.this.XB = src.XB;
        VipCustomer.this.KH = src.KH;
        VipCustomer.this.SJH = src.SJH;
        VipCustomer.this.KLX = src.KLX;
        VipCustomer.this.QYSJ = src.QYSJ;
        VipCustomer.this.JSSJ = src.JSSJ;
        VipCustomer.this.KHBH = src.KHBH;
        VipCustomer.this.CZJE = src.CZJE;
        VipCustomer.this.FLJE = src.FLJE;
        VipCustomer.this.ZDCZE = src.ZDCZE;
        VipCustomer.this.JF = src.JF;
        VipCustomer.this.NeedPassword = src.NeedPassword;
    }

    //若该字段为空或者其他非1, 则不需要输入密码
    public boolean hasPwd() {
        // Gives the same result as needPwd: only the value "1" counts.
        if ("1".equals(NeedPassword)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string instead of null, and getBQ below does the same.
     */
    public String getBZ(){
        return BZ == null ? "" : BZ;
    }
    public String getBQ(){
        return BQ == null ? "" : BQ;
    }

    public String getKHBH() {
        return KHBH;
    }
}
