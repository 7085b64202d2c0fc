/*
 * Builds a poster-width video card (CARD_POSTER_BD_W) with no border and its own layout, without
 * calling the parent's onLayoutCreated. The layout holds a cover view, the video container, a
 * countdown at the bottom-left, a mute-toggling equalizer at the top-left with id 5000 and an
 * optional engage area. When AdManager2 supplies a prefetch hint, it also holds a wifi tag to the
 * right of the equalizer and a sliding label that fades together with the tag and the equalizer.
 * Each overlay and the quartile and progress trackers are also added to adImages. The card's
 * height is imageHeight, which getDefaultImageHeight recomputes in the constructor and again at
 * layout.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.media.VideoProgressTracker;
import com.elderix.sdk.media.VideoQuartileTracker;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.ad.view.audio.AudioEqualizerView;
import com.elderix.sdk.overlay.text.AutoSlideTextView;
import com.elderix.sdk.overlay.text.CountdownTextView;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.util.ImageLoader;
import com.elderix.sdk.util.StringUtils;

public class VideoPosterCard extends EngageVideoCard {

    /**
     * Stays null when the prefetch hint is empty, and onLayoutCreated then skips it.
     */
    private AutoSlideTextView marqueeLabel = null;

    public VideoPosterCard(Context context, AdFormat adFormat, Ad ad, CardFactory.CardListener listener) {
        // The height is computed right after cardWidth is set to the poster size.
        super(context, adFormat, ad, listener);
        this.cardWidth = this.screenInfo.getSize(AdSizeKey.CARD_POSTER_BD_W);
        this.getDefaultImageHeight();
    }

    private int getCountdownSideMargin() {
        return this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_COUNTDOWN_SIDE_MARGIN);
    }

    /**
     * Zeroes borderSize as a side effect and returns imageHeight unchanged, so the card is exactly
     * as tall as the video area.
     */
    @Override
    protected int computeHeight() {
        this.borderSize = 0;

        return this.imageHeight;
    }

    @Override
    protected void onLayoutCreated(RelativeLayout parent) {
        // Recomputed here so the layout uses current sizes rather than only those from the
        // constructor.
        this.getDefaultImageHeight();

        this.imageView = this.createCoverView();

        this.videoContainer = createVideoContainer(this.textureView);

        this.endCountdownView = createCountdownView();
        this.videoContainer.addView(this.endCountdownView);
        this.adImages.add(this.endCountdownView);

        this.equalizerView = this.createAudioView();
        // The wifi tag anchors to id 5000 with RIGHT_OF, so this id must be set before addMarquee
        // runs.
        this.equalizerView.setId(5000);
        this.videoContainer.addView(this.equalizerView);
        this.adImages.add(this.equalizerView);

        this.engageArea = this.createEngageArea();

        // A null engage area is skipped. When one exists, its taps go through clickListener.
        if(this.engageArea != null) {
            this.engageArea.setOnClickListener(this.clickListener);
            this.videoContainer.addView(this.engageArea);
        }

        // This must come after equalizerView exists, because the marquee fades together with it. Tag
        // and marquee are added after the audio view, so they draw above it.
        this.addMarquee();

        if(this.wifiTagView != null) {
            this.videoContainer.addView(this.wifiTagView);
            this.adImages.add(this.wifiTagView);
        }

        if(this.marqueeLabel != null) {
            this.videoContainer.addView(this.marqueeLabel);
            this.adImages.add(this.marqueeLabel);
        }

        // The container is added before the cover view, in this order.
        ImageLoader.addViews(parent, new View[]{this.videoContainer, this.imageView});

        // Quartile events go to the card listener. Looping follows AdManager2's
        // repeat-VAST-tracking setting.
        this.quartileTracker = VideoQuartileTracker.create(this.ad, this.listener);
        this.quartileTracker.setLooping(AdManager2.getInstance(this.context.getApplicationContext()).isRepeatVastTracking());
        this.adImages.add(this.quartileTracker);

        // Progress events also go to the card listener.
        this.progressTracker = VideoProgressTracker.create(this.ad, this.listener);
        this.adImages.add(this.progressTracker);
    }

    private void addMarquee() {
        String text = AdManager2.getInstance(this.context).getPrefetchHint();
        // With no hint text, both wifiTagView and marqueeLabel stay as they were and nothing extra
        // is added.
        if(StringUtils.isEmpty(text))
            return;

        int tagMarginRight = 0;
        int tagMarginLeft = 0;
        int tagMarginBottomAlignAnchor = 0;
        int tagMarginTopAlignAnchor = 0;
        int tagMarginTop = 0;
        int tagMarginBottom = 0;
        int tagMarginAlignAnchor = 0;
        int tagMarginAnchorBottom = -2;
        // Traced into the calls below: the tag gets width from MARQUEE_TAG_WIDTH and height from
        // MARQUEE_TAG_HEIGHT. Its left and top margins come from MARQUEE_TAG_MARGIN_LEFT and
        // MARQUEE_TAG_MARGIN_TOP. The marquee's width comes from MARQUEE_TEXT_WIDTH.
        int tagWidth = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_WIDTH);
        int tagHeight = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TAG_WIDTH);
        int tagMarginHorizontal = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TAG_HEIGHT);
        int tagMarginVertical = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_LEFT);
        int tagPosition = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TAG_MARGIN_TOP);
        int fontSize = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_TEXT_SIZE);
        int marqueePadding = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_PADDING);
        int paddingRight = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_MARQUEE_PADDING_RIGHT);

        // the tag sits to the right of the audio view (id 5000)
        this.wifiTagView = this.createTag(tagHeight, tagMarginHorizontal, tagMarginVertical, tagPosition, 5000);
        // The marquee receives the tag and the equalizer as fadeViews, so they hide with it. This
        // needs equalizerView to exist already.
        this.marqueeLabel = this.createMarquee(text, new View[]{this.wifiTagView, this.equalizerView}, tagWidth, fontSize, marqueePadding, paddingRight);
    }

    /**
     * The second argument, marginHorizontal, is used as the view's height. The tag sits to the
     * right of the view whose id is alignAnchor, offset by leftMargin and topMargin, and is built
     * through createAudioButton.
     */
    protected AudioToggleButton createTag(int width, int marginHorizontal, int leftMargin, int topMargin, int alignAnchor) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, marginHorizontal);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.addRule(RelativeLayout.RIGHT_OF, alignAnchor);

        AudioToggleButton view = createAudioButton(width, marginHorizontal, params);
        view.setBackgroundDrawable(this.resourceLoader.getDrawable("wifi_tag.png"));
        // Starts fully transparent.
        ViewAnimator.setAlpha(view, 0.0f);

        return view;
    }

    /**
     * Height is WRAP_CONTENT (-2), and the text size is in raw pixels. Padding is the same on the
     * left, top and bottom, with paddingRight on the right.
     */
    protected AutoSlideTextView createMarquee(String contentString, View[] hideWithViews, int width, int fontSize, int padding, int paddingRight) {
        AutoSlideTextView marquee = new AutoSlideTextView(this.context);
        marquee.fadeViews = hideWithViews;

        marquee.setBackgroundDrawable(this.resourceLoader.getDrawable("bg_label.png"));
        marquee.setTextColor(Color.WHITE);
        marquee.setGravity(Gravity.CENTER_VERTICAL);
        marquee.setText(contentString);
        marquee.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        marquee.setPadding(padding, padding, paddingRight, padding);
        marquee.setLayoutParams(new RelativeLayout.LayoutParams(width, -2));

        // Only a wrap-content width (-2) forces single-line text. A fixed width lets the text
        // wrap.
        if(width == -2)
            marquee.setSingleLine(true);

        return marquee;
    }

    /**
     * Top and left margins share one side-margin size, and the bar shadow and the gap between bars
     * share one shadow size.
     */
    protected AudioEqualizerView.AudioEqualizerConfig createAudioViewConfig() {
        // Every getter queries screenInfo or resourceLoader on each call, so nothing is cached in
        // the config.
        return new AudioEqualizerView.AudioEqualizerConfig() {
            @Override
            public int getWaveHeight() {
                return VideoPosterCard.this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_WAVE_HEIGHT);
            }

            @Override
            public int getWaveMarginLeft() {
                return VideoPosterCard.this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN);
            }

            @Override
            public int getWaveMarginTop() {
                return VideoPosterCard.this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_SIDE_MARGIN);
            }

            @Override
            public int getLongBarMinHeight() {
                return VideoPosterCard.this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_MIN_HEIGHT);
            }

            @Override
            public int getLongBarMaxHeight() {
                return VideoPosterCard.this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_MAX_HEIGHT);
            }

            @Override
            public int getLongBarWidth() {
                return VideoPosterCard.this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_LONG_BAR_WIDTH);
            }

            @Override
            public int getLongBarShadowSize() {
                return VideoPosterCard.this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE);
            }

            @Override
            public int getLongBarInnerMargin() {
                return VideoPosterCard.this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_AUDIO_SHDOW_SIZE);
            }

            @Override
            public Drawable getShadowTopDrawable() {
                return VideoPosterCard.this.resourceLoader.getDrawable("splash_eq_shadow_top.png");
            }

            @Override
            public Drawable getShadowBottomDrawable() {
                return VideoPosterCard.this.resourceLoader.getDrawable("splash_eq_shadow_bottom.png");
            }

            @Override
            public Drawable getOnDrawable() {
                return VideoPosterCard.this.resourceLoader.getDrawable("splash_eq_on.png");
            }

            @Override
            public Drawable getOffDrawable() {
                return VideoPosterCard.this.resourceLoader.getDrawable("splash_eq_off.png");
            }
        };
    }

    @Override
    protected AudioEqualizerView createAudioView() {
        AudioEqualizerView.AudioEqualizerConfig audioEqualizerConfig = createAudioViewConfig();
        // The height is the wave height, and the width wraps the content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, audioEqualizerConfig.getWaveHeight());
        // Pins the equalizer to the top-left corner.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = audioEqualizerConfig.getWaveMarginTop();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = audioEqualizerConfig.getWaveMarginLeft();
        // Built in NORMAL display mode. Taps go to muteClickListener.
        AudioEqualizerView view = AudioEqualizerView.create(this.context, audioEqualizerConfig, params, CardDisplay.DisplayMode.NORMAL);
        view.setOnClickListener(this.muteClickListener);
        return view;
    }

    @Override
    protected CountdownTextView createCountdownView() {
        // Uses COUNTDOWN_TEXT_WIDTH for the width and COUNTDOWN_TEXT_SIZE for both the height and
        // the text size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_WIDTH), this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE));
        // The bottom-left corner, with equal left and bottom margins.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = this.getCountdownSideMargin();
        params.bottomMargin = this.getCountdownSideMargin();

        // The countdown starts from the video asset's declared duration.
        CountdownTextView view = new CountdownTextView(this.context, ((VideoAsset)this.ad.getAsset(AssetSlot.VIDEO)).getDuration(), this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_POSTER_COUNTDOWN_TEXT_SIZE));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Lets a host build this card through the CardFactory interface.
     */
    public static class VideoPosterCardFactory implements CardFactory {
        @Override
        public AdCard create(Context context, AdFormat adFormat, Ad ad, CardFactory.CardListener listener) {
            return new VideoPosterCard(context, adFormat, ad, listener);
        }
    }
}
