/*
 * Lays out a feed video card whose height follows the video's aspect ratio, with an optional
 * clickable area placed over the video from the ad's engage parameters. buildLayout runs the base
 * layout, puts the main view in the container and hands the container and cover to the parent. It
 * then adds the engage area view, when there is one, and the tickers. onShown and onHidden keep
 * that view's visibility in step with the card.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.param.EngageInfo;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.card.view.OverlayFactory.OverlayListener;
import com.elderix.sdk.util.ImageLoader;

public class EngageAreaCard extends FeedVideoCardBase {

	// ////////////////////////////////////////////////////////
	//
	// APIs
	//
	// ////////////////////////////////////////////////////////

	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity activity, AdType type,
				Ad adConfig, OverlayListener listener) {
			return new EngageAreaCard(activity, type, adConfig, listener);
		}

	}

	public EngageAreaCard(Activity activity, AdType type, Ad adConfig,
			OverlayListener listener) {
		super(activity, type, adConfig, listener);
	}

	@Override
	public int computeHeight() {

		VideoAsset videoAd = (VideoAsset) adConfig
				.getAsset(AssetSlot.VIDEO);
		int videoWidth = videoAd.getWidth();
		int videoHeight = videoAd.getHeight();
		// Returns 0 only when both sides are zero, before totalHeight is assigned, so totalHeight
		// keeps its earlier value in that case.
		if (videoWidth == 0 && videoHeight == 0)
			return 0;

		// Scales by the inherited width: width 720 and a 1280x720 video give f = 0.5625 and
		// totalHeight = 405.
		float f = ((float) width) / videoWidth;
		totalHeight = (int) (f * videoHeight);
		return totalHeight;
	}

	protected View createEngageArea() {
		// Returns null when the ad has no engage area param, and every caller checks for null
		// before using the result.
		if (adConfig.getEngageParams().has(ParamType.ENGAGE_AREA)) {
			engageArea = adConfig.getEngageParams().getEngageArea();

			// Engage coordinates are scaled by width over 720: with width 360, f = 0.5, so an area
			// of 200x100 at left 40, top 20 becomes 100x50 at 20, 10.
			float f = ((float) width) / 720;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (engageArea.getWidth() * f),
					(int) (engageArea.getHeight() * f));
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.leftMargin = (int) (engageArea.getLeft() * f);
			params.topMargin = (int) (engageArea.getTop() * f);

			View v = new View(activity);
			v.setLayoutParams(params);

			return v;
		}

		return null;
	}

	@Override
	protected void onShown() {
		super.onShown();

		// engageAreaView is null before buildLayout runs and when the ad has no engage area, so
		// the check must stay.
		if (engageAreaView != null)
			engageAreaView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onHidden() {
		super.onHidden();

		if(engageAreaView != null)
			engageAreaView.setVisibility(View.GONE);
	}

	@Override
	protected void buildLayout(RelativeLayout parent) {
		super.buildLayout(parent);

		container.addView(mainView);
		this.prepareLayout();

		ImageLoader.addViews(parent, new View[] { container, coverView });

		// Added to the container after the main view, so in the RelativeLayout it draws above it
		// and gets touches first; its clicks go to the card's shared clickListener.
		engageAreaView = createEngageArea();
		if (engageAreaView != null) {
			engageAreaView.setOnClickListener(clickListener);
			container.addView(engageAreaView);
		}

		addTickers(parent);

	}

	protected View engageAreaView = null;
	protected EngageInfo engageArea = null;
}
