/*
 * TextView used as a CardControl whose setVolume calls work as timing ticks for a slide-out; the
 * volume value itself is not read. The first tick records the start time, hides the fade views and
 * resets the text's offset. From 3000 ms it animates the text left by its own width over 1200 ms.
 * From 3400 ms it fades the fade views in over 1000 ms. start resets the timers and, unless
 * already slid out, restores the text and hides the fade views again.
 */
package com.elderix.sdk.overlay.text;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.elderix.anim.Animation2;
import com.elderix.anim.ViewAlphaUtils;
import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.ad.card.CardControl;

public class AutoSlideTextView extends TextView implements CardControl {
	/**
	 * Once true, setVolume returns at once and start no longer resets the position.
	 */
	public boolean slidOut = false;
	public boolean enabled = true;
	public boolean slideStarted = false;
	public boolean canSlide = true;
	public boolean finished = false;
	
	private long startTime = 0;
	public View[] fadeViews = null;

	@Override
	public void start() {
		clearAnimation();
		slideStarted = false;
		startTime = 0;
		canSlide = true;

		if (!slidOut) {
			// A later first tick sets this back to false, so only a slide whose animation ends
			// after that tick marks the view as slid out.
			finished = true;
			
			ViewAlphaUtils.setTranslationX(this, 0.0F);

			if (fadeViews != null) {
				for (View view : fadeViews) {
					ViewAlphaUtils.setAlpha(view, 0.0F);
				}
			}
		}
	}

	@Override
	public void release() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void setVolume(int volume) {
		if (!this.enabled) return;
		
		if (this.slidOut) return;
		
		long time = System.currentTimeMillis();
		long elapse = time - this.startTime;
		
		if (startTime ==0) {
			finished = false;
			startTime = time;

			if (fadeViews != null) {
				for (View view : fadeViews) {
					ViewAlphaUtils.setAlpha(view, 0.0F);
				}
			}

			ViewAlphaUtils.setTranslationX(this, 0.0F);
			
			return;
		}

		// slideStarted ensures the slide is requested once per start cycle.
		if (!slideStarted && elapse >= 3000) {
			slideStarted = true;

			ViewAnimator.animate(this)
			.translationX(-getWidth())
			.setDuration(1200L)
			.setInterpolator(new AccelerateInterpolator())
			.setListener(new Animation2.AnimationListener() {
					@Override
					public void onAnimationStart(Animation2 animation2) {
					}
					
					@Override
					public void onAnimationEnd(Animation2 animation2) {
						if (!finished){
							slidOut = true;
						}
					}
					
					@Override
					public void onAnimationCancel(Animation2 animation2) {
						finished = true;
					}
					
					@Override
					public void onAnimationRepeat(Animation2 animation2) {
					}
			})
			;
		} else if (slideStarted && canSlide && elapse >= 3400) {
			canSlide = false;

			if (fadeViews != null) {
				for (View view : fadeViews) {
					ViewAnimator.animate(view).alpha(1.0F).setDuration(1000L);
				}
			}
        }
	}

	public AutoSlideTextView(Context context) {
		super(context);
	}
}
