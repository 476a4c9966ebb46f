/*
 * Zooms an image with a pinch and pans it with a drag, both by editing one Matrix that
 * ScaleType.MATRIX applies. The scale detector feeds zoom, which clamps the total scale.
 * onTouchEvent passes every event to the detector, then pans on moves only when the image is
 * zoomed in and no pinch is in progress.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can pinch to zoom (1x to 4x) and drag to pan, by scaling its image matrix.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private Matrix imageMatrix = new Matrix();
    /**
     * Total zoom so far, kept between 1 and 4; zoom measures each new target against it.
     */
    private float scale = 1f;
    /**
     * Last touch position, the starting point for each pan step.
     */
    private PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Multiplies the zoom by factor around the point (x, y), keeping it within 1x to 4x.
     */
    public void zoom(float factor, float x, float y) {
        // Example: at scale 3 a factor of 2 asks for 6, which is clamped to 4, so the matrix is
        // scaled by 4/3 around the focus point.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        // postScale applies the ratio on top of earlier pans and zooms rather than resetting the
        // matrix.
        imageMatrix.postScale(newScale / scale, newScale / scale, x, y);
        scale = newScale;
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is off at 1x and during a pinch, so a two-finger gesture only zooms.
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    imageMatrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(imageMatrix);
                }
                // last is updated on every move, even when not panning, so the first drag after a
                // pinch does not jump.
                last.set(event.getX(), event.getY());
                break;
        }
        // Returning true claims the whole gesture, so move events keep arriving.
        return true;
    }
}
