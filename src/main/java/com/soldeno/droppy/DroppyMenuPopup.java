package com.soldeno.droppy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down menu shown under an anchor view. Each item is inflated from its own layout and
 * carries an id; clicking an item closes the menu and hands that id to the click callback.
 */
public class DroppyMenuPopup {

    private final Context mContext;
    private final View mAnchor;
    private final List<Object> mItems;
    private final DroppyClickCallback mOnClick;
    private final int mXOffset;
    private PopupWindow mPopupWindow;

    private DroppyMenuPopup(Builder builder) {
        mContext = builder.mContext;
        mAnchor = builder.mAnchor;
        mItems = new ArrayList<>(builder.mItems);
        mOnClick = builder.mOnClick;
        mXOffset = builder.mXOffset;
    }

    private void show() {
        LinearLayout list = new LinearLayout(mContext);
        list.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (Object item : mItems) {
            if (item instanceof DroppyMenuSeparator) {
                list.addView(((DroppyMenuSeparator) item).createView(mContext));
                continue;
            }
            final MenuItem menuItem = (MenuItem) item;
            final View view = inflater.inflate(menuItem.layoutRes, list, false);
            if (menuItem.onInflate != null) {
                menuItem.onInflate.onInflate(view);
            }
            view.setClickable(true);
            view.setOnClickListener(v -> {
                dismiss(true);
                if (mOnClick != null) {
                    mOnClick.onClick(view, menuItem.id);
                }
            });
            list.addView(view);
        }
        ScrollView content = new ScrollView(mContext);
        content.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setBackgroundColor(Color.WHITE);

        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is what lets a touch outside the menu close it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAsDropDown(mAnchor, mXOffset, 0);
    }

    /**
     * Closes the menu if it is showing; with animate false it goes without its exit animation.
     */
    public void dismiss(boolean animate) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            if (!animate) {
                mPopupWindow.setAnimationStyle(0);
            }
            mPopupWindow.dismiss();
        }
    }

    private static class MenuItem {
        final int layoutRes;
        final int id;
        final DroppyOnViewInflate onInflate;

        MenuItem(int layoutRes, int id, DroppyOnViewInflate onInflate) {
            this.layoutRes = layoutRes;
            this.id = id;
            this.onInflate = onInflate;
        }
    }

    public static class Builder {
        private final Context mContext;
        private final View mAnchor;
        private final List<Object> mItems = new ArrayList<>();
        private DroppyClickCallback mOnClick;
        private int mXOffset;

        public Builder(Context context, View anchor) {
            mContext = context;
            mAnchor = anchor;
        }

        public Builder setXOffset(int xOffset) {
            mXOffset = xOffset;
            return this;
        }

        public Builder setOnClick(DroppyClickCallback onClick) {
            mOnClick = onClick;
            return this;
        }

        /**
         * Adds an item inflated from layoutRes; onInflate fills the inflated view in before it is
         * shown, and id is what the click callback receives for it.
         */
        public Builder addMenuItem(int layoutRes, int id, DroppyOnViewInflate onInflate) {
            mItems.add(new MenuItem(layoutRes, id, onInflate));
            return this;
        }

        public Builder addMenuItem(DroppyMenuSeparator separator) {
            mItems.add(separator);
            return this;
        }

        public DroppyMenuPopup show() {
            DroppyMenuPopup popup = new DroppyMenuPopup(this);
            popup.show();
            return popup;
        }
    }
}
