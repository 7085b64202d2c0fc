/*
 * Shows up to three image assets stacked in one RelativeLayout and cycles through them with
 * crossfades. attachTo builds the images, with only the first visible. start resets the timers and
 * schedules a task on the handler that calls advance every 100 ms; advance accumulates elapsed
 * time and calls crossfade once the display time is exceeded, and stop removes the task. A touch
 * on any image or on the layout shows the highlight view while pressed and forwards a click to the
 * layout's click listener. onStateChanged must run before attachTo for a list row's size to be
 * used.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.anim.Animation2;
import com.elderix.anim.Animation2.AnimationListener;
import com.elderix.anim.ViewAlphaUtils;
import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ui.card.touch.ClickRangeTouch;

import java.util.ArrayList;

public class SlideshowView extends AdView {
	
	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity context, AdType adType, Ad profile, OverlayFactory.OverlayListener overlayListener) {
			return new SlideshowView(context, adType, profile, overlayListener);
		}
	}
	
	/**
	 * Index into views of the image currently shown; stays -1 when attachTo found no image asset.
	 */
	protected int currentIndex = -1;
	/**
	 * Wall-clock time of the previous advance call; -1 makes the next call only record the time.
	 */
	protected long lastTime = -1;
	/**
	 * Milliseconds shown so far for the current image; set negative after a switch so the
	 * crossfade time is not counted.
	 */
	protected long accumulatedTime = 0;
	/**
	 * Defaults in milliseconds, replaced in the constructor by the DISPLAY_TIME and
	 * TRANSITION_TIME params when present.
	 */
	protected long displayTime = 3000;
	protected long transitionTime = 500;
	protected View firstView = null;
	protected ArrayList<View> views = null;
	private ClickRangeTouch clickRangeTouch = null;
	private View colorView = null;
	// The size a list row gave the card before any layout (onStateChanged).
	private int rowWidth = 0;
	private int rowHeight = 0;

	/**
	 * Slide order; a slot the ad has no asset for is skipped, so views can hold zero to three
	 * images.
	 */
	private static final AssetSlot[] IMAGE_DISPLAY_KEYS = new AssetSlot[] {
		AssetSlot.IMAGE1, AssetSlot.IMAGE2, AssetSlot.IMAGE3,
	};

	public SlideshowView(Activity context, AdType adType, Ad profile, OverlayFactory.OverlayListener overlayListener) {
		super(context, adType, profile, overlayListener);
		
		if ( adConfig.hasParam(ParamType.TRANSITION_TIME) ) {
			transitionTime = (long)adConfig.getParam(ParamType.TRANSITION_TIME);
		}
		
		if ( adConfig.hasParam(ParamType.DISPLAY_TIME) ) {
			displayTime = (long)adConfig.getParam(ParamType.DISPLAY_TIME);
		}
	}
	
	@Override
	public void attachTo(RelativeLayout layout) {
		super.attachTo(layout);
		int imageWidth = -1;
		int imageHeight = -1;
		
		// Scale the height to the image's aspect ratio when only the width is fixed
		if (layout.getLayoutParams() != null &&
			layout.getLayoutParams().width > 0 && layout.getLayoutParams().height < 0) {
			ImageAsset imageAsset = (ImageAsset)adConfig.getAsset(AssetSlot.IMAGE1);
			
			if (imageAsset != null) {
				int w = imageAsset.getWidth();
				int h = imageAsset.getHeight();
				
				imageWidth = layout.getLayoutParams().width;
				// Example: a fixed layout width of 600 with a 1200x800 image gives a height of
				// 600/1200*800 = 400; otherwise both stay -1, which RelativeLayout reads as
				// MATCH_PARENT.
				imageHeight = (int)((float)imageWidth/w*h);
			}
		}
		// One params object is shared by every image and the color view, so all get the same size.
		// That is the size a list row gave (onStateChanged), if any.
		RelativeLayout.LayoutParams imageParams = rowWidth > 0 ? new RelativeLayout.LayoutParams(rowWidth, rowHeight)
				: new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		
		int clickRange = sizeProvider.getSize(AdSizeKey.CLICK_RANGE);
		clickRangeTouch = new ClickRangeTouch(clickRange, new ClickRangeTouch.TouchCallbacks() {

			@Override
			public void onDown(View v) {
				showColorView();
			}

			@Override
			public void onUp(View v) {
				hideColorView();
			}
			
			@Override
			public void onCancel(View v) {
				hideColorView();
			}

			@Override
			public void onMove(View v) {
			}

			@Override
			public void onClick(View v) {
				layout.performClick();
			}
		});
		
		views = new ArrayList<View>();
		
		for ( AssetSlot slot: IMAGE_DISPLAY_KEYS) {
			
			if ( !adConfig.hasAsset(slot) )
				continue;

			ImageView newImage = new ImageView(activity);
			
			// FIT_START keeps each image's aspect ratio and pins it to the top-left, so images of
			// different sizes line up in the shared box.
			newImage.setScaleType(ImageView.ScaleType.FIT_START);
			newImage.setLayoutParams(imageParams);
			
			// Every image starts transparent and invisible so crossfade can fade it in; only the
			// first is revealed at the end of attachTo.
			ViewAlphaUtils.setAlpha(newImage, 0.0f);
			newImage.setVisibility(View.INVISIBLE);
			
			this.loadImage(slot, newImage);
			
			newImage.setOnTouchListener(clickRangeTouch);
			
			views.add(newImage);
			
			layout.addView(newImage);
		}
		
		if (highlightColor != -1) {
			colorView = new View(activity);
			colorView.setLayoutParams(imageParams);
			colorView.setBackgroundColor(highlightColor);
			colorView.setVisibility(View.GONE);
			layout.addView(colorView);
		}
		
		layout.setOnTouchListener(clickRangeTouch);
		layout.setOnClickListener(clickListener);
		
		lastTime = -1;
		
		if ( views.size() > 0 ) {
			this.currentIndex = 0;
			View firstView = views.get(currentIndex);
			firstView.setVisibility(View.VISIBLE);
			ViewAlphaUtils.setAlpha(firstView, 1.0f);
		}
	}
	
	private void showColorView() {
		if (colorView != null) {
			colorView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideColorView() {
		if (colorView != null) {
			colorView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void release() {
		super.release();
		if (clickRangeTouch != null) {
			clickRangeTouch.release();
			clickRangeTouch = null;
		}
	}
	
	/**
	 * Both animations run at once over transitionTime: the outgoing view fades to 0 and is hidden
	 * at the end, and the incoming one is made visible as it starts fading to 1.
	 */
	private void crossfade(int fromIndex, int toIndex) {
		final View fromView = views.get(fromIndex);
		final View toView = views.get(toIndex);
		
		ViewAnimator.animate(fromView)
				 	.alpha(0.0f)
				 	.setDuration(transitionTime)
				 	.setListener(new AnimationListener(){

						@Override
						public void onAnimationStart(Animation2 animation) {
						}

						@Override
						public void onAnimationEnd(Animation2 animation) {
							fromView.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationCancel(Animation2 animation) {
						}

						@Override
						public void onAnimationRepeat(Animation2 animation) {
						}
				 	}).start();
				 	
		ViewAnimator.animate(toView)
			 	.alpha(1.0f)
			 	.setDuration(transitionTime)
			 	.setListener(new AnimationListener(){

					@Override
					public void onAnimationStart(Animation2 animation) {
						toView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation2 animation) {
					}

					@Override
					public void onAnimationCancel(Animation2 animation) {
					}

					@Override
					public void onAnimationRepeat(Animation2 animation) {
					}
			 	}).start();
	}
	
	/**
	 * Always returns true, so the polling task keeps rescheduling until stop removes it. Without
	 * an image nothing switches. With display 3000 and transition 500, the first switch comes
	 * after 3000 ms, then one every 3500 ms.
	 */
	protected boolean advance(long systemTime) {
		
		if ( lastTime == -1 ) {
			lastTime = systemTime;
			return true;
		}
		
		accumulatedTime += systemTime - lastTime;
		lastTime = systemTime;
		
		// The comparison is strict and checked only on each 100 ms poll, so the switch comes on
		// the first poll past displayTime, usually a little after 3000 ms for the default.
		if ( accumulatedTime > displayTime && views.size() > 0 ) {
			int lastIndex = currentIndex;
			// Wraps around: with three images the order is 0, 1, 2, 0.
			currentIndex = (currentIndex + 1)%views.size();
			crossfade(lastIndex, currentIndex);
			// Start the next display period after the transition has finished
			accumulatedTime = -transitionTime;
		}
		
		return true;
	}
	
	/**
	 * Reposts itself every 100 ms while advance returns true and the handler exists; stop removes
	 * it, and start removes any pending run before reposting so two chains never poll at once.
	 */
	private Runnable advanceTask = new Runnable () {
		
		@Override
		public void run() {
			if ( advance( System.currentTimeMillis() ) ) {
				if ( handler != null )
					handler.postDelayed(advanceTask, 100);
			}
		}
	};
	
	@Override
	public boolean start() {
		
		if ( !super.start() )
			return false;
		
		// Each start begins a fresh display period, so the current image gets the full displayTime
		// again.
		lastTime = -1;
		accumulatedTime = 0;
		
		if ( advance( System.currentTimeMillis() ) ) {
			
			if ( handler != null ) {
				handler.removeCallbacks(advanceTask);
				handler.postDelayed(advanceTask, 100);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean stop() {
		
		if ( !super.stop() )
			return false;
		
		if ( handler != null ) {
			handler.removeCallbacks(advanceTask);
		}
		
		return true;
	}
	
	// A list row sizes the card at its width before any layout; the images keep IMAGE1's aspect
	// ratio.
	@Override
	public void onStateChanged(int width, boolean hasBackground) {
		ImageAsset imageAsset = (ImageAsset)adConfig.getAsset(AssetSlot.IMAGE1);
		if (width > 0 && imageAsset != null) {
			// Only stored; attachTo reads it, so a call after attachTo does not resize the images
			// already built. Example: width 300 with a 1200x800 image gives rowHeight 200.
			rowWidth = width;
			rowHeight = (int)((float)width/imageAsset.getWidth()*imageAsset.getHeight());
		}
	}

	@Override
	public int getWidth() {
		// Size of the shared image params: the row size (0 if none) with no images, -1 when the
		// layout width was not fixed.
		if ( views == null || views.size() == 0 ||
			 views.get(0).getLayoutParams() == null )
			return rowWidth;
		return views.get(0).getLayoutParams().width;
	}
	
	@Override
	public int getHeight() {
		if ( views == null || views.size() == 0 ||
			 views.get(0).getLayoutParams() == null )
			return rowHeight;
		return views.get(0).getLayoutParams().height;
	}
}
