/*
 * Picks a pair of animations for an AnimationType, stores both on the InAppAdView and starts the
 * first. Only the first half gets the listener, so its end is the single cue for the rest of the
 * swap. Every pair leaves the view out of sight at the midpoint: edge-on at 90 degrees, fully
 * transparent, or one full width to the side. Each half lasts 500 ms, about a second per swap.
 */
package com.huawei.hiad.core;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.huawei.hiad.core.data.AnimationType;

/**
 * Plays the two-half animation of a new ad on an InAppAdView: the first half takes the view away,
 * and the view's listener starts the second half, which brings it back.
 */
class AnimationController
{
	private static final long HALF_DURATION = 500;

	private InAppAdView view;
	private Animation.AnimationListener listener;

	AnimationController(InAppAdView view, Animation.AnimationListener listener)
	{
		this.view = view;
		this.listener = listener;
	}

	void animateAndSwapWebView(AnimationType type)
	{
		Animation firstHalf;
		Animation secHalf;
		switch (type)
		{
			case ROTATE_HORIZONTAL_AXIS:
				firstHalf = new Rotate3dAnimation(0, 90, true);
				// The second half starts at -90, edge-on from the other side, so the turn keeps
				// one direction instead of swinging back.
				secHalf = new Rotate3dAnimation(-90, 0, true);
				break;

			case ROTATE_VERTICAL_AXIS:
				firstHalf = new Rotate3dAnimation(0, 90, false);
				secHalf = new Rotate3dAnimation(-90, 0, false);
				break;

			case ANIMATION_ALPHA:
				firstHalf = new AlphaAnimation(1.0f, 0.0f);
				secHalf = new AlphaAnimation(0.0f, 1.0f);
				break;

			case TRANSLATE_LEFT:
				firstHalf = translate(0.0f, -1.0f);
				secHalf = translate(1.0f, 0.0f);
				break;

			case TRANSLATE_RIGHT:
				firstHalf = translate(0.0f, 1.0f);
				secHalf = translate(-1.0f, 0.0f);
				break;

			// RANDOM and any other value end here: nothing plays, and the view's stored halves
			// stay as they were.
			default:
				return;
		}
		firstHalf.setDuration(HALF_DURATION);
		secHalf.setDuration(HALF_DURATION);
		firstHalf.setAnimationListener(listener);
		view.setAnimFirstHalf(firstHalf);
		view.setAnimSecHalf(secHalf);
		view.startAnimation(firstHalf);
	}

	/**
	 * Slides the view horizontally, from and to a fraction of its own width.
	 */
	private static Animation translate(float fromXDelta, float toXDelta)
	{
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	}

	/**
	 * Turns the view about its horizontal or vertical centre axis.
	 */
	private static class Rotate3dAnimation extends Animation
	{
		private final float fromDegrees;
		private final float toDegrees;
		private final boolean horizontalAxis;
		private float centerX;
		private float centerY;
		private Camera camera;

		Rotate3dAnimation(float fromDegrees, float toDegrees, boolean horizontalAxis)
		{
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.horizontalAxis = horizontalAxis;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2.0f;
			centerY = height / 2.0f;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			// The angle is linear in interpolated time: halfway through 0 to 90 gives 45 degrees.
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			// save and restore keep each frame's rotation from piling onto the one before.
			camera.save();
			if (horizontalAxis)
			{
				camera.rotateX(degrees);
			}
			else
			{
				camera.rotateY(degrees);
			}
			camera.getMatrix(matrix);
			camera.restore();
			// Moving the centre to the origin before the turn and back after it makes the view
			// pivot on its centre, not its top-left corner. For example, a 320 by 50 view turns
			// about (160, 25).
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
