/*
 * Asks the user to confirm notifying checkout for one bill, with an optional membership card
 * number typed through a Key9Dialog, then runs up to two background requests in order. When a card
 * number is given, addVipCard sends it with setDiscountCard. onConfirmClick goes on to
 * notifyOperatorPayBill only when that result is the literal "success"; otherwise it cancels the
 * progress dialog and shows the message. notifyOperatorPayBill looks the bill up, calls printYjd
 * only if the bill's SFYJ flag is not yet set, then opens CpffSelfServiceNotifyCheckOutActivity
 * and finishes the current activity. execute must run first, because it creates the holder that
 * onConfirmClick and on_vip_card_click read.
 */
package com.telnevex.iorder.ui.handler;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.Key9Dialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.CpffSelfServiceNotifyCheckOutActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.XPathUtils;

import java.util.List;

public class CpffSelfServiceNormalNotifyConfirmHandler {

    private String billNO;
    private ExActivity activity;
    /**
     * Set in execute from the inflated dialog layout and null until then.
     */
    private Holder holder;

    public CpffSelfServiceNormalNotifyConfirmHandler(ExActivity activity, String billNO) {
        this.activity = activity;
        this.billNO = billNO;
    }

    public void execute() {
        View view = View.inflate(activity, R.layout.cpff_self_service_normal_notify_pay_bill_confirm, null);
        holder = InjectHandler.init(this, view, Holder.class);

        AlertDialog.createBuilder(activity)
                .setTitle("确定要通知结帐吗？")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmClick();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * The card text is trimmed, so whitespace-only input counts as no card; for example " 8801 "
     * is sent as "8801". The progress dialog is opened before branching so both paths share it.
     * The card request runs without it attached; the dialog is then either handed to the bill task
     * through setProgressDialog or cancelled here on failure.
     */
    private void onConfirmClick(){
        String vip_card  = holder.vip_card.getText().toString();
        final AbProgressDialog progressDialog = AbProgressDialog.show(activity,null, "正在通知结帐..");

        if(StringUtil.isNotEmpty(vip_card.trim())){
//		设置会员卡名
            addVipCard(vip_card.trim(), new UtilCallback<String>() {
                @Override
                public void callback(String result) {
                    if("success".equals(result)){
                        notifyOperatorPayBill(progressDialog);
                    }else{
                        progressDialog.cancel();
                        AlertUtil.alert(activity,result);
                    }
                }
            });
        }else{
//		不设置会员卡名称
            notifyOperatorPayBill(progressDialog);
        }
    }

    /**
     * Error text from the transport or from the XML head is wrapped with the same single-argument
     * constructor as the "success" marker, so the caller tells the outcomes apart only by that
     * literal string.
     */
    private void addVipCard(final String vip_card,final UtilCallback<String> callback){
        //这里需要取到操作员的登录信息
        String operator = CpffSettingFragment.get_cpff_self_service_operator();
        String operator_pwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();
        // Built on the calling thread from the operator credentials stored in CpffSettingFragment
        // and captured for the background call.
        final Session session = new Session(operator, operator_pwd);
        new HttpAsyncTask<Void, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                HttpResult<String> result = HttpAccess.setDiscountCard(session,billNO, vip_card);
                if(result.isSuccess()){
                    // A transport-level success still needs the parsed XML head to report success
                    // before the card counts as set.
                    XMLHead xmlHead = XMLHead.parse(result.getData());
                    if(xmlHead.isSuccess()){
                        return new HttpResult<String>("success");
                    }
                    return new HttpResult<String>(xmlHead.ResultMsg);
                }
                return new HttpResult<String>(result.getMsg());
            }

            @Override
            protected void onSuccess(String msg) {
                callback.callback(msg);
            }
        }.execute();
    }

    /**
     * Resolves to the BillInfo handed to the checkout screen. Each failure becomes an error result
     * through getErrorResult, using the transport code, or -1 where the failure comes from the XML
     * head or an empty list.
     */
    private void notifyOperatorPayBill(final AbProgressDialog progressDialog) {
        //这里需要取到操作员的登录信息
        String operator = CpffSettingFragment.get_cpff_self_service_operator();
        String operator_pwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();
        final Session session = new Session(operator, operator_pwd);
        new HttpAsyncTask<Void, Void, BillInfo>(activity) {
            @Override
            protected HttpResult<BillInfo> doInBackground() {
                // The lookup uses only the bill number; the operator session is used only for
                // printYjd.
                HttpResult<String> httpResult =  HttpAccess.getBillInfoByBillNO(billNO);
                if(httpResult.isSuccess()){
                    XMLHead xmlHead = XMLHead.parse(httpResult.getData());
                    if(xmlHead.isSuccess()){
                        List<BillInfo> list = XPathUtils.formatList(BillInfo.class,xmlHead.getBodyNodeList());
                        // Only the first record is used, and an empty list is reported as an
                        // invalid bill number.
                        if(list.size() > 0){
                            BillInfo billInfo = list.get(0);
                            // A bill whose SFYJ flag is already set goes straight to the checkout
                            // screen without sending printYjd again, so confirming twice does not
                            // repeat the request.
                            if(billInfo.isSFYJ()){
                                //已通知过，则返回吧
                                return new HttpResult<BillInfo>(billInfo);
                            }
                            //待通知
                            HttpResult<String> result = HttpAccess.printYjd(session,billNO);
                            if(result.isSuccess()){
                                xmlHead = XMLHead.parse(result.getData());
                                if(xmlHead.isSuccess()){
                                    // The local copy is marked as notified so the checkout screen
                                    // sees the new state without another lookup.
                                    billInfo.setSFYJ("1");
                                    //通知成功 跳转
                                    return new HttpResult<BillInfo>(billInfo);
                                }else{
                                    return getErrorResult(-1,xmlHead.ResultMsg);
                                }
                            }else{
                                return getErrorResult(result.getCode(),result.getMsg());
                            }
                        }else{
                            //无效的账单号
                            return getErrorResult(-1,"无效的账单号");
                        }
                    }else{
                        return getErrorResult(-1,xmlHead.ResultMsg);
                    }
                }
                return getErrorResult(httpResult.getCode(),httpResult.getMsg());
            }

            @Override
            protected void onSuccess(BillInfo billInfo) {
                // The checkout activity is launched first, and finishing this activity is deferred
                // by 600 ms.
                CpffSelfServiceNotifyCheckOutActivity.into(activity,billInfo);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                },600);
            }
        }.setProgressDialog(progressDialog).execute();
    }

    /**
     * Returns this for chaining; the theme is used only by the Key9Dialog in on_vip_card_click and
     * stays 0 if never set.
     */
    public CpffSelfServiceNormalNotifyConfirmHandler setDialogTheme(int theme){
        this.mDialogTheme = theme;
        return this;
    }
    private int mDialogTheme;

    /**
     * Needs execute to have run, since the number is written into holder.vip_card. A null result
     * is stored as an empty string, which onConfirmClick treats as no card.
     */
    public void on_vip_card_click(){
        new Key9Dialog.Builder(activity,mDialogTheme)
                .setTitle("输入会员卡号")
                .setConfirmListener(new Key9Dialog.ConfirmBtnClickListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, String text, String textHint) {
                        dialog.cancel();
                        text  = text == null ? "" : text;
                        holder.vip_card.setText(text);
                    }
                }).setCanDot(false).show();
    }

    public static class Holder implements VHolder{

        @VInjectClick
        public TextView vip_card;
    }


}
