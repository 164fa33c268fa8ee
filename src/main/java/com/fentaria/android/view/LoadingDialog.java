/*
 * Builds its whole look in the constructor: no title, the view_tips_loading layout on a
 * transparent window, and the loading text.
 */
package com.fentaria.android.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.fentaria.android.R;

/**
 * A small untitled dialog with a spinner and a loading message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_tips_loading);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView message = (TextView) findViewById(R.id.tips_loading_msg);
        message.setText(R.string.msg_load_ing);
        // A tap outside leaves the dialog open; the back key can still cancel it, because
        // setCancelable is left at its default.
        setCanceledOnTouchOutside(false);
    }
}
