/*
 * Draws a FrameLayout and its children with rounded corners. The children are rendered into an
 * offscreen bitmap, the corner areas are cleared with a cached mask, and the result is copied to
 * the real canvas. init sets up the radius and the paints, draw performs the offscreen pass, and
 * createMask builds a mask that is opaque only outside the rounded rectangle.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * Utility helper class to allow any layout to appear with rounded corners on all devices
 */

public class RoundedCornerLayout extends FrameLayout {

    /**
     * Radius in dp; init converts it to pixels, so 40dp becomes 80px on a display with density
     * 2.0.
     */
    private static final float CORNER_RADIUS = 40.0f;
    private float cornerRadius;
    private Paint paint;
    private Paint maskPaint;
    /**
     * Cached between draws and rebuilt only when the canvas size changes.
     */
    private Bitmap maskBitmap;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, context.getResources().getDisplayMetrics());

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // With CLEAR, every pixel the mask covers becomes transparent in the offscreen bitmap.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // A ViewGroup is flagged by default as not drawing itself, and then the overridden draw
        // can be bypassed; clearing the flag makes it run.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {

        // A new full-size ARGB bitmap is allocated on every draw call and receives the normal
        // rendering of the layout and its children.
        Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        super.draw(offscreenCanvas);
        // The mask is built for the canvas size and reused until that size changes.
        if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth() || maskBitmap.getHeight() != canvas.getHeight()) {
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }

        offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);
        // Copies the masked result, with its corners now transparent, onto the real canvas.
        canvas.drawBitmap(offscreenBitmap, 0f, 0f, paint);
    }

    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        // Fills the whole mask opaque, then clears the rounded rectangle, leaving only the four
        // corner regions set.
        canvas.drawRect(0, 0, width, height, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);

        return mask;
    }
}
