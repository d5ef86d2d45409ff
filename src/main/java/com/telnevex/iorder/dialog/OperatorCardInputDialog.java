/*
 * Shows a full-screen dialog that collects an operator card entered as key presses on its focused
 * title view. The Builder sets the dialog's fields before show(); onCreate then reads them to
 * label and reveal the optional buttons and to attach a key listener to the title. Each key
 * release is turned into text through KeyCodeMap and appended to a buffer, until Enter calls the
 * confirm listener and closes the dialog. Callers read the collected text with getInputText, which
 * also empties the buffer. The on_*_click methods handle the two optional buttons and the settings
 * button.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.CpffSettingActivity;
import com.telnevex.iorder.utils.CardFocusUtil;

public class OperatorCardInputDialog extends AbDialog {

    /**
     * Called when Enter is released on the title; it receives this dialog and which=0, and runs
     * before the dialog is cancelled.
     */
    private DialogInterface.OnClickListener mConfirmBtnClickListener;
    /**
     * Read only in onCreate, so it must be set before the first show to appear.
     */
    private String mTitle;
    /**
     * Listener of the first optional button; it receives which=0 and is looked up at click time,
     * so it may be null.
     */
    private DialogInterface.OnClickListener mButtonClickListener;
    /**
     * The first optional button is revealed only when this text is non-null at onCreate.
     */
    private String mButtonText;
    /**
     * Listener of the second optional button; it receives which=1 and may be null.
     */
    private DialogInterface.OnClickListener mButton1ClickListener;
    /**
     * The second optional button is revealed only when this text is non-null at onCreate.
     */
    private String mButton1Text;
    /**
     * Holds the characters gathered from key releases; it lives as long as the dialog, so text
     * typed during one showing stays until getInputText drains it.
     */
    private StringBuilder mInputString;
    /**
     * Passed to CpffSettingActivity.into when the settings button is pressed.
     */
    private Activity activity;

    /**
     * Maps a key code to the text appended for it. Digits and letters map to themselves, but every
     * other listed key maps to its key name, so releasing TAB appends the three letters TAB.
     * Letters are always upper case because the event's meta state is never consulted. Codes not
     * listed give null and add nothing.
     */
    private static final SparseArray<String> KeyCodeMap = new SparseArray<String>() {{
        append(KeyEvent.KEYCODE_UNKNOWN, "UNKNOWN");
        append(KeyEvent.KEYCODE_SOFT_LEFT, "SOFT_LEFT");
        append(KeyEvent.KEYCODE_SOFT_RIGHT, "SOFT_RIGHT");
        append(KeyEvent.KEYCODE_HOME, "HOME");
        append(KeyEvent.KEYCODE_BACK, "BACK");
        append(KeyEvent.KEYCODE_CALL, "CALL");
        append(KeyEvent.KEYCODE_ENDCALL, "ENDCALL");
        append(KeyEvent.KEYCODE_0, "0");
        append(KeyEvent.KEYCODE_1, "1");
        append(KeyEvent.KEYCODE_2, "2");
        append(KeyEvent.KEYCODE_3, "3");
        append(KeyEvent.KEYCODE_4, "4");
        append(KeyEvent.KEYCODE_5, "5");
        append(KeyEvent.KEYCODE_6, "6");
        append(KeyEvent.KEYCODE_7, "7");
        append(KeyEvent.KEYCODE_8, "8");
        append(KeyEvent.KEYCODE_9, "9");
        append(KeyEvent.KEYCODE_STAR, "STAR");
        append(KeyEvent.KEYCODE_POUND, "POUND");
        append(KeyEvent.KEYCODE_DPAD_UP, "DPAD_UP");
        append(KeyEvent.KEYCODE_DPAD_DOWN, "DPAD_DOWN");
        append(KeyEvent.KEYCODE_DPAD_LEFT, "DPAD_LEFT");
        append(KeyEvent.KEYCODE_DPAD_RIGHT, "DPAD_RIGHT");
        append(KeyEvent.KEYCODE_DPAD_CENTER, "DPAD_CENTER");
        append(KeyEvent.KEYCODE_VOLUME_UP, "VOLUME_UP");
        append(KeyEvent.KEYCODE_VOLUME_DOWN, "VOLUME_DOWN");
        append(KeyEvent.KEYCODE_POWER, "POWER");
        append(KeyEvent.KEYCODE_CAMERA, "CAMERA");
        append(KeyEvent.KEYCODE_CLEAR, "CLEAR");
        append(KeyEvent.KEYCODE_A, "A");
        append(KeyEvent.KEYCODE_B, "B");
        append(KeyEvent.KEYCODE_C, "C");
        append(KeyEvent.KEYCODE_D, "D");
        append(KeyEvent.KEYCODE_E, "E");
        append(KeyEvent.KEYCODE_F, "F");
        append(KeyEvent.KEYCODE_G, "G");
        append(KeyEvent.KEYCODE_H, "H");
        append(KeyEvent.KEYCODE_I, "I");
        append(KeyEvent.KEYCODE_J, "J");
        append(KeyEvent.KEYCODE_K, "K");
        append(KeyEvent.KEYCODE_L, "L");
        append(KeyEvent.KEYCODE_M, "M");
        append(KeyEvent.KEYCODE_N, "N");
        append(KeyEvent.KEYCODE_O, "O");
        append(KeyEvent.KEYCODE_P, "P");
        append(KeyEvent.KEYCODE_Q, "Q");
        append(KeyEvent.KEYCODE_R, "R");
        append(KeyEvent.KEYCODE_S, "S");
        append(KeyEvent.KEYCODE_T, "T");
        append(KeyEvent.KEYCODE_U, "U");
        append(KeyEvent.KEYCODE_V, "V");
        append(KeyEvent.KEYCODE_W, "W");
        append(KeyEvent.KEYCODE_X, "X");
        append(KeyEvent.KEYCODE_Y, "Y");
        append(KeyEvent.KEYCODE_Z, "Z");
        append(KeyEvent.KEYCODE_COMMA, "COMMA");
        append(KeyEvent.KEYCODE_PERIOD, "PERIOD");
        append(KeyEvent.KEYCODE_ALT_LEFT, "ALT_LEFT");
        append(KeyEvent.KEYCODE_ALT_RIGHT, "ALT_RIGHT");
        append(KeyEvent.KEYCODE_SHIFT_LEFT, "SHIFT_LEFT");
        append(KeyEvent.KEYCODE_SHIFT_RIGHT, "SHIFT_RIGHT");
        append(KeyEvent.KEYCODE_TAB, "TAB");
        append(KeyEvent.KEYCODE_SPACE, "SPACE");
        append(KeyEvent.KEYCODE_SYM, "SYM");
        append(KeyEvent.KEYCODE_EXPLORER, "EXPLORER");
        append(KeyEvent.KEYCODE_ENVELOPE, "ENVELOPE");
        append(KeyEvent.KEYCODE_ENTER, "ENTER");
        append(KeyEvent.KEYCODE_DEL, "DEL");
        append(KeyEvent.KEYCODE_GRAVE, "GRAVE");
        append(KeyEvent.KEYCODE_MINUS, "MINUS");
        append(KeyEvent.KEYCODE_EQUALS, "EQUALS");
        append(KeyEvent.KEYCODE_LEFT_BRACKET, "LEFT_BRACKET");
        append(KeyEvent.KEYCODE_RIGHT_BRACKET, "RIGHT_BRACKET");
        append(KeyEvent.KEYCODE_BACKSLASH, "BACKSLASH");
        append(KeyEvent.KEYCODE_SEMICOLON, "SEMICOLON");
        append(KeyEvent.KEYCODE_APOSTROPHE, "APOSTROPHE");
        append(KeyEvent.KEYCODE_SLASH, "SLASH");
        append(KeyEvent.KEYCODE_AT, "AT");
        append(KeyEvent.KEYCODE_NUM, "NUM");
        append(KeyEvent.KEYCODE_HEADSETHOOK, "HEADSETHOOK");
        append(KeyEvent.KEYCODE_FOCUS, "FOCUS");
        append(KeyEvent.KEYCODE_PLUS, "PLUS");
        append(KeyEvent.KEYCODE_MENU, "MENU");
        append(KeyEvent.KEYCODE_NOTIFICATION, "NOTIFICATION");
        append(KeyEvent.KEYCODE_SEARCH, "SEARCH");
        append(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "MEDIA_PLAY_PAUSE");
        append(KeyEvent.KEYCODE_MEDIA_STOP, "MEDIA_STOP");
        append(KeyEvent.KEYCODE_MEDIA_NEXT, "MEDIA_NEXT");
        append(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "MEDIA_PREVIOUS");
        append(KeyEvent.KEYCODE_MEDIA_REWIND, "MEDIA_REWIND");
        append(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "MEDIA_FAST_FORWARD");
        append(KeyEvent.KEYCODE_MUTE, "MUTE");
    }};

    /**
     * Writes straight into the dialog it wraps; title and button texts take effect only if set
     * before the first show(), while listeners are read at click time and can be set later.
     */
    public static class Builder {
        private OperatorCardInputDialog dialog;

        public Builder(Activity activity, int theme) {
            // The style is looked up by name through RUtils, and the dialog is registered with
            // DialogUtils.closeOnPause only when the activity is an ExActivity.
            dialog = new OperatorCardInputDialog(activity, RUtils.getRStyleID("Theme_CPFF_Light_Transparent_Fullscreen"));
            if (activity instanceof ExActivity) {
                DialogUtils.closeOnPause((ExActivity) activity, dialog);
            }
        }

        public Builder(Activity activity) {
            this(activity, 0);
        }

        public Builder setCancelable(Boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setTitle(String title) {
            dialog.mTitle = title;
            return this;
        }

        public Builder setConfirmListener(DialogInterface.OnClickListener listener) {
            dialog.mConfirmBtnClickListener = listener;
            return this;
        }

        public Builder setButtonListener(String text, DialogInterface.OnClickListener listener) {
            dialog.mButtonText = text;
            dialog.mButtonClickListener = listener;
            return this;
        }

        public Builder setButton1Listener(String text, DialogInterface.OnClickListener listener) {
            dialog.mButton1Text = text;
            dialog.mButton1ClickListener = listener;
            return this;
        }

        /**
         * The first show runs onCreate, which builds the views from whatever fields have been set
         * so far.
         */
        public Builder show() {
            this.dialog.show();
            return this;
        }
    }

    /**
     * Private, so instances come only from the Builder; the input buffer starts empty here.
     */
    private OperatorCardInputDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
        this.mInputString = new StringBuilder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before InjectHandler.init so the layout's views exist when the
        // holder is filled.
        this.setContentView(R.layout.cpff_dialog_card_input);
        this.mHolder = InjectHandler.init(this, Holder.class);
        // The settings button is shown on every dialog, unlike the two optional buttons.
        this.mHolder.setting_btn.setVisibility(View.VISIBLE);
        this.mHolder.title.requestFocus();

        // Without a text from the Builder, a button keeps whatever visibility the layout gives it.
        if (mButtonText != null) {
            mHolder.button.setVisibility(View.VISIBLE);
            mHolder.button_text.setText(mButtonText);
        }

        if (mButton1Text != null) {
            mHolder.button1.setVisibility(View.VISIBLE);
            mHolder.button1_text.setText(mButton1Text);
        }
        if (mTitle != null) {
            mHolder.title.setText(mTitle);
        }

        // requestFocus has no effect on a view that is not focusable, so the title is made
        // focusable before focus is requested again; key events then reach the listener below.
        mHolder.title.setFocusable(true);
        mHolder.title.requestFocus();
        mHolder.title.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key releases are handled, so each press counts once; the listener returns
                // true for every event, presses included, so the title never handles keys itself.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // The listener runs before cancel(), so it can still read the buffered
                        // text through getInputText; Enter itself is never added to the buffer.
                        mConfirmBtnClickListener.onClick(OperatorCardInputDialog.this, 0);
                        cancel();
                    } else {
                        // Example: releasing 1, 2 and A leaves the buffer as 12A; a key missing
                        // from KeyCodeMap yields null and is skipped.
                        String inputCharacter = getInputChar(keyCode, event);
                        if (inputCharacter != null) {
                            mInputString.append(inputCharacter);
                        }
                        // CardFocusUtil.clear is called for every non-Enter release, whether or
                        // not a character was added.
                        CardFocusUtil.clear(mHolder.title, keyCode);
                    }
                }

                return true;
            }
        });

    }


    /**
     * Returns the buffered text and empties the buffer, so after releasing 4 and 2 the first call
     * gives 42 and a second call, with no new keys, gives an empty string.
     */
    public String getInputText() {
        String m = this.mInputString.toString();
        mInputString.delete(0, mInputString.length());

        return m;
    }

    /**
     * Assigned in onCreate, so it is null until the dialog is first shown.
     */
    private Holder mHolder;

    /**
     * Holds the views that onCreate uses after InjectHandler.init fills them.
     */
    public static class Holder implements VHolder {

        public TextView button_text;
        public TextView button1_text;
        public TextView title;

        @VInjectClick
        public View button;
        @VInjectClick
        public View button1;
        @VInjectClick
        public View setting_btn;
    }

    /**
     * Notifies the first button's listener, if any, with which=0, then closes the dialog whether
     * or not a listener was set.
     */
    public void on_button_click() {
        if (mButtonClickListener != null) {
            mButtonClickListener.onClick(this, 0);
        }
        cancel();
    }

    /**
     * Same as on_button_click, but for the second button, passing which=1.
     */
    public void on_button1_click() {
        if (mButton1ClickListener != null) {
            mButton1ClickListener.onClick(this, 1);

        }
        cancel();
    }

    /**
     * Opens the settings screen and leaves this dialog open.
     */
    public void on_setting_btn_click() {
        CpffSettingActivity.into(activity);
    }

    /**
     * The event argument is not used; the result depends only on the key code and is null for
     * codes missing from KeyCodeMap.
     */
    public static String getInputChar(int keyCode, KeyEvent event) {
        return KeyCodeMap.get(keyCode);
    }
}
