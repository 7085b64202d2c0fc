/*
 * A slide banner that takes its size from the screen size table, with tablet dimensions for tablet
 * creatives and the content width and height otherwise, and that adds a skip button once attached.
 * The nested Factory builds it from the same four arguments as the constructor.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.model.AdType;

public class ContentSkipView extends SlideBanner {
	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity context, AdType adType, Ad profile, OverlayFactory.OverlayListener overlayListener) {
			return new ContentSkipView(context, adType, profile, overlayListener);
		}
	}

	public ContentSkipView(Activity context, AdType adType, Ad profile, OverlayFactory.OverlayListener overlayListener) {
		super(context, adType, profile, overlayListener);
	}
	
	@Override
	protected int getAdWidth() {
		return CreativeType.isTablet(adConfig.getCreativeType()) ? sizeProvider.getTabletWidth(): sizeProvider.getSize(AdSizeKey.CONTENT_WIDTH);
	}
	
	@Override
	protected int getAdHeight() {
		return CreativeType.isTablet(adConfig.getCreativeType()) ? sizeProvider.getTabletHeight(): sizeProvider.getSize(AdSizeKey.CONTENT_HEIGHT);
	}
	
	@Override
	public void attachTo(RelativeLayout layout) {
		// The base views are added first, so the skip button, added last, is drawn above them in
		// the RelativeLayout.
		super.attachTo(layout);
		
		backButton = createButton(sizeProvider.getSize(AdSizeKey.G_SKIP_WIDTH),
								  sizeProvider.getSize(AdSizeKey.G_SKIP_HEIGHT),
								  "btn_skip_nm.png", "btn_skip_at.png");
		
		layout.addView(backButton);
	}
}
