/*
 * Shows a drawable fitted and centred in the view and lets touch gestures zoom and pan it through
 * a chain of matrices. fitImage computes baseMatrix, which fits the image inside the view. The
 * gesture callbacks change zoomMatrix, which holds the user's zoom and pan in view pixels.
 * applyMatrix combines the two into drawMatrix, pushes the result back inside the view bounds, and
 * installs it with setImageMatrix. A new drawable resets the zoom, while a size change only refits
 * the base and keeps zoom and pan.
 */
package com.fentaria.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view and lets the user zoom it with two fingers (up to
 * four times), double-tap to zoom in or back, and drag it while zoomed. A single tap is reported to
 * the OnImageTouchedListener.
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Fit of the intrinsic image bounds into the view; drawMatrix applies it first, then
     * zoomMatrix.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Zoom and pan in view pixels. Only uniform postScale calls change its scale, so getZoom can
     * read its X scale as the zoom over the fit.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private CustomerViewInterface.OnImageTouchedListener imageTouchedListener;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // MATRIX scale type makes the view draw with the matrix passed to setImageMatrix instead
        // of computing its own.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the previous scale event, so successive calls
                // multiply up to the pinch total.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (imageTouchedListener != null) {
                    imageTouchedListener.onImageTouched();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Values above 1.01 count as zoomed, which leaves room for float rounding after
                // pinching back to 1. A zoomed image returns to the fit; otherwise the tap point
                // is zoomed to 2x.
                if (getZoom() > 1.01f) {
                    zoomMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to move the image with the finger. Panning is skipped
                    // during a pinch so two fingers don't pan and scale at once.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setOnImageTouchedListener(CustomerViewInterface.OnImageTouchedListener listener) {
        this.imageTouchedListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoomMatrix == null) {
            // Called by ImageView's constructor for android:src, before the fields are set.
            return;
        }
        // A new image starts unzoomed at the fit.
        zoomMatrix.reset();
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the base fit is recomputed, so zoom and pan survive; applyMatrix then clamps them
        // to the new size.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the view receiving the whole
        // touch stream.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Sets the base matrix that fits the whole image centred in the view. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout the size is 0, and drawables without an intrinsic size report -1; in
        // either case the matrices stay as they were.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        baseMatrix.setRectToRect(
                new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private float getZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom();
        // The target zoom is clamped to 1..MAX_ZOOM, and its ratio to the current zoom is applied
        // around the focus. For example, zoom 3 with factor 2 gives target 4 and a 4/3 post-scale,
        // while zoom 1 with factor 0.5 gives ratio 1 and no change.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        zoomMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the image on screen: centred while smaller than the view, edge to edge otherwise. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            // The drawable bounds mapped through the combined matrix give where the image would
            // land on screen.
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            // A dimension no larger than the view is centred: width 800 in a 1000 view with left
            // 50 gets dx = 100 - 50 = 50. A larger one has any gap at an edge closed: left 30 gets
            // dx = -30.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The correction also goes into zoomMatrix, so later gestures start from the clamped
            // position instead of the unclamped one.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        // Without a drawable, the previous drawMatrix is set again unchanged.
        setImageMatrix(drawMatrix);
    }
}
