/*
 * Grows a view up from its bottom edge into its full rectangle while it fades in, timed by a
 * bounce curve. initialize records the view size, and applyTransformation maps the four corners
 * with a polygon-to-polygon matrix.
 */
package com.elmerel.common.views;

import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Transformation;

public class BounceAnimation extends Animation {
	private float width;
	private float height;

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		transformation.setAlpha(interpolatedTime * 2);
		// t runs from 1 to 0: at t=1 both top corners land on (width/2, height), which flattens
		// the view onto its bottom edge, and at t=0 dst equals src, the identity.
		float t = 1 - interpolatedTime;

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
		dst[0] = width * t * 0.5f;
		dst[1] = height * t;
		dst[2] = 0;
		dst[3] = height;
		dst[4] = width - width * t * 0.5f;
		dst[5] = height * t;
		dst[6] = width;
		dst[7] = height;

		transformation.getMatrix().setPolyToPoly(src, 0, dst, 0, 4);

	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);

		setFillBefore(true);
		setFillAfter(true);
		setDuration(1000);
		setInterpolator(new BounceInterpolator());
		this.width = resolveSize(RELATIVE_TO_SELF, 1.0f, width, parentWidth);
		this.height = resolveSize(RELATIVE_TO_SELF, 1.0f, height, parentHeight);
	}
}
