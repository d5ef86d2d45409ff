/*
 * Static helpers for Android views: they turn dimension strings and dp values into pixels, build
 * state-based drawables, and give null-tolerant setters for text, visibility, margins and padding.
 * The dp conversions share one cached pixels-per-dp value, filled on first use from whichever
 * Resources reaches it. eachChild is the tree walker behind the content-change check:
 * resetIsChanged stores a snapshot of the leaf count and TextView texts in a view tag, and
 * isContentChanged later compares a fresh snapshot against it. Other helpers wait for a pre-draw
 * pass to learn a view's size, search up the parent chain for a tag or view type, and reach dialog
 * and status bar internals through reflection.
 */
package com.telnevex.core.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.UtilCallback;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    public static int GetResourcesColor(Resources res, int cId) {
        return res.getColor(cId);
    }

    /**
     * Pixels per dp, cached on the first getDipPx call; zero means not yet computed, and later
     * calls reuse it whatever Resources they pass.
     */
    private static float _1dp = 0;

    /**
     * Truncates toward zero, e.g. with 2.75 px per dp, 3 dp gives 8.25 and returns 8.
     */
    public static int getDipPx(Resources res, float dp) {
        if (_1dp <= 0) {
            _1dp = ConvertDimension(res, "1dip");
        }
        return (int) (_1dp * dp);
    }

    /**
     * Lowercases first, so "16DIP" works; the text before the unit must parse as a float or
     * Float.valueOf throws NumberFormatException. An unknown suffix returns 0, e.g. "10dp" matches
     * none of px, dip, sp, pt, in, mm.
     */
    public static float ConvertDimension(Resources res, String st) {
        String s = st.toLowerCase();
        DisplayMetrics dm = res.getDisplayMetrics();
        float f = 0f;
        if ((f = ConvertDimensionPixel(s, dm, "px",
                TypedValue.COMPLEX_UNIT_PX)) > -1f)
            return f;
        else if ((f = ConvertDimensionPixel(s, dm, "dip",
                TypedValue.COMPLEX_UNIT_DIP)) > -1f)
            return f;
        else if ((f = ConvertDimensionPixel(s, dm, "sp",
                TypedValue.COMPLEX_UNIT_SP)) > -1f)
            return f;
        else if ((f = ConvertDimensionPixel(s, dm, "pt",
                TypedValue.COMPLEX_UNIT_PT)) > -1f)
            return f;
        else if ((f = ConvertDimensionPixel(s, dm, "in",
                TypedValue.COMPLEX_UNIT_IN)) > -1f)
            return f;
        else if ((f = ConvertDimensionPixel(s, dm, "mm",
                TypedValue.COMPLEX_UNIT_MM)) > -1f)
            return f;
        return 0;
    }

    /**
     * Returns -1 as a "suffix not matched" marker, which the caller tests with > -1; e.g. "16dip"
     * with "dip" parses 16 and scales it by the display density.
     */
    public static float ConvertDimensionPixel(String st, DisplayMetrics dm,
                                              String unitStr, int unitInt) {
        if (st.endsWith(unitStr)) {
            float f = Float.valueOf(st.substring(0,
                    (st.length() - unitStr.length())));
            return TypedValue.applyDimension(unitInt, f, dm);
        }
        return -1.0f;
    }

    /**
     * Does nothing for a detached view; otherwise the parent is cast to ViewGroup before removal.
     */
    public static void RemoveParent(View view) {
        ViewParent vp = view.getParent();
        if (vp != null) {
            ViewGroup vg = (ViewGroup) vp;
            vg.removeView(view);
        }
    }

    /**
     * Loads through the application's resources, not an activity's.
     */
    public static Drawable getDrawable(int resId) {
        return ExApplication.get().getResources().getDrawable(resId);
    }

    /**
     * A zero resource id leaves that state out of the selector entirely.
     */
    public static Drawable createSelector(int normalResId, int selectedResId, int pressedResId) {
        Drawable p_d = null;
        Drawable s_d = null;
        Drawable n_d = null;
        if (normalResId != 0)
            n_d = getDrawable(normalResId);
        if (selectedResId != 0)
            s_d = getDrawable(selectedResId);
        if (pressedResId != 0)
            p_d = getDrawable(pressedResId);
        Selector sle = new Selector(ExApplication.get());
        return sle.setState(n_d, s_d, p_d);
    }




    /**
     * Extending View gives access to View's protected state-set constants used in setState.
     */
    static class Selector extends View{

        public Selector(Context context) {
            super(context);
        }

        /**
         * A StateListDrawable uses the first entry whose state set matches, so the pressed entry
         * must precede focused, and the normal entry with EMPTY_STATE_SET comes last as the
         * catch-all. The "selected" drawable is registered under focused states.
         */
        public  StateListDrawable setState(Drawable n_d, Drawable s_d, Drawable p_d) {
            StateListDrawable stlst = new StateListDrawable();
            if (p_d != null) {
                stlst.addState(PRESSED_ENABLED_STATE_SET, p_d);
            }
            if (s_d != null) {
                stlst.addState(ENABLED_FOCUSED_STATE_SET, s_d);
                stlst.addState(FOCUSED_STATE_SET, s_d);
            }
            if (n_d != null) {
                stlst.addState(ENABLED_STATE_SET, n_d);
                stlst.addState(EMPTY_STATE_SET, n_d);
            }
            return stlst;
        }
    }



    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (view == null) return;
        view.setOnClickListener(listener);
    }

    public static void setText(TextView view, CharSequence text) {
        if (view == null) return;
        view.setText(text);
    }

    public static void setText(TextView view, int textRes) {
        if (view == null) return;
        view.setText(textRes);
    }

    public static void setTextSize(TextView view, int textSizeSp) {
        if (view == null) return;
        view.setTextSize(textSizeSp);
    }

    /**
     * Skips the call when the visibility is already the requested one.
     */
    public static void setVisibility(View view, int visible) {
        if (view == null) return;
        if (visible != view.getVisibility()) {
            view.setVisibility(visible);
        }
    }

    public static boolean isVisible(final View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Must run before isContentChanged, which returns false while no snapshot tag exists.
     */
    public static void resetIsChanged(View view) {
        Map<String, Object> oldData = currentViewData(view);
        view.setTag(R.id.view_content_is_change_tag, oldData);
    }

    /**
     * Counts only leaves, because eachChild without groups never reports a ViewGroup, and maps
     * each TextView leaf (EditText included) to its current text, keyed by the view instance.
     */
    private static Map<String, Object> currentViewData(View view) {
        AtomicInteger viewCount = new AtomicInteger();
        Map<View, String> textViewContentMap = new HashMap<>();
        ViewUtils.eachChild(view, childView -> {
            viewCount.incrementAndGet();
            if (childView instanceof TextView) {
                CharSequence text = ((TextView) childView).getText();
                textViewContentMap.put(childView, text.toString());
            }
        });
        Map<String, Object> data = new HashMap<>();
        data.put("childCount", viewCount.intValue());
        data.put("textViewContentMap", textViewContentMap);

        return data;
    }

    /**
     * Changed means a different leaf count, a different number of TextViews, or any TextView whose
     * text differs from the snapshot; e.g. one EditText edited from "a" to "b" returns true.
     */
    public static boolean isContentChanged(View view) {
        Object tag = view.getTag(R.id.view_content_is_change_tag);
        if (tag == null) return false;

        Map<String, Object> oldData = (Map<String, Object>) tag;
        Map<String, Object> newData = currentViewData(view);

        Object oldChildCount = oldData.get("childCount");
        Object newChildCount = newData.get("childCount");

        if (ObjectUtils.notEq(oldChildCount, newChildCount)) {
            return true;
        }

        Map<View, String> textViewContentMapOld = (Map<View, String>) oldData.get("textViewContentMap");
        Map<View, String> textViewContentMapNew = (Map<View, String>) newData.get("textViewContentMap");

        if (textViewContentMapOld.size() != textViewContentMapNew.size()) {
            return true;
        }

        // Sizes are equal here, so a view missing from the new map yields null and counts as a
        // change.
        for (Map.Entry<View, String> entry : textViewContentMapOld.entrySet()) {
            CharSequence oldVal = entry.getValue();
            CharSequence newVal = textViewContentMapNew.get(entry.getKey());

            if (ObjectUtils.notEq(oldVal, newVal)) {
                return true;
            }
        }

        return false;
    }

    public static void setMargin(View view, int leftRight, int topBottom) {
        setMargin(view, leftRight, topBottom, leftRight, topBottom);
    }

    public static void setMargin(View view, int margin) {
        setMargin(view, margin, margin, margin, margin);
    }

    /**
     * The layout params must be MarginLayoutParams; a null side keeps its current margin, and
     * setLayoutParams makes the new margins take effect.
     */
    public static void setMargin(View view, Integer left, Integer top, Integer right, Integer bottom) {
        if (view == null) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (left != null) lp.leftMargin = left;
        if (top != null) lp.topMargin = top;
        if (right != null) lp.rightMargin = right;
        if (bottom != null) lp.bottomMargin = bottom;
        view.setLayoutParams(lp);
    }

    public static void setPaddingLeft(View view, int left) {
        ViewUtils.setPadding(view, left, null, null, null);
    }

    public static void setPaddingRight(View view, int right) {
        ViewUtils.setPadding(view, null, null, right, null);
    }

    public static void setPaddingTop(View view, int top) {
        ViewUtils.setPadding(view, null, top, null, null);
    }

    public static void setPaddingBottom(View view, int bottom) {
        ViewUtils.setPadding(view, null, null, null, bottom);
    }

    public static void setPadding(View view, int left, int right) {
        ViewUtils.setPadding(view, left, null, right, null);
    }

    public static void setPadding(View view, int padding) {
        ViewUtils.setPadding(view, padding, padding, padding, padding);
    }

    /**
     * Null sides keep the view's current padding, which is how the single-side overloads above
     * leave the other three untouched.
     */
    public static void setPadding(View view, Integer left, Integer top, Integer right, Integer bottom) {
        if (view == null) return;
        if (left == null) left = view.getPaddingLeft();
        if (top == null) top = view.getPaddingTop();
        if (right == null) right = view.getPaddingRight();
        if (bottom == null) bottom = view.getPaddingBottom();
        view.setPadding(left, top, right, bottom);
    }

    public static int dp2px(int dp) {
        // Returns 0 directly without touching the cached pixels-per-dp value.
        if (dp == 0) return 0;
        return getDipPx(ExApplication.get().getResources(), dp);
    }


    /**
     * The callback runs once, on the first pre-draw after the view has a nonzero measured width,
     * and the listener then removes itself.
     */
    public static void onPreDraw(View v, UtilCallback<Void> callback) {
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (v.getMeasuredWidth() > 0) {
                    callback.callback(null);
                    v.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                // Returning false cancels the current drawing pass, so each pass that reaches this
                // listener, including the one that runs the callback, is skipped.
                return false;
            }
        });
    }

    public static void setClickEnabled(View view, boolean flag) {
        if (view == null) return;
        view.setClickable(flag);
        view.setEnabled(flag);
    }

    /**
     * Falls back to the hint, when one is set, if the text is empty.
     */
    public static String getTextOrHint(TextView tv) {
        String text = tv.getText().toString();
        if (StringUtil.isEmpty(text) && tv.getHint() != null) {
            text = tv.getHint().toString();
        }
        return text;
    }

    /**
     * Looks up the field on the direct superclass of the dialog's runtime class; if it is absent
     * there, the exception is swallowed and nothing changes.
     */
    public static void setDialogShowing(Dialog dialog, boolean mShowing) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, mShowing);
        } catch (Exception e) {
        }
    }

    // collapses the system status bar through the hidden StatusBarManager API
    public static void hideStatusPanel(Context context) {
        // Only the four reflective exceptions are caught and printed; an exception thrown inside
        // collapse arrives wrapped in InvocationTargetException.
        try {
            Object statusbarManager = context.getSystemService("statusbar");
            Class<?> statusbarManagerClass = Class.forName("android.app.StatusBarManager");
            Method collapse = statusbarManagerClass.getMethod("collapse");
            collapse.invoke(statusbarManager);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void setViewEnabled(View view, boolean flag) {
        setViewEnabled(view, flag, false);
    }

    /**
     * withView applies only to the group passed in: the recursion uses the two-argument overload,
     * so nested ViewGroups are not set themselves, only their leaf descendants.
     */
    public static void setViewEnabled(View view, boolean flag, boolean withView) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                setViewEnabled(vg.getChildAt(i), flag);
            }
            if (withView) {
                vg.setEnabled(flag);
            }
        } else {
            view.setEnabled(flag);
        }
    }

    public static void eachChild(View view, UtilCallback<View> eachCallback) {
        eachChild(view, false, eachCallback);
    }

    /**
     * Depth-first in child order; a group is reported before its children and only when
     * includeGroup is true, and a non-group root is reported itself.
     */
    public static void eachChild(View view, boolean includeGroup, UtilCallback<View> eachCallback) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            if (includeGroup) {
                eachCallback.callback(vg);
            }
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                eachChild(vg.getChildAt(i), includeGroup, eachCallback);
            }
        } else {
            eachCallback.callback(view);
        }
    }

    /**
     * Checks the view itself, then each ancestor, returning the first tag whose class is tClazz or
     * a subclass; null once the chain reaches a null parent.
     */
    public static <T> T getViewTag(View view, Class<T> tClazz) {
        if (view == null) return null;

        Object tag = view.getTag();
        if (tag != null && tClazz.isAssignableFrom(tag.getClass())) {
            return (T) tag;
        }

        return getViewTag((View) view.getParent(), tClazz);
    }

    /**
     * The view itself counts as a match, so a view of the requested type is returned unchanged.
     */
    public static <T> T getParentView(View view, Class<T> viewClass) {
        if (view == null) return null;

        if (viewClass.isAssignableFrom(view.getClass())) {
            return (T) view;
        }

        return getParentView((View) view.getParent(), viewClass);
    }

    /**
     * Receives the view together with its measured width and height.
     */
    public interface GetWidthHeightCallback {
        void callback(View view, int width, int height);
    }

    //视图绘制完毕才能获取到宽高
    public static void getWidthHeight(View view, GetWidthHeightCallback callback) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The height may still be 0 even though the width is positive.
                if (view.getMeasuredWidth() > 0) {
                    // Removed before the callback so the callback fires only once; returning true
                    // lets drawing continue, unlike onPreDraw above.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    callback.callback(view, view.getMeasuredWidth(), view.getMeasuredHeight());
                }

                return true;
            }
        });
    }

}
