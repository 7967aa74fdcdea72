package com.elmerel.common.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom TextView that always reports itself as focused, so a marquee keeps
 * scrolling. Focus losses (of the view and of its window) are ignored.
 */
public class MarqueeTextView extends TextView {
	
	public MarqueeTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// Always true, so a marquee, which only runs on a focused view, keeps scrolling while
		// another view holds focus.
		return true;
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Only focus gains reach TextView, so a focus loss never stops the marquee.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean focused) {
		// Window focus losses are dropped for the same reason.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
