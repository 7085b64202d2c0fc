/*
 * Slideshow card that takes its width from the poster size key and has no shadow frame. Its height
 * is the image height alone, with no border or padding.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.view.ViewGroup;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.store.ScreenInfo;
import com.elderix.sdk.ad.card.CardFactory.CardListener;

public class PosterCard extends SlideshowCard {
	public static class PosterCardFactory implements CardFactory {
		@Override
		public AdCard create(Context context, AdFormat adType, Ad ad, CardListener listener) {
			return new PosterCard(context, adType, ad, listener);
		}
	}
	
	public PosterCard(Context context, AdFormat adType, Ad ad, CardListener listener) {
		super(context, adType, ad, listener);
		
		// Runs after the superclass constructors, so this width replaces the bordered default
		// until markSized sets its own.
		this.cardWidth = this.screenInfo.getSize(ScreenInfo.AdSizeKey.CARD_POSTER_BD_W);
	}
	
	@Override
	protected void addShadows(ViewGroup relativeLayout) {
		return;
	}

	@Override
	protected int computeHeight() {
		// Forcing borderSize to 0 keeps later readers, such as the image top margin, from adding a
		// border offset.
		this.borderSize = 0;
		return this.imageHeight;
	}
}
