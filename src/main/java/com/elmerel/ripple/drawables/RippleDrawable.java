package com.elmerel.ripple.drawables;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * The ripple backport. Every supported API level (21+) has the platform RippleDrawable, so this
 * is that drawable; setHotspot(float, float) is inherited.
 */
public class RippleDrawable extends android.graphics.drawable.RippleDrawable {

    public RippleDrawable(ColorStateList color, Drawable content, Drawable mask) {
        super(color, content, mask);
    }
}
