package com.elmerel.common.views;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that, when its text wraps onto several lines, shrinks its width
 * to the widest line instead of extending to fill the available space.
 */
public class TightTextView extends TextView {

    public TightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /** By default, we want to tighten up the layout. */
    private boolean shrinkToFit = true;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Reduce excess empty space in unrestrained frames
        if (shrinkToFit && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            float maxWidth = 0;
            Layout layout = getLayout();
            int lineCount = layout.getLineCount();
            if (lineCount > 1) {
                for (int i = 0; i < lineCount; i++) {
                    maxWidth = Math.max(maxWidth, layout.getLineWidth(i));
                }

                int roundedWidth = Math.round(maxWidth)
                        + getCompoundPaddingLeft() + getCompoundPaddingRight();
                if (roundedWidth < getMeasuredWidth()) {
                    // The second measure replaces the first result. The height spec is passed
                    // unchanged.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(roundedWidth, MeasureSpec.AT_MOST),
                            heightMeasureSpec);
                }
            }
        }
    }

    /**
     * Setting a maximum turns shrinking on again.
     */
    @Override
    public void setMaxEms(int maxEms) {
        super.setMaxEms(maxEms);
        shrinkToFit = true;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        shrinkToFit = true;
    }

}
