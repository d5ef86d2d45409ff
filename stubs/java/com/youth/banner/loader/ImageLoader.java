// Stand-in for the Banner library's image loader (com.youth.banner 1.4.x, not served by any
// registry): the app subclasses it to put one banner image into its ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
