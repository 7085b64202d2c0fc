/*
 * Lays out a feed video card with a custom image placed below the video. computeHeight scales the
 * video height and the custom asset's height by the card width over the video width and sums them,
 * keeping the scaled custom height in a field. buildLayout creates the image view from that stored
 * height, then hands the container, cover and image to the parent before adding the tickers.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.card.view.OverlayFactory.OverlayListener;
import com.elderix.sdk.util.ImageLoader;

public class FeedCustomCard extends FeedVideoCardBase {
	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity activity,
				AdType type,
				Ad
				adConfig,
				OverlayListener listener) {
			return new FeedCustomCard(activity, type, adConfig, listener);
		}

	}

	private int customCardHeight = 0;

	public FeedCustomCard(Activity activity, AdType type, Ad adConfig, OverlayListener listener) {
		super(activity, type, adConfig, listener);
	}

	@Override
	public int computeHeight() {

		
		// Starts as the unscaled component height and is rescaled below; on the early return it
		// keeps the unscaled value.
		customCardHeight = this.getComponentHeight(AssetSlot.CUSTOMCARD);

		VideoAsset videoAd = (VideoAsset) adConfig
				.getAsset(AssetSlot.VIDEO);
		int videoWidth = videoAd.getWidth();
		int videoHeight = videoAd.getHeight();
		if (videoWidth == 0 && videoHeight == 0)
			return 0;

		float f = ((float) width) / videoWidth;

		// Example: width 720, a 1280x720 video and a custom height of 200 give f = 0.5625,
		// customCardHeight 112 and totalHeight 405 + 112 = 517.
		customCardHeight = (int) (f * customCardHeight);

		
		totalHeight = (int) (f * videoHeight)
				+ customCardHeight;
		return totalHeight;
	}

	/**
	 * Reads customCardHeight, so it depends on computeHeight having run first; the image goes
	 * below the view with id 100 and is centered horizontally.
	 */
	private RelativeLayout.LayoutParams buildLayoutParams() {
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
				customCardHeight);
		params.addRule(RelativeLayout.BELOW, 100);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		return params;
	}

	@Override
	protected void buildLayout(RelativeLayout parent) {
		super.buildLayout(parent);

		customImage = new ImageView(activity);
		customImage.setId(5000);
		customImage.setLayoutParams(buildLayoutParams());
		customImage.setOnClickListener(clickListener);
		loadImage(AssetSlot.CUSTOMCARD, customImage);

		container.addView(mainView);
		this.prepareLayout();

		ImageLoader.addViews(parent, new View[] { container, coverView,
				customImage });

		addTickers(parent);
	}

}
