/*
 * Drives a reusable top bar found inside a given root view. The bar has a title, an optional
 * subtitle, up to two action buttons on each side, a center button with an optional trailing icon,
 * and a collapsible search box. The constructor builds a Holder of child views and starts with
 * every side button and the subtitle hidden. The show methods then reveal a slot as either an icon
 * or a text label and register this object as that slot's click handler. Every registered click
 * goes through onClick, which runs the per-view listener stored in the map and then the shared
 * OnBtnClickListener, if one is set.
 */
package com.telnevex.iorder.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.ExTextWatcher;
import com.telnevex.iorder.ui.UtilCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the single click handler for all its buttons, so per-button listeners are kept in a map
 * rather than set directly on the views.
 */
public class WmfTopBar implements View.OnClickListener {
    /**
     * Shared listener for all buttons. While it is null, clicks still run the per-view listeners
     * and the search-box hiding, but no shared callback fires.
     */
    private OnBtnClickListener mOnBtnClickListener = null;
    /**
     * Keyed by the button view itself. An entry is added only for a non-null listener and is never
     * removed, so a later call with null leaves the earlier listener in effect.
     */
    private Map<View, View.OnClickListener> mBtnListenerMap = new HashMap<>();
    private Holder holder;

    /**
     * The root must contain a view with id top_bar_container, since every lookup starts from it.
     */
    public WmfTopBar(View root, String title) {
        // Narrows the search to the bar's container, so the Holder is built from that subtree
        // only.
        root = root.findViewById(R.id.top_bar_container);
        holder = InjectHandler.init(root, Holder.class);

        // Side slots start hidden, and each one becomes visible only through its show method.
        ViewUtils.setVisibility(holder.top_bar_left_more_btn, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_1, View.GONE);

        ViewUtils.setVisibility(holder.top_bar_right_more_btn, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_1, View.GONE);
        ViewUtils.setText(holder.top_bar_title, title);
        ViewUtils.setVisibility(holder.top_bar_title2, View.GONE);
        // Assigned after injection, so hide and show always act on the container found by id
        // above.
        holder.top_bar_container = root;
    }

    @Override
    public void onClick(View v) {
        // Runs the per-button listener before the shared one. For a click on right button 0, the
        // map listener fires first and onRightBtn0Click second.
        View.OnClickListener listener = mBtnListenerMap.get(v);
        if (null != listener) {
            listener.onClick(v);
        }
        handleOnBtnClickListener(v);
    }

    private void handleOnBtnClickListener(View v) {
        //搜索关闭按钮
        if (holder.top_bar_et_search_done == v) {
            holder.top_bar_ll_search_box.setVisibility(View.GONE);
        }
        if (null == mOnBtnClickListener) {
            return;
        }
        // The done button matches none of these branches, so it triggers no shared callback. A
        // view that matches nothing is ignored here.
        if (holder.top_bar_right_more_btn == v) {
            mOnBtnClickListener.onRightBtn0Click();
        } else if (holder.top_bar_right_more_btn_1 == v) {
            mOnBtnClickListener.onRightBtn1Click();
        } else if (holder.center_text_btn == v) {
            mOnBtnClickListener.onCenterBtnClick();
        } else if (holder.top_bar_left_more_btn == v) {
            mOnBtnClickListener.onLeftBtn0Click();
        } else if (holder.top_bar_left_more_btn_1 == v) {
            mOnBtnClickListener.onLeftBtn1Click();
        }
    }

    /**
     * Replaces any previous shared listener. Passing null turns off the shared callbacks but keeps
     * the map listeners.
     */
    public void setOnBtnClickListener(OnBtnClickListener listener) {
        mOnBtnClickListener = listener;
    }

    /**
     * Registers this object on the view even when listener is null, so the shared
     * OnBtnClickListener still receives the click. The setters below follow the same pattern for
     * their own views.
     */
    public void setOnRightBtn0ClickListener(View.OnClickListener listener) {
        ViewUtils.setOnClickListener(holder.top_bar_right_more_btn, this);
        if (null != listener) {
            mBtnListenerMap.put(holder.top_bar_right_more_btn, listener);
        }
    }

    public void setOnRightBtn1ClickListener(View.OnClickListener listener) {
        ViewUtils.setOnClickListener(holder.top_bar_right_more_btn_1, this);
        if (null != listener) {
            mBtnListenerMap.put(holder.top_bar_right_more_btn_1, listener);
        }
    }

    public void setOnCenterTextClickListener(View.OnClickListener listener) {
        ViewUtils.setOnClickListener(holder.center_text_btn, this);
        if (null != listener) {
            mBtnListenerMap.put(holder.center_text_btn, listener);
        }
    }

    public void setOnLeftBtn0ClickListener(View.OnClickListener listener) {
        ViewUtils.setOnClickListener(holder.top_bar_left_more_btn, this);
        if (null != listener) {
            mBtnListenerMap.put(holder.top_bar_left_more_btn, listener);
        }
    }

    public void setOnLeftBtn1ClickListener(View.OnClickListener listener) {
        ViewUtils.setOnClickListener(holder.top_bar_left_more_btn_1, this);
        if (null != listener) {
            mBtnListenerMap.put(holder.top_bar_left_more_btn_1, listener);
        }
    }

    public void setOnSearchDoneClickListener(View.OnClickListener listener) {
        ViewUtils.setOnClickListener(holder.top_bar_et_search_done, this);
        if (null != listener) {
            mBtnListenerMap.put(holder.top_bar_et_search_done, listener);
        }
    }

    public void setTitle(CharSequence title) {
        ViewUtils.setText(holder.top_bar_title, title);
    }

    /**
     * A null or empty subtitle hides the second title line instead of showing it blank.
     */
    public void setTitle2(String title2) {
        if(StringUtil.isNotEmpty(title2)){
            ViewUtils.setVisibility(holder.top_bar_title2, View.VISIBLE);
            ViewUtils.setText(holder.top_bar_title2, title2);
        }else{
            ViewUtils.setVisibility(holder.top_bar_title2, View.GONE);
        }
    }

    /**
     * Acts on the whole container, so every slot and the search box disappear together, and show
     * restores them in whatever state they were left.
     */
    public void hide() {
        ViewUtils.setVisibility(holder.top_bar_container, View.GONE);
    }

    public void show() {
        ViewUtils.setVisibility(holder.top_bar_container, View.VISIBLE);
    }

    /**
     * Only hides top_bar_container_sp; nothing in this class makes it visible again.
     */
    public void hideBottomSp() {
        ViewUtils.setVisibility(holder.top_bar_container_sp, View.GONE);
    }

    /**
     * The shorter overloads fill in defaults and reach the four-argument form. Icons default to 24
     * sp, text labels default to 18 sp, and the listener defaults to null.
     */
    public void showLeftBtn0Icon(int iconRes) {
        this.showLeftBtn0Icon(iconRes, null);
    }

    public void showLeftBtn0Icon(int iconRes, View.OnClickListener listener) {
        this.showLeftBtn0Icon(iconRes, 24, listener);
    }

    public void showLeftBtn0Icon(int iconRes, int iconTextSizeSp) {
        this.showLeftBtn0Icon(iconRes, iconTextSizeSp, null);
    }

    /**
     * The icon is shown through a TextView: iconRes goes in as its text and iconTextSizeSp as its
     * text size, so the icon scales like text.
     */
    public void showLeftBtn0Icon(int iconRes, int iconTextSizeSp, View.OnClickListener listener) {
        ViewUtils.setText(holder.top_bar_left_more_btn_fav, iconRes);
        ViewUtils.setTextSize(holder.top_bar_left_more_btn_fav, iconTextSizeSp);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_fav, View.VISIBLE);
        // Icon and text share one slot. Showing the icon hides the label and showLeftBtn0Text does
        // the reverse, so the slot never shows both.
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_txt, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn, View.VISIBLE);
        // Called last so the slot is visible and wired for clicks in one step. Calling it again
        // with another listener replaces the map entry for this button.
        this.setOnLeftBtn0ClickListener(listener);
    }

    public void showLeftBtn0Text(String txt) {
        this.showLeftBtn0Text(txt, null);
    }

    public void showLeftBtn0Text(String txt, View.OnClickListener listener) {
        this.showLeftBtn0Text(txt, 18, listener);
    }

    public void showLeftBtn0Text(String txt, int textSizeSp) {
        this.showLeftBtn0Text(txt, textSizeSp, null);
    }

    /**
     * Same steps as the icon form for slot 0, but with the text label. For example,
     * showLeftBtn0Text("Back") shows the label at 18 sp and hides the icon.
     */
    public void showLeftBtn0Text(String txt, int textSizeSp, View.OnClickListener listener) {
        ViewUtils.setText(holder.top_bar_left_more_btn_txt, txt);
        ViewUtils.setTextSize(holder.top_bar_left_more_btn_txt, textSizeSp);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_txt, View.VISIBLE);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_fav, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn, View.VISIBLE);
        this.setOnLeftBtn0ClickListener(listener);
    }

    public void showLeftBtn1Icon(int iconRes) {
        this.showLeftBtn1Icon(iconRes, null);
    }

    public void showLeftBtn1Icon(int iconRes, View.OnClickListener listener) {
        this.showLeftBtn1Icon(iconRes, 24, listener);
    }

    public void showLeftBtn1Icon(int iconRes, int iconTextSizeSp) {
        this.showLeftBtn1Icon(iconRes, iconTextSizeSp, null);
    }

    /**
     * The slot 1 forms on the left and both slots on the right repeat the slot 0 steps with their
     * own views.
     */
    public void showLeftBtn1Icon(int iconRes, int iconTextSizeSp, View.OnClickListener listener) {
        ViewUtils.setText(holder.top_bar_left_more_btn_fav_1, iconRes);
        ViewUtils.setTextSize(holder.top_bar_left_more_btn_fav_1, iconTextSizeSp);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_fav_1, View.VISIBLE);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_txt_1, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_1, View.VISIBLE);
        this.setOnLeftBtn1ClickListener(listener);
    }


    public void showLeftBtn1Text(String txt) {
        this.showLeftBtn1Text(txt, null);
    }

    public void showLeftBtn1Text(String txt, View.OnClickListener listener) {
        this.showLeftBtn1Text(txt, 18, listener);
    }

    public void showLeftBtn1Text(String txt, int textSizeSp) {
        this.showLeftBtn1Text(txt, textSizeSp, null);
    }

    public void showLeftBtn1Text(String txt, int textSizeSp, View.OnClickListener listener) {
        ViewUtils.setText(holder.top_bar_left_more_btn_txt_1, txt);
        ViewUtils.setTextSize(holder.top_bar_left_more_btn_txt_1, textSizeSp);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_txt_1, View.VISIBLE);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_fav_1, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_1, View.VISIBLE);
        this.setOnLeftBtn1ClickListener(listener);
    }

    /**
     * Hides the whole slot but leaves its icon, label and listener as they were, so a later show
     * call just swaps the content and reshows it.
     */
    public void hideLeftBtn0() {
        ViewUtils.setVisibility(holder.top_bar_left_more_btn, View.GONE);
    }

    public void hideLeftBtn1() {
        ViewUtils.setVisibility(holder.top_bar_left_more_btn_1, View.GONE);
    }

    public void showRightBtn0Icon(int iconRes) {
        this.showRightBtn0Icon(iconRes, null);
    }

    public void showRightBtn0Icon(int iconRes, View.OnClickListener listener) {
        this.showRightBtn0Icon(iconRes, 24, listener);
    }

    public void showRightBtn0Icon(int iconRes, int iconTextSizeSp) {
        this.showRightBtn0Icon(iconRes, iconTextSizeSp, null);
    }

    public void showRightBtn0Icon(int iconRes, int iconTextSizeSp, View.OnClickListener listener) {
        ViewUtils.setText(holder.top_bar_right_more_btn_fav, iconRes);
        ViewUtils.setTextSize(holder.top_bar_right_more_btn_fav, iconTextSizeSp);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_fav, View.VISIBLE);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_txt, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn, View.VISIBLE);
        this.setOnRightBtn0ClickListener(listener);
    }

    public void showRightBtn0Text(String txt) {
        this.showRightBtn0Text(txt, null);
    }

    public void showRightBtn0Text(String txt, View.OnClickListener listener) {
        this.showRightBtn0Text(txt, 18, listener);
    }

    public void showRightBtn0Text(String txt, int textSizeSp) {
        this.showRightBtn0Text(txt, textSizeSp, null);
    }

    public void showRightBtn0Text(String txt, int textSizeSp, View.OnClickListener listener) {
        ViewUtils.setText(holder.top_bar_right_more_btn_txt, txt);
        ViewUtils.setTextSize(holder.top_bar_right_more_btn_txt, textSizeSp);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_txt, View.VISIBLE);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_fav, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn, View.VISIBLE);
        this.setOnRightBtn0ClickListener(listener);
    }

    public void showRightBtn1Icon(int iconRes) {
        this.showRightBtn1Icon(iconRes, null);
    }

    public void showRightBtn1Icon(int iconRes, View.OnClickListener listener) {
        this.showRightBtn1Icon(iconRes, 24, listener);
    }

    public void showRightBtn1Icon(int iconRes, int iconTextSizeSp) {
        this.showRightBtn1Icon(iconRes, iconTextSizeSp, null);
    }

    public void showRightBtn1Icon(int iconRes, int iconTextSizeSp, View.OnClickListener listener) {
        ViewUtils.setText(holder.top_bar_right_more_btn_fav_1, iconRes);
        ViewUtils.setTextSize(holder.top_bar_right_more_btn_fav_1, iconTextSizeSp);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_fav_1, View.VISIBLE);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_txt_1, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_1, View.VISIBLE);
        this.setOnRightBtn1ClickListener(listener);
    }


    public void showRightBtn1Text(String txt) {
        this.showRightBtn1Text(txt, null);
    }

    public void showRightBtn1Text(String txt, View.OnClickListener listener) {
        this.showRightBtn1Text(txt, 18, listener);
    }

    public void showRightBtn1Text(String txt, int textSizeSp) {
        this.showRightBtn1Text(txt, textSizeSp, null);
    }

    public void showRightBtn1Text(String txt, int textSizeSp, View.OnClickListener listener) {
        ViewUtils.setText(holder.top_bar_right_more_btn_txt_1, txt);
        ViewUtils.setTextSize(holder.top_bar_right_more_btn_txt_1, textSizeSp);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_txt_1, View.VISIBLE);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_fav_1, View.GONE);
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_1, View.VISIBLE);
        this.setOnRightBtn1ClickListener(listener);
    }

    /**
     * Like the left-side hide methods, this keeps any map listener for the slot, which fires again
     * once the slot is shown.
     */
    public void hideRightBtn0() {
        ViewUtils.setVisibility(holder.top_bar_right_more_btn, View.GONE);
    }

    public void hideRightBtn1() {
        ViewUtils.setVisibility(holder.top_bar_right_more_btn_1, View.GONE);
    }

    public void hideCenterTextRightIcon() {
        ViewUtils.setVisibility(holder.center_text_right_fav, View.GONE);
    }

    public void showCenterTextRightIcon(int iconRes) {
        this.showCenterTextRightIcon(iconRes, null);
    }

    public void showCenterTextRightIcon(int iconRes, View.OnClickListener listener) {
        this.showCenterTextRightIcon(iconRes, 24, listener);
    }

    public void showCenterTextRightIcon(int iconRes, int iconTextSizeSp) {
        this.showCenterTextRightIcon(iconRes, iconTextSizeSp, null);
    }

    /**
     * Unlike the side slots, the center icon has no text alternative and hides nothing else. Its
     * listener is tied to center_text_btn, not to the icon view itself.
     */
    public void showCenterTextRightIcon(int iconRes, int iconTextSizeSp, View.OnClickListener listener) {
        ViewUtils.setText(holder.center_text_right_fav, iconRes);
        ViewUtils.setTextSize(holder.center_text_right_fav, iconTextSizeSp);
        ViewUtils.setVisibility(holder.center_text_right_fav, View.VISIBLE);
        this.setOnCenterTextClickListener(listener);
    }

    /**
     * Registering this on the done button lets it close the box through onClick, even if
     * setOnSearchDoneClickListener was never called.
     */
    public void showSearchBox() {
        ViewUtils.setVisibility(holder.top_bar_ll_search_box, View.VISIBLE);
        ViewUtils.setOnClickListener(holder.top_bar_et_search_done, this);
    }

    /**
     * These search helpers do nothing when the Holder has no keyword field.
     */
    public void setSearchInputHint(String hint) {
        if (null != holder.top_bar_et_search_keyword) {
            holder.top_bar_et_search_keyword.setHint(hint);
        }
    }

    public void setSearchInputTextSize(int hintTextSizeSp) {
        if (null != holder.top_bar_et_search_keyword) {
            holder.top_bar_et_search_keyword.setTextSize(hintTextSizeSp);
        }
    }

    public void setSearchInputText(String text) {
        if (null != holder.top_bar_et_search_keyword) {
            holder.top_bar_et_search_keyword.setText(text);
        }
    }

    /**
     * isShown is true only if the field and all its ancestors are visible, so this reports false
     * while the search box or the whole bar is hidden.
     */
    public boolean isSearchBarShown() {
        if (null != holder.top_bar_et_search_keyword) {
            return holder.top_bar_et_search_keyword.isShown();
        }
        return false;
    }

    /**
     * Returns the current text as a String, or an empty string when there is no keyword field.
     */
    public String getSearchInputText() {
        if (null != holder.top_bar_et_search_keyword) {
            return holder.top_bar_et_search_keyword.getText().toString();
        }
        return "";
    }

    /**
     * Each call adds another watcher without removing earlier ones. The callback receives the full
     * text after every change, for example "ab" after b is typed into "a".
     */
    public void setSearchInputTextChangedListener(final UtilCallback<String> callback) {
        if (null != holder.top_bar_et_search_keyword) {
            holder.top_bar_et_search_keyword.addTextChangedListener(new ExTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    callback.callback(s.toString());
                }
            });
        }
    }

    /**
     * These checks compare identity with the held views, so a caller holding a View can tell which
     * slot it came from.
     */
    public boolean isLeftBtn0View(View view) {
        return holder.top_bar_left_more_btn == view;
    }

    public boolean isLeftBtn1View(View view) {
        return holder.top_bar_left_more_btn_1 == view;
    }

    public boolean isRightBtn0View(View view) {
        return holder.top_bar_right_more_btn == view;
    }

    public boolean isRightBtn1View(View view) {
        return holder.top_bar_right_more_btn_1 == view;
    }

    public boolean isCenterBtnView(View view) {
        return holder.center_text_btn == view;
    }

    /**
     * Compares against the title TextView, while isCenterBtnView compares against center_text_btn.
     */
    public boolean isCenterTextView(View view) {
        return holder.top_bar_title == view;
    }

    /**
     * Exposes the live views, so changes made through it bypass the icon-or-text pairing kept by
     * the show methods.
     */
    public Holder getViewHolder() {
        return holder;
    }

    /**
     * Every method has an empty body, so a subclass overrides only the buttons it needs.
     */
    public static abstract class OnBtnClickListener {
        public void onRightBtn0Click() {
        }

        public void onRightBtn1Click() {
        }

        public void onCenterBtnClick() {
        }

        public void onLeftBtn0Click() {
        }

        public void onLeftBtn1Click() {
        }
    }

    /**
     * Plain public fields filled by InjectHandler.init in the constructor, except
     * top_bar_container, which the constructor sets itself.
     */
    public static class Holder implements VHolder{
        public View top_bar_container;
        public View top_bar_container_sp;

        public View top_bar_right_more_btn;
        public View top_bar_right_more_btn_1;

        public View top_bar_left_more_btn;
        public View top_bar_left_more_btn_1;

        public ImageView top_bar_left_more_btn_img;
        public ImageView top_bar_left_more_btn_img_1;
        public TextView top_bar_title;

        public TextView top_bar_title2;

        public View center_text_btn;

        public View top_bar_ll_search_box;

        public EditText top_bar_et_search_keyword;

        public View top_bar_et_search_done;

        public TextView top_bar_right_more_btn_fav;
        public TextView top_bar_right_more_btn_fav_1;
        public TextView top_bar_right_more_btn_txt;
        public TextView top_bar_right_more_btn_txt_1;
        public TextView top_bar_left_more_btn_fav;
        public TextView top_bar_left_more_btn_fav_1;
        public TextView top_bar_left_more_btn_txt;
        public TextView top_bar_left_more_btn_txt_1;
        public TextView center_text_right_fav;
    }
}
