/*
 * Facebook LoginButton that, in its two-argument constructor, reads android:fontFamily from the
 * XML attributes and applies that family in bold. The three-argument constructor only passes
 * through to the superclass.
 */
package com.elmerel.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import com.facebook.login.widget.LoginButton;

public class FacebookLoginButton extends LoginButton {
	
	@SuppressLint("InlinedApi")
	public FacebookLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The android:fontFamily attribute exists from API 16 (Jelly Bean), so older devices keep
		// the default typeface.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return;
		TypedArray a = context.obtainStyledAttributes(attrs,
	            new int[] { android.R.attr.fontFamily });
	    // Index 0 is fontFamily, the only attribute requested.
	    if (a.hasValue(0))
	        setTypeface(Typeface.create(a.getString(0), Typeface.BOLD));
	    a.recycle();
	}
	
	public FacebookLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
