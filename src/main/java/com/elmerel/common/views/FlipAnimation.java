/*
 * Folds a view toward its vertical centre line with a slight perspective tilt, or unfolds it from
 * that line when reverse is true. Sizes come from initialize, and the shape comes from a
 * four-corner polygon map in applyTransformation.
 */
package com.elmerel.common.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
	private boolean reverse;
	private float width;
	private float height;

	public FlipAnimation(boolean reverse) {
		super();
		this.reverse = reverse;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		getScaleFactor();
		float yScale = 0.2f;
		if (reverse) {
			yScale = -0.2f;
		}
		// Reverse inverts t, so the view starts collapsed. With yScale 0.2 at t=1, the left edge
		// spans 0.2h to 0.8h and the right edge spans -0.2h to 1.2h, both at x = width/2.
		float t = interpolatedTime;
		if (reverse) {
			t = 1 - t;
		}

		float[] src = new float[8];
		src[0] = 0;
		src[1] = 0;
		src[2] = 0;
		src[3] = height;
		src[4] = width;
		src[5] = 0;
		src[6] = width;
		src[7] = height;

		float[] dst = new float[8];
		dst[0] = width / 2 * t;
		dst[1] = height * t * yScale;
		dst[2] = width / 2 * t;
		dst[3] = height - height * t * yScale;
		dst[4] = width - width / 2 * t;
		dst[5] = -height * t * yScale;
		dst[6] = width - width / 2 * t;
		dst[7] = height + height * t * yScale;
		transformation.getMatrix().setPolyToPoly(src, 0, dst, 0, 4);
		// At t=1 the view is a zero-width line, so it is hidden.
		if (t == 1.0f) {
			transformation.setAlpha(0.0f);
		}
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		this.width = resolveSize(RELATIVE_TO_SELF, 1.0f, width, parentWidth);
		this.height = resolveSize(RELATIVE_TO_SELF, 1.0f, height, parentHeight);
	}
}
