/*
 * A slide banner sized from the screen size table (tablet width and height for tablet creatives,
 * content width and height for the rest) that places a skip button over the banner after the base
 * attach. Its Factory creates instances for the overlay factory lookup.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.model.AdType;

public class FixedSkipView extends SlideBanner {
	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity context, AdType adType, Ad profile, OverlayFactory.OverlayListener overlayListener) {
			return new FixedSkipView(context, adType, profile, overlayListener);
		}
	}

	public FixedSkipView(Activity context, AdType adType, Ad profile, OverlayFactory.OverlayListener overlayListener) {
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
		// Must run before the button is added: RelativeLayout draws children in the order they
		// were added, so the button ends up on top.
		super.attachTo(layout);
		
		backButton = createButton(sizeProvider.getSize(AdSizeKey.G_SKIP_WIDTH),
								  sizeProvider.getSize(AdSizeKey.G_SKIP_HEIGHT),
								  "btn_skip_nm.png", "btn_skip_at.png");
		
		layout.addView(backButton);
	}
}
