/*
 * Builds a video card that takes its width from the size provider and places an audio equalizer at
 * the top left, a countdown at the bottom left and the inherited engage area. It adds a tag image
 * and a sliding text label only when AdManager2 returns a non-empty prefetch hint. buildLayout
 * does not call the parent's version and assembles every view itself. Each container view that has
 * a ticker role goes into tickers, followed by the countdown and progress tickers made from the
 * ad.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.card.CardDisplay.DisplayMode;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.ad.view.audio.AudioEqualizerView;
import com.elderix.sdk.ad.view.audio.AudioEqualizerView.AudioEqualizerConfig;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ui.CountdownTicker;
import com.elderix.sdk.ui.ProgressTicker;
import com.elderix.sdk.card.view.OverlayFactory.OverlayListener;
import com.elderix.sdk.overlay.text.AutoSlideTextView;
import com.elderix.sdk.overlay.text.CountdownTextView;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.util.ImageLoader;
import com.elderix.sdk.util.StringUtils;
import com.elderix.anim.ViewAlphaUtils;

/**
 * This card shows the sound indicator over its video. It has its own poster width and an
 * optional marquee label with a wifi tag.
 */
public class MarqueeVideoCard extends EngageAreaCard {

	// ////////////////////////////////////////////////////////
	//
	// Factory
	//
	// ////////////////////////////////////////////////////////
	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity activity, AdType type,
				Ad adConfig, OverlayListener listener) {
			return new MarqueeVideoCard(activity, type, adConfig, listener);
		}

	}

	private AutoSlideTextView marqueeTag = null;

	// ////////////////////////////////////////////////////////
	//
	// APIs
	//
	// ////////////////////////////////////////////////////////
	public MarqueeVideoCard(Activity activity, AdType type, Ad adConfig,
                            OverlayListener listener) {
		super(activity, type, adConfig, listener);

		// Replaces the width left by the base constructor with CARD_POSTER_BD_W, then recomputes
		// totalHeight, since EngageAreaCard.computeHeight scales the video by width.
		width = sizeProvider.getSize(AdSizeKey.CARD_POSTER_BD_W);
		computeHeight();
	}

	@Override
	protected AudioEqualizerView createAudioWaveView() {
		// Width wraps content, height is the configured wave height, and top and left margins both
		// come from the audio side margin.
		AudioEqualizerConfig config = createAudioConfig();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				config.getWaveHeight());
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = config.getWaveMarginTop();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.leftMargin = config.getWaveMarginLeft();
		AudioEqualizerView mainView = AudioEqualizerView.create(activity,
				config, params, DisplayMode.NORMAL);
		// Taps on the equalizer go to soundToggleListener, not to the card's clickListener.
		mainView.setOnClickListener(soundToggleListener);
		return mainView;
	}

	private int getCountdownMargin() {
		return sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN);
	}

	@Override
	protected CountdownTextView createCountdownView() {
		// The box height and the text size passed below both use COUNTDOWN_TEXT_SIZE.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_WIDTH),
				sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// The same side margin is used for left and bottom, so the countdown is inset equally from
		// both edges.
		params.leftMargin = getCountdownMargin();
		params.bottomMargin = getCountdownMargin();

		// Starts from the video asset's duration; the cast expects the VIDEO slot to hold a
		// VideoAsset, as computeHeight does.
		CountdownTextView textView = new CountdownTextView(activity,
				((VideoAsset)adConfig.getAsset(AssetSlot.VIDEO)).getDuration(),
				sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE));
		textView.setLayoutParams(params);
		return textView;
	}

	@Override
	protected int heightWithPadding() {
		// Sets the inherited bottomMargin to 0 as a side effect and returns totalHeight with no
		// padding added, so later reads of bottomMargin see 0.
		this.bottomMargin = 0;
		return totalHeight;
	}

	/**
	 * This does not call super.buildLayout, so it builds the container, cover and tickers
	 * itself. computeHeight runs first because the layout params below use the scaled width and
	 * height.
	 */
	@Override
	protected void buildLayout(RelativeLayout parent) {
		computeHeight();
		coverView = createCoverView();
		container = createContainer(videoSurface);

		// Added to the container first, so views added after it draw over it.
		countdownView = createCountdownView();
		container.addView(countdownView);
		tickers.add(countdownView);

		// create audio wave view
		mainView = createAudioWaveView();
		// createMarquee passes id 5000 to createWifiTag, which places the tag RIGHT_OF this view,
		// so the id must be set before createMarquee runs.
		mainView.setId(5000);
		container.addView(mainView);
		tickers.add(mainView);

		// Added after the equalizer, so where the two overlap the engage area draws on top and
		// gets the touch.
		engageAreaView = createEngageArea();
		if (engageAreaView != null) {
			engageAreaView.setOnClickListener(clickListener);
			container.addView(engageAreaView);
		}

		// Must follow the creation of mainView, which the label lists as a fade view; when there
		// is no hint it returns early, leaving marqueeTag null, which the checks below handle.
		createMarquee();

		if (wifiTag != null) {
			container.addView(wifiTag);
			tickers.add(wifiTag);
		}

		if (marqueeTag != null) {
			container.addView(marqueeTag);
			tickers.add(marqueeTag);
		}

		ImageLoader.addViews(parent, new View[] { container, coverView });

		// Both tickers are built from the ad and the overlay listener and registered after all
		// views.
		countdownTicker = CountdownTicker.create(adConfig, listener);
		tickers.add(countdownTicker);

		progressTicker = ProgressTicker.create(adConfig, listener);
		tickers.add(progressTicker);
	}

	private void createMarquee() {
		// With an empty hint nothing is created; otherwise the hint text becomes the label text.
		String trackingKey = AdManager2.getInstance(activity).getPrefetchHint();
		if (StringUtils.isEmpty(trackingKey)) {
			return;
		}

		int labelW = sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_WIDTH);
		int wifiW = sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TAG_WIDTH);
		int wifiH = sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TAG_HEIGHT);
		int wifiLeftM = sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_LEFT);
		int wifiTopM = sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_TOP);
		int txtSize = sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_SIZE);
		int padding = sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_PADDING);
		int paddingR = sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_PADDING_RIGHT);

		wifiTag = createWifiTag(wifiW, wifiH, wifiLeftM, wifiTopM, 5000);
		// wifiTag and mainView become the label's fadeViews.
		marqueeTag = createMarqueeLabel(trackingKey, new View[] { wifiTag, mainView }, labelW, txtSize, padding, paddingR);
	}

	protected AudioToggleButton createWifiTag(int width, int height, int marginLeft, int marginTop, int alignRight) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
	    params.leftMargin = marginLeft;
	    params.topMargin = marginTop;
	    // Placed to the right of the view whose id is alignRight, offset by the given left and top
	    // margins.
	    params.addRule(RelativeLayout.RIGHT_OF, alignRight);

		AudioToggleButton wifiTag = createImageView(width, height, params);
		wifiTag.setBackgroundDrawable(deviceInfo
				.getDrawable("wifi_tag.png"));

		// Starts at alpha 0, so the tag is invisible until its alpha is raised.
		ViewAlphaUtils.setAlpha(wifiTag, 0);

		return wifiTag;
	}

	protected AutoSlideTextView createMarqueeLabel(String text, View[] relatedViews, int width, int txtSize, int padding, int paddingR) {
		AutoSlideTextView label = new AutoSlideTextView(activity);
		label.fadeViews = relatedViews;
		label.setBackgroundDrawable(deviceInfo
				.getDrawable("bg_label.png"));
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setText(text);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
		label.setPadding(padding, padding, paddingR, padding);
		// The params carry no rules, so the label sits at the container's top left unless
		// positioned elsewhere.
		label.setLayoutParams(new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT));

		// Only a WRAP_CONTENT width forces a single line; with a fixed width the text can wrap.
		if (width == RelativeLayout.LayoutParams.WRAP_CONTENT) {
			label.setSingleLine(true);
		}

		return label;
	}

	/**
	 * Each getter reads the size provider on every call rather than once; top and left margins
	 * share AUDIO_SIDE_MARGIN, and the inner margin reuses the shadow size.
	 */
	protected AudioEqualizerConfig createAudioConfig() {
		return new AudioEqualizerConfig() {
			@Override
			public int getWaveHeight() {
				return sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_WAVE_HEIGHT);
			}

			@Override
			public int getWaveMarginLeft() {
				return sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN);
			}

			@Override
			public int getWaveMarginTop() {
				return sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN);
			}

			@Override
			public int getLongBarMinHeight() {
				return sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_MIN_HEIGHT);
			}

			@Override
			public int getLongBarMaxHeight() {
				return sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_MAX_HEIGHT);
			}

			@Override
			public int getLongBarWidth() {
				return sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_LONG_BAR_WIDTH);
			}

			@Override
			public int getLongBarShadowSize() {
				return sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE);
			}

			@Override
			public int getLongBarInnerMargin() {
				return sizeProvider.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE);
			}

			@Override
			public Drawable getShadowTopDrawable() {
				// Equalizer drawables are looked up by file name through deviceInfo each time they
				// are requested.
				return deviceInfo
						.getDrawable("splash_eq_shadow_top.png");
			}

			@Override
			public Drawable getShadowBottomDrawable() {
				return deviceInfo
						.getDrawable("splash_eq_shadow_bottom.png");
			}

			@Override
			public Drawable getOnDrawable() {
				return deviceInfo
						.getDrawable("splash_eq_on.png");
			}

			@Override
			public Drawable getOffDrawable() {
				return deviceInfo
						.getDrawable("splash_eq_off.png");
			}
		};
	}
}
