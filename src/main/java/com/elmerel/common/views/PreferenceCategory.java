/*
 * Category header that restyles its title after the androidx preference has bound it. The title's
 * text colour, and its bottom margin when the margin is given as a dimension, come from two theme
 * attributes read through the context. A row without an android title view is left exactly as
 * bound.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import app.R;

public class PreferenceCategory extends androidx.preference.PreferenceCategory {

    /**
     * The order of these attributes matters: onBindViewHolder reads index 0 as the colour and
     * index 1 as the margin.
     */
    private static final int[] ATTRS = {R.attr.preferenceCategoryTitleColor , R.attr.preferenceCategoryMarginBottom};

    public PreferenceCategory(Context context) {
        super(context);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title == null) {
            return;
        }

        TypedArray a = getContext().obtainStyledAttributes(ATTRS);
        // Theme values are applied only when the array has entries and at least one attribute
        // resolved. On every path past the early return, the array is recycled.
        if (a.length() > 0 && a.getIndexCount() > 0) {
            int color = a.getColor(0, 0xFF4081);
            title.setTextColor(color);

            int marginIndex = 1;
            TypedValue tv = a.peekValue(marginIndex);
            // The margin is applied only when the theme gives a dimension; references and other
            // value types are skipped. The -1 default means a failed read leaves the margin alone.
            // The existing params are changed in place.
            if (a.hasValue(marginIndex) && (tv != null && tv.type == TypedValue.TYPE_DIMENSION)) {
                int bottom = a.getDimensionPixelSize(marginIndex, -1);
                if (bottom > -1){
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
                    params.bottomMargin = bottom;
                }
            }
        }
        a.recycle();
    }
}
