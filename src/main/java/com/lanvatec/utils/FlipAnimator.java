/*
 * Rotates with a Camera about the Y axis through 180 degrees over 500 ms. The visibility swap
 * happens at the halfway point, edge-on, so the hidden side never shows mirrored. The sign of the
 * angle sets the turning direction.
 */
package com.lanvatec.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// turns a view around its vertical axis from one side to the other; half way the side
// turned away ends GONE and the other one shows. reverse() turns it back.
public class FlipAnimator extends Animation {
	private Camera camera;
	private View fromView;
	private View toView;
	private float centerX;
	private float centerY;
	private boolean forward = true;
	private boolean sidesSwapped = false;

	public FlipAnimator(View fromView, View toView, int centerX, int centerY) {
		this.fromView = fromView;
		this.toView = toView;
		this.centerX = centerX;
		this.centerY = centerY;
		setDuration(500);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void reverse() {
		// After the swap, the side showing now is the one hidden at the midpoint, and the rotation
		// runs the other way.
		forward = false;
		View tmp = toView;
		toView = fromView;
		fromView = tmp;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera is created here so it exists before the first applyTransformation call.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// At time 0.25 this gives 45 degrees. At 0.75 it gives 135, which becomes -45 below, so
		// the second half turns from -90 back to 0.
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= 180f;
			// The flag makes the visibility swap run once per instance instead of on every frame
			// past the midpoint.
			if (!sidesSwapped) {
				fromView.setVisibility(View.GONE);
				toView.setVisibility(View.VISIBLE);
				sidesSwapped = true;
			}
		}
		if (forward)
			degrees = -degrees;
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// The translations move the pivot to (centerX, centerY); without them the view would turn
		// around its left edge.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
