/*
 * Alert dialog whose whole view tree is built in code from an AlertParams. A Builder fills the
 * params; create() runs every registered BeforeCreateCallback on the builder, picks a theme and
 * hands the params to a new dialog. onCreate then builds a title bar, a content area holding the
 * message, list and custom view, and a button bar, all from those params. Each click goes through
 * onClick to its listener and then to closeIfCan. closeIfCan dismisses the dialog unless the
 * listener called setCanClose(false), and the flag resets after every click.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.R;
import com.telnevex.iorder.view.FontInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's alert dialog. Built by {@link Builder} (title with an optional right button, message,
 * list, custom view, up to three buttons), or by a subclass that passes the params of a builder to
 * setAlertParams, or that sets its own content.
 * <p>
 * A click on a button, a list item or the title's right button calls its listener and then closes
 * the dialog, unless the listener made it not closable with DialogUtils.MakeNotCancelDialog. Clicks
 * on other views that have this dialog as listener go to onClickOtherView.
 */
public class AlertDialog extends Dialog implements View.OnClickListener {

    /**
     * which of the title's right button.
     */
    private static final int BUTTON_TITLE_RIGHT = -4;

    /**
     * Shared by every builder and guarded by its own lock; create() runs callbacks on a copy, so a
     * callback may add or remove callbacks without disturbing the loop.
     */
    private static final List<BeforeCreateCallback> sBeforeCreateCallbacks = new ArrayList<>();

    /**
     * Null when a subclass sets its own content: onCreate then builds nothing and every click goes
     * to onClickOtherView.
     */
    private AlertParams mParams;
    /**
     * Only lasts for one click: closeIfCan sets it back to true after each handled click.
     */
    private boolean mCanClose = true;
    /**
     * Each button field stays null when its text was null, because addButton skips it; onClick
     * compares views by identity, so a missing button never matches.
     */
    private Button mPositiveButton;
    private Button mNegativeButton;
    private Button mNeutralButton;
    private TextView mTitleRightButton;
    /**
     * Kept so the item click listener can read the checked state that the ListView has just
     * toggled.
     */
    private ListView mListView;
    private boolean mResumed = false;

    /**
     * The look of the dialog: V0 the plain one, V1 the flat one of the newer screens.
     */
    public enum ThemeVer {
        /**
         * V1 gives 6 dp corners instead of 2 dp, a dark grey 20 sp centred title instead of a blue
         * 18 sp start-aligned one, and white buttons with blue text.
         */
        V0, V1
    }

    /**
     * Called with the builder in create(), before the dialog is made, while it is registered.
     */
    public interface BeforeCreateCallback {
        /**
         * May change any setting of the builder, including the theme version, because it runs
         * before the theme is chosen and the dialog is made.
         */
        void callback(Builder builder);
    }

    public AlertDialog(Context context, int themeResId) {
        // Has to run before any content is set on the window, which onCreate does later.
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (context instanceof Activity) {
            // getOwnerActivity is how onCreate finds the ExActivity to report to; other contexts
            // leave no owner.
            setOwnerActivity((Activity) context);
        }
    }

    public static BeforeCreateCallback addBeforeCreateCallback(BeforeCreateCallback callback) {
        synchronized (sBeforeCreateCallbacks) {
            sBeforeCreateCallbacks.add(callback);
        }
        // Returned so the caller can keep it and pass it to removeBeforeCreateCallback later.
        return callback;
    }

    public static void removeBeforeCreateCallback(BeforeCreateCallback callback) {
        synchronized (sBeforeCreateCallbacks) {
            // Removes one matching entry, so a callback added twice stays registered once.
            sBeforeCreateCallbacks.remove(callback);
        }
    }

    /**
     * A builder with the look of the screen (ExActivity.getThemeVer) when context is an ExActivity.
     */
    public static Builder createBuilder(Context context) {
        Builder builder = new Builder(context);
        if (context instanceof ExActivity) {
            // Builders made for other contexts keep V0.
            builder.setThemeVer(((ExActivity) context).getThemeVer());
        }
        return builder;
    }

    /**
     * The dialog theme for the screen: the app's light dialog for V1 screens, else the platform's.
     */
    public static int resolveDialogTheme(ExActivity activity) {
        // A null activity or a V0 screen gets the platform's light dialog theme.
        if (activity != null && activity.getThemeVer() == ThemeVer.V1) {
            return R.style.Theme_CPFF_Light_Dialog;
        }
        return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
    }

    public void setAlertParams(Context context, AlertParams params) {
        this.mParams = params;
        if (params != null) {
            // Null params leave the cancelable setting as it was.
            setCancelable(params.cancelable);
        }
    }

    /**
     * false keeps the dialog open after the click being handled (DialogUtils.MakeNotCancelDialog).
     */
    public void setCanClose(boolean canClose) {
        this.mCanClose = canClose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hooks bracket the whole creation: afterCreate runs only after the view is built and
        // the activity has been told.
        AbDialogCallbacks.beforeCreate(this);
        super.onCreate(savedInstanceState);
        if (mParams != null) {
            // The content is built here, on first creation, so builder changes made after create()
            // but before show() still appear.
            setContentView(createContentView(mParams));
            Window window = getWindow();
            if (window != null) {
                // The window's own background is made transparent, so only the rounded white
                // GradientDrawable of the root view shows.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                if (mParams.needKeyboard) {
                    // Opens the soft keyboard with the dialog and resizes the window so the
                    // keyboard does not cover the content.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        }
        Activity owner = getOwnerActivity();
        // Only the owner set in the constructor is checked; without one, no activity is told about
        // the dialog.
        if (owner instanceof ExActivity) {
            ((ExActivity) owner).onDialogCreate(this);
        }
        AbDialogCallbacks.afterCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AbDialogCallbacks.onStart(this);
        if (!mResumed) {
            mResumed = true;
            // onStart runs on every show; the flag lets onResumeFirst run only the first time.
            onResumeFirst();
        }
    }

    /**
     * Runs once, the first time the dialog is shown.
     */
    protected void onResumeFirst() {
    }

    /**
     * Returns null before onCreate has built the buttons, for a button without text, and for any
     * other which, including the title's right button.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return mPositiveButton;
            case DialogInterface.BUTTON_NEGATIVE:
                return mNegativeButton;
            case DialogInterface.BUTTON_NEUTRAL:
                return mNeutralButton;
            default:
                return null;
        }
    }

    @Override
    public void onClick(View v) {
        // Identity checks on the built buttons; mParams is null when a subclass builds its own
        // content.
        if (mParams != null) {
            if (v == mPositiveButton) {
                onButtonClicked(mParams.positiveListener, DialogInterface.BUTTON_POSITIVE);
                return;
            }
            if (v == mNegativeButton) {
                onButtonClicked(mParams.negativeListener, DialogInterface.BUTTON_NEGATIVE);
                return;
            }
            if (v == mNeutralButton) {
                onButtonClicked(mParams.neutralListener, DialogInterface.BUTTON_NEUTRAL);
                return;
            }
            if (v == mTitleRightButton) {
                // Uses -4 as which, apart from the platform's -1, -2 and -3 for positive, negative
                // and neutral, so one listener can tell these buttons apart.
                onButtonClicked(mParams.titleRightListener, BUTTON_TITLE_RIGHT);
                return;
            }
        }
        // Any other view reaches this method, for example views in a custom content that set this
        // dialog as their listener.
        onClickOtherView(v);
    }

    /**
     * Clicks on views other than the dialog's buttons.
     */
    protected void onClickOtherView(View v) {
    }

    private void onButtonClicked(DialogInterface.OnClickListener listener, int which) {
        if (listener != null) {
            // The listener runs before closeIfCan, so a call to setCanClose(false) inside it keeps
            // the dialog open.
            listener.onClick(this, which);
        }
        closeIfCan();
    }

    private void closeIfCan() {
        // Skips dismiss when the listener has already closed the dialog.
        if (mCanClose && isShowing()) {
            dismiss();
        }
        mCanClose = true;
    }

    private int dp(float value) {
        // The result is truncated toward zero: at density 1.5, dp(6) is 9 px, and at density 0.75,
        // dp(1) is 0 px, which is why divider heights are raised to at least 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Builds the root column in order: the title bar and its line, the content area, then the line
     * and the button bar.
     */
    private View createContentView(final AlertParams p) {
        Context context = getContext();
        boolean v1 = p.themeVer == ThemeVer.V1;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(v1 ? dp(6) : dp(2));
        root.setBackground(bg);
        int[] dialogPadding = p.dialogPadding;
        // Each padding array is left, top, right, bottom in dp, as set by setDialogPadding or
        // setContentPadding.
        root.setPadding(dp(dialogPadding[0]), dp(dialogPadding[1]), dp(dialogPadding[2]), dp(dialogPadding[3]));

        // title bar
        if (!TextUtils.isEmpty(p.title) || p.titleRightText != null || p.iconId != 0) {
            // The title bar is shown when there is a non-empty title, a right button text or an
            // icon, so a dialog with only an icon still gets a bar.
            FrameLayout titleBar = new FrameLayout(context);
            titleBar.setMinimumHeight(dp(48));
            TextView title = new TextView(context);
            title.setText(p.title);
            // Null colour, size and gravity each fall back to the default for the theme version.
            title.setTextColor(p.titleColor != null ? p.titleColor : (v1 ? 0xff333333 : 0xff1e88e5));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, p.titleSize != null ? p.titleSize : (v1 ? 20 : 18));
            int gravity = p.titleGravity != null ? p.titleGravity : (v1 ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.START);
            title.setGravity(gravity);
            title.setPadding(dp(16), dp(8), dp(16), dp(8));
            if (p.iconId != 0) {
                title.setCompoundDrawablesWithIntrinsicBounds(p.iconId, 0, 0, 0);
                title.setCompoundDrawablePadding(dp(8));
            }
            // The title fills the bar; the right button is added after it in the same FrameLayout,
            // so it lies on top at the end and receives its clicks.
            titleBar.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (p.titleRightText != null) {
                mTitleRightButton = new TextView(context);
                mTitleRightButton.setText(p.titleRightText);
                mTitleRightButton.setGravity(Gravity.CENTER);
                mTitleRightButton.setPadding(dp(12), 0, dp(12), 0);
                // Defaults to 24 sp in grey, with the given FontInfo typeface when there is one.
                mTitleRightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, p.titleRightSize != null ? p.titleRightSize : 24);
                mTitleRightButton.setTextColor(p.titleRightColor != null ? p.titleRightColor : 0xff999999);
                if (p.titleRightFont != null) {
                    mTitleRightButton.setTypeface(p.titleRightFont.getTypeface());
                }
                mTitleRightButton.setOnClickListener(this);
                titleBar.addView(mTitleRightButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
            }
            root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A height of 0 gives a 1 px line, and a null colour gives light grey.
            root.addView(divider(context, p.titleDividerHeight, p.titleDividerColor != null ? p.titleDividerColor : 0xffdddddd));
        }

        // content
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int[] cp = p.contentPadding;
        content.setPadding(dp(cp[0]), dp(cp[1]), dp(cp[2]), dp(cp[3]));
        // The message sits in a ScrollView, so a long text scrolls instead of pushing the buttons
        // off the dialog.
        if (p.message != null) {
            ScrollView scrollView = new ScrollView(context);
            TextView message = new TextView(context);
            // A message its caller built as HTML (it has tags) shows as HTML, its newlines as line breaks.
            if (p.message instanceof String && ((String) p.message).matches("(?s).*<[a-zA-Z/][^>]*>.*")) {
                // For "Total <b>5</b>\nPaid" the tag matches, and the newline becomes <br> because
                // HTML ignores plain line breaks. "a < b" does not match, since its '<' is
                // followed by a space.
                message.setText(Html.fromHtml(((String) p.message).replace("\n", "<br>")));
            } else {
                // Other CharSequences, such as spanned text, are set as they are, keeping their
                // spans.
                message.setText(p.message);
            }
            message.setTextColor(0xff333333);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            message.setPadding(dp(16), dp(12), dp(16), dp(12));
            scrollView.addView(message);
            content.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ListAdapter adapter = p.adapter;
        // A given adapter wins over items; items become a simple list, or a check list when
        // checkedItems is set.
        if (adapter == null && p.items != null) {
            int layout = p.checkedItems != null ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1;
            adapter = new ArrayAdapter<CharSequence>(context, layout, android.R.id.text1, p.items);
        }
        if (adapter != null) {
            mListView = new ListView(context);
            mListView.setAdapter(adapter);
            if (p.listDividerColor != null) {
                mListView.setDivider(new ColorDrawable(p.listDividerColor));
                // The divider height is at least 1 px, even when no height was set.
                mListView.setDividerHeight(Math.max(1, dp(p.listDividerHeight)));
            }
            if (p.checkedItems != null) {
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // Puts the initial checks on the list; checkedItems is indexed by row position.
                for (int i = 0; i < p.checkedItems.length; i++) {
                    mListView.setItemChecked(i, p.checkedItems[i]);
                }
            }
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Multi-choice clicks record the new state in the caller's array, call the
                    // listener and keep the dialog open.
                    if (p.checkedItems != null) {
                        boolean checked = mListView.isItemChecked(position);
                        // Rows beyond the array, for example from a longer adapter, are passed to
                        // the listener but not recorded.
                        if (position < p.checkedItems.length) {
                            p.checkedItems[position] = checked;
                        }
                        if (p.multiChoiceListener != null) {
                            p.multiChoiceListener.onClick(AlertDialog.this, position, checked);
                        }
                        return;
                    }
                    if (p.itemsListener != null) {
                        p.itemsListener.onClick(AlertDialog.this, position);
                    }
                    // A single-choice click closes the dialog after the listener, unless the
                    // listener called setCanClose(false).
                    closeIfCan();
                }
            });
            // Height 0 with weight 1 lets the list take the space that is left and shrink when
            // there is too little, instead of growing past the buttons.
            content.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        if (p.view != null) {
            // Taken off any earlier parent first, because a view that still has a parent cannot be
            // added again, for example when a builder is shown a second time.
            if (p.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) p.view.getParent()).removeView(p.view);
            }
            content.addView(p.view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Weight 1 lets the content take the space between the title and the buttons.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // buttons: neutral, negative, positive from left to right
        if (p.positiveText != null || p.negativeText != null || p.neutralText != null) {
            // A 1 px grey line separates the content from the buttons.
            root.addView(divider(context, 0, 0xffdddddd));
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // Buttons without text are skipped and the rest share the width equally: two buttons
            // take half each.
            mNeutralButton = addButton(buttons, p, p.neutralText);
            mNegativeButton = addButton(buttons, p, p.negativeText);
            mPositiveButton = addButton(buttons, p, p.positiveText);
            root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    private Button addButton(LinearLayout bar, AlertParams p, CharSequence text) {
        if (text == null) {
            return null;
        }
        Button button = new Button(getContext());
        button.setText(text);
        // Keeps the text exactly as given instead of the theme's capitals.
        button.setAllCaps(false);
        if (p.themeVer == ThemeVer.V1) {
            button.setBackgroundColor(Color.WHITE);
            button.setTextColor(0xff1e88e5);
        }
        // 0, the default, keeps the theme's text size.
        if (p.buttonTextSize > 0) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, p.buttonTextSize);
        }
        if (p.buttonMinHeight > 0) {
            // Both the TextView minimum and the View minimum are set, so neither one keeps the
            // button at a smaller default height.
            button.setMinHeight(dp(p.buttonMinHeight));
            button.setMinimumHeight(dp(p.buttonMinHeight));
        }
        button.setOnClickListener(this);
        // Width 0 with weight 1 gives every button the same share of the bar.
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private View divider(Context context, float heightDp, int color) {
        View line = new View(context);
        line.setBackgroundColor(color);
        // A height of 0 or less gives 1 px; a positive height is converted to px and kept at 1 px
        // or more.
        int h = heightDp > 0 ? Math.max(1, dp(heightDp)) : 1;
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        return line;
    }

    /**
     * What a builder collects; handed to AlertDialog.setAlertParams.
     */
    public static class AlertParams {
        Context context;
        ThemeVer themeVer = ThemeVer.V0;
        CharSequence title;
        /**
         * Null Integer fields mean "use the default of the theme version"; iconId 0 means no icon.
         */
        Integer titleSize;
        Integer titleColor;
        Integer titleGravity;
        int iconId;
        float titleDividerHeight;
        Integer titleDividerColor;
        CharSequence titleRightText;
        Integer titleRightSize;
        Integer titleRightColor;
        FontInfo titleRightFont;
        DialogInterface.OnClickListener titleRightListener;
        CharSequence message;
        CharSequence[] items;
        ListAdapter adapter;
        DialogInterface.OnClickListener itemsListener;
        /**
         * The array given to setMultiChoiceItems is written in place when rows are clicked, so the
         * caller can read the choices after the dialog closes.
         */
        boolean[] checkedItems;
        DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
        float listDividerHeight;
        Integer listDividerColor;
        View view;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;
        CharSequence neutralText;
        DialogInterface.OnClickListener neutralListener;
        int buttonMinHeight;
        int buttonTextSize;
        /**
         * True by default, so the back key closes the dialog unless setCancelable(false) is
         * called.
         */
        boolean cancelable = true;
        boolean needKeyboard;
        /**
         * Left, top, right, bottom in dp; both paddings default to 0.
         */
        int[] dialogPadding = {0, 0, 0, 0};
        int[] contentPadding = {0, 0, 0, 0};
    }

    public static class Builder {
        /**
         * The same object is given to the dialog by create() and returned by getAlertParams, so
         * later changes through the builder reach the dialog until its onCreate runs.
         */
        private final AlertParams P = new AlertParams();
        /**
         * 0 means create() picks the theme from the context.
         */
        private final int mTheme;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            P.context = context;
            mTheme = theme;
        }

        public AlertParams getAlertParams() {
            return P;
        }

        public Builder setThemeVer(ThemeVer themeVer) {
            // Null falls back to V0, so themeVer is never null.
            P.themeVer = themeVer == null ? ThemeVer.V0 : themeVer;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            P.title = title;
            return this;
        }

        /**
         * size in sp, colour and gravity of the title; null keeps the default of each.
         */
        public Builder setTitle(CharSequence title, Integer size, Integer color, Integer gravity) {
            P.title = title;
            P.titleSize = size;
            P.titleColor = color;
            P.titleGravity = gravity;
            return this;
        }

        public Builder setIcon(int iconId) {
            P.iconId = iconId;
            return this;
        }

        /**
         * The line under the title: height in dp, colour.
         */
        public Builder setTitleDivider(float height, int color) {
            P.titleDividerHeight = height;
            P.titleDividerColor = color;
            return this;
        }

        public Builder setTitleRightButton(String text, FontInfo font, DialogInterface.OnClickListener listener) {
            P.titleRightText = text;
            P.titleRightFont = font;
            P.titleRightListener = listener;
            return this;
        }

        public Builder setTitleRightButton(String text, int size, int color, FontInfo font, DialogInterface.OnClickListener listener) {
            // Sets the size and colour, then fills the text, font and listener the same way as the
            // shorter overload.
            P.titleRightSize = size;
            P.titleRightColor = color;
            return setTitleRightButton(text, font, listener);
        }

        public Builder setMessage(CharSequence message) {
            P.message = message;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            P.items = items;
            P.itemsListener = listener;
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            P.adapter = adapter;
            P.itemsListener = listener;
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            P.items = items;
            // A null checkedItems gives an all-false array the size of items, which also switches
            // the list to check rows.
            P.checkedItems = checkedItems != null ? checkedItems : new boolean[items.length];
            P.multiChoiceListener = listener;
            return this;
        }

        /**
         * The line between list rows: height in dp, colour.
         */
        public Builder setListViewDivider(float height, int color) {
            P.listDividerHeight = height;
            P.listDividerColor = color;
            return this;
        }

        public Builder setView(View view) {
            P.view = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.positiveText = text;
            P.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            // The resource text is read through the builder's context.
            return setPositiveButton(P.context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.negativeText = text;
            P.negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.neutralText = text;
            P.neutralListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(P.context.getText(textId), listener);
        }

        /**
         * In dp.
         */
        public Builder setButtonMinHeight(int minHeight) {
            P.buttonMinHeight = minHeight;
            return this;
        }

        /**
         * In sp.
         */
        public Builder setButtonTextSize(int size) {
            P.buttonTextSize = size;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            P.cancelable = cancelable;
            return this;
        }

        /**
         * true opens the soft keyboard with the dialog.
         */
        public Builder setNeedKeyboard(boolean needKeyboard) {
            P.needKeyboard = needKeyboard;
            return this;
        }

        /**
         * Padding of the whole dialog, in dp.
         */
        public Builder setDialogPadding(int padding) {
            // One value in dp for all four sides.
            return setDialogPadding(padding, padding, padding, padding);
        }

        public Builder setDialogPadding(int left, int top, int right, int bottom) {
            P.dialogPadding = new int[]{left, top, right, bottom};
            return this;
        }

        /**
         * Padding around the message, list and view, in dp.
         */
        public Builder setContentPadding(int left, int top, int right, int bottom) {
            P.contentPadding = new int[]{left, top, right, bottom};
            return this;
        }

        public AlertDialog create() {
            List<BeforeCreateCallback> callbacks;
            synchronized (sBeforeCreateCallbacks) {
                // The list is copied under the lock, and the callbacks then run without holding
                // it.
                callbacks = new ArrayList<>(sBeforeCreateCallbacks);
            }
            for (BeforeCreateCallback callback : callbacks) {
                callback.callback(this);
            }
            int theme = mTheme;
            if (theme == 0) {
                // With no theme given, ExActivity screens get a theme from their version and any
                // other context gets the platform's light dialog.
                theme = P.context instanceof ExActivity ? resolveDialogTheme((ExActivity) P.context)
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
            }
            AlertDialog dialog = new AlertDialog(P.context, theme);
            // Passes the builder's own params object to the dialog, which keeps it and builds its
            // view from it in onCreate.
            dialog.setAlertParams(P.context, P);
            return dialog;
        }

        public AlertDialog show() {
            // Same as create() followed by show(), so the BeforeCreateCallbacks run here too.
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
