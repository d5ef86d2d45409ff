/*
 * Drives an on-screen keyboard built from ordinary views. execute() binds the keyboard layout into
 * a Holder, and each key click then reaches on_key_click. That method chooses between the OK
 * callback, a caller's OnKeyCodeSelectedListener, editing text, or injecting a real key event.
 * Edits go to the target that getCurrentFocusView picks: either a SetTextAble set through
 * setTextView, or the view focused in the activity or dialog. An optional TextChecker sees each
 * edit before it is written. Static helpers stop the system soft keyboard from opening on EditText
 * fields, partly by reflection into View internals, and a static table maps KeyEvent codes to
 * their constant names so letter and digit keys can be turned into text.
 */
package com.telnevex.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Build;
import android.text.InputType;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInject;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.core.widget.ExEditText;
import com.qualenix.logger.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Holds the state of one keyboard: the host window used to find focus, the bound key views, the
 * current text target and the callbacks. Key clicks arrive as view callbacks, and all edits happen
 * inside them; only sendKeyCode starts a separate thread.
 */
public class ViewKeyboardHandler {
    /**
     * Only one of dialog and activity is set, depending on which constructor ran;
     * getCurrentFocusView reads activity first and falls back to dialog.
     */
    private Dialog dialog;
    private Activity activity;
    /**
     * Root of the keyboard layout; execute() passes it to InjectHandler.init together with
     * Holder.class.
     */
    private View keyboardView;
    /**
     * Null until execute() runs, so every method that reads holder needs execute() to have been
     * called first.
     */
    public Holder holder;
    /**
     * Consulted in on_key_click for keys that carry a tag; returning true from it stops the
     * built-in handling for that key.
     */
    private OnKeyCodeSelectedListener mOnKeyCodeSelectedListener;
    /**
     * Receives clicks on btn_ok, btn_enter and any view tagged confirm_btn, before any other
     * handling of the click.
     */
    private View.OnClickListener onBtnOkClickListener;
    private String firstText = null;
    /**
     * When set, every text change made through setText goes through it first and may be rewritten
     * or refused.
     */
    private TextChecker mTextChecker;
    /**
     * Explicit text target from setTextView; null means the input follows the window's focused
     * view.
     */
    private SetTextAble mSetTextAble;
    /**
     * Last key clicked, handed to SetTextAble.setText so a custom target can tell which key caused
     * the change.
     */
    private View mCurrentClickView;
    /**
     * Shared by all the delete keys. A long press clears the whole target text, and returning true
     * consumes the press so no normal click, with its one-character delete, follows it.
     */
    private View.OnLongClickListener onDelBtnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            deleteAllTextView();
            return true;
        }
    };

    /**
     * With this constructor the activity's focused view is the default text target.
     */
    public ViewKeyboardHandler(Activity act, View mKeyboardView) {
        activity = act;
        keyboardView = mKeyboardView;
    }

    /**
     * With this constructor the dialog's focused view is the default text target and activity
     * stays null.
     */
    public ViewKeyboardHandler(Dialog dialog, View mKeyboardView) {
        this.dialog = dialog;
        keyboardView = mKeyboardView;
    }

    /**
     * Replaces any earlier listener; passing null restores the built-in handling for every tag.
     */
    public void setOnKeyCodeSelectedListener(OnKeyCodeSelectedListener onKeyCodeSelectedListener) {
        this.mOnKeyCodeSelectedListener = onKeyCodeSelectedListener;
    }

    /**
     * Must run once before the keys are used: it fills holder, and only then are the long-press
     * listeners and the default number-pad visibility applied. Each delete key may be absent from
     * a given layout, so each one is checked for null.
     */
    public void execute() {
        //初始化注解组件相关
        holder = InjectHandler.init(this, keyboardView, Holder.class);

        //长按删除
        if (holder.btn_c != null)
            holder.btn_c.setOnLongClickListener(onDelBtnLongClickListener);
        if (holder.btn_del != null)
            holder.btn_del.setOnLongClickListener(onDelBtnLongClickListener);
        if (holder.key_DEL != null)
            holder.key_DEL.setOnLongClickListener(onDelBtnLongClickListener);
        if (holder.nkey_DEL != null)
            holder.nkey_DEL.setOnLongClickListener(onDelBtnLongClickListener);

        //默认显示数字键盘
        if (holder.key_num_container != null) {
            // The letter container is left as the layout has it; shiftKeyboardClick later toggles
            // the two containers against each other.
            holder.key_num_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The order of steps matters. mCurrentClickView is recorded first so later writes can report
     * the key. Confirm keys then go to the OK listener, a tagged key is next offered to
     * mOnKeyCodeSelectedListener, and only when neither consumes the click does the tag or label
     * pick a built-in action: clear, delete, dot, typed character or injected key event.
     */
    public void on_key_click(View view) {
        mCurrentClickView = view;
        if (listenerClick(view))
            return;

        Object viewTag = view.getTag();

        // The tag is passed as text; views without a tag never reach the listener.
        if (mOnKeyCodeSelectedListener != null && viewTag != null && mOnKeyCodeSelectedListener.onSelected(viewTag.toString())) {
            return;
        }

        if ("clear".equals(viewTag)) {
            deleteAllTextView();
        } else if ("confirm_btn".equals(viewTag)) {
            if (onBtnOkClickListener != null)
                onBtnOkClickListener.onClick(view);
        } else {
            Integer keyCode = null;
            if (viewTag != null) {
                // Any tag other than clear and confirm_btn must be a decimal integer string such
                // as a KeyEvent code; otherwise Integer.valueOf throws NumberFormatException out
                // of the click handler.
                keyCode = Integer.valueOf(view.getTag().toString());
            }

            if (keyCode != null) {
                // A code missing from the name table comes back as its decimal text, which never
                // matches the pattern below and so is sent through sendKeyCode.
                String keyName = keyCodeToString(keyCode);
                if (KeyEvent.KEYCODE_DEL == keyCode) {
                    deleteACharTextView();
                } else if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) { //数字键盘的点
                    appendToTextView(".");
                } else if (keyName.matches("KEYCODE_[a-zA-Z0-9]")) {
                    String text = keyName.replace("KEYCODE_", "");
                    appendToTextView(text);
                } else {
                    // Every other named key, such as KEYCODE_ENTER or KEYCODE_TAB, is injected as
                    // a real key event instead of being typed.
                    sendKeyCode(keyCode);
                }
            } else if (view instanceof TextView) {
                String text = ((TextView) view).getText().toString().trim();
                appendToTextView(text);
            }
        }
    }

    /**
     * Returns true when the click was handed to the OK listener. Without such a listener it never
     * claims a click. Matching is by view id against btn_ok and btn_enter, or by a confirm_btn tag
     * on any clicked view.
     */
    private boolean listenerClick(View view) {
        if (onBtnOkClickListener != null) {
            if (
                    (holder.btn_ok != null && holder.btn_ok.getId() == view.getId())
                            || (holder.btn_enter != null && holder.btn_enter.getId() == view.getId())) {
                onBtnOkClickListener.onClick(view);
                return true;
            } else {
                Object tag = view.getTag();
                if (tag != null && "confirm_btn".equals(tag.toString())) {
                    onBtnOkClickListener.onClick(view);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Empties the target. It passes null as the inserted text and 0 as the cursor, and a
     * TextChecker can still refuse the empty string by returning null.
     */
    private void deleteAllTextView() {
        SetTextAble currentFocusView = getCurrentFocusView();
        if (currentFocusView != null) {
            setText(currentFocusView, "", null, 0);
        }
    }

    /**
     * Removes the character before the cursor of an EditText target, or the last character of a
     * plain TextView target. A target with no TextView is left alone.
     */
    private void deleteACharTextView() {
        SetTextAble setTextAble = getCurrentFocusView();
        if (setTextAble != null) {
            TextView textView = setTextAble.getTextView();
            if (textView == null)
                return;

            EditText editText = setTextAble.getEditView();
            int position;
            if (editText != null) {
                position = editText.getSelectionStart();
            } else {
                // A plain TextView has no cursor, so the position is taken as the end of its text.
                position = textView.getText().length();
            }

            StringBuilder sbText = new StringBuilder(textView.getText().toString());
            String newStr;
            // With the cursor at 0 nothing is deleted. The requested cursor is then -1, so
            // setSelection throws and _set_text swallows the exception.
            if (position > 0) {
                // A cursor past the end of the text leaves the text unchanged.
                if (sbText.length() >= position) {
                    newStr = sbText.delete(position - 1, position).toString();
                } else {
                    newStr = sbText.toString();
                }
            } else {
                newStr = sbText.toString();
            }

            // Example: text 1234 with the cursor at 3 becomes 124, and the cursor is asked to move
            // to 2.
            setText(setTextAble, newStr, null, position - 1);
        }
    }

    /**
     * Inserts str at the cursor of an EditText target, replacing any selection, or appends it to
     * the end of a plain TextView target.
     */
    private void appendToTextView(String str) {
        SetTextAble setTextAble = getCurrentFocusView();
        if (setTextAble != null) {
            EditText editText = setTextAble.getEditView();
            TextView textView = setTextAble.getTextView();

            if (editText != null) {
                int s = editText.getSelectionStart();
                int e = editText.getSelectionEnd();
                // A selection is removed first so that typing replaces it; from here on s is the
                // insertion point. Example: 12 followed by the selected 34 gives s=2 and e=4,
                // leaving 12; typing 5 then gives 125.
                if (e > s) {
                    editText.getText().delete(s, e);
                }

                // With a checker, the full new string is built and sent through setText so the
                // checker can inspect it, and the cursor is asked to sit just after the inserted
                // text. Without one, the Editable is edited in place, with no setText or
                // setSelection call.
                if (mTextChecker != null) { //兼容 TextChecker
                    String newStr = new StringBuilder(editText.getText())
                            .insert(s, str).toString();
                    setText(setTextAble, newStr, str, s + str.length());
                } else {
                    editText.getEditableText().insert(s, str, 0, str.length());
                }
            } else {
                CharSequence s = "";
                if (textView != null)
                    s = textView.getText();

                // Example: text 12 and str 5 give 125, with the requested cursor at 3.
                int l = s.length(); //作为插入的位置。即，每次插入都插到最后

                String newStr = new StringBuilder(s).insert(l, str).toString();
                setText(setTextAble, newStr, str, l + str.length()); //设置光标到最后
            }
        }
    }

    /**
     * Central write path. addText is the piece just typed, null for deletes and clears, and
     * position is the requested cursor. If the checker returns null the change is dropped; if it
     * returns different text the cursor goes to its end. Example: a proposed 12.345 with cursor 6
     * rewritten to 12.34 puts the cursor at 5.
     */
    private void setText(SetTextAble setTextAble, String str, String addText, int position) {
        if (mTextChecker != null) {//兼容 TextChecker
            String afterText = mTextChecker.check(setTextAble.getTextView(), str, addText, position);
            if (afterText != null) {
                int _position = position;
                if (!str.equals(afterText)) {
                    _position = afterText.length();
                }
                _set_text(setTextAble, afterText, _position);
            }
        } else {
            _set_text(setTextAble, str, position);
        }
    }

    /**
     * Writes through the SetTextAble, then moves the cursor when the target is an EditText. A
     * position outside the new text makes setSelection throw; the exception is ignored, so the
     * text change still stands.
     */
    private void _set_text(SetTextAble v, String s, int position) {
        v.setText(mCurrentClickView, s);

        EditText editText = v.getEditView();
        if (editText != null) {
            try {
                editText.setSelection(position);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A new wrapper is built on each call, so without an explicit target the input follows focus
     * as it moves. If nothing has focus the wrapper holds null and its writes have no effect.
     */
    private SetTextAble getCurrentFocusView() {
        if (mSetTextAble != null)
            return mSetTextAble;

        if (activity != null)
            return new ViewSetTextAble(activity.getCurrentFocus());

        // Reached when no activity was given, that is after the dialog constructor.
        return new ViewSetTextAble(dialog.getCurrentFocus());
    }

    /**
     * Drops only the explicit target; the TextChecker and firstText set along with it stay in
     * place.
     */
    public void useFocusView() {
        mSetTextAble = null;
    }

    public void setTextView(TextView textView, String firstText, TextChecker textChecker) {
        setTextView(new ViewSetTextAble(textView), firstText, textChecker);
    }

    public void setTextView(SetTextAble set) {
        setTextView(set, null, null);
    }

    /**
     * All setTextView overloads end here. Each call replaces target, firstText and checker
     * together, so an overload without a checker clears any earlier one.
     */
    public void setTextView(SetTextAble set, String firstText, TextChecker textChecker) {
        mSetTextAble = set;
        this.firstText = firstText;
        this.mTextChecker = textChecker;
    }

    public void setTextView(TextView textView, TextChecker textChecker) {
        setTextView(textView, null, textChecker);
    }

    public void setTextView(TextView textView) {
        setTextView(textView, null, null);
    }

    /**
     * Injects a real key-down and key-up for keyCode into the window that has focus.
     * Instrumentation's synchronous send may not run on the main thread, hence the worker thread.
     * Any exception is only logged, and the method returns before the event is delivered.
     */
    public void sendKeyCode(final int keyCode) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    Log.e("sendKeyDownUpSync", e.toString());
                }
            }
        };

        thread.setName("ViewKeyboardHandler.sendKeyCode");
        thread.start();
    }

    /**
     * Stops the system input method while keeping the field usable. On SDK 10 and below the input
     * type is simply set to TYPE_NULL. Newer platforms make the text selectable so the cursor and
     * selection still work, then call setShowSoftInputOnFocus(false) by reflection, and then the
     * same call under the name setSoftInputShownOnFocus. Whichever method does not exist throws,
     * and that is ignored.
     */
    private static void _disableShowSoftInput(EditText editText) {
        if (Build.VERSION.SDK_INT <= 10) {
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(true);
        } else {
            editText.setTextIsSelectable(true);
            Class<EditText> cls = EditText.class;

            Method setShowSoftInputOnFocus;
            try {
                setShowSoftInputOnFocus = cls.getMethod(
                        "setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, false);
            } catch (Exception e1) {
            }

            try {
                setShowSoftInputOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, false);
            } catch (Exception e) {
            }
        }
    }

    public void setOnBtnOkClickListener(View.OnClickListener onBtnOkClickListener) {
        this.onBtnOkClickListener = onBtnOkClickListener;
    }

    /**
     * Installs a touch listener that runs on every touch of the field. On ACTION_UP over a
     * clickable view it calls the view's own click listener, found by reflection, and then, on
     * every event, it re-applies _disableShowSoftInput. It returns true only when that click
     * listener ran, consuming the event; otherwise false lets the EditText's normal touch handling
     * go on, for example placing the cursor.
     */
    public static void disableShowSoftInput(EditText editText) {
        ExEditText.ExOnTouchListener mOnTouchListener = new ExEditText.ExOnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v instanceof EditText) {
                    boolean result = callOnClick(v, event);
                    _disableShowSoftInput((EditText) v);
                    return result;
                }
                return false;
            }

            private boolean callOnClick(View v, MotionEvent event) {
                // Only ACTION_UP on a clickable view counts as a click here; down and move events
                // always give false.
                if (v.isClickable() && event.getAction() == MotionEvent.ACTION_UP) {
                    View.OnClickListener onClickListener = getViewOnClickListener(v);
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                        return true;
                    }
                }
                return false;
            }
        };

        // An ExEditText gets the listener through its own setter. Any other EditText gets it
        // through setOnTouchListener, which replaces any touch listener already set.
        if (editText instanceof ExEditText)
            ((ExEditText) editText).setExOnTouchListener(mOnTouchListener);
        else
            editText.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Reads the click listener a View stores without a public getter. It first looks in the nested
     * mListenerInfo object. If View has no such field, it reads mOnClickListener declared on View
     * itself. Any other failure is printed and gives null, as does a view with no listener.
     */
    private static View.OnClickListener getViewOnClickListener(View v) {
        try {
            try {
                // View keeps its listeners in a separate holder object referenced by this field;
                // the click listener is read from that object.
                Field field = View.class.getDeclaredField("mListenerInfo");
                field.setAccessible(true);
                Object obj = field.get(v);
                if (obj != null) {
                    field = obj.getClass().getDeclaredField("mOnClickListener");
                    obj = field.get(obj);
                    if (obj != null)
                        return (View.OnClickListener) obj;
                }
            } catch (NoSuchFieldException e) {
                // Fallback for a View class that has no mListenerInfo field.
                Field field = View.class.getDeclaredField("mOnClickListener");
                field.setAccessible(true);
                Object obj = field.get(v);
                if (obj != null)
                    return (View.OnClickListener) obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tests bit 0x2000000 of View's private mPrivateFlags by reflection; returns false when the
     * field cannot be read.
     */
    private static boolean isPrePressed(View v) {
        try {
            Field field = View.class.getDeclaredField("mPrivateFlags");
            field.setAccessible(true);
            Object obj = field.get(v);
            int a = 0;
            if (obj != null)
                a = (Integer) obj;
            //mPrivateFlags 中的 PREPRESSED 标志位
            return (a & 0x2000000) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads View's private mHasPerformedLongPress by reflection; returns false when the field
     * cannot be read.
     */
    private static boolean hasPerformedLongPress(View v) {
        try {
            Field field = View.class.getDeclaredField("mHasPerformedLongPress");
            field.setAccessible(true);
            Object obj = field.get(v);
            if (obj != null)
                return (Boolean) obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 禁用所有 EditText 的系统输入法
     */
    public static void disableAllShowSoftInput(VHolder holder) {
        // getDeclaredFields sees only the fields declared on the holder's own class, not inherited
        // ones.
        Field[] fields = holder.getClass().getDeclaredFields();
        for (Field field : fields) {
            // The type must match exactly: a field declared as an EditText subclass, such as
            // ExEditText, is not handled.
            if (EditText.class.equals(field.getType())) {
                try {
                    // There is no setAccessible call, so a field this class may not access throws
                    // IllegalAccessException and is skipped; null fields are skipped too.
                    EditText editText = ((EditText) field.get(holder));
                    if (editText != null)
                        ViewKeyboardHandler.disableShowSoftInput(editText);
                } catch (IllegalAccessException e) {
                    //We do nothing.
                }
            }
        }
    }

    /**
     * 设置“确定”按钮的文字
     */
    public void setOkText(String text, float size) {
        // btn_enter and btn_ok are declared as View, so they change only when they are in fact
        // TextViews, Buttons included.
        if (holder.btn_enter != null) {
            if (holder.btn_enter instanceof TextView) {
                _set_ok_text((TextView) holder.btn_enter, text, size);
            }
        }
        ;
        if (holder.btn_ok != null) {
            if (holder.btn_ok instanceof TextView) {
                _set_ok_text((TextView) holder.btn_ok, text, size);
            }
        }
        ;

        // The key_ and nkey_ OK keys are declared as Buttons, so they are set without a type
        // check.
        if (holder.nkey_OK != null)
            _set_ok_text(holder.nkey_OK, text, size);
        if (holder.key_OK != null)
            _set_ok_text(holder.key_OK, text, size);
    }

    /**
     * Size is in the unit of TextView.setTextSize(float), scaled pixels; zero or a negative value
     * keeps the current size.
     */
    private void _set_ok_text(TextView textView, String text, float size) {
        textView.setText(text);
        if (size > 0) {
            textView.setTextSize(size);
        }
    }

    /**
     * 在数字键盘和字母键盘之间切换
     */
    public void shiftKeyboardClick(View view) {
        // Needs both containers in the layout. The number pad's visibility decides the direction,
        // and the two containers always end up opposite: a visible number pad means switch to
        // letters.
        if (holder.key_num_container.getVisibility() == View.VISIBLE) {
            holder.key_num_container.setVisibility(View.GONE);
            holder.key_char_container.setVisibility(View.VISIBLE);
        } else {
            holder.key_num_container.setVisibility(View.VISIBLE);
            holder.key_char_container.setVisibility(View.GONE);
        }
    }
    /**
     * Only shows the method name through AlertUtil, with the activity as context.
     */
    public void on_nkey_left_click() {
        AlertUtil.alert(activity, "on_nkey_left_click");
    }

    /**
     * Same as on_nkey_left_click, with its own name as the message.
     */
    public void on_nkey_RIGHT_click() {
        AlertUtil.alert(activity, "on_nkey_RIGHT_click");
    }

    /**
     * Toggles the label case of all 26 letter keys, with key_Q as the indicator: a label of Q
     * switches to lower case, and any other label switches to upper case. Every letter key must
     * exist in the layout. Case reaches the typed text only for untagged keys, whose label is
     * appended; tagged keys type their key-code name.
     */
    public void on_key_Caps_click() {
        String s = holder.key_Q.getText().toString().trim();
        if ("Q".equals(s)) {
            holder.key_Q.setText("q");
            holder.key_W.setText("w");
            holder.key_E.setText("e");
            holder.key_R.setText("r");
            holder.key_T.setText("t");
            holder.key_Y.setText("y");
            holder.key_U.setText("u");
            holder.key_I.setText("i");
            holder.key_O.setText("o");
            holder.key_P.setText("p");
            holder.key_A.setText("a");
            holder.key_S.setText("s");
            holder.key_D.setText("d");
            holder.key_F.setText("f");
            holder.key_G.setText("g");
            holder.key_H.setText("h");
            holder.key_J.setText("j");
            holder.key_K.setText("k");
            holder.key_L.setText("l");
            holder.key_Z.setText("z");
            holder.key_X.setText("x");
            holder.key_C.setText("c");
            holder.key_V.setText("v");
            holder.key_B.setText("b");
            holder.key_N.setText("n");
            holder.key_M.setText("m");
        } else {
            holder.key_Q.setText("Q");
            holder.key_W.setText("W");
            holder.key_E.setText("E");
            holder.key_R.setText("R");
            holder.key_T.setText("T");
            holder.key_Y.setText("Y");
            holder.key_U.setText("U");
            holder.key_I.setText("I");
            holder.key_O.setText("O");
            holder.key_P.setText("P");
            holder.key_A.setText("A");
            holder.key_S.setText("S");
            holder.key_D.setText("D");
            holder.key_F.setText("F");
            holder.key_G.setText("G");
            holder.key_H.setText("H");
            holder.key_J.setText("J");
            holder.key_K.setText("K");
            holder.key_L.setText("L");
            holder.key_Z.setText("Z");
            holder.key_X.setText("X");
            holder.key_C.setText("C");
            holder.key_V.setText("V");
            holder.key_B.setText("B");
            holder.key_N.setText("N");
            holder.key_M.setText("M");
        }
    }

    /**
     * Holds nothing that needs releasing.
     */
    public void onDestroy() {

    }

    /**
     * Looks up a public Holder field by name. A missing name, or a call before execute() while
     * holder is still null, ends in a RuntimeException naming the field.
     */
    public View getHolderView(String fieldName) {
        try {
            Field field = Holder.class.getField(fieldName);
            field.setAccessible(true);
            return (View) field.get(holder);
        } catch (Exception e) {
            throw new RuntimeException(fieldName + " view not exist.", e);
        }
    }

    /**
     * Example: KeyEvent.KEYCODE_DEL gives KEYCODE_DEL, and a code not in the table gives its
     * decimal text.
     */
    public static String keyCodeToString(int keyCode) {
        String symbolicName = KEYCODE_SYMBOLIC_NAMES.get(keyCode);
        return symbolicName != null ? symbolicName : Integer.toString(keyCode);
    }

    /**
     * keyCode 与其名称的对应表
     */
    private static final SparseArray<String> KEYCODE_SYMBOLIC_NAMES = new SparseArray<String>();

    static {
        // The table is declared above this block, so it already exists when it is filled; placing
        // the declaration below would leave it null here.
        populateKeycodeSymbolicNames();
    }

    /**
     * Fills the table with the KeyEvent constants listed below; any code not listed falls back to
     * decimal text in keyCodeToString.
     */
    private static void populateKeycodeSymbolicNames() {
        SparseArray<String> names = KEYCODE_SYMBOLIC_NAMES;
        addToNames(names, KeyEvent.KEYCODE_UNKNOWN, "KEYCODE_UNKNOWN");
        addToNames(names, KeyEvent.KEYCODE_SOFT_LEFT, "KEYCODE_SOFT_LEFT");
        addToNames(names, KeyEvent.KEYCODE_SOFT_RIGHT, "KEYCODE_SOFT_RIGHT");
        addToNames(names, KeyEvent.KEYCODE_HOME, "KEYCODE_HOME");
        addToNames(names, KeyEvent.KEYCODE_BACK, "KEYCODE_BACK");
        addToNames(names, KeyEvent.KEYCODE_CALL, "KEYCODE_CALL");
        addToNames(names, KeyEvent.KEYCODE_ENDCALL, "KEYCODE_ENDCALL");
        addToNames(names, KeyEvent.KEYCODE_0, "KEYCODE_0");
        addToNames(names, KeyEvent.KEYCODE_1, "KEYCODE_1");
        addToNames(names, KeyEvent.KEYCODE_2, "KEYCODE_2");
        addToNames(names, KeyEvent.KEYCODE_3, "KEYCODE_3");
        addToNames(names, KeyEvent.KEYCODE_4, "KEYCODE_4");
        addToNames(names, KeyEvent.KEYCODE_5, "KEYCODE_5");
        addToNames(names, KeyEvent.KEYCODE_6, "KEYCODE_6");
        addToNames(names, KeyEvent.KEYCODE_7, "KEYCODE_7");
        addToNames(names, KeyEvent.KEYCODE_8, "KEYCODE_8");
        addToNames(names, KeyEvent.KEYCODE_9, "KEYCODE_9");
        addToNames(names, KeyEvent.KEYCODE_STAR, "KEYCODE_STAR");
        addToNames(names, KeyEvent.KEYCODE_POUND, "KEYCODE_POUND");
        addToNames(names, KeyEvent.KEYCODE_DPAD_UP, "KEYCODE_DPAD_UP");
        addToNames(names, KeyEvent.KEYCODE_DPAD_DOWN, "KEYCODE_DPAD_DOWN");
        addToNames(names, KeyEvent.KEYCODE_DPAD_LEFT, "KEYCODE_DPAD_LEFT");
        addToNames(names, KeyEvent.KEYCODE_DPAD_RIGHT, "KEYCODE_DPAD_RIGHT");
        addToNames(names, KeyEvent.KEYCODE_DPAD_CENTER, "KEYCODE_DPAD_CENTER");
        addToNames(names, KeyEvent.KEYCODE_VOLUME_UP, "KEYCODE_VOLUME_UP");
        addToNames(names, KeyEvent.KEYCODE_VOLUME_DOWN, "KEYCODE_VOLUME_DOWN");
        addToNames(names, KeyEvent.KEYCODE_POWER, "KEYCODE_POWER");
        addToNames(names, KeyEvent.KEYCODE_CAMERA, "KEYCODE_CAMERA");
        addToNames(names, KeyEvent.KEYCODE_CLEAR, "KEYCODE_CLEAR");
        addToNames(names, KeyEvent.KEYCODE_A, "KEYCODE_A");
        addToNames(names, KeyEvent.KEYCODE_B, "KEYCODE_B");
        addToNames(names, KeyEvent.KEYCODE_C, "KEYCODE_C");
        addToNames(names, KeyEvent.KEYCODE_D, "KEYCODE_D");
        addToNames(names, KeyEvent.KEYCODE_E, "KEYCODE_E");
        addToNames(names, KeyEvent.KEYCODE_F, "KEYCODE_F");
        addToNames(names, KeyEvent.KEYCODE_G, "KEYCODE_G");
        addToNames(names, KeyEvent.KEYCODE_H, "KEYCODE_H");
        addToNames(names, KeyEvent.KEYCODE_I, "KEYCODE_I");
        addToNames(names, KeyEvent.KEYCODE_J, "KEYCODE_J");
        addToNames(names, KeyEvent.KEYCODE_K, "KEYCODE_K");
        addToNames(names, KeyEvent.KEYCODE_L, "KEYCODE_L");
        addToNames(names, KeyEvent.KEYCODE_M, "KEYCODE_M");
        addToNames(names, KeyEvent.KEYCODE_N, "KEYCODE_N");
        addToNames(names, KeyEvent.KEYCODE_O, "KEYCODE_O");
        addToNames(names, KeyEvent.KEYCODE_P, "KEYCODE_P");
        addToNames(names, KeyEvent.KEYCODE_Q, "KEYCODE_Q");
        addToNames(names, KeyEvent.KEYCODE_R, "KEYCODE_R");
        addToNames(names, KeyEvent.KEYCODE_S, "KEYCODE_S");
        addToNames(names, KeyEvent.KEYCODE_T, "KEYCODE_T");
        addToNames(names, KeyEvent.KEYCODE_U, "KEYCODE_U");
        addToNames(names, KeyEvent.KEYCODE_V, "KEYCODE_V");
        addToNames(names, KeyEvent.KEYCODE_W, "KEYCODE_W");
        addToNames(names, KeyEvent.KEYCODE_X, "KEYCODE_X");
        addToNames(names, KeyEvent.KEYCODE_Y, "KEYCODE_Y");
        addToNames(names, KeyEvent.KEYCODE_Z, "KEYCODE_Z");
        addToNames(names, KeyEvent.KEYCODE_COMMA, "KEYCODE_COMMA");
        addToNames(names, KeyEvent.KEYCODE_PERIOD, "KEYCODE_PERIOD");
        addToNames(names, KeyEvent.KEYCODE_ALT_LEFT, "KEYCODE_ALT_LEFT");
        addToNames(names, KeyEvent.KEYCODE_ALT_RIGHT, "KEYCODE_ALT_RIGHT");
        addToNames(names, KeyEvent.KEYCODE_SHIFT_LEFT, "KEYCODE_SHIFT_LEFT");
        addToNames(names, KeyEvent.KEYCODE_SHIFT_RIGHT, "KEYCODE_SHIFT_RIGHT");
        addToNames(names, KeyEvent.KEYCODE_TAB, "KEYCODE_TAB");
        addToNames(names, KeyEvent.KEYCODE_SPACE, "KEYCODE_SPACE");
        addToNames(names, KeyEvent.KEYCODE_SYM, "KEYCODE_SYM");
        addToNames(names, KeyEvent.KEYCODE_EXPLORER, "KEYCODE_EXPLORER");
        addToNames(names, KeyEvent.KEYCODE_ENVELOPE, "KEYCODE_ENVELOPE");
        addToNames(names, KeyEvent.KEYCODE_ENTER, "KEYCODE_ENTER");
        addToNames(names, KeyEvent.KEYCODE_DEL, "KEYCODE_DEL");
        addToNames(names, KeyEvent.KEYCODE_GRAVE, "KEYCODE_GRAVE");
        addToNames(names, KeyEvent.KEYCODE_MINUS, "KEYCODE_MINUS");
        addToNames(names, KeyEvent.KEYCODE_EQUALS, "KEYCODE_EQUALS");
        addToNames(names, KeyEvent.KEYCODE_LEFT_BRACKET, "KEYCODE_LEFT_BRACKET");
        addToNames(names, KeyEvent.KEYCODE_RIGHT_BRACKET, "KEYCODE_RIGHT_BRACKET");
        addToNames(names, KeyEvent.KEYCODE_BACKSLASH, "KEYCODE_BACKSLASH");
        addToNames(names, KeyEvent.KEYCODE_SEMICOLON, "KEYCODE_SEMICOLON");
        addToNames(names, KeyEvent.KEYCODE_APOSTROPHE, "KEYCODE_APOSTROPHE");
        addToNames(names, KeyEvent.KEYCODE_SLASH, "KEYCODE_SLASH");
        addToNames(names, KeyEvent.KEYCODE_AT, "KEYCODE_AT");
        addToNames(names, KeyEvent.KEYCODE_NUM, "KEYCODE_NUM");
        addToNames(names, KeyEvent.KEYCODE_HEADSETHOOK, "KEYCODE_HEADSETHOOK");
        addToNames(names, KeyEvent.KEYCODE_FOCUS, "KEYCODE_FOCUS");
        addToNames(names, KeyEvent.KEYCODE_PLUS, "KEYCODE_PLUS");
        addToNames(names, KeyEvent.KEYCODE_MENU, "KEYCODE_MENU");
        addToNames(names, KeyEvent.KEYCODE_NOTIFICATION, "KEYCODE_NOTIFICATION");
        addToNames(names, KeyEvent.KEYCODE_SEARCH, "KEYCODE_SEARCH");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "KEYCODE_MEDIA_PLAY_PAUSE");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_STOP, "KEYCODE_MEDIA_STOP");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_NEXT, "KEYCODE_MEDIA_NEXT");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_PREVIOUS, "KEYCODE_MEDIA_PREVIOUS");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_REWIND, "KEYCODE_MEDIA_REWIND");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "KEYCODE_MEDIA_FAST_FORWARD");
        addToNames(names, KeyEvent.KEYCODE_MUTE, "KEYCODE_MUTE");
        addToNames(names, KeyEvent.KEYCODE_PAGE_UP, "KEYCODE_PAGE_UP");
        addToNames(names, KeyEvent.KEYCODE_PAGE_DOWN, "KEYCODE_PAGE_DOWN");
        addToNames(names, KeyEvent.KEYCODE_PICTSYMBOLS, "KEYCODE_PICTSYMBOLS");
        addToNames(names, KeyEvent.KEYCODE_SWITCH_CHARSET, "KEYCODE_SWITCH_CHARSET");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_A, "KEYCODE_BUTTON_A");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_B, "KEYCODE_BUTTON_B");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_C, "KEYCODE_BUTTON_C");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_X, "KEYCODE_BUTTON_X");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_Y, "KEYCODE_BUTTON_Y");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_Z, "KEYCODE_BUTTON_Z");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_L1, "KEYCODE_BUTTON_L1");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_R1, "KEYCODE_BUTTON_R1");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_L2, "KEYCODE_BUTTON_L2");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_R2, "KEYCODE_BUTTON_R2");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_THUMBL, "KEYCODE_BUTTON_THUMBL");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_THUMBR, "KEYCODE_BUTTON_THUMBR");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_START, "KEYCODE_BUTTON_START");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_SELECT, "KEYCODE_BUTTON_SELECT");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_MODE, "KEYCODE_BUTTON_MODE");
        addToNames(names, KeyEvent.KEYCODE_ESCAPE, "KEYCODE_ESCAPE");
        addToNames(names, KeyEvent.KEYCODE_FORWARD_DEL, "KEYCODE_FORWARD_DEL");
        addToNames(names, KeyEvent.KEYCODE_CTRL_LEFT, "KEYCODE_CTRL_LEFT");
        addToNames(names, KeyEvent.KEYCODE_CTRL_RIGHT, "KEYCODE_CTRL_RIGHT");
        addToNames(names, KeyEvent.KEYCODE_CAPS_LOCK, "KEYCODE_CAPS_LOCK");
        addToNames(names, KeyEvent.KEYCODE_SCROLL_LOCK, "KEYCODE_SCROLL_LOCK");
        addToNames(names, KeyEvent.KEYCODE_META_LEFT, "KEYCODE_META_LEFT");
        addToNames(names, KeyEvent.KEYCODE_META_RIGHT, "KEYCODE_META_RIGHT");
        addToNames(names, KeyEvent.KEYCODE_FUNCTION, "KEYCODE_FUNCTION");
        addToNames(names, KeyEvent.KEYCODE_SYSRQ, "KEYCODE_SYSRQ");
        addToNames(names, KeyEvent.KEYCODE_BREAK, "KEYCODE_BREAK");
        addToNames(names, KeyEvent.KEYCODE_MOVE_HOME, "KEYCODE_MOVE_HOME");
        addToNames(names, KeyEvent.KEYCODE_MOVE_END, "KEYCODE_MOVE_END");
        addToNames(names, KeyEvent.KEYCODE_INSERT, "KEYCODE_INSERT");
        addToNames(names, KeyEvent.KEYCODE_FORWARD, "KEYCODE_FORWARD");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_PLAY, "KEYCODE_MEDIA_PLAY");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_PAUSE, "KEYCODE_MEDIA_PAUSE");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_CLOSE, "KEYCODE_MEDIA_CLOSE");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_EJECT, "KEYCODE_MEDIA_EJECT");
        addToNames(names, KeyEvent.KEYCODE_MEDIA_RECORD, "KEYCODE_MEDIA_RECORD");
        addToNames(names, KeyEvent.KEYCODE_F1, "KEYCODE_F1");
        addToNames(names, KeyEvent.KEYCODE_F2, "KEYCODE_F2");
        addToNames(names, KeyEvent.KEYCODE_F3, "KEYCODE_F3");
        addToNames(names, KeyEvent.KEYCODE_F4, "KEYCODE_F4");
        addToNames(names, KeyEvent.KEYCODE_F5, "KEYCODE_F5");
        addToNames(names, KeyEvent.KEYCODE_F6, "KEYCODE_F6");
        addToNames(names, KeyEvent.KEYCODE_F7, "KEYCODE_F7");
        addToNames(names, KeyEvent.KEYCODE_F8, "KEYCODE_F8");
        addToNames(names, KeyEvent.KEYCODE_F9, "KEYCODE_F9");
        addToNames(names, KeyEvent.KEYCODE_F10, "KEYCODE_F10");
        addToNames(names, KeyEvent.KEYCODE_F11, "KEYCODE_F11");
        addToNames(names, KeyEvent.KEYCODE_F12, "KEYCODE_F12");
        addToNames(names, KeyEvent.KEYCODE_NUM_LOCK, "KEYCODE_NUM_LOCK");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_0, "KEYCODE_NUMPAD_0");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_1, "KEYCODE_NUMPAD_1");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_2, "KEYCODE_NUMPAD_2");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_3, "KEYCODE_NUMPAD_3");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_4, "KEYCODE_NUMPAD_4");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_5, "KEYCODE_NUMPAD_5");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_6, "KEYCODE_NUMPAD_6");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_7, "KEYCODE_NUMPAD_7");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_8, "KEYCODE_NUMPAD_8");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_9, "KEYCODE_NUMPAD_9");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_DIVIDE, "KEYCODE_NUMPAD_DIVIDE");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_MULTIPLY, "KEYCODE_NUMPAD_MULTIPLY");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_SUBTRACT, "KEYCODE_NUMPAD_SUBTRACT");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_ADD, "KEYCODE_NUMPAD_ADD");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_DOT, "KEYCODE_NUMPAD_DOT");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_COMMA, "KEYCODE_NUMPAD_COMMA");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_ENTER, "KEYCODE_NUMPAD_ENTER");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_EQUALS, "KEYCODE_NUMPAD_EQUALS");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN, "KEYCODE_NUMPAD_LEFT_PAREN");
        addToNames(names, KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN, "KEYCODE_NUMPAD_RIGHT_PAREN");
        addToNames(names, KeyEvent.KEYCODE_VOLUME_MUTE, "KEYCODE_VOLUME_MUTE");
        addToNames(names, KeyEvent.KEYCODE_INFO, "KEYCODE_INFO");
        addToNames(names, KeyEvent.KEYCODE_CHANNEL_UP, "KEYCODE_CHANNEL_UP");
        addToNames(names, KeyEvent.KEYCODE_CHANNEL_DOWN, "KEYCODE_CHANNEL_DOWN");
        addToNames(names, KeyEvent.KEYCODE_ZOOM_IN, "KEYCODE_ZOOM_IN");
        addToNames(names, KeyEvent.KEYCODE_ZOOM_OUT, "KEYCODE_ZOOM_OUT");
        addToNames(names, KeyEvent.KEYCODE_TV, "KEYCODE_TV");
        addToNames(names, KeyEvent.KEYCODE_WINDOW, "KEYCODE_WINDOW");
        addToNames(names, KeyEvent.KEYCODE_GUIDE, "KEYCODE_GUIDE");
        addToNames(names, KeyEvent.KEYCODE_DVR, "KEYCODE_DVR");
        addToNames(names, KeyEvent.KEYCODE_BOOKMARK, "KEYCODE_BOOKMARK");
        addToNames(names, KeyEvent.KEYCODE_CAPTIONS, "KEYCODE_CAPTIONS");
        addToNames(names, KeyEvent.KEYCODE_SETTINGS, "KEYCODE_SETTINGS");
        addToNames(names, KeyEvent.KEYCODE_TV_POWER, "KEYCODE_TV_POWER");
        addToNames(names, KeyEvent.KEYCODE_TV_INPUT, "KEYCODE_TV_INPUT");
        addToNames(names, KeyEvent.KEYCODE_STB_INPUT, "KEYCODE_STB_INPUT");
        addToNames(names, KeyEvent.KEYCODE_STB_POWER, "KEYCODE_STB_POWER");
        addToNames(names, KeyEvent.KEYCODE_AVR_POWER, "KEYCODE_AVR_POWER");
        addToNames(names, KeyEvent.KEYCODE_AVR_INPUT, "KEYCODE_AVR_INPUT");
        addToNames(names, KeyEvent.KEYCODE_PROG_RED, "KEYCODE_PROG_RED");
        addToNames(names, KeyEvent.KEYCODE_PROG_GREEN, "KEYCODE_PROG_GREEN");
        addToNames(names, KeyEvent.KEYCODE_PROG_YELLOW, "KEYCODE_PROG_YELLOW");
        addToNames(names, KeyEvent.KEYCODE_PROG_BLUE, "KEYCODE_PROG_BLUE");
        addToNames(names, KeyEvent.KEYCODE_APP_SWITCH, "KEYCODE_APP_SWITCH");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_1, "KEYCODE_BUTTON_1");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_2, "KEYCODE_BUTTON_2");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_3, "KEYCODE_BUTTON_3");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_4, "KEYCODE_BUTTON_4");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_5, "KEYCODE_BUTTON_5");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_6, "KEYCODE_BUTTON_6");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_7, "KEYCODE_BUTTON_7");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_8, "KEYCODE_BUTTON_8");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_9, "KEYCODE_BUTTON_9");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_10, "KEYCODE_BUTTON_10");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_11, "KEYCODE_BUTTON_11");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_12, "KEYCODE_BUTTON_12");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_13, "KEYCODE_BUTTON_13");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_14, "KEYCODE_BUTTON_14");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_15, "KEYCODE_BUTTON_15");
        addToNames(names, KeyEvent.KEYCODE_BUTTON_16, "KEYCODE_BUTTON_16");
        addToNames(names, KeyEvent.KEYCODE_LANGUAGE_SWITCH, "KEYCODE_LANGUAGE_SWITCH");
        addToNames(names, KeyEvent.KEYCODE_MANNER_MODE, "KEYCODE_MANNER_MODE");
        addToNames(names, KeyEvent.KEYCODE_3D_MODE, "KEYCODE_3D_MODE");
        addToNames(names, KeyEvent.KEYCODE_CONTACTS, "KEYCODE_CONTACTS");
        addToNames(names, KeyEvent.KEYCODE_CALENDAR, "KEYCODE_CALENDAR");
        addToNames(names, KeyEvent.KEYCODE_MUSIC, "KEYCODE_MUSIC");
        addToNames(names, KeyEvent.KEYCODE_CALCULATOR, "KEYCODE_CALCULATOR");
    }

    /**
     * Errors while adding are ignored, so one bad entry cannot stop class initialisation.
     */
    private static void addToNames(SparseArray<String> names, int keyCode, String str) {
        try {
            names.append(keyCode, str);
        } catch (Exception e) {
        }
    }

    /**
     * Default target that wraps any view. A TextView receives the text, and an EditText also
     * supplies the cursor; both fields are set for an EditText, since it is a TextView. Any other
     * view, or null, turns writes into no-ops.
     */
    private static class ViewSetTextAble extends SetTextAble {
        View mView;
        TextView mTextView;
        EditText mEditText;

        private ViewSetTextAble(View v) {
            mView = v;
            if (v instanceof TextView)
                mTextView = (TextView) v;
            if (v instanceof EditText) {
                mEditText = (EditText) v;
            }
        }

        /**
         * currentClickView is not used here; a plain view only receives the text.
         */
        @Override
        public void setText(View currentClickView, CharSequence s) {
            if (mTextView != null)
                mTextView.setText(s);
        }

        @Override
        public View getView() {
            return mView;
        }

        @Override
        public TextView getTextView() {
            return mTextView;
        }

        @Override
        public EditText getEditView() {
            return mEditText;
        }
    }

    /**
     * Base type for a custom text target. Subclasses must implement setText. getTextView feeds the
     * checker and the delete path, and a non-null getEditView turns on cursor-aware insert and
     * delete. A null getTextView makes deleteACharTextView do nothing.
     */
    public static abstract class SetTextAble {
        public abstract void setText(View currentClickView, CharSequence s);

        public View getView() {
            return null;
        }

        public TextView getTextView() {
            return null;
        }

        public EditText getEditView() {
            return null;
        }
    }

    /**
     * 监听 KeyboardHandler 中按钮的点击事件。
     */
    public interface OnKeyCodeSelectedListener {
        /**
         * 当 KeyboardHandler 中一个带 Tag 的按钮被点击的时候调用。
         *
         * @param value 被点击的 View 的 Tag 值。
         * @return 当返回 true 时，将阻塞 KeyboardEvent 中默认的相关事件。
         */
        boolean onSelected(String value);
    }

    /**
     * 检测文字的输入格式
     */
    public interface TextChecker {
        /**
         * 在文字被设置到 TextView 之前检测文字的正确性。
         *
         * @param textView          即将被处理的 TextView。
         * @param willText          即将被设置的文本。
         * @param willInsertText    即将被插入的文本。
         * @param willSelectionSize 即将被移动的光标位置。
         * @return 返回可用的值，返回null，则中断字符设置。
         */
        String check(TextView textView, String willText, String willInsertText, int willSelectionSize);
    }

    /**
     * Holder 中定义的成员变量名为必须与 Keyboard 中的 ID 一致。
     * <p/>
     * View 的 Tag 值为逻辑处理时的 Key 值。
     */
    public static class Holder implements VHolder {
        /**
         * The click value names on_key_click, the shared dispatcher; a key's action is then chosen
         * there by its tag or label, not by the field name.
         */
        @VInject(click = "on_key_click")
        public View backspace_btn;

        @VInject(click = "on_key_click")
        public View btn0;

        @VInject(click = "on_key_click")
        public View btn00;

        @VInject(click = "on_key_click")
        public View btn1;

        @VInject(click = "on_key_click")
        public View btn100;

        @VInject(click = "on_key_click")
        public View btn2;

        @VInject(click = "on_key_click")
        public View btn20;

        @VInject(click = "on_key_click")
        public View btn200;

        @VInject(click = "on_key_click")
        public View btn3;

        @VInject(click = "on_key_click")
        public View btn4;

        @VInject(click = "on_key_click")
        public View btn5;

        @VInject(click = "on_key_click")
        public View btn50;

        @VInject(click = "on_key_click")
        public View btn6;

        @VInject(click = "on_key_click")
        public View btn7;

        @VInject(click = "on_key_click")
        public View btn8;

        @VInject(click = "on_key_click")
        public View btn9;

        /**
         * A long press clears all text, set up in execute(); btn_del, key_DEL and nkey_DEL get the
         * same listener.
         */
        @VInject(click = "on_key_click")
        public View btn_c;

        @VInject(click = "on_key_click")
        public View btn_clear;

        @VInject(click = "on_key_click")
        public View btn_del;

        @VInject(click = "on_key_click")
        public View btn_dot;

        /**
         * Matched by id in listenerClick, so while an OK listener is set this key confirms
         * whatever its tag; setOkText also relabels it.
         */
        @VInject(click = "on_key_click")
        public View btn_enter;

        @VInject(click = "on_key_click")
        public View btn_ok;

        @VInject(click = "on_key_click")
        public Button key_A;

        @VInject(click = "on_key_click")
        public Button key_AT;

        @VInject(click = "on_key_click")
        public Button key_B;

        @VInject(click = "on_key_click")
        public Button key_C;

        @VInject(click = "on_key_click")
        public Button key_CHY;

        /**
         * Annotated without a click name; the field name lines up with on_key_Caps_click.
         */
        @VInjectClick
        public ImageView key_Caps;

        @VInject(click = "on_key_click")
        public Button key_D;

        @VInject(click = "on_key_click")
        public ImageView key_DEL;

        @VInject(click = "on_key_click")
        public Button key_E;

        @VInject(click = "on_key_click")
        public Button key_F;

        @VInject(click = "on_key_click")
        public Button key_G;

        @VInject(click = "on_key_click")
        public Button key_H;

        @VInject(click = "on_key_click")
        public Button key_HX;

        @VInject(click = "on_key_click")
        public Button key_I;

        @VInject(click = "on_key_click")
        public Button key_J;

        @VInject(click = "on_key_click")
        public Button key_K;

        @VInject(click = "on_key_click")
        public Button key_L;

        @VInject(click = "on_key_click")
        public Button key_M;

        @VInject(click = "on_key_click")
        public Button key_N;

        /**
         * Switches between the number and letter pads instead of typing.
         */
        @VInject(click = "shiftKeyboardClick")
        public Button key_NUM;

        @VInject(click = "on_key_click")
        public Button key_O;

        /**
         * Relabelled by setOkText along with the other OK keys.
         */
        @VInject(click = "on_key_click")
        public Button key_OK;

        @VInject(click = "on_key_click")
        public Button key_P;

        @VInject(click = "on_key_click")
        public Button key_POINT;

        @VInject(click = "on_key_click")
        public Button key_Q;

        @VInject(click = "on_key_click")
        public Button key_R;

        @VInject(click = "on_key_click")
        public Button key_S;

        @VInject(click = "on_key_click")
        public Button key_T;

        @VInject(click = "on_key_click")
        public Button key_U;

        @VInject(click = "on_key_click")
        public Button key_V;

        @VInject(click = "on_key_click")
        public Button key_W;

        @VInject(click = "on_key_click")
        public Button key_X;

        @VInject(click = "on_key_click")
        public Button key_XH;

        @VInject(click = "on_key_click")
        public Button key_XX;

        @VInject(click = "on_key_click")
        public Button key_Y;

        @VInject(click = "on_key_click")
        public Button key_Z;

        /**
         * 字母键盘的容器
         */
        public View key_char_container;

        /**
         * 数字键盘的容器
         */
        public View key_num_container;

        public View keyboard_ll;

        @VInject(click = "on_key_click")
        public Button nkey_0;

        @VInject(click = "on_key_click")
        public Button nkey_00;

        @VInject(click = "on_key_click")
        public Button nkey_1;

        @VInject(click = "on_key_click")
        public Button nkey_2;

        @VInject(click = "on_key_click")
        public Button nkey_3;

        @VInject(click = "on_key_click")
        public Button nkey_4;

        @VInject(click = "on_key_click")
        public Button nkey_5;

        @VInject(click = "on_key_click")
        public Button nkey_6;

        @VInject(click = "on_key_click")
        public Button nkey_7;

        @VInject(click = "on_key_click")
        public Button nkey_8;

        @VInject(click = "on_key_click")
        public Button nkey_9;

        @VInject(click = "on_key_click")
        public Button nkey_AT;

        @VInject(click = "on_key_click")
        public Button nkey_CHY;

        @VInject(click = "on_key_click")
        public ImageView nkey_DEL;

        @VInject(click = "on_key_click")
        public Button nkey_HX;

        @VInject(click = "on_key_click")
        public Button nkey_OK;

        /**
         * The field name lines up with on_nkey_RIGHT_click.
         */
        @VInjectClick
        public ImageView nkey_RIGHT;

        @VInject(click = "on_key_click")
        public Button nkey_XH;

        /**
         * Counterpart of key_NUM on the number pad; it toggles the pads through
         * shiftKeyboardClick.
         */
        @VInject(click = "shiftKeyboardClick")
        public Button nkey_char;

        @VInject(click = "on_key_click")
        public Button nkey_dot;

        /**
         * The field name lines up with on_nkey_left_click.
         */
        @VInjectClick
        public ImageView nkey_left;

        @VInject(click = "on_key_click")
        public Button nkey_point;

        @VInject(click = "on_key_click")
        public Button nkey_xx;
    }
}
