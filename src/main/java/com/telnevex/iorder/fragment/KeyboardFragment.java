/*
 * On-screen keyboard fragment that edits whichever TextView the host hands to setBindToken. Each
 * key press appends that key's trimmed label, and delete removes the last character. Two panels,
 * numeric and letter, share one holder, and shiftKeyboardClick swaps which of them is visible.
 * InjectHandler.init fills the holder from the inflated layout, and the annotations name the
 * fragment method each key's click calls. onCreateView must run before the shift, caps and label
 * setter methods, because they all use the holder. When nothing is bound, key presses, delete and
 * long-press clear do nothing.
 */
package com.telnevex.iorder.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevex.core.app.ExFragment;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInject;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;

public class KeyboardFragment extends ExFragment {
    /**
     * Assigned only in onCreateView, so every holder-based method would throw a
     * NullPointerException if it were called before then.
     */
    private Holder mHolder;
    /**
     * Receives all edits and may be null; when it is an EditText, the cursor is also moved to the
     * end after each edit.
     */
    private TextView mBindToken;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.core_fragment_keyboard, container, false);
        // The holder's fields come from the freshly inflated root, so init has to run after
        // inflate and before any field is used.
        mHolder = InjectHandler.init(this, root, Holder.class);
        // The numeric panel starts out visible, and shiftKeyboardClick toggles away from this
        // state.
        mHolder.key_num_container.setVisibility(View.VISIBLE);

        // The delete keys on both panels share one long-press handler.
        mHolder.key_DEL.setOnLongClickListener(onDelLongClickListener);
        mHolder.nkey_DEL.setOnLongClickListener(onDelLongClickListener);
        return root;
    }

    // Long press on delete clears the bound text
    private View.OnLongClickListener onDelLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mBindToken != null) {
                mBindToken.setText("");
            }
            // Returning false leaves the long press unconsumed, so a normal click may follow; that
            // click runs onKeyDelClick on the now-empty text, which changes nothing.
            return false;
        }
    };

    public void setBindToken(TextView mBindToken) {
        this.mBindToken = mBindToken;
    }

    /**
     * The view is cast to TextView, which holds here because every key routed to this method is a
     * Button. For example, with bound text "12" and key "3" the text becomes "123" and the cursor
     * moves to position 3.
     */
    public void onKeyClicked(View view) {
        // noinspection ConstantConditions
        String clickChar = ((TextView) view).getText().toString().trim();
        if (mBindToken != null) {
            String text = mBindToken.getText().toString();
            String newText = text + clickChar;
            mBindToken.setText(newText);

            if (mBindToken instanceof EditText) {
                // Any exception from setSelection is swallowed, so the text still updates even if
                // moving the cursor fails.
                try {
                    ((EditText)mBindToken).setSelection(newText.length());
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Only the numeric container's visibility is read, so if both panels were hidden, this call
     * shows the numeric one.
     */
    public void shiftKeyboardClick(View view) {
        if (mHolder.key_num_container.getVisibility() == View.VISIBLE) {
            mHolder.key_num_container.setVisibility(View.GONE);
            mHolder.key_char_container.setVisibility(View.VISIBLE);
        } else {
            mHolder.key_num_container.setVisibility(View.VISIBLE);
            mHolder.key_char_container.setVisibility(View.GONE);
        }
    }

    public void onKeyDelClick(View view) {
        if (mBindToken != null) {
            // Trimming happens before removal, so spaces at either end vanish along with the last
            // character: "ab " becomes "a", and " ab" also becomes "a".
            String text = mBindToken.getText().toString().trim();
            // Text that is empty or only spaces is left exactly as it is, spaces included.
            if (text.length() > 0) {
                String newText = text.substring(0, text.length() - 1);
                mBindToken.setText(newText);
                if (mBindToken instanceof EditText) {
                    try {
                        ((EditText)mBindToken).setSelection(newText.length());
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
    /**
     * Both OK keys route here; the body is empty, so pressing them leaves the bound text
     * unchanged.
     */
    public void onKeyOkClick(View view) {

    }

    /**
     * The case is decided from key_Q's label alone: "Q" switches all 26 letter keys to lowercase,
     * and any other label switches them to uppercase. Because onKeyClicked inserts the label, the
     * case shown is the case that gets typed.
     */
    public void on_key_Caps_click() {
        String qString = mHolder.key_Q.getText().toString().trim();
        if ("Q".equals(qString)) {
            mHolder.key_Q.setText("q");
            mHolder.key_W.setText("w");
            mHolder.key_E.setText("e");
            mHolder.key_R.setText("r");
            mHolder.key_T.setText("t");
            mHolder.key_Y.setText("y");
            mHolder.key_U.setText("u");
            mHolder.key_I.setText("i");
            mHolder.key_O.setText("o");
            mHolder.key_P.setText("p");
            mHolder.key_A.setText("a");
            mHolder.key_S.setText("s");
            mHolder.key_D.setText("d");
            mHolder.key_F.setText("f");
            mHolder.key_G.setText("g");
            mHolder.key_H.setText("h");
            mHolder.key_J.setText("j");
            mHolder.key_K.setText("k");
            mHolder.key_L.setText("l");
            mHolder.key_Z.setText("z");
            mHolder.key_X.setText("x");
            mHolder.key_C.setText("c");
            mHolder.key_V.setText("v");
            mHolder.key_B.setText("b");
            mHolder.key_N.setText("n");
            mHolder.key_M.setText("m");
        } else {
            mHolder.key_Q.setText("Q");
            mHolder.key_W.setText("W");
            mHolder.key_E.setText("E");
            mHolder.key_R.setText("R");
            mHolder.key_T.setText("T");
            mHolder.key_Y.setText("Y");
            mHolder.key_U.setText("U");
            mHolder.key_I.setText("I");
            mHolder.key_O.setText("O");
            mHolder.key_P.setText("P");
            mHolder.key_A.setText("A");
            mHolder.key_S.setText("S");
            mHolder.key_D.setText("D");
            mHolder.key_F.setText("F");
            mHolder.key_G.setText("G");
            mHolder.key_H.setText("H");
            mHolder.key_J.setText("J");
            mHolder.key_K.setText("K");
            mHolder.key_L.setText("L");
            mHolder.key_Z.setText("Z");
            mHolder.key_X.setText("X");
            mHolder.key_C.setText("C");
            mHolder.key_V.setText("V");
            mHolder.key_B.setText("B");
            mHolder.key_N.setText("N");
            mHolder.key_M.setText("M");
        }
    }

    /**
     * Only shows an alert with this method's name; the bound text and cursor are not touched.
     */
    public void on_nkey_left_click() {
        AlertUtil.alert(getExActivity(), "on_nkey_left_click");
    }

    public void on_nkey_RIGHT_click() {
        AlertUtil.alert(getExActivity(), "on_nkey_RIGHT_click");
    }

    /**
     * Relabels the numeric panel's key that switches to the letter panel.
     */
    public void setAbcBtnText(String text) {
        mHolder.nkey_char.setText(text);
    }

    /**
     * Relabels the letter panel's key that switches to the numeric panel.
     */
    public void set123BtnText(String text) {
        mHolder.key_NUM.setText(text);
    }

    /**
     * Changes only key_OK on the letter panel; nkey_OK keeps its label.
     */
    public void setOkBtnText(String text) {
        mHolder.key_OK.setText(text);
    }

    /**
     * Nothing in this class shows ll_num_right again once it is hidden.
     */
    public void hideNumRightView() {
        mHolder.ll_num_right.setVisibility(View.GONE);
    }


    /**
     * InjectHandler.init fills these fields from the inflated layout, and each key's annotation
     * names the fragment method its click runs.
     */
    public static class Holder implements VHolder {
        /**
         * The two panel containers that shiftKeyboardClick switches between.
         */
        public View key_char_container, key_num_container;
        /**
         * key_NUM and nkey_char both route to shiftKeyboardClick, one key on each panel.
         */
        @VInject(click = "shiftKeyboardClick")
        Button key_NUM;
        @VInject(click = "onKeyClicked")
        Button key_Q;
        @VInject(click = "onKeyClicked")
        Button key_W;
        @VInject(click = "onKeyClicked")
        Button key_E;
        @VInject(click = "onKeyClicked")
        Button key_R;
        @VInject(click = "onKeyClicked")
        Button key_T;
        @VInject(click = "onKeyClicked")
        Button key_Y;
        @VInject(click = "onKeyClicked")
        Button key_U;
        @VInject(click = "onKeyClicked")
        Button key_I;
        @VInject(click = "onKeyClicked")
        Button key_O;
        @VInject(click = "onKeyClicked")
        Button key_P;
        /**
         * Tapping this key runs onKeyDelClick; its long-press clear is attached separately in
         * onCreateView.
         */
        @VInject(click = "onKeyDelClick")
        ImageView key_DEL;

        /**
         * VInjectClick names no method; the fragment's on_key_Caps_click carries this field's
         * name.
         */
        @VInjectClick
        ImageView key_Caps;
        @VInject(click = "onKeyClicked")
        Button key_A;
        @VInject(click = "onKeyClicked")
        Button key_S;
        @VInject(click = "onKeyClicked")
        Button key_D;
        @VInject(click = "onKeyClicked")
        Button key_F;
        @VInject(click = "onKeyClicked")
        Button key_G;
        @VInject(click = "onKeyClicked")
        Button key_H;
        @VInject(click = "onKeyClicked")
        Button key_J;
        @VInject(click = "onKeyClicked")
        Button key_K;
        @VInject(click = "onKeyClicked")
        Button key_L;
        @VInject(click = "onKeyClicked")
        Button key_Z;
        @VInject(click = "onKeyClicked")
        Button key_X;
        @VInject(click = "onKeyClicked")
        Button key_C;
        @VInject(click = "onKeyClicked")
        Button key_V;
        @VInject(click = "onKeyClicked")
        Button key_B;
        @VInject(click = "onKeyClicked")
        Button key_N;
        @VInject(click = "onKeyClicked")
        Button key_M;
        /**
         * Symbol keys share onKeyClicked, so they insert their labels exactly as letter keys do.
         */
        @VInject(click = "onKeyClicked")
        Button key_CHY;
        @VInject(click = "onKeyClicked")
        Button key_XH;

        @VInject(click = "onKeyOkClick")
        Button key_OK;
        @VInject(click = "onKeyClicked")
        Button key_AT;

        @VInject(click = "onKeyClicked")
        Button key_HX;
        @VInject(click = "onKeyClicked")
        Button key_POINT;

        @VInject(click = "onKeyClicked")
        Button key_XX;

        /***-----nkey----***/
        @VInject(click = "shiftKeyboardClick")
        Button nkey_char;
        @VInject(click = "onKeyClicked")
        Button nkey_CHY;
        @VInject(click = "onKeyClicked")
        Button nkey_XH;
        @VInject(click = "onKeyClicked")
        Button nkey_AT;
        @VInject(click = "onKeyDelClick")
        ImageView nkey_DEL;

        /**
         * Like key_Caps, these name no method; on_nkey_left_click and on_nkey_RIGHT_click in the
         * fragment carry the field names.
         */
        @VInjectClick
        ImageView nkey_left;
        @VInjectClick
        ImageView nkey_RIGHT;


        /**
         * Digit keys insert their label, so a multi-character label such as nkey_00's is appended
         * as a whole.
         */
        @VInject(click = "onKeyClicked")
        Button nkey_0;
        @VInject(click = "onKeyClicked")
        Button nkey_1;
        @VInject(click = "onKeyClicked")
        Button nkey_2;
        @VInject(click = "onKeyClicked")
        Button nkey_3;

        @VInject(click = "onKeyClicked")
        Button nkey_4;
        @VInject(click = "onKeyClicked")
        Button nkey_5;
        @VInject(click = "onKeyClicked")
        Button nkey_6;

        @VInject(click = "onKeyClicked")
        Button nkey_7;
        @VInject(click = "onKeyClicked")
        Button nkey_8;
        @VInject(click = "onKeyClicked")
        Button nkey_9;

        @VInject(click = "onKeyClicked")
        Button nkey_00;
        @VInject(click = "onKeyClicked")
        Button nkey_point;

        @VInject(click = "onKeyClicked")
        Button nkey_HX;
        @VInject(click = "onKeyClicked")
        Button nkey_dot;
        @VInject(click = "onKeyClicked")
        Button nkey_xx;
        @VInject(click = "onKeyOkClick")
        Button nkey_OK;
        /**
         * Carries no click annotation; hideNumRightView is the only code that touches it.
         */
        View ll_num_right;

    }

}
