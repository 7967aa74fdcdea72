// Stand-in for androidx.renderscript (not served by any registry): only the members this app calls, with a pure-Java Gaussian blur.
package androidx.renderscript;

import android.graphics.Bitmap;

/** A pixel buffer: a copy of a bitmap's ARGB pixels, written back with copyTo. */
public class Allocation {
    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new Allocation(width, height, pixels);
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Cannot copy to a bitmap of a different size: "
                    + bitmap.getWidth() + "x" + bitmap.getHeight() + " vs " + width + "x" + height);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
