/*
 * Slideshow card that shows up to three image assets in turn with cross fades. markSized builds a
 * white placeholder (id 100), the shadow frame and one invisible ImageView per present slot, then
 * shows the first. show resets the timing and starts a ticker that reposts itself on the handler
 * every 100 ms. Each tick calls advance, which adds up elapsed time and starts a cross fade to the
 * next image once displayTime is passed. hide removes the pending ticker.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.anim.Animation2;
import com.elderix.anim.ViewAlphaUtils;
import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.store.ScreenInfo;
import com.elderix.sdk.ad.card.CardFactory.CardListener;

import java.util.ArrayList;

public class SlideshowCard extends BorderedCard {
	public static class SlideshowCardFactory implements CardFactory {
		@Override
		public AdCard create(Context context, AdFormat adType, Ad ad, CardListener listener) {
			return new SlideshowCard(context, adType, ad, listener);
		}
	}
	
	protected int currentIndex = -1;
	
	protected long lastTime = -1;
	protected long elapsed = 0;

	/**
	 * Defaults in milliseconds; the constructor replaces them from ad params and clamps negatives
	 * to 0.
	 */
	protected long displayTime = 3000;
	protected long transitionTime = 500;
	
	protected View currentView = null;
	
	private final static AssetSlot[] imageTypes = new AssetSlot[]{
		AssetSlot.IMAGE1, AssetSlot.IMAGE2, AssetSlot.IMAGE3
	};

	public SlideshowCard(Context context, AdFormat adType, Ad ad, CardListener listener) {
		super(context, adType, ad, listener);
		
		if (ad.hasParam(ParamType.TRANSITION_TIME)) transitionTime = (long) ad.getParam(ParamType.TRANSITION_TIME);
		if (ad.hasParam(ParamType.DISPLAY_TIME))    displayTime    = (long) ad.getParam(ParamType.DISPLAY_TIME);
		if (transitionTime < 0) transitionTime = 0;
		if (displayTime < 0)    displayTime    = 0;
	}
	
	/* layout */
	
	protected RelativeLayout.LayoutParams createImageParams() {
		int height = this.calcImageHeight(AssetSlot.IMAGE1);

		RelativeLayout.LayoutParams params	= new RelativeLayout.LayoutParams(this.cardWidth, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin = this.borderSize + ( this.borderEnabled ? this.screenInfo.getSize(ScreenInfo.AdSizeKey.CARD_T_BTM_PD) : 0);

		return params;
	}
	
	// layout
	@Override
	public void markSized(int width) {
		super.markSized(width);
		// Must follow super.markSized, which creates body and sets cardWidth and borderSize.
		this.buildImages(this.body);
	}
	
	// View
	private void buildImages(RelativeLayout relativeLayout) {
		// params
		RelativeLayout.LayoutParams imageLP = this.createImageParams();
		
		// add white background image
		this.currentView = new View(this.context);
		// Gets id 100 and is added before addShadows, whose layout rules anchor to that id.
		this.currentView.setLayoutParams(imageLP);
		this.currentView.setBackgroundColor(Color.WHITE);
		this.currentView.setId(100);
		relativeLayout.addView(this.currentView);
		
		this.addShadows(relativeLayout);
		
		// add images
		this.imageViews = new ArrayList<View>();
		// Missing slots are skipped, so imageViews may hold fewer than three entries, and indexes
		// follow the list, not the slot numbers.
		for (AssetSlot imageType : imageTypes) {
			if (!this.ad.hasAsset(imageType))	continue;
			ImageView image = new ImageView(this.context);
			
			image.setScaleType(ImageView.ScaleType.FIT_START);
			image.setLayoutParams(imageLP);
			image.setOnClickListener(this.clickListener);
			
			ViewAlphaUtils.setAlpha(image, 0.0f);
			image.setVisibility(View.INVISIBLE);

			this.loadImage(imageType, image);
			
			this.imageViews.add(image);
			relativeLayout.addView(image);
		}

		// show 1st image
		this.lastTime = -1;
		// With no images, currentIndex stays -1.
		if (imageViews.size() > 0) {
			currentIndex = 0;
			View view = imageViews.get(currentIndex);
			view.setVisibility(View.VISIBLE);
			ViewAlphaUtils.setAlpha(view, 1.0f);
		}
	}
	
	
	/**
	 * Also stores imageHeight. Example: cardWidth 1000 and a 1280x720 image give 1000 / 1280 * 720
	 * = 562.5, truncated to 562. A 0x0 asset returns 0 and leaves imageHeight unchanged.
	 */
	@Override
	public int getDefaultImageHeight() {
		int width = 0;
		int height = 0;

		ImageAsset asset = (ImageAsset) this.ad.getAsset(AssetSlot.IMAGE1);
		width = asset.getWidth();
		height = asset.getHeight();

		if (width == 0 && height == 0) return 0;
		
		imageHeight = (int) ((float) this.cardWidth / width * height);
		
		return imageHeight;
	}
	
	/* animation */
	
	private void crossFade(int out, int in) {
		final View fromView = imageViews.get(out);
		final View toView = imageViews.get(in);
		
		ViewAnimator.animate(fromView)
		.alpha(0.0f)
		.setDuration(transitionTime)
		.setListener(new Animation2.AnimationListener() {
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
		})
		.start();
		
		ViewAnimator.animate(toView)
		.alpha(1.0f)
		.setDuration(transitionTime)
		.setListener(new Animation2.AnimationListener() {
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
		})
		.start();
	}
	
	/* Ticker */
	
	protected boolean advance(long time) {
		if (this.lastTime == -1) {
			this.lastTime = time;
			return true;
		}
		
		this.elapsed += time - this.lastTime;
		this.lastTime = time;
		
		if (this.elapsed > this.displayTime) {
			int lastIndex = this.currentIndex;
			this.currentIndex = (this.currentIndex + 1) % this.imageViews.size();
			
			this.crossFade(lastIndex, this.currentIndex);
			
			this.elapsed = -this.transitionTime;
		}
		
		return true;			
	}
	
	/**
	 * An exception skips the repost, which ends the tick chain until show posts it again.
	 */
	private Runnable ticker = new Runnable() {		
		@Override
		public void run() {
			try {
				if (SlideshowCard.this.advance(System.currentTimeMillis()) && SlideshowCard.this.handler != null) {
					SlideshowCard.this.handler.postDelayed(SlideshowCard.this.ticker, 100);
				}
			} catch (Exception e) { }
		}
	};
	
	/* show/hide */
	
	@Override
	public boolean show() {
		// super.show returns false when already shown, so repeated show calls do not start a
		// second ticker.
		if (!super.show()) return false;
		
		this.lastTime = -1;
		this.elapsed = 0;
		
		if (this.advance( System.currentTimeMillis()) && this.handler!=null) {
			// Removing first leaves at most one pending ticker.
			this.handler.removeCallbacks(this.ticker);
			this.handler.postDelayed(this.ticker, 100);
		}
		
		return true;
	}
	
	@Override
	public boolean hide() {
		// Stops ticking only when super.hide reports a real change.
		if (!super.hide()) return false;
		
		if (handler!=null){
			this.handler.removeCallbacks(this.ticker);
		}
		
		return true;
	}
}
