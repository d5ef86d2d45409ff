/*
 * Supplies the default dish thumbnail. On first use it reads the image file for the "default" dish
 * number and caches the result in a holder. If the file gives no drawable, every later call
 * returns the bundled resource instead, and the file is not tried again.
 */
package com.telnevex.iorder.tool;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.handler.DishImageHandler;

//菜品默认小图获取 工具类
public class DishDefaultImageTool {
    public static final String DEF_DISH_NO = "default";
    private static LoadDrawable mDefaultDrawable = null;

    private static class LoadDrawable {
        private Drawable draw;

        public LoadDrawable(Drawable draw) {
            this.draw = draw;
        }
    }

    public static Drawable get() {
        // The holder is cached even when its drawable is null, which is how a failed load is
        // remembered without reloading.
        if (mDefaultDrawable != null) {
            if (mDefaultDrawable.draw != null)
                return mDefaultDrawable.draw;
            else {
                return ExApplication.get().getResources().getDrawable(R.drawable.cpff_dish_default);
            }
        }

        // The file path is read outside the lock, so concurrent first callers may all read it, but
        // only one stores a holder.
        String imagePath = DishImageHandler.readOrigImageFile(DEF_DISH_NO);

        synchronized (DishDefaultImageTool.class) {
            // Another thread stored the holder while this one waited, so this one reuses it. The
            // recursive get then returns through the first branch.
            if (mDefaultDrawable != null)
                return get();

            mDefaultDrawable = new LoadDrawable(Drawable.createFromPath(imagePath));
        }

        return get();
    }

    public static void set(ImageView imageView) {
        if (imageView == null)
            return;

        imageView.setImageDrawable(get());
    }
}
