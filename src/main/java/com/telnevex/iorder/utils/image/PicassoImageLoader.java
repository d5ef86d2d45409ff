/*
 * Implements the image picker library's ImageLoader with Picasso, showing local files scaled to
 * fit inside the requested width and height.
 */
package com.telnevex.iorder.utils.image;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * 描述：使用Picasso加载图片
 */
public class PicassoImageLoader implements com.lzy.imagepicker.loader.ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        // path is taken as a local file path; resize with centerInside keeps the aspect ratio
        // within width by height.
        Picasso.with(activity)
                .load(Uri.fromFile(new File(path)))
                .resize(width, height)
                .centerInside()
                .into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        // Same handling as displayImage.
        Picasso.with(activity)
                .load(Uri.fromFile(new File(path)))
                .resize(width, height)
                .centerInside()
                .into(imageView);
    }

    /**
     * Leaves Picasso's memory cache as it is.
     */
    @Override
    public void clearMemoryCache() {
        //这里是清除缓存的方法,根据需要自己实现
    }
}
