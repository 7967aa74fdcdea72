package com.elmerel.common.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.R;

/**
 * Shows an integer, optionally counting from the shown value to the new one. While paused, only
 * the latest value set is kept and is shown on resume.
 */
public class VirtualCurrencyView extends FrameLayout {
	private TextView			valueView;
	private int					displayedValue;
	private int					pendingValue;
	private boolean				paused;

	public VirtualCurrencyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VirtualCurrencyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.K, this, true);

		valueView = (TextView) this.findViewById(R.id.k1);
	}

	/**
	 * Counts over 2000 ms with ease in and out, writing each intermediate integer to the view.
	 */
	private void animateValue(int old_value, int new_value, final TextView textView) {
		AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

		ValueAnimator animator = ValueAnimator.ofInt(old_value, new_value);
		animator.setDuration(2000);
		animator.setInterpolator(interpolator);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				textView.setText(animation.getAnimatedValue().toString());
			}
		});
		animator.start();
	}

	/**
	 * Resumes value updates and animates to the value set while paused.
	 */
	public void resume() {
		paused = false;
		// Animates from the last shown value to the value held while paused.
		setValue(pendingValue, true);
	}

	/**
	 * Set the current currency value
	 * 
	 * @param newValue Amount
	 * @param animate True if you want the view to animate the value from the old to the new.
	 */
	public void setValue(int newValue, boolean animate) {
		if (!paused) {
			if (!animate) {
				valueView.setText(String.valueOf(newValue));
			} else {
				animateValue(displayedValue, newValue, valueView);
			}
			// Updated at once rather than when the animation ends, so the next animation starts
			// from this target.
			displayedValue = newValue;
			pendingValue = newValue;
		} else {
			pendingValue = newValue;
		}
	}

	/**
	 * Defers value updates until {@link #resume()} is called.
	 */
	public void pause() {
		paused = true;
	}
}
