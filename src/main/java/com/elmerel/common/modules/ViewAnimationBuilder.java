/*
 * Collects views with a direction each, hides them, and on startAnimations() runs a slide or a
 * fade-and-grow for each, delayed by startOffset plus staggerDelay times its position. Slides
 * start off the screen edge on the chosen side and end at the view's laid-out place; Fade grows
 * the view from 30 percent size at its centre while it fades in. Views may carry a sound tag,
 * played as their animation starts, and the last entry's end runs endAction when one is set. Views
 * must be laid out before startAnimations(), since slide distances come from their screen
 * positions.
 */
package com.elmerel.common.modules;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

import java.util.ArrayList;

/**
 * Animates the given views into place, one after another.
 */
public class ViewAnimationBuilder {

	/**
	 * Describes a view by id, resolved against rootView in addViews.
	 */
	public static class AnimationTarget {
		
		public int viewId;
		public AnimationDirection direction;
	
		public AnimationTarget(int viewId, ViewAnimationBuilder.AnimationDirection direction) {
			this.viewId = viewId;
			this.direction = direction;
		}
	}
	
	private class AnimationEntry {
		
		public View view;
		public AnimationDirection direction;
		/**
		 * Name of a sound played when this entry's animation starts; null plays nothing.
		 */
		public String tag;
		
		public AnimationEntry(View view, AnimationDirection direction, String tag) {
			this.view = view;
			this.direction = direction;
			this.tag = tag;
		}
	}
	
	public enum AnimationDirection {
		Top,
		Bottom,
		Left,
		Right,
		Fade,
	}
	
	/**
	 * Milliseconds added per entry index; entry i starts after startOffset + staggerDelay * i.
	 */
	private int staggerDelay;
	private int duration;
	private int startOffset;
	private int interpolatorId = android.R.anim.decelerate_interpolator;
	private ArrayList<AnimationEntry> entries = new ArrayList<AnimationEntry>();
	private View rootView;
	private Runnable endAction;
	
	public ViewAnimationBuilder(int staggerDelay, int duration, int startOffset, View rootView) {
		this.staggerDelay = staggerDelay;
		this.duration = duration;
		this.startOffset = startOffset;
		this.rootView = rootView;
	}
	
	/**
	 * Left starts the view one full display width to the left; Right starts it so its left edge
	 * sits at the display's right edge. With a 1080 px display and the view at x = 200, Right
	 * gives 1080 - 200 = 880. Other directions give 0.
	 */
	private float getSlideX(AnimationEntry entry) {
        final int slide;

		int[] pos = new int[2];
		entry.view.getLocationOnScreen(pos);
		
		switch (entry.direction) {
			case Left:
				slide = -BritannicaAppliction.getInstance().displaySize.x;
				break;
			case Right:
				slide = BritannicaAppliction.getInstance().displaySize.x - pos[0];
				break;
			default:
				slide = 0;
				break;
		}
			
		return slide;	
	}

	/**
	 * Same as getSlideX on the vertical axis: Top starts one display height above, Bottom starts
	 * with the view's top edge at the display's bottom edge.
	 */
	private float getSlideY(AnimationEntry entry) {
		final int slide;
		int[] pos = new int[2];
		entry.view.getLocationOnScreen(pos);

        Log.i(ViewAnimationBuilder.class.getSimpleName(), "pos = "+pos[0]+", "+pos[1]+", height = "+entry.view.getHeight());

		switch (entry.direction) {
			case Top:
				slide = -BritannicaAppliction.getInstance().displaySize.y;
				break;
			case Bottom:
				slide = BritannicaAppliction.getInstance().displaySize.y - pos[1];
				break;
			default:
				slide = 0;
				break;
		}

		return slide;
	}	
	
	/**
	 * Ids not found under rootView are skipped without error.
	 */
	public ViewAnimationBuilder addViews(AnimationTarget[] targets) {
		
		for (AnimationTarget t : targets) {
			View view = rootView.findViewById(t.viewId);
			if (view != null) {
				addView(view, t.direction);
			}
		}		
		
		return this;
	}
	
	public ViewAnimationBuilder addView(View view, AnimationDirection direction) {
		
		// Hidden now so the view does not show in its final place before its animation begins.
		view.setVisibility(View.INVISIBLE);
		entries.add(new AnimationEntry(view, direction, null));
		
		return this;
	}	
	
	/**
	 * Like addView, but the tag names a sound played when this view's animation starts.
	 */
	public ViewAnimationBuilder addTaggedView(View view, AnimationDirection direction, String soundTag) {
		
		view.setVisibility(View.INVISIBLE);
		entries.add(new AnimationEntry(view, direction, soundTag));
		
		return this;
	}
	
	public void startAnimations() {
		
		for(int i =0; i<entries.size(); i++) {
			
			final AnimationEntry entry = entries.get(i);
			
			// GONE views are skipped, but i still counts them, so later views keep the delay of
			// their list position.
			if (entry.view.getVisibility() == View.GONE) continue;
			
			Animation animation;
			
			if (entry.direction == AnimationDirection.Fade) {
				
				// The true argument makes the fade and scale share the set's interpolator.
				AnimationSet set = new AnimationSet(true);
				animation = set;

				AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
				// Scales from 30 percent to full size about the view's centre, along with the fade
				// from transparent to opaque.
				ScaleAnimation scale = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);							
				
				set.addAnimation(fade);
				set.addAnimation(scale);
			}
			else {
				
				animation = new TranslateAnimation(
		            getSlideX(entry), 
		            0,
		            getSlideY(entry),
		            0);
				
			}
			
			animation.setDuration(duration);
			animation.setInterpolator(BritannicaAppliction.getInstance(), interpolatorId);
			
			entry.view.setVisibility(View.VISIBLE);
			
			// With staggerDelay 100 and startOffset 50, the third entry (i = 2) starts 250 ms
			// after the call.
			animation.setStartOffset((staggerDelay * i) + startOffset);
			
			// Only the entry at the last list position runs endAction, once its animation ends.
			final boolean lastEntry = i == (entries.size() - 1);
			
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					if (entry.tag != null) {
						Utilities.playRawSound(BritannicaAppliction.getInstance(), entry.tag, false, null);
					}	
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					if (lastEntry && endAction != null) {
						endAction.run();
					}					
				}
				
			});
			
			entry.view.startAnimation(animation);			
		}	
	}	

	/**
	 * Takes an animation resource id; it only affects animations built by a later
	 * startAnimations().
	 */
	public ViewAnimationBuilder setInterpolator(int interpolatorId) {
		this.interpolatorId = interpolatorId;
		return this;
	}

}
