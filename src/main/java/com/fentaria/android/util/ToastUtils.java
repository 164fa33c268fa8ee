/*
 * Shows short toasts through one shared Toast, created on first use with CfbbApplication's
 * application context and then reused. A new message therefore replaces the visible one instead of
 * queueing behind it. Creating a Toast needs a Looper thread, normally the main thread.
 */
package com.fentaria.android.util;

import android.widget.Toast;

import com.fentaria.android.R;
import com.fentaria.android.activity.CfbbApplication;

public class ToastUtils {

    private static Toast toast;

    public static void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(CfbbApplication.getInstance()
                    .getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.getView();
        toast.show();
    }


    public static void showToastAt(String text, int gravity, int xOffset, int yOffset) {
        if (toast == null) {
            toast = Toast.makeText(CfbbApplication.getInstance()
                    .getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // Background and gravity are set on the shared instance and stay set, so later showToast
        // calls keep this background and position.
        toast.getView().setBackgroundResource(R.drawable.bg_msg_item);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    public static void showToastRes(int textResourceId) {
        String text = CfbbApplication.getInstance().getString(textResourceId);
        showToast(text);
    }

    public static void cancelToast() {
        if (toast != null) {
            // The instance is kept after cancel, so the next show reuses it.
            toast.cancel();
        }
    }

}
