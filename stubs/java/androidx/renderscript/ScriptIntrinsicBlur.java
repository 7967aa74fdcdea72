// Stand-in for androidx.renderscript (not served by any registry): only the members this app calls, with a pure-Java Gaussian blur.
package androidx.renderscript;

/**
 * A Gaussian blur (sigma = 0.4 * radius + 0.6, kernel half-width ceil(radius)) over premultiplied
 * ARGB, with edge pixels repeated beyond the border.
 */
public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // This stub accepts any non-null element. The library accepts only U8_4 or U8 elements and
        // throws for any other type.
        if (e == null) {
            throw new IllegalArgumentException("Unsupported element type.");
        }
        return new ScriptIntrinsicBlur();
    }

    /** The radius must be greater than 0 and at most 25. */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            // This stub throws a plain IllegalArgumentException. The library throws
            // RSIllegalArgumentException, a RuntimeException that is not an
            // IllegalArgumentException, so a catch clause written for one type does not catch the
            // other.
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation ain) {
        this.input = ain;
    }

    public void forEach(Allocation aout) {
        if (input == null) {
            throw new IllegalStateException("setInput was not called.");
        }
        if (aout.width != input.width || aout.height != input.height) {
            throw new IllegalArgumentException("Input and output sizes differ.");
        }
        int w = input.width;
        int h = input.height;
        int n = w * h;
        float[] kernel = kernel(radius);
        int half = kernel.length / 2;

        // Planes: alpha and the premultiplied colour channels.
        float[][] src = new float[4][n];
        for (int i = 0; i < n; i++) {
            int p = input.pixels[i];
            float a = (p >>> 24) / 255f;
            src[0][i] = p >>> 24;
            src[1][i] = ((p >> 16) & 0xff) * a;
            src[2][i] = ((p >> 8) & 0xff) * a;
            src[3][i] = (p & 0xff) * a;
        }

        float[][] tmp = new float[4][n];
        for (int c = 0; c < 4; c++) {
            float[] s = src[c];
            float[] t = tmp[c];
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    float sum = 0;
                    for (int k = -half; k <= half; k++) {
                        int xx = Math.min(w - 1, Math.max(0, x + k));
                        sum += kernel[k + half] * s[row + xx];
                    }
                    t[row + x] = sum;
                }
            }
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    float sum = 0;
                    for (int k = -half; k <= half; k++) {
                        int yy = Math.min(h - 1, Math.max(0, y + k));
                        sum += kernel[k + half] * t[yy * w + x];
                    }
                    s[y * w + x] = sum;
                }
            }
        }

        for (int i = 0; i < n; i++) {
            int a = clamp(src[0][i]);
            int r = 0;
            int g = 0;
            int b = 0;
            if (a > 0) {
                float scale = 255f / a;
                r = clamp(src[1][i] * scale);
                g = clamp(src[2][i] * scale);
                b = clamp(src[3][i] * scale);
            }
            aout.pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    private static float[] kernel(float radius) {
        float sigma = 0.4f * radius + 0.6f;
        int half = (int) Math.ceil(radius);
        float[] kernel = new float[2 * half + 1];
        float total = 0;
        for (int i = -half; i <= half; i++) {
            float v = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            kernel[i + half] = v;
            total += v;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= total;
        }
        return kernel;
    }

    private static int clamp(float v) {
        int i = Math.round(v);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }
}
