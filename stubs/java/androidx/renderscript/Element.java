// Stand-in for androidx.renderscript (not served by any registry): only the members this app calls, with a pure-Java Gaussian blur.
package androidx.renderscript;

/** A data element type; the stand-in knows only 4 x 8-bit channels (ARGB pixels). */
public class Element {
    Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return rs.u8x4();
    }
}
