package com.elderix.sdk.store;

import android.content.Context;
import android.util.DisplayMetrics;

import com.elderix.sdk.layout.screen.AspectRatio;

/**
 * The size table of the card views of both parts: every layout size is a key whose value is given
 * in pixels for a screen whose short side is 720 px, and is scaled to the real short side.
 * SCREEN_W and SCREEN_H are the screen itself.
 */
public class ScreenInfo {
	public enum AdSizeKey {
		SCREEN_W(0), SCREEN_H(0),

		// multi-offer (MO), single-offer (SO) and flip (FLIP) boards of the full-screen cards
		MO_BD_W(640), MO_BD_H(1040), MO_BD_SIDE_MG(40), MO_CLZ_BTN_SZ(64),
		MO_PAGE_IDX_H(40), MO_PAGE_IDX_ICON_SZ(16), MO_TITLE_H(96), MO_TITLE_MG_T(24),
		SO_BD_W(720), SO_BD_H(1280), SO_BD_SIDE_MG(0), FLIP_BD_W(720), FLIP_BD_H(1280),
		MO_VIDEO_APPCARD_BODY_HEIGHT(880), MO_VIDEO_APPCARD_CARD_HEIGHT(160),
		SO_VIDEO_APPCARD_BODY_HEIGHT(1120), SO_VIDEO_APPCARD_CARD_HEIGHT(160),
		FLIP_VIDEO_APPCARD_BODY_HEIGHT(1120), FLIP_VIDEO_APPCARD_CARD_HEIGHT(160),
		MO_VIDEO_CUSTOMCARD_BODY_HEIGHT(880), MO_VIDEO_CUSTOMCARD_CARD_HEIGHT(160),
		SO_VIDEO_CUSTOMCARD_BODY_HEIGHT(1120), SO_VIDEO_CUSTOMCARD_CARD_HEIGHT(160),
		FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT(1120), FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT(160),
		SPLASH_APPCARD_APPNAME_LEFT_MARGIN(32), SPLASH_APPCARD_TEXT_AREA_WIDTH(440),
		SPLASH_APPCARD_APPNAME_TEXT_SIZE(32), SPLASH_APPCARD_APPDESC_TEXT_SIZE(24),
		SP_V_COUNTDOWN_TX_W(96), SP_V_COUNTDOWN_TX_SZ(32), SP_V_COUNTDOWN_T_MG(88), SP_V_COUNTDOWN_R_MG(16),
		SP_REPLAY_SZ(128), SP_REPLAY_MG_T(480),

		// landscape content (1280 x 720) of the overlays and skip banners
		CONTENT_WIDTH(1280), CONTENT_HEIGHT(720), G_SKIP_WIDTH(144), G_SKIP_HEIGHT(64),
		G_ENGAGE_WIDTH(240), G_ENGAGE_HEIGHT(80), G_COUNTDOWN_TEXT_WIDTH(96), G_COUNTDOWN_TEXT_SIZE(32),
		G_COUNTDOWN_SIDE_MARGIN(24), G_COUNTDOWN_BOTTOM_MARGIN(24), REPLAY_WIDTH(128), REPLAY_HEIGHT(128),
		APP_VIDEO_INSTALL_WIDTH(240), APP_VIDEO_INSTALL_HEIGHT(80), APP_VIDEO_INSTALL_MARGIN(24),

		// in-feed cards
		CARD_BD_W(680), CARD_BORDER_SZ(4), CARD_T_BTM_PD(12), CARD_POSTER_BD_W(560), CLICK_RANGE(24),
		CARD_V_COUNTDOWN_T_MG(16), CARD_VIDEO_HORN_SIZE(56), M_TAG_W(48), MQ_TAG_H(32),
		CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN(16), CARD_VIDEO_POSTER_COUNTDOWN_TEXT_WIDTH(80),
		CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE(28), CARD_VIDEO_POSTER_MARQUEE_TEXT_WIDTH(320),
		CARD_VIDEO_POSTER_MARQUEE_TAG_WIDTH(48), CARD_VIDEO_POSTER_MARQUEE_TAG_HEIGHT(32),
		CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_LEFT(8), CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_TOP(16),
		CARD_VIDEO_POSTER_MARQUEE_TEXT_SIZE(24), CARD_VIDEO_POSTER_MARQUEE_PADDING(8),
		CARD_VIDEO_POSTER_MARQUEE_PADDING_RIGHT(16), CARD_VIDEO_POSTER_AUDIO_WAVE_HEIGHT(40),
		CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN(16), CARD_VIDEO_POSTER_AUDIO_MIN_HEIGHT(8),
		CARD_VIDEO_POSTER_AUDIO_MAX_HEIGHT(40), CARD_VIDEO_POSTER_AUDIO_LONG_BAR_WIDTH(6),
		CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE(4),
		EXPANDABLE_VIDEO_COUNTDOWN_LEFT_MARGIN(16), EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN(16),
		EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE(28), EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH(80),
		NATIVE_VIDEO_HORN_SIZE(56), NATIVE_VIDEO_HORN_COUNDOWN_TOP_MARGIN(8), NATIVE_VIDEO_HORN_MARGIN_RIGHT(16),
		NATIVE_VIDEO_PREFETCH_HINT_TOP_MARGIN(16), NATIVE_VIDEO_PREFETCH_HINT_RIGHT_MARGIN(16),
		STREAM_AUDIO_WAVE_HEIGHT(32), STREAM_AUDIO_WAVE_MARGIN_LEFT(16), STREAM_AUDIO_WAVE_MARGIN_TOP(16),
		STREAM_AUDIO_LONG_BAR_MIN_HEIGHT(6), STREAM_AUDIO_LONG_BAR_MAX_HEIGHT(32), STREAM_AUDIO_LONG_BAR_WIDTH(6),
		STREAM_AUDIO_LONG_BAR_SHADOW_SIZE(4), STREAM_AUDIO_LONG_BAR_INNER_MARGIN(4);

		private final int size;

		AdSizeKey(int size) {
			this.size = size;
		}
	}

	private static ScreenInfo instance = null;

	private final DisplayMetrics metrics;

	public static synchronized ScreenInfo getInstance(Context context) {
		if (instance == null) {
			instance = new ScreenInfo(context.getApplicationContext());
		}
		return instance;
	}

	private ScreenInfo(Context context) {
		this.metrics = context.getResources().getDisplayMetrics();
	}

	public int getSize(AdSizeKey key) {
		switch (key) {
		case SCREEN_W:
			return getScreenWidth();
		case SCREEN_H:
			return getScreenHeight();
		default:
			// e.g. 144 on a 1080 x 1920 screen gives 216
			return Math.round(key.size * Math.min(getScreenWidth(), getScreenHeight()) / 720f);
		}
	}

	// Tablet kinds use a 16:9 box of three quarters of the landscape content.
	public int getTabletWidth() {
		return getSize(AdSizeKey.CONTENT_WIDTH) * 3 / 4;
	}

	public int getTabletHeight() {
		return getSize(AdSizeKey.CONTENT_HEIGHT) * 3 / 4;
	}

	public int getScreenWidth() {
		return this.metrics.widthPixels;
	}

	public int getScreenHeight() {
		return this.metrics.heightPixels;
	}

	public float getDensity() {
		return this.metrics.density;
	}

	/**
	 * The class nearest to the screen's long side over its short side: 16:9 (also anything
	 * longer), 5:3, 16:10 or 3:2.
	 */
	public AspectRatio getAspectRatio() {
		float ratio = (float) Math.max(getScreenWidth(), getScreenHeight()) / Math.min(getScreenWidth(), getScreenHeight());
		if (ratio >= 1.72f) {
			return AspectRatio.RATIO_178;
		} else if (ratio >= 1.63f) {
			return AspectRatio.RATIO_167;
		} else if (ratio >= 1.55f) {
			return AspectRatio.RATIO_16;
		}
		return AspectRatio.RATIO_15;
	}
}
