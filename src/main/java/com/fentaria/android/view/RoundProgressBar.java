/*
 * Draws a circular progress indicator in three passes: the full ring in roundColor, then an arc or
 * pie slice in roundProgressColor sweeping clockwise from the top, then centred text in stroke
 * style only. The constructor reads all the looks from attributes; setProgress clamps the value to
 * 0..max, and setMax changes the scale. Both setters use postInvalidate, so they can be called
 * from any thread. The circle fills the largest square at the view's top-left corner.
 */
package com.fentaria.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fentaria.android.R;

/**
 * A ring with an arc over it for the progress, and the progress text in its middle. Colours, ring
 * width, text, max and stroke or fill style come from the RoundProgressBar attributes.
 */
public class RoundProgressBar extends View {

    /**
     * Style 0 draws the progress as an arc along the ring; any other value draws a filled slice
     * and no text.
     */
    private static final int STROKE = 0;

    /** The text shown in the middle, followed by "%". When null, the percentage of max is shown. */
    public String curProgress;

    private Paint paint;
    private int roundColor;
    private int roundProgressColor;
    private int textColor;
    private float textSize;
    private float roundWidth;
    private int max;
    private int progress;
    private boolean textIsDisplayable;
    private int style;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = getResources().getDisplayMetrics().density;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        roundColor = typedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
        roundProgressColor = typedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.RED);
        textColor = typedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.RED);
        // The defaults are in pixels, scaled by screen density: 15 dp text and a 5 dp ring.
        textSize = typedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15 * density);
        roundWidth = typedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5 * density);
        max = typedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
        textIsDisplayable = typedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        style = typedArray.getInt(R.styleable.RoundProgressBar_style, STROKE);
        typedArray.recycle();
    }

    public synchronized void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        // Example: with max 100, setProgress(120) stores 100 and setProgress(-5) stores 0.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle sits in the square of side min(width, height) at the top-left, so it is
        // off-centre in a view that is not square.
        float centre = Math.min(getWidth(), getHeight()) / 2f;
        // Half the stroke is taken off the radius so the ring's outer edge touches the square; for
        // example, a 100 px square with a 5 px ring gives centre 50 and radius 47.5.
        float radius = centre - roundWidth / 2;

        // The paint is shared between passes, so the shader, colour, style and width are set again
        // on every draw.
        paint.setShader(null);
        paint.setColor(roundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        canvas.drawCircle(centre, centre, radius, paint);

        // Example: progress 25 of 100 sweeps 90 degrees; max 0 draws no sweep instead of dividing
        // by zero.
        float sweep = max == 0 ? 0 : 360f * progress / max;
        paint.setColor(roundProgressColor);
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
        if (style == STROKE) {
            // Start angle -90 is twelve o'clock, and a positive sweep goes clockwise.
            canvas.drawArc(oval, -90, sweep, false, paint);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (progress != 0) {
                // useCenter true draws a pie wedge; nothing is drawn at progress 0.
                canvas.drawArc(oval, -90, sweep, true, paint);
            }
        }

        if (textIsDisplayable && style == STROKE) {
            String text = (curProgress != null ? curProgress
                    : String.valueOf(max == 0 ? 0 : (int) (100L * progress / max))) + "%";
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            float textWidth = paint.measureText(text);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The baseline is the centre minus half of ascent plus descent; since ascent is
            // negative, this puts the glyphs' middle on the centre.
            canvas.drawText(text, centre - textWidth / 2, centre - (fm.ascent + fm.descent) / 2, paint);
        }
    }
}
