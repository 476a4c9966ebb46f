package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;

/**
 * Creates blurred copies of views and bitmaps
 */
public class BlurBuilder {
    /**
     * The blur runs on a half-size copy, so a 1080x1920 view is blurred at 540x960, and the
     * returned bitmap keeps that reduced size.
     */
    private static final float BITMAP_SCALE = 0.5f;
    /**
     * Radius in pixels of the scaled image; ScriptIntrinsicBlur accepts values above 0 and up to
     * 25.
     */
    private static final float BLUR_RADIUS = 7.5f;

    /**
     * Blur image
     * @param view View in which activity is displayed.
     * @return Bitmap New image with blur effect
     */
    public static Bitmap blur(View view) {
        return blur(view.getContext(), getScreenshot(view));
    }

    /**
     * Blur window image
     * @param ctx Application context.
     * @param image Screenshot of current activity.
     * @return Bitmap New image with blur effect
     */
    public static Bitmap blur(Context ctx, Bitmap image) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // The output starts as a copy of the input so both allocations have the same size and
        // config.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(ctx);
        // U8_4 means four 8-bit channels per pixel, as in an ARGB_8888 bitmap.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The blurred pixels stay in the allocation until they are copied back here.
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return outputBitmap;
    }

    /**
     * Get screenshot of activity
     * @param v View in which activity is displayed.
     * @return Bitmap Screenshot of activity.
     */
    private static Bitmap getScreenshot(View v) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap( v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

}
