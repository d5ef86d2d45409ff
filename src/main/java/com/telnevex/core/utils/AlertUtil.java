/*
 * Static helpers that build dialogs through the app's AlertDialog builder and show toasts. Each
 * method that shows a dialog first asks canShow, so a null or finishing screen, or an ExActivity
 * that reports itself inactive, gets no dialog and no error. Titles default to the ExActivity's
 * warn title. The input dialog and the grid picker can stay open after a click: input gates
 * closing through DialogUtils.MakeNotCancelDialog and MakeCanCancelDialog, while the grid leaves
 * closing to the caller's listener. Toasts may be asked for from any thread and are posted to the
 * main thread.
 */
package com.telnevex.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.AbstractCoreApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.view.FontInfo;

import java.util.List;

/**
 * Alert, confirm, input and pick dialogs, and toasts.
 */
public class AlertUtil {

    /**
     * OK labels the positive button and CANCEL the neutral one in the dialogs below;
     * showAlertDialog also uses CANCEL as its default second label.
     */
    private static final String OK = "确定";
    private static final String CANCEL = "取消";

    /**
     * Called with the text typed when the input dialog is confirmed; true closes the dialog, false
     * leaves it as the listener made it (it closes unless DialogUtils.MakeNotCancelDialog was called).
     */
    public interface OnInputListener {
        /**
         * The text is passed as typed, without trimming.
         */
        boolean onInput(DialogInterface dialog, String text);
    }

    /**
     * Called for each cell of a grid picker once its views exist.
     */
    public interface GirdItemViewCreatedCallback {
        /**
         * view is the whole cell layout. The callback runs on each getView call, so it can run
         * again for the same item as the grid lays out or scrolls.
         */
        void callback(GirdItem girdItem, View view, TextView icon, TextView text);
    }

    /**
     * A cell of a grid picker: a key for the caller, the text shown, an icon glyph above it and a tag
     * the caller keeps with it.
     */
    public static class GirdItem {
        private final String key;
        private final String text;
        private final String icon;
        /**
         * The only mutable field; setTag returns this so it can be chained after the constructor.
         */
        private String tag;

        public GirdItem(String key, String text) {
            this(key, text, null);
        }

        public GirdItem(String key, String text, String icon) {
            this.key = key;
            this.text = text;
            this.icon = icon;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public String getIcon() {
            return icon;
        }

        public String getTag() {
            return tag;
        }

        public GirdItem setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * A cell without text, shown as a gap.
         */
        public boolean isEmpty() {
            // Empty cells are disabled in the grid adapter and drawn transparent, so they act as
            // gaps that can't be clicked.
            return TextUtils.isEmpty(text);
        }
    }

    /**
     * Screens that are not ExActivity get a fixed title literal.
     */
    private static String warnTitle(Activity activity) {
        if (activity instanceof ExActivity) {
            return ((ExActivity) activity).getAlertWarnTitle();
        }
        return "提示";
    }

    /**
     * An ExActivity decides for itself through isActivity; any other activity is accepted unless
     * it is finishing.
     */
    private static boolean canShow(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity instanceof ExActivity) {
            return ((ExActivity) activity).isActivity();
        }
        return !activity.isFinishing();
    }

    /**
     * Delegates with no listener; the chain below fills in cancelable true, the warn title and the
     * OK label.
     */
    public static void alert(Activity activity, String msg) {
        alert(activity, msg, null);
    }

    public static void alert(Activity activity, String msg, DialogInterface.OnClickListener listener) {
        alert(activity, msg, listener, true);
    }

    public static void alert(Activity activity, String msg, DialogInterface.OnClickListener listener, boolean cancelable) {
        alert(activity, warnTitle(activity), msg, listener, OK, cancelable);
    }

    /**
     * Built and shown in one chain, with no control over touches outside the dialog.
     */
    public static void alert(Activity activity, String title, String msg, DialogInterface.OnClickListener listener,
                             String btnText, boolean cancelable) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog.createBuilder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btnText, listener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * canceledOnTouchOutside is applied only when cancelable is true; a non-cancelable dialog
     * ignores it.
     */
    public static void alert(Activity activity, String title, String msg, DialogInterface.OnClickListener listener,
                             boolean cancelable, boolean canceledOnTouchOutside) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog dialog = AlertDialog.createBuilder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(OK, listener)
                .setCancelable(cancelable)
                .create();
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        dialog.show();
    }

    /**
     * Uses a fixed error title and is always cancelable.
     */
    public static void alertError(ExActivity activity, String msg) {
        alert(activity, "错误", msg, null, OK, true);
    }

    /**
     * listener runs on 确定; 取消 only closes.
     */
    public static void confirm(Activity activity, String msg, DialogInterface.OnClickListener listener) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog.createBuilder(activity)
                .setTitle(warnTitle(activity))
                .setMessage(msg)
                .setPositiveButton(OK, listener)
                .setNeutralButton(CANCEL, null)
                .show();
    }

    public static void showAlertDialog(Activity activity, String title, CharSequence msg, boolean cancelable,
                                       boolean canceledOnTouchOutside, DialogInterface.OnClickListener positiveListener,
                                       String positiveText, DialogInterface.OnClickListener negativeListener) {
        // Falls back to CANCEL as the label of the second button.
        showAlertDialog(activity, title, msg, cancelable, canceledOnTouchOutside, positiveListener, positiveText, negativeListener, CANCEL);
    }

    /**
     * A message with two buttons; the negative one is shown when it has a listener.
     */
    public static void showAlertDialog(Activity activity, String title, CharSequence msg, boolean cancelable,
                                       boolean canceledOnTouchOutside, DialogInterface.OnClickListener positiveListener,
                                       String positiveText, DialogInterface.OnClickListener negativeListener, String negativeText) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog.Builder builder = AlertDialog.createBuilder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener);
        // Without negativeListener no second button is added, and negativeText is not used.
        if (negativeListener != null) {
            builder.setNeutralButton(negativeText, negativeListener);
        }
        AlertDialog dialog = builder.create();
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        dialog.show();
    }

    /**
     * Returns a builder that is not shown and skips canShow; the caller adds buttons and shows it.
     * FIT_CENTER with adjustViewBounds keeps the bitmap's aspect ratio.
     */
    public static AlertDialog.Builder createShowImage(ExActivity activity, String title, Bitmap bitmap) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return AlertDialog.createBuilder(activity).setTitle(title).setView(imageView);
    }

    /**
     * The app label from the manifest; String.valueOf turns the CharSequence into a String.
     */
    public static String getAppName(ExActivity activity) {
        ApplicationInfo info = activity.getApplicationInfo();
        return String.valueOf(info.loadLabel(activity.getPackageManager()));
    }

    public static void input(ExActivity activity, String title, String text, String hint, int inputType,
                             OnInputListener listener, boolean cancelable) {
        // Defaults canceledOnTouchOutside to false, which matters only when cancelable is true.
        input(activity, title, text, hint, inputType, listener, cancelable, false);
    }

    /**
     * A text input; listener gets the text on 确定 and keeps the dialog open with
     * DialogUtils.MakeNotCancelDialog. An entry of a number input type that is not a number (empty,
     * a lone ".") does not reach the listener and leaves the dialog open.
     */
    public static void input(ExActivity activity, String title, String text, String hint, int inputType,
                             final OnInputListener listener, boolean cancelable, boolean canceledOnTouchOutside) {
        if (!canShow(activity)) {
            return;
        }
        final EditText editText = new EditText(activity);
        editText.setInputType(inputType);
        editText.setText(text);
        editText.setHint(hint);
        // Places the cursor after the prefilled text; when text is null the field starts empty and
        // there is nothing to move past.
        if (text != null) {
            editText.setSelection(text.length());
        }
        AlertDialog dialog = AlertDialog.createBuilder(activity)
                .setTitle(title)
                .setView(editText)
                .setNeedKeyboard(true)
                .setCancelable(cancelable)
                .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For a number input class the text must be an optional minus sign
                        // followed by digits with an optional fraction, or by a dot and digits.
                        // "12", "-3.", "0.5" and ".5" pass; "", ".", "-" and "1.2.3" fail.
                        if ((editText.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER && !editText.getText().toString().matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {
                            DialogUtils.MakeNotCancelDialog(dialog);
                            return;
                        }
                        // Closing is re-enabled before the listener runs, so a dialog held open by
                        // an earlier bad number closes unless the listener calls
                        // MakeNotCancelDialog again.
                        DialogUtils.MakeCanCancelDialog(dialog);
                        // A null listener counts as done.
                        boolean done = listener == null || listener.onInput(dialog, editText.getText().toString());
                        if (done) {
                            // A true result re-enables closing even if the listener called
                            // MakeNotCancelDialog.
                            DialogUtils.MakeCanCancelDialog(dialog);
                        }
                    }
                })
                .setNeutralButton(CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel always closes, even after a rejected number held the dialog open.
                        DialogUtils.MakeCanCancelDialog(dialog);
                    }
                })
                .create();
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        dialog.show();
    }

    public static void selectItem(ExActivity activity, String title, CharSequence[] items, DialogInterface.OnClickListener listener) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog.createBuilder(activity).setTitle(title).setItems(items, listener).show();
    }

    /**
     * A list of items without a title.
     */
    public static void show(Activity activity, String[] items, DialogInterface.OnClickListener listener) {
        if (!canShow(activity)) {
            return;
        }
        AlertDialog.createBuilder(activity).setItems(items, listener).show();
    }

    public static void selectItemGird(ExActivity activity, String title, List<GirdItem> items, int numColumns,
                                      boolean cancelable, DialogInterface.OnClickListener listener) {
        // Defaults are 10 dp spacing, 80 dp cells and no view callback.
        selectItemGird(activity, title, items, numColumns, 10, 80, cancelable, listener, null);
    }

    /**
     * A grid of cells, numColumns per row, spacing dp apart and itemHeight dp high. listener gets the
     * position of the cell clicked; the dialog stays open (the listener closes it).
     */
    public static void selectItemGird(ExActivity activity, String title, final List<GirdItem> items, int numColumns,
                                      int spacing, final int itemHeight, boolean cancelable,
                                      final DialogInterface.OnClickListener listener,
                                      final GirdItemViewCreatedCallback callback) {
        if (!canShow(activity)) {
            return;
        }
        final Context context = activity;
        // For example, 10 dp at density 2.0 gives 20 px, used both between cells and as padding
        // around the grid.
        final int spacingPx = dp(context, spacing);
        GridView gridView = new GridView(context);
        gridView.setNumColumns(numColumns);
        gridView.setHorizontalSpacing(spacingPx);
        gridView.setVerticalSpacing(spacingPx);
        gridView.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        // Columns stretch so that together they fill the grid's width.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                return !items.get(position).isEmpty();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored, so each call builds a fresh cell and the callback always
                // sees new views.
                GirdItem item = items.get(position);
                LinearLayout cell = new LinearLayout(context);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setBackgroundColor(item.isEmpty() ? Color.TRANSPARENT : 0xfff2f2f2);
                // AbsListView.LayoutParams is the type the grid expects; the fixed height keeps
                // every row the same.
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, itemHeight)));
                TextView icon = new TextView(context);
                icon.setGravity(Gravity.CENTER);
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                // The glyph is drawn with the FontInfo.Awesome typeface; without an icon the view
                // is GONE so the text is centred alone.
                if (!TextUtils.isEmpty(item.getIcon())) {
                    icon.setText(item.getIcon());
                    icon.setTypeface(FontInfo.Awesome.getTypeface());
                } else {
                    icon.setVisibility(View.GONE);
                }
                TextView text = new TextView(context);
                text.setGravity(Gravity.CENTER);
                text.setTextColor(0xff333333);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text.setText(item.getText());
                cell.addView(icon);
                cell.addView(text);
                if (callback != null) {
                    callback.callback(item, cell, icon, text);
                }
                return cell;
            }
        });
        // Created before the click listener is set so that the listener can hand this dialog to
        // the caller.
        final AlertDialog dialog = AlertDialog.createBuilder(activity)
                .setTitle(title)
                .setView(gridView)
                .setCancelable(cancelable)
                .create();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // which is the item's position in items; empty cells are disabled, so their
                    // positions never arrive here.
                    listener.onClick(dialog, position);
                }
            }
        });
        dialog.show();
    }

    private static int dp(Context context, float value) {
        // The cast truncates: 5 dp at density 1.5 is 7.5 px and becomes 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static void toast(String msg) {
        // Uses the application instance, so it works without a screen; if that instance is null,
        // showToast shows nothing.
        showToast(AbstractCoreApplication.getInstance(), msg, Toast.LENGTH_SHORT);
    }

    public static void toast(Activity activity, String msg) {
        showToast(activity, msg, Toast.LENGTH_SHORT);
    }

    public static void toastLong(String msg) {
        showToast(AbstractCoreApplication.getInstance(), msg, Toast.LENGTH_LONG);
    }

    public static void toastLong(Activity activity, String msg) {
        showToast(activity, msg, Toast.LENGTH_LONG);
    }

    /**
     * Toasts may be asked for from any thread; they are shown on the main thread.
     */
    private static void showToast(final Context context, final String msg, final int duration) {
        if (context == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // Prefers the application context so a toast does not keep the activity
                // referenced; it falls back to the given context.
                Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context, msg, duration).show();
            }
        };
        // On the main thread the toast is shown at once; from any other thread it is posted and
        // shown later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
