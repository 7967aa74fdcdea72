/*
 * Hosts a single ViewPager child and redirects every touch it receives so that the pager sees the
 * gesture as if it started at this container's center. It also forwards page-change events to the
 * optional pageListener. It lays out in a fixed order: onFinishInflate grabs child 0 and registers
 * itself as the pager's change listener, and onSizeChanged records the center. After that,
 * onTouchEvent uses both. While a scroll is in progress, every scroll callback invalidates the
 * container so its unclipped children are redrawn.
 */
package com.weltevex.modules;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
	
	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// With clipping off, the pager's pages can draw outside the pager's own bounds, anywhere
		// inside this container.
		setClipChildren(false);
	}
	
	private ViewPager viewPager;
	
	/**
	 * Written by onPageScrollStateChanged and read by onPageScrolled, so invalidation happens only
	 * between a drag or settle start and the return to SCROLL_STATE_IDLE.
	 */
	boolean isScrolling = false;
	
	@Override 
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		if (pageListener != null) {
			pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
		
		// Redraw while the pager is scrolling
		if (isScrolling) {
			invalidate();
		}
	}
	
	@Override 
	public void onPageScrollStateChanged(int state) {
		
		
		// Check if finished 
		isScrolling = (state != ViewPager.SCROLL_STATE_IDLE);
		
		if (pageListener != null) {
			pageListener.onPageScrollStateChanged(state);
		}
	}
	
	@Override 
	public void onPageSelected(int position) {
		if (pageListener != null) {
			pageListener.onPageSelected(position);
		}
	}

	private Point center = new Point();
	private Point lastTouch = new Point();
	
    public ViewPager getViewPager() {
    	return viewPager;
    }

    @Override protected void onFinishInflate() {
    	try {
    		// A missing child makes getChildAt return null, and a child of another type fails the
    		// cast; either failure surfaces here as the IllegalStateException below.
    		viewPager = (ViewPager) getChildAt(0);
    		viewPager.setOnPageChangeListener(this);
    	} catch (Exception ex) {
    		throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
    	}
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	center.x = w / 2;
    	center.y = h / 2;
    }
    
    @Override public boolean onTouchEvent(MotionEvent ev) {
    	
    	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
    		lastTouch.x = (int)ev.getX();
    		lastTouch.y = (int)ev.getY();
    	}
    	
    	// Example: in a 400x200 container the center is (200,100); a down at (50,80) gives an
    	// offset of (150,20), so the pager gets (200,100). Later moves keep the same offset until
    	// the next ACTION_DOWN.
    	int offsetX = center.x - lastTouch.x;
    	int offsetY = center.y - lastTouch.y;
    	
    	// Shift the event by the offset between the center and the last down point.
    	ev.offsetLocation(offsetX, offsetY);
    	
    	return viewPager.dispatchTouchEvent(ev);
    }

    /**
     * Receives every scroll, state and selection callback after this container has handled it; it
     * may stay null.
     */
    public ViewPager.OnPageChangeListener pageListener;
}
