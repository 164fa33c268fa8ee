/*
 * The view comes back together with the drawable, so one callback can serve many views and tell
 * which view a result is for.
 */
package com.fentaria.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Called on the UI thread when ImageLoader has fetched an image for an ImageView. The drawable is
 * null when the download failed.
 */
public interface ImageCallBack {
    void imageLoad(ImageView imageView, BitmapDrawable bitmapDrawable);
}
