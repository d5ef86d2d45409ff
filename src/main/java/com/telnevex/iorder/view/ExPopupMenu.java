/*
 * Collects the item labels, per-item tip flags, icons and a click listener for a menu through a
 * nested fluent Builder, which fills a privately constructed ExPopupMenu. setData must be called
 * before setShowTips or the resource-id setIcons, because both compare their list size against the
 * items and throw a RuntimeException if the items are missing or the sizes differ. The Builder's
 * show call forwards to the menu's private show method.
 */
package com.telnevex.iorder.view;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.telnevex.core.activity.ExActivity;

import java.util.ArrayList;
import java.util.List;

public class ExPopupMenu {
    /**
     * The Builder is the only way to create a menu, since the constructor is private, and each
     * builder owns one menu that every setter changes.
     */
    public static class Builder {

        private ExPopupMenu menu;

        public Builder(ExActivity activity, View view) {
            this.menu = new ExPopupMenu(activity, view);
        }

        public Builder setData(List<CharSequence> items) {
            menu.mList = items;
            return this;
        }

        public Builder setShowTips(List<Boolean> showTips) {
            if (menu.mList == null) {
                throw new RuntimeException("must call setData first.");
            }
            int dataSize = menu.mList.size();
            int tipSize = showTips.size();
            if (dataSize != tipSize) {
                throw new RuntimeException("the dataSize not eq tipSize.");
            }
            menu.mShowTips = showTips;
            return this;
        }

        public Builder setIcons(List<Drawable> icons) {
            // The previous icon list is cleared in place before it is replaced, so a list passed
            // to an earlier call is emptied too.
            if (menu.mIcons != null) {
                menu.mIcons.clear();
            }
            menu.mIcons = icons;
            return this;
        }

        /**
         * Each resource id is resolved through the activity's resources in order, so icon i pairs
         * with item i.
         */
        public Builder setIcons(int[] iconIds) {
            if (menu.mList == null) {
                throw new RuntimeException("must call setData first.");
            }
            int dataSize = menu.mList.size();
            int iconSize = iconIds.length;
            if (dataSize != iconSize) {
                throw new RuntimeException("the dataSize not eq iconSize.");
            }

            List<Drawable> mDrawables = new ArrayList<Drawable>();
            for (int iconId : iconIds) {
                mDrawables.add(menu.activity.getResources().getDrawable(iconId));
            }
            // Delegates to the list overload so any earlier icons are cleared the same way.
            this.setIcons(mDrawables);
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            menu.mOnItemClickListener = listener;
            return this;
        }

        public Builder show() {
            menu.show();
            return this;
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    private ExActivity activity;
    private View view;
    private List<CharSequence> mList;
    private List<Boolean> mShowTips;
    private List<Drawable> mIcons;
    private OnItemClickListener mOnItemClickListener;

    private ExPopupMenu(ExActivity activity, View containView) {
        this.activity = activity;
        this.view = containView;
    }

    /**
     * The position indexes the list given to setData, and calling this before setData throws a
     * NullPointerException.
     */
    public CharSequence getItem(int position) {
        return mList.get(position);
    }

    private void show() {
    }
}
