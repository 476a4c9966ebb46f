/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which no
 * registry serves: only what BlurBuilder calls, doing the work in plain Java on the CPU.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/** A bitmap's ARGB pixels held for a script to read or write. */
public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The pixels are ordinary Java memory, so there is nothing else to release. */
    public void destroy() {
    }
}
