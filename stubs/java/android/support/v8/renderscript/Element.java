/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which no
 * registry serves: only what BlurBuilder calls, doing the work in plain Java on the CPU.
 */
package android.support.v8.renderscript;

/** Four 8-bit channels per pixel, the only element BlurBuilder asks for. */
public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
