/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which no
 * registry serves: only what BlurBuilder calls, doing the work in plain Java on the CPU.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** This context holds no native resources, so there is nothing to release. */
    public void destroy() {
    }
}
