/*
 * Preference whose title gets a ripple style when its row view is created and turns gray while
 * disabled. onCreateView saves the title view and its original colour list. setEnabled uses those
 * saved values to gray out or restore the title, so it affects the title only once a view has been
 * created.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmerel.common.utilities.Utilities;

public class PreferenceWithRipple extends Preference {

    Context context;
    TextView titleView;
    ColorStateList titleColors;

    public PreferenceWithRipple(Context context) {
        super(context);
        this.context = context;
    }

    public PreferenceWithRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PreferenceWithRipple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private void grayOutTitle(){
        if(titleView != null){
            titleView.setTextColor(Color.GRAY);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Only the most recently created view is kept. The colours captured from it are the ones
        // setEnabled restores on enable.
        titleView = view.findViewById(android.R.id.title);
        if(titleView != null){
            titleColors = titleView.getTextColors();
        }

        Utilities.RippleHelper.applyRippleStyle(context, titleView, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

        // A preference that is disabled before its view exists gets its gray title here, because
        // setEnabled had no title view to change at that time.
        if(!isEnabled()){
            grayOutTitle();
        }

        return view;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling grays the title; enabling restores the title's original colors.
        if(!enabled){
            grayOutTitle();
        } else if(titleView != null && titleColors != null){
            titleView.setTextColor(titleColors);
        }
    }
}
