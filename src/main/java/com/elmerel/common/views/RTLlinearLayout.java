/*
 * A LinearLayout that mirrors its child order itself instead of relying on the system layout
 * direction. When it is horizontal, rtlEnabled is set, it is not in edit mode and the settings
 * version is 5, addView routes through addViewReversed. setReversed flips the current order and
 * pushes the same flag to nested RTLlinearLayouts. The reversed and rtlEnabled flags come from
 * styled attributes, defaulting to false and true.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.AppConfig;

public class RTLlinearLayout extends LinearLayout {

	boolean reversed;
	boolean rtlEnabled;

	public RTLlinearLayout(Context context) {
		this(context, null);
	}

	public RTLlinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RTLlinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 0 is LAYOUT_DIRECTION_LTR, so the platform never mirrors the layout on top of the manual
		// reordering.
		ViewCompat.setLayoutDirection(RTLlinearLayout.this, 0);

		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.v, 0, 0);
		reversed = attributes.getBoolean(R.styleable.v_w, false);
		rtlEnabled = attributes.getBoolean(R.styleable.v_x, true);
		attributes.recycle();

		Utilities.RippleHelper.applyRippleFromAttributes(context, this, attrs);
	}

	private void setReversedRecursive(boolean reversed, View view) {
		if (view instanceof RTLlinearLayout) {
			((RTLlinearLayout) view).setReversed(reversed);
		} else if (view instanceof ViewGroup) {
			ViewGroup v = (ViewGroup) view;
			int childCount = v.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = v.getChildAt(i);
				if (child instanceof RTLlinearLayout) {
					((RTLlinearLayout) child).setReversed(reversed);
				} else {
					setReversedRecursive(reversed, child);
				}
			}
		}
	}

	/**
	 * -1 prepends. Other indexes are mirrored: with 3 children, index 0 becomes 3.
	 */
	void addViewReversed(View child, int index, ViewGroup.LayoutParams params) {
		// Plain addView(child) passes -1, so children added one by one as A, B, C end up in the
		// order C, B, A.
		if (index < 0) {
			index = 0;
		} else {
			index = getChildCount() - index;
		}
		super.addView(child, index, params);
	}

	@Override
	public void addView(View view, int index, ViewGroup.LayoutParams params) {
		if (isInEditMode() || !rtlEnabled || getOrientation() != LinearLayout.HORIZONTAL
				|| AppConfig.getSettingsVersion() != 5) {
			super.addView(view, index, params);
		} else {
			addViewReversed(view, index, params);
		}
	}

	public void setReversed(boolean reversed) {
		if (reversed == this.reversed) {
			return;
		}
		int numChildren = getChildCount();
		View[] children = new View[numChildren];
		for (int i = 0; i < numChildren; i++) {
			children[i] = getChildAt(i);
		}
		// Re-adding each saved child at index 0 reverses the order whatever rtlEnabled is; nested
		// layouts are flipped before their parent re-adds them.
		removeAllViews();
		for (int i = 0; i < numChildren; i++) {
			View child = children[i];
			setReversedRecursive(reversed, child);
			addViewReversed(child, -1, child.getLayoutParams());
		}

		// The early return guarantees the flags differ, so toggling sets the requested value.
		this.reversed = !this.reversed;
	}

}
