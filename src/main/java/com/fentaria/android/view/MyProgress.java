/*
 * Extends the platform progress bar with a text label drawn over the bar in onDraw; setText stores
 * the label and redraws.
 */
package com.fentaria.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that draws a text label, such as "45%", centred on the bar.
 */
public class MyProgress extends ProgressBar {

    private String text = "";
    private Paint paint;

    public MyProgress(Context context) {
        this(context, null);
    }

    public MyProgress(Context context, AttributeSet attrs) {
        // Passing the horizontal style attribute makes the bar horizontal even when the XML gives
        // no style.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public MyProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        // Set in scaled pixels, so the label follows the user's font size setting.
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public synchronized void setText(String text) {
        // Null becomes an empty string, so onDraw never measures null.
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The bounds' left and top (top is negative above the baseline) turn the centred box into
        // the baseline point drawText needs. Example: on a 200×20 bar, text 40 wide and 10 high
        // with top -10 gives x 80 and y 5 + 10 = 15.
        float x = (getWidth() - bounds.width()) / 2f - bounds.left;
        float y = (getHeight() - bounds.height()) / 2f - bounds.top;
        canvas.drawText(text, x, y, paint);
    }
}
