/*
 * After each text change, walks up to the nearest RTLlinearLayout ancestor. For non-empty text, it
 * aligns right and reverses that layout when BidiFormatter detects right-to-left text, and
 * otherwise aligns left and restores the layout.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.TextView;

public class TextViewWithDynamicGravity extends TextView {

    public TextViewWithDynamicGravity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithDynamicGravity(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        ViewParent parent = getParent();
        // With no such ancestor, as for text set before the view is attached, gravity and child
        // order are left unchanged.
        while (parent != null && !(parent instanceof RTLlinearLayout)) {
            parent = parent.getParent();
        }

        if (parent != null && parent instanceof RTLlinearLayout && text != null && !text.equals("")) {
            // If rtl text, notify
            if (androidx.core.text.BidiFormatter.getInstance().isRtl(text.toString())) {
                TextViewWithDynamicGravity.this.setGravity(Gravity.RIGHT);
                ((RTLlinearLayout) parent).setReversed(true);
            } else {
                TextViewWithDynamicGravity.this.setGravity(Gravity.LEFT);
                ((RTLlinearLayout) parent).setReversed(false);
            }
        }

    }
}
