/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which no
 * registry serves: only what BlurBuilder calls, doing the work in plain Java on the CPU.
 */
package android.support.v8.renderscript;

/** A Gaussian blur of the input allocation's pixels into the output, channel by channel. */
public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25)
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void destroy() {
        input = null;
    }

    public void forEach(Allocation output) {
        int r = (int) Math.ceil(radius);
        float[] kernel = new float[2 * r + 1];
        float sigma = radius / 3f + 0.5f, sum = 0;
        for (int i = -r; i <= r; i++)
            sum += kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
        for (int i = 0; i < kernel.length; i++)
            kernel[i] /= sum;
        int[] horizontal = new int[input.pixels.length];
        pass(input.pixels, horizontal, input.width, input.height, kernel, 1, input.width);
        pass(horizontal, output.pixels, input.height, input.width, kernel, input.width, 1);
    }

    /** One 1-D pass: along lines of length 'length' (step 'step'), 'lines' lines apart by 'lineStep'. */
    private static void pass(int[] src, int[] dst, int length, int lines, float[] kernel, int step, int lineStep) {
        int r = kernel.length / 2;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int p = src[base + Math.min(length - 1, Math.max(0, i + k)) * step];
                    float w = kernel[k + r];
                    a += w * (p >>> 24);
                    red += w * ((p >> 16) & 0xff);
                    g += w * ((p >> 8) & 0xff);
                    b += w * (p & 0xff);
                }
                dst[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
