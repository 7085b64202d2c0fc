/*
 * Lays out a feed video card with an end card image at the bottom, under the cover, and can grow
 * the card to reveal it. computeHeight scales the cover and end card heights by width over cover
 * width and keeps the scaled end card height in the inherited height field. buildLayout creates
 * the end card image at that size, visible or gone according to endCardShown. startAnimation
 * reveals the image when it is not shown yet, hides the skip view, and grows the ad layout's
 * height with ExpandAnimation.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.card.view.OverlayFactory.OverlayListener;
import com.elderix.sdk.util.ImageLoader;

public class FeedEndCard extends FeedVideoCardBase {

	// ////////////////////////////////////////////////////////
	//
	// APIs
	//
	// ////////////////////////////////////////////////////////
	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity activity, AdType type,
				Ad adConfig, OverlayListener listener) {
			return new FeedEndCard(activity, type, adConfig, listener);
		}

	}

	@Override
	public int computeHeight() {

		ImageAsset coverImage = (ImageAsset) adConfig
				.getAsset(AssetSlot.COVER);
		ImageAsset endcardImage = (ImageAsset) adConfig
				.getAsset(AssetSlot.ENDCARD1);
		int endcardHeight = endcardImage.getHeight();

		int coverWidth = coverImage.getWidth();
		int coverHeight = coverImage.getHeight();
		// Both dimensions zero returns 0 before height or totalHeight is assigned.
		if (coverWidth == 0 && coverHeight == 0)
			return 0;

		// Example: width 720, a 1280x720 cover and an end card 400 high give f = 0.5625, cover
		// 405, height 225, and totalHeight 630 when the end card is shown or 405 when not.
		float f = ((float) width) / coverWidth;
		int totalCoverHeight = (int) (f * coverHeight);

		// Always set, even when the end card is hidden, because createEndCardParams and
		// ExpandAnimation read it.
		height = (int) (f * endcardHeight);

		totalHeight = totalCoverHeight + (endCardShown ? height : 0);

		return totalHeight;
	}

	@Override
	protected int getBottomPadding() {
		// The same CARD_T_BTM_PD size is used by ExpandAnimation when hasBottomPadding is set.
		return sizeProvider.getSize(AdSizeKey.CARD_T_BTM_PD);
	}

	/**
	 * Private, so instances are made only from within this class, in practice through Factory.
	 */
	private FeedEndCard(Activity activity, AdType type, Ad adConfig,
			OverlayListener listener) {
		super(activity, type, adConfig, listener);
	}

	private RelativeLayout.LayoutParams createEndCardParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		// Anchored to the parent bottom with the inherited bottomMargin, so the image stays at the
		// bottom edge while the layout height changes.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.bottomMargin = bottomMargin;

		return params;
	}

	@Override
	protected void buildLayout(RelativeLayout parent) {
		super.buildLayout(parent);

		endCardImage = new ImageView(activity);
		endCardImage.setLayoutParams(createEndCardParams());
		endCardImage.setOnClickListener(clickListener);
		endCardImage.setScaleType(ImageView.ScaleType.FIT_XY);

		if (endCardShown) {
			endCardImage.setVisibility(View.VISIBLE);
		} else {
			endCardImage.setVisibility(View.GONE);
		}

		loadImage(AssetSlot.ENDCARD1, endCardImage);

		container.addView(mainView);
		this.prepareLayout();

		ImageLoader.addViews(parent, new View[] { endCardImage, container,
				coverView });

		addTickers(parent);
	}

	@Override
	protected void startAnimation() {
		// Returns at once when the end card was shown from the start, so the expand only starts
		// from the collapsed state.
		if (endCardShown) {
			return;
		}

		endCardImage.setVisibility(View.VISIBLE);
		if (skipView != null) {
			skipView.setVisibility(View.GONE);
		}
		onVisibilityChanged(true);

		this.prepareStart();
		// The animation rewrites adLayout's height params on every frame; setDuration takes
		// milliseconds, so this runs for one second.
		ExpandAnimation animation = new ExpandAnimation(adLayout, 1000);
		adLayout.startAnimation(animation);
	}

	private ImageView endCardImage = null;

	public class ExpandAnimation extends Animation {
		public ExpandAnimation(RelativeLayout layout, int duration) {
			setDuration(duration);

			target = layout;

			// Heights and padding are read once here, so changes to height, bottomMargin or
			// padding made after construction do not reach a running animation.
			int coverHeight = getComponentHeight(AssetSlot.COVER);
			int padding = (hasBottomPadding) ? sizeProvider
					.getSize(AdSizeKey.CARD_T_BTM_PD) : 0;

			// For example, cover 202, height 150, padding 10 and bottomMargin 5 give an expanded
			// height of 387, a collapsed height of 232 and a range of 155.
			this.expandedHeight = coverHeight + height + padding * 2 + bottomMargin;
			this.collapsedHeight = coverHeight + padding * 2 + bottomMargin * 2;
			this.heightRange = expandedHeight - collapsedHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// The height is set to collapsedHeight plus a share of the range, moving from
			// collapsedHeight toward expandedHeight, which the frame at t = 1 reaches.
			if (interpolatedTime <= 1.0f) {
				int newHeight = (int) (heightRange * interpolatedTime);
				target.getLayoutParams().height = collapsedHeight + newHeight;

				// requestLayout applies the new height param and invalidate redraws the layout for
				// this frame.
				target.requestLayout();
				target.invalidate();
			}
		}

		private int heightRange = 0;
		private int expandedHeight = 0;
		private int collapsedHeight = 0;
		private RelativeLayout target;
	}
}
