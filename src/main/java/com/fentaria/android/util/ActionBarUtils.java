/*
 * Swaps the image shown beside the action bar's home view, but only when that view and one
 * ImageView sibling are the only two children of their parent.
 */
package com.fentaria.android.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ActionBarUtils {

    // 设置action bar的icon
    public static void setHomeIcon(Activity act, int id) {
        // The drawable is resolved before any layout checks, so an invalid id throws even when the
        // home view is absent.
        Drawable homeIcon = act.getResources().getDrawable(id);
        View home = act.findViewById(android.R.id.home);
        if (home == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) home.getParent();
        // Any other child count means the expected layout is not there, and the method does
        // nothing.
        if (parent.getChildCount() != 2) {
            return;
        }
        View first = parent.getChildAt(0);
        View second = parent.getChildAt(1);
        View up = first.getId() == android.R.id.home ? second : first;
        if (up instanceof ImageView) {
            ImageView upImage = (ImageView) up;
            upImage.setImageDrawable(homeIcon);
            // Padding is in pixels: 20 on the left, 10 on the right.
            upImage.setPadding(20, 0, 10, 0);
        }
    }

}
