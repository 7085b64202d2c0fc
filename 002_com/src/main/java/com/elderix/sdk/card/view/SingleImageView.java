package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ui.card.touch.ClickRangeTouch;

/**
 * Shows the IMAGE1 component and highlights it while pressed.
 */
public class SingleImageView extends AdView {

	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity context, AdType adType, Ad profile, OverlayFactory.OverlayListener overlayListener) {
			return new SingleImageView(context, adType, profile, overlayListener);
		}
	}

	private RelativeLayout.LayoutParams imageParams = null;
	private View colorView = null;
	private ClickRangeTouch clickRangeTouch = null;
	
	public SingleImageView(Activity context, AdType adType, Ad profile, OverlayFactory.OverlayListener overlayListener) {
		super(context, adType, profile, overlayListener);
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
				// Keeps the aspect ratio, e.g. width 600 with a 1200x800 image gives 400.
				// Otherwise both stay -1 (MATCH_PARENT).
				imageHeight = (int)((float)imageWidth/w*h);
			}
		}
		
		// Kept as a field because getWidth and getHeight report it. colorView shares it, so the
		// highlight covers the image exactly.
		// The size a list row gave (onStateChanged) stays.
		if (imageParams == null) {
			imageParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		}
		
		ImageView imageView = new ImageView(activity);
		
		imageView.setLayoutParams(imageParams);
		
		int clickRange = sizeProvider.getSize(AdSizeKey.CLICK_RANGE);
		// Press shows the highlight, release or cancel hides it, and a click is forwarded to the
		// layout.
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
		imageView.setOnTouchListener(clickRangeTouch);
		layout.setOnClickListener(clickListener);
		
		loadImage(AssetSlot.IMAGE1, imageView);
		
		layout.addView(imageView);
		
		// Added after the image so the highlight draws above it.
		if (highlightColor != -1) {
			colorView = new View(activity);
			colorView.setLayoutParams(imageParams);
			colorView.setBackgroundColor(highlightColor);
			colorView.setVisibility(View.GONE);
			layout.addView(colorView);
		}
	}
	
	// A list row sizes the card at its width before any layout; the image keeps its aspect ratio.
	@Override
	public void onStateChanged(int width, boolean hasBackground) {
		ImageAsset imageAsset = (ImageAsset)adConfig.getAsset(AssetSlot.IMAGE1);
		if (width > 0 && imageAsset != null) {
			imageParams = new RelativeLayout.LayoutParams(width,
					(int)((float)width/imageAsset.getWidth()*imageAsset.getHeight()));
		}
	}

	@Override
	public int getWidth() {
		// 0 before attachTo; -1 when the layout width was not fixed.
		// onStateChanged sets it as attachTo does.
		return (imageParams != null ? imageParams.width : 0);
	}
	
	@Override
	public int getHeight() {
		return (imageParams != null ? imageParams.height : 0);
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
}
