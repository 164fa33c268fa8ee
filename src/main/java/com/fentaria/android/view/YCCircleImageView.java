/*
 * Replaces ImageView's drawing entirely: onDraw turns the drawable into a bitmap, paints it
 * through a BitmapShader inside a circle, then strokes the border rings around that circle. A ring
 * exists only when its colour attribute is not 0, so a colour of 0 both hides that ring and gives
 * its width back to the image. The scale type, padding and image matrix play no part, because
 * super.onDraw is never called.
 */
package com.fentaria.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fentaria.android.R;

/**
 * An ImageView that shows its image cropped to a circle, with up to two border rings (outside and
 * inside colour, each border_thickness wide) from the roundedimageview attributes.
 */
public class YCCircleImageView extends ImageView {

    /**
     * The width in pixels of each ring; 0 draws no rings.
     */
    private int borderThickness;
    private int outsideColor;
    private int insideColor;
    /**
     * Reused for the image and the rings; onDraw resets the shader, style and colour between them.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public YCCircleImageView(Context context) {
        this(context, null);
    }

    public YCCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YCCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
        borderThickness = typedArray.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
        outsideColor = typedArray.getColor(R.styleable.roundedimageview_border_outside_color, 0);
        insideColor = typedArray.getColor(R.styleable.roundedimageview_border_inside_color, 0);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // Before layout, or with no image, nothing is drawn here; the background still shows
        // because View draws it before onDraw.
        if (drawable == null || width == 0 || height == 0) {
            return;
        }
        Bitmap bitmap = toBitmap(drawable);
        if (bitmap == null) {
            return;
        }
        int rings = (outsideColor != 0 ? 1 : 0) + (insideColor != 0 ? 1 : 0);
        float cx = width / 2f;
        float cy = height / 2f;
        float outerRadius = Math.min(width, height) / 2f;
        // Example: a 100×80 view with thickness 4 and both colours set has outer radius 40 and
        // image radius 40 - 2×4 = 32.
        float imageRadius = outerRadius - rings * borderThickness;

        // Scale the bitmap to cover the circle, centred.
        float scale = Math.max(2 * imageRadius / bitmap.getWidth(), 2 * imageRadius / bitmap.getHeight());
        // The larger ratio makes the shorter side span the diameter, like a centre crop; for
        // example, a 200×100 bitmap at radius 32 scales by max(0.32, 0.64) = 0.64 to 128×64.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Translating after scaling puts the scaled bitmap's centre on the view's centre; a 128 px
        // width at cx 50 starts at x -14.
        matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, imageRadius, paint);
        // Cleared so the rings draw in a solid colour.
        paint.setShader(null);

        if (borderThickness > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderThickness);
            // A stroke is centred on its path, so the first ring's path sits half a thickness
            // outside the image and the next ring's path one thickness further out. With only the
            // outside colour set, that ring takes the inner position.
            float radius = imageRadius + borderThickness / 2f;
            if (insideColor != 0) {
                paint.setColor(insideColor);
                canvas.drawCircle(cx, cy, radius, paint);
                radius += borderThickness;
            }
            if (outsideColor != 0) {
                paint.setColor(outsideColor);
                canvas.drawCircle(cx, cy, radius, paint);
            }
        }
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is used as it is, with no copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as a plain colour, give null, and then nothing is
        // drawn.
        if (w <= 0 || h <= 0) {
            return null;
        }
        // Other drawables are drawn into a new bitmap on every onDraw.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is drawn at its own size and then given back its old bounds, so the view's
        // layout of it is unchanged.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }
}
