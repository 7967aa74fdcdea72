package com.elmerel.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

// a text view that does not scroll up and down on long text.
public class NonScrollableTextView extends TextView {

    public NonScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ignoring every scroll request keeps the text at its starting position, however long it is.
     */
    @Override
    public void scrollTo(int x, int y) {
        return;
    }
}
