/*
 * Draws a white 3-pixel ring as a focus indicator and animates it. startFocusAnimation sets
 * showing, so onDraw starts drawing the ring. It then runs a scale from 120% down to 100% about a
 * pivot offset from the centre. When the scale ends, a fade-out follows. Inside this class,
 * showing is only ever set to true.
 */
package com.dalvirio.surya.android.simplecamera.widgetEx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import anim.AnimationFactory;

public class FocusView extends View {

	public Paint paint;
	public Animation animation = null;
	public boolean showing = false;

	public FocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
	}

	public void startFocusAnimation(long duration, float xOffset, float yOffset) {
		showing = true;
		// The running animation is cleared and the old listener detached, so an earlier scale
		// ending late cannot start a fade over the new one.
		this.clearAnimation();
		if (animation != null) {
			animation.setAnimationListener(null);
			animation = null;
		}
		// The pivot is the centre plus the offsets. For example, a 200-pixel-wide view with
		// xOffset 10 scales about x = 110.
		animation = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, ScaleAnimation.ABSOLUTE, getWidth() / 2f + xOffset, ScaleAnimation.ABSOLUTE,
				getHeight() / 2f + yOffset);
		animation.setDuration(duration);
		animation.setRepeatCount(0);
		animation.setRepeatMode(Animation.RESTART);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setFillBefore(true);
		animation.setStartOffset(0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Fades from full to zero opacity over 300 ms after a 200 ms delay. It replaces
				// the scale animation on this view.
				Animation dismissAnimation = AnimationFactory.alpha(300, 1.0f, 0.0f);
				dismissAnimation.setStartOffset(200);
				FocusView.this.startAnimation(dismissAnimation);
			}
		});
		this.startAnimation(animation);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showing) {
			// Half the 3-pixel stroke is taken off the radius so the ring stays inside the view.
			// For example, width 100 gives radius 48.5, whose outer edge is at 50.
			float radius = (float) (getWidth() / 2f - 1.5f);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, this.paint);
		}
	}
}
