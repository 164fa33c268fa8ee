/*
 * Small static helpers over an Android context: logging setup from the build flag, the version
 * code via Constants, focusing a field and opening the keyboard on it, and writing a bitmap into a
 * cache directory.
 */
package com.fentaria.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fentaria.android.data.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppUtil {

    /** Turns on debug logging for debug builds. */
    public static void init(Context context) {
        // Only the static flag is set; the context is not used.
        LogUtils.debugEnabled = Constants.DEBUG_MODE;
    }

    /** The version code of the installed package, as the manifest gives it. */
    public static int getVersionCode(Context context) {
        return Constants.getVerCode(context);
    }

    /** Gives the field focus and opens the soft keyboard on it once it is laid out. */
    public static void initEditText(final EditText editText, Context context) {
        final InputMethodManager manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Posted to the view's queue, so the keyboard request runs after the current pass, once
        // the field has taken focus.
        editText.post(new Runnable() {
            @Override
            public void run() {
                // The service lookup can return null; then the field only gets focus and no
                // keyboard opens.
                if (manager != null) {
                    manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Writes the bitmap as a JPEG into the app's external cache directory (the internal cache when
     * there is none). Returns the file, or null when it could not be written.
     */
    public static File saveBitmapToFile(Context context, Bitmap bitmap) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The file name never changes, so each call overwrites the image written by the previous
        // one in that directory.
        File file = new File(dir, "avatar.jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file;
        } catch (IOException e) {
            // Any write failure, including a missing or unwritable directory, gives null; the
            // finally block closes the stream either way and ignores a failure to close.
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
