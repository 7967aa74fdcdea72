/*
 * Gives a view a ripple touch effect built around its existing background. Before Lollipop it uses
 * the bundled compat RippleDrawable, and otherwise the platform one. In both cases the old
 * background becomes the ripple's content, and a touch listener moves the ripple hotspot to the
 * touch point.
 */
package com.elmerel.common.modules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.elmerel.common.utilities.Utilities;
import com.elmerel.ripple.compat.Android;
import com.elmerel.ripple.drawables.RippleDrawable;

public class RippleHelper {
    /**
     * The platform RippleDrawable is only constructed in the branch where Android.isLollipop() is
     * true.
     */
    @SuppressLint("NewApi")
	public static void applyRipple(Context context, View target, ColorStateList rippleColor, Drawable mask)
	{
    	// The current background is wrapped, not replaced, so calling this twice on one view nests
    	// a ripple inside the previous ripple.
    	Drawable background = target.getBackground();
    	if (!Android.isLollipop()) 
    	{
    	  	final RippleDrawable rippleDrawable = new RippleDrawable(rippleColor, background, mask);
    		Utilities.setBackgroundCompat(target, rippleDrawable);
    		
    		// Replaces any touch listener already set on target. Returning false leaves the event
    		// unconsumed, so the view's own press and click handling still runs.
    		target.setOnTouchListener(new View.OnTouchListener()
        	{
        		@Override
        		public boolean onTouch(View v, MotionEvent event)
        		{
        			rippleDrawable.setHotspot(event.getX(), event.getY());
        			return false;
        		}
        	});
    	}
    	else 
    	{
    		final android.graphics.drawable.RippleDrawable rippleDrawable = new android.graphics.drawable.RippleDrawable(rippleColor, background, mask);
    		Utilities.setBackgroundCompat(target, rippleDrawable);
    		
    		target.setOnTouchListener(new View.OnTouchListener()
        	{
    			@Override
        		public boolean onTouch(View v, MotionEvent event)
        		{
        			rippleDrawable.setHotspot(event.getX(), event.getY());
        			return false;
        		}
        	});
    	}
	}

}
