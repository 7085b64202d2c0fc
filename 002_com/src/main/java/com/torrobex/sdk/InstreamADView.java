package com.torrobex.sdk;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elderix.sdk.StreamAdView;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.creative.CreativeType;

/**
 * The list row of one stream ad: a container the ad's card is laid out in, driven through a
 * StreamAdView. Its key is the stream helper's key and its position the row it was placed at.
 */
public class InstreamADView extends RelativeLayout {
	private StreamAdView adView = null;
	private Ad profile = null;

	public InstreamADView(final Activity activity) {
		super(activity);
		adView = new StreamAdView(activity, this);
	}

	/**
	 * place, placement, helper key, campaign, slot data, width and background, in StreamAdView.start order.
	 */
	public void initProperties(final int place, final String placement, final String key, final Ad profile,
			final StreamHelper.TransientProperties properties, final int width, final boolean hasBackground) {
		this.profile = profile;
		adView.start(place, placement, key, profile, properties, width, hasBackground);
	}

	public void touch() {
		adView.resetStartTime();
	}

	public long getLeastUsedTime() {
		return adView.getStartTime();
	}

	public String getKey() {
		return adView.getKey();
	}

	public int getADID() {
		return adView.getAdId();
	}

	public boolean isMatchPageKey(final String key, final int position) {
		return adView.isAt(key, position);
	}

	public boolean isVisible(final String key, final int first, final int last) {
		return adView.isWithin(key, first, last);
	}

	public boolean hasVideoContent() {
		return profile != null && CreativeType.isVideo(profile.getCreativeType());
	}

	public void start() {
		adView.resumeAd();
	}

	public void stop() {
		adView.pauseAd();
	}

	public void reset() {
		adView.rewindAd();
	}

	public void onShow() {
		adView.showAd();
	}

	public void onHide() {
		adView.hideAd();
	}

	public void destroy() {
		adView.release();
	}
}
