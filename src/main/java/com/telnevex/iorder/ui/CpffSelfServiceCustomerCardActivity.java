/*
 * Collects a customer card number that arrives as key events on the focused title view and hands
 * it back when Enter is pressed. There are two ways to open it. One uses a request code, and on
 * Enter the text is returned as the result extra "input_text" and the screen closes. The other
 * stores a static callback, and on Enter the callback gets the text while the screen stays open.
 * The request-code entry does not reset the static callback, so a callback left over from an
 * earlier opening takes precedence unless clearCallback was called.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.OperatorCardInputDialog;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.CardFocusUtil;
import com.telnevex.iorder.utils.ExitAppUtil;

public class CpffSelfServiceCustomerCardActivity extends CpffExActivity {

    /**
     * Static, so it outlives any instance and is shared by every opening until it is cleared or
     * replaced.
     */
    private static ParamsUtilCallback<Object> mCallback;
    /**
     * Accumulates typed characters between Enter presses.
     */
    private StringBuilder mInputString;
    private Holder mHolder;

    public static void into(ExActivity exActivity, int REQ_CODE) {
        Intent intent = new Intent();
        intent.setClass(exActivity,
                CpffSelfServiceCustomerCardActivity.class);
        exActivity.startActivityForResult(intent, REQ_CODE);
        ActivityAnimationSwitcherUtils.start(exActivity);
    }

    public static void clearCallback(){
        mCallback = null;
    }
    public static void into(ExActivity exActivity, ParamsUtilCallback<Object> callback) {
        mCallback = callback;

        Intent intent = new Intent();
        intent.setClass(exActivity,
                CpffSelfServiceCustomerCardActivity.class);
        exActivity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(exActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_self_service_customer_card);

        mHolder = InjectHandler.init(this, Holder.class);
        mInputString = new StringBuilder();
        // The title takes focus so that key events reach the listener installed in onResumeFirst.
        mHolder.title.setFocusable(true);
        mHolder.title.requestFocus();
    }

    @Override
    public void onScreenTimeOut(long timeout) {
        // Timeout handling is passed to ExitAppUtil, with CpffMainActivity as the argument.
        ExitAppUtil.finishActivityWithout(CpffMainActivity.class);
    }

    @Override
    public long getScreenTimeOut() {
        return CpffSettingFragment.get_cpff_self_service_screen_time_out();
    }

    @Override
    protected void onResumeFirst() {
        super.onResumeFirst();
        mHolder.title.setFocusable(true);
        mHolder.title.requestFocus();
        // The key listener is attached on first resume, after onCreate has built the holder and
        // the buffer.
        mHolder.title.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up events act. Other actions are consumed without effect, so each key
                // press is handled once.
                if(event.getAction() != KeyEvent.ACTION_UP){
                    return true;
                }


                if (keyCode == KeyEvent.KEYCODE_BACK){
                    finishThis();
                }else if(keyCode == KeyEvent.KEYCODE_ENTER)
                {

                    String result = mInputString.toString();
                    // 清空字符串方便下次传入
                    mInputString.delete(0, mInputString.length());

                    // On the callback path the activity gets the text and this screen is left
                    // open. Otherwise the text is set as the result and the screen finishes.
                    if(mCallback!=null){
                        mCallback.callback(getExActivity(), result);
                    }else {
                       onGetInputText(result);
                       finishThis();
                    }

                }else
                {
                    // Any other key is mapped to a character. A null result adds nothing to the
                    // buffer, but the focus helper still receives the key code.
                    String keyStr = OperatorCardInputDialog.getInputChar(keyCode, event);
                    CardFocusUtil.clear(mHolder.title,keyCode);
                    if (keyStr != null) {
                        mInputString.append(keyStr);
                    }
                }

                // Every key event is consumed, so none of them reaches the view's default
                // handling.
                return true;
            }
        });
    }

    private void onGetInputText(String inputText) {
        Intent intent = getIntent();
        // The text is placed on the launching intent, which is returned with RESULT_OK to the
        // caller that used a request code.
        intent.putExtra("input_text", inputText);
        setResult(RESULT_OK, intent);
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    public void on_back_btn_click() {
        finishThis();
    }

    /**
     * Only back_btn is registered for click injection. The title is just looked up and used as the
     * key-event target.
     */
    public static class Holder implements VHolder {
        @VInjectClick
        public View back_btn;

        public View title;
    }
}
