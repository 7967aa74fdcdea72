/*
 * Fits a TextView's text into its content box by shrinking the text size. A size set from outside
 * through setTextSize becomes the largest size, and a change of text, view size or minimum marks
 * the view for resizing. The next onLayout measures the content box, and resizeText walks down
 * from the largest size until fits accepts one or the floor is reached, then applies it in pixels.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, down to a minimum size, until it fits the laid-out bounds.
 * The size set through setTextSize is the largest size used.
 */
public class AutoResizeTextView extends TextView {
    private float maxTextSize;
    /**
     * Caller's lower bound in pixels; a value below 1 gives a floor of 1 px.
     */
    private float minTextSize = 0;
    private boolean needsResize = true;
    /**
     * True only while resizeText applies a size, so setTextSize does not record that size as the
     * new largest.
     */
    private boolean resizing = false;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!resizing) {
            maxTextSize = getTextSize();
            needsResize = true;
        }
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || needsResize) {
            needsResize = false;
            // The content box is the view's size less its compound padding, which covers any
            // compound drawables as well as the plain padding.
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    /**
     * Steps down one pixel at a time from the largest size. Setting the size requests a new
     * layout, which stops here because needsResize is then false.
     */
    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0)
            return;

        TextPaint paint = new TextPaint(getPaint());
        float floor = Math.max(minTextSize, 1);
        float size = maxTextSize;
        // With a largest size of 40 and a floor of 12, text that first fits at 30 stops the loop
        // at 30, and text that never fits ends at 12.
        while (size > floor && !fits(text, paint, size, width, height)) {
            size -= 1;
        }
        // A fractional largest size can step past the floor: 40.5 goes down to 11.5 with a floor
        // of 12, and this lifts it back to 12.
        size = Math.max(size, floor);

        // An unchanged size is not set again, so no further layout is requested.
        if (size != getTextSize()) {
            resizing = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            resizing = false;
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        // A single line is judged by its measured width alone; otherwise the text is wrapped at
        // the content width and the layout's height is compared.
        if (getMaxLines() == 1) {
            return paint.measureText(text, 0, text.length()) <= width;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= height;
    }
}
