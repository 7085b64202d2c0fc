/*
 * Cross-fades up to three image slides, taken in order from the IMAGE1, IMAGE2 and IMAGE3 assets,
 * driven by a 100 ms timer loop. attachTo builds the slides and registers this view as its own
 * TickListener. start posts a handler runnable that ticks every registered listener, and stop
 * cancels it and pauses each listener. tick adds up wall-clock time and, once the display period
 * passes, fades the current slide out and the next one in. Display and transition times come from
 * ad params, default 3000 and 500 ms.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.anim.Animation2;
import com.elderix.anim.ViewAlphaUtils;
import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.model.AdType;

import java.util.ArrayList;
import java.util.List;

public class SlideshowAdView extends AdView implements TickListener {
	public static class SlideshowFactory implements OverlayFactory {
      @Override
      public AdView create(Activity activity, AdType type, Ad config, OverlayFactory.OverlayListener listener) { // 廣告物件, listener的callBack
         return new SlideshowAdView (activity, type, config, listener);
      }
	}

	private static final AssetSlot[] slotOrder = new AssetSlot[] {
		AssetSlot.IMAGE1, AssetSlot.IMAGE2, AssetSlot.IMAGE3};
	private long displayMillis = 3000;
	private long transitionMillis = 500;
	private List<View> slides = null;
	private int currentIndex = -1;
	/**
	 * -1 makes the next tick only record the current time, so time spent stopped is not counted as
	 * display time.
	 */
	private long lastFrameTime = -1;
	/**
	 * Can be negative: after a swap it starts at minus the transition time, so the fade does not
	 * eat into the next display period.
	 */
	private long elapsedMillis = 0;

	public SlideshowAdView(Activity activity, AdType type, Ad config,
                         OverlayFactory.OverlayListener listener) {
      super(activity, type, config, listener);
      this.tickers = new ArrayList<>();

      if(config.hasParam(ParamType.TRANSITION_TIME)) {
         this.transitionMillis = (long)config.getParam(ParamType.TRANSITION_TIME);
      }

      if(config.hasParam(ParamType.DISPLAY_TIME)) {
         this.displayMillis = (long)config.getParam(ParamType.DISPLAY_TIME);
      }

      // A negative param is clamped, e.g. a transition of -200 becomes 0, so the fade finishes at
      // once and the next display period starts right after the swap.
      if(this.transitionMillis < 0L) {
         this.transitionMillis = 0L;
      }

      if(this.displayMillis < 0L) {
         this.displayMillis = 0L;
      }

	}

	@Override
	public void attachTo(RelativeLayout container) {
		super.attachTo(container);

		// Runs before the view adds itself to tickers, so a dismiss timer created here is ticked
		// ahead of the slideshow on each loop.
		this.requestSlot(Ad.SlotType.IMAGE);

		this.slides = new ArrayList<>();
		int width = this.getAdWidth();
		int height = this.getAdHeight();
		// One params object is shared by every slide, so all slides are the same ad size and
		// stacked at the centre of the container.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		// center in parent
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

      for (AssetSlot slot : slotOrder) {
         if(this.adConfig.hasAsset(slot)) {
            AudioToggleButton image = this.createImageView(width, height, params);
            image.setOnClickListener(this.clickListener);
            // Every slide starts transparent and GONE; only the first is made visible below, so
            // the others appear only through swapSlides.
            ViewAlphaUtils.setAlpha(image, 0.0F);
            image.setVisibility(View.GONE);
            this.loadImage(slot, image);
            this.slides.add(image);
            container.addView(image);
         }
      }

      this.lastFrameTime = -1L;
      // With no image assets currentIndex stays -1, and tick never swaps because it requires a
      // non-empty list.
      if(this.slides.size() > 0) {
         this.currentIndex = 0;
         View frame = this.slides.get(this.currentIndex);
         frame.setVisibility(View.VISIBLE);
         ViewAlphaUtils.setAlpha(frame, 1.0F);
      }

      this.tickers.add(this);
   }

	/**
	 * Both fades run at the same time for transitionMillis. The outgoing view is set GONE only
	 * when its fade ends, and the incoming one is made VISIBLE when its fade starts, so each view
	 * is both visible and opaque only while it is current.
	 */
	private void swapSlides(int fromIndex, int toIndex) {
		final View outgoing = this.slides.get(fromIndex);

		final View incoming = this.slides.get(toIndex);

		ViewAnimator viewAnimator = ViewAnimator.animate(outgoing).alpha(0.0f).setDuration(this.transitionMillis);

		Animation2.AnimationListener animatorListener;

		animatorListener = new Animation2.AnimationListener() {
			public void onAnimationStart(Animation2 animator) {
			}

			public void onAnimationEnd(Animation2 animator) {
				outgoing.setVisibility(View.GONE);
			}

			public void onAnimationCancel(Animation2 animator) {
			}

			public void onAnimationRepeat(Animation2 animator) {
			}
		};

		viewAnimator.setListener(animatorListener).start();

		viewAnimator = ViewAnimator.animate(incoming).alpha(1.0f).setDuration(this.transitionMillis);

		animatorListener = new Animation2.AnimationListener() {
			public void onAnimationStart(Animation2 animator) {
				incoming.setVisibility(View.VISIBLE);
			}

			public void onAnimationEnd(Animation2 animator) {
			}

			public void onAnimationCancel(Animation2 animator) {
			}

			public void onAnimationRepeat(Animation2 animator) {
			}
		};

		viewAnimator.setListener(animatorListener).start();
	}

	@Override
	public void tick(int frame) {
		long now = System.currentTimeMillis();
		if (this.lastFrameTime == -1) {
			this.lastFrameTime = now;
			return;
		}

		this.elapsedMillis += now - this.lastFrameTime;
		this.lastFrameTime = now;
		if (this.elapsedMillis > this.displayMillis && this.slides.size() > 0) {
			int lastIndex = this.currentIndex;
			this.currentIndex = (this.currentIndex + 1) % this.slides.size();
			this.swapSlides(lastIndex, this.currentIndex);
			this.elapsedMillis = -this.transitionMillis;
		}
	}

	@Override
	public void pause() {
	}

	/**
	 * Reposts itself every 100 ms until the handler is null, so release ends the loop at its next
	 * run, while stop removes the pending post directly.
	 */
	private Runnable tickRunnable = new Runnable() {
      @Override
      public void run() {
         if(SlideshowAdView.this.handler != null) {
            for (TickListener tickListener : SlideshowAdView.this.tickers) {
               tickListener.tick(0);
            }

            SlideshowAdView.this.handler.postDelayed(SlideshowAdView.this.tickRunnable, 100L);
         }

      }
   };

	@Override
	public boolean start() {
      if(!super.start()) {
         return false;
      } else {
         this.lastFrameTime = -1L;
         this.elapsedMillis = 0L;
         if (this.handler != null) {
            this.tick(0);
            this.handler.removeCallbacks(this.tickRunnable);
            this.handler.postDelayed(this.tickRunnable, 100L);
         }

         return true;
      }
   }

   @Override
   public boolean stop() {
      if(!super.stop()) {
         return false;
      } else {
         if (this.handler != null) {
            this.handler.removeCallbacks(this.tickRunnable);

            for (TickListener tickListener : this.tickers) {
               tickListener.pause();
            }
         }

         return true;
      }
   }

   @Override
   public void reset() {
   }

   @Override
   public void finish() {
   }

   @Override
   public int getWidth() {
      return this.getAdWidth();
   }

   @Override
   public int getHeight() {
      return this.getAdHeight();
   }
}
