// Stand-in for androidx.renderscript (not served by any registry): only the members this app calls, with a pure-Java Gaussian blur.
package androidx.renderscript;

import android.content.Context;

/** A rendering context; the stand-in runs every script on the calling thread. */
public class RenderScript {
    private Element u8x4;

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    synchronized Element u8x4() {
        if (u8x4 == null) {
            u8x4 = new Element();
        }
        return u8x4;
    }
}
