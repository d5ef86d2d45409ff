/*
 * Lets a customer type a mobile number on an on-screen keypad and binds it to the VIP customer
 * passed in the intent. The digit buttons append their own labels to the edit field, delete
 * removes the last character, and confirm validates the number before starting the bind. The title
 * is filled asynchronously with a welcome line that names the hotel from the system parameters.
 * Confirm reaches the static callback set by into, and does nothing at all when no callback is
 * set.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.utils.CardFocusUtil;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.os.AsyncTask;

public class CpffSelfServiceCustomerTelephoneActivity extends ExActivity {

    public static void clearCallback(){
        mCallback = null;
    }
    /**
     * Static, so it is shared by every instance and kept until clearCallback runs or into replaces
     * it.
     */
    private static ParamsUtilCallback<Object> mCallback;

    public static void into(ExActivity exActivity, VipCustomer vipCustomer, ParamsUtilCallback<Object> callback) {
        mCallback = callback;
        Intent intent = new Intent();
        // The customer travels as a Serializable extra and is read back in onCreate. Its KH field
        // identifies the customer when binding.
        intent.putExtra("vipCustomer",vipCustomer);
        intent.setClass(exActivity, CpffSelfServiceCustomerTelephoneActivity.class);
        exActivity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(exActivity);
    }

    private Holder mHolder;
    private VipCustomer mVipCustomer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_self_service_customer_telephone);

        mVipCustomer = (VipCustomer) getIntent().getSerializableExtra("vipCustomer");

        mHolder = InjectHandler.init(this, Holder.class);

        loadWelcomeText();
    }

    private void loadWelcomeText() {
        // If the loader yields null, the title keeps the text from the layout.
        SystemParamLoader.load(new UtilCallback<SystemParam>() {
            @Override
            public void callback(SystemParam systemParam) {
                if(systemParam!=null){
                    mHolder.title.setText("欢迎光临"+systemParam.getHotelName() + ",请登记您的资料");

                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The return value of the superclass call is ignored, and every key is consumed. Back
        // closes the screen, and any other key goes to the focus helper along with the title view.
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            return true;
        }
        CardFocusUtil.clear(mHolder.title, keyCode);

        return true;
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    public void on_back_btn_click() {
        finishThis();
    }

    public void on_count_click(View v) {
        // The tapped view's own label is the digit that gets appended. For example, the text "138"
        // plus a tap on "5" becomes "1385".
        TextView tv = (TextView) v;
        String countSource = tv.getText().toString();

        String newText = mHolder.edit.getText()+countSource;
        mHolder.edit.setText(newText);
    }

    public void on_del_btn_click() {
        String newText = mHolder.edit.getText().toString();
        // Deleting from an empty field does nothing. Otherwise one trailing character is dropped.
        if (newText.isEmpty()) {
            return;
        }
        mHolder.edit.setText(newText.substring(0, newText.length() - 1));
    }

    public void on_confirm_btn_click() {

        // Without a callback the confirm button does nothing, and the number is not even
        // validated.
        if(mCallback!=null){
            if(sendTelephone()){
                // The callback receives only the activity, not the number.
                mCallback.callback(this);
            }
        }
    }

    private boolean sendTelephone() {
        final String newText = mHolder.edit.getText().toString();
        // If the number passes the mobile check, the bind request starts on a background task and
        // true is returned straight away. The request's outcome is not waited for and not
        // reported. A failed check shows an alert and returns false.
        if(StringUtil.isMobile(newText)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    HttpAccess.bindVipCustomerTelephone(mVipCustomer.KH, newText);
                    return null;
                }
            }.execute();
            return true;
        }else{
            AlertUtil.alert(getExActivity(),"请输入正确的手机号码");
        }
        return false;
    }

    /**
     * Ten digit views route to on_count_click. Back, confirm and delete use the default click
     * injection.
     */
    public static class Holder implements VHolder {
        @VInjectClick
        public View back_btn;

        public TextView title;
        public TextView edit;

        @VInjectClick
        public View confirm_btn;

        @VInjectClick
        public View del_btn;


        @VInjectClick(click = "on_count_click")
        public View count_1;
        @VInjectClick(click = "on_count_click")
        public View count_2;
        @VInjectClick(click = "on_count_click")
        public View count_3;
        @VInjectClick(click = "on_count_click")
        public View count_4;
        @VInjectClick(click = "on_count_click")
        public View count_5;
        @VInjectClick(click = "on_count_click")
        public View count_6;
        @VInjectClick(click = "on_count_click")
        public View count_7;
        @VInjectClick(click = "on_count_click")
        public View count_8;
        @VInjectClick(click = "on_count_click")
        public View count_9;
        @VInjectClick(click = "on_count_click")
        public View count_0;
    }
}
