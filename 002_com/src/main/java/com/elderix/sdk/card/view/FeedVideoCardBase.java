/*
 * Builds an in-feed video card whose video fills the card width and whose component heights are
 * scaled from each asset's own width and height. The constructor takes the width from the
 * CARD_BD_W size and starts muted. onStateChanged can then change the width and bottom padding
 * before attachTo builds the views, and each subclass's computeHeight turns the width into
 * totalHeight. The video surface's playback callbacks drive the card: a start hides the cover,
 * resets the tickers and syncs the equalizer to the mute flag, and a stop shows the cover, pauses
 * the tickers and, after a complete play, runs startAnimation. One click listener flips mute for
 * the equalizer and, once prepareLayout has run, for the video.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.ad.view.audio.AudioEqualizerView;
import com.elderix.sdk.ad.card.CardDisplay;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.overlay.text.CountdownTextView;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.ui.CountdownTicker;
import com.elderix.sdk.ui.ProgressTicker;

/**
 * In-feed video card scaled to width. The video loops, muted at first, while the card is shown.
 * onShown runs when the video shows frames and onHidden when it stops; startAnimation when it
 * played to its end.
 */
public abstract class FeedVideoCardBase extends VideoAdView {
   /**
    * Card width in pixels; getComponentHeight scales every asset from it, so it must be final
    * before computeHeight or any create method runs.
    */
   protected int width = 0;
   protected int height = 0;
   /**
    * Set by the subclass's computeHeight; heightWithPadding adds the bottom margin on top of it.
    */
   protected int totalHeight = 0;
   /**
    * Recomputed on every heightWithPadding call, so it is 0 whenever hasBottomPadding is false.
    */
   protected int bottomMargin = 0;
   protected boolean hasBottomPadding = false;
   // Set once the user has reached the end card, so a rebuilt card shows it again.
   protected boolean endCardShown = false;
   protected RelativeLayout container = null;
   protected RelativeLayout adLayout = null;
   protected AudioEqualizerView mainView = null;
   protected View coverView = null;
   protected View skipView = null;
   protected ImageView customImage = null;
   protected AudioToggleButton wifiTag = null;
   protected CountdownTextView countdownView = null;
   protected CountdownTicker countdownTicker = null;
   protected ProgressTicker progressTicker = null;
   /**
    * The same surface object as the inherited video field, kept under this class's own name.
    */
   protected VideoSurface videoSurface = null;

   /**
    * The order matters: toggleMute flips muted and tells the listener first, so showSoundState
    * reads the new value before the surface is asked to refresh its mute state.
    */
   protected View.OnClickListener soundToggleListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         toggleMute();
         showSoundState();
         videoSurface.refreshMuteState();
      }
   };

   public FeedVideoCardBase(Activity activity, AdType type, Ad adConfig, OverlayFactory.OverlayListener listener) {
      super(activity, type, adConfig, listener, true);
      // Holds until onStateChanged passes a positive width.
      this.width = this.sizeProvider.getSize(AdSizeKey.CARD_BD_W);
      this.videoSurface = this.video;
      // Overrides the base default of false, so feed cards begin without sound.
      this.muted = true;
   }

   // Sets totalHeight (and what a card needs for it) from width.
   public abstract int computeHeight();

   // The height the card takes: totalHeight plus the bottom padding when it has one.
   protected int heightWithPadding() {
      // Example: totalHeight 400 with padding and a bottom padding of 24 returns 424. Without
      // padding the margin is reset to 0, so an old margin never carries over.
      this.bottomMargin = this.hasBottomPadding ? getBottomPadding() : 0;
      return this.totalHeight + this.bottomMargin;
   }

   protected int getBottomPadding() {
      // The base card has no padding, so hasBottomPadding changes the height only when a subclass
      // returns a size here.
      return 0;
   }

   @Override
   public void attachTo(RelativeLayout layout) {
      super.attachTo(layout);
      this.adLayout = layout;
      // buildLayout recomputes the height first, so the width and padding set by onStateChanged
      // are used.
      buildLayout(layout);
   }

   // Sizes the card for a list row before any layout: width (-1 keeps the card width) and
   // whether the row has a background, which gives the card its bottom padding.
   @Override
   public void onStateChanged(int width, boolean hasBackground) {
      // A width of 0 or below, such as -1, keeps the current width, while the padding flag is
      // always replaced.
      if (width > 0) {
         this.width = width;
      }
      this.hasBottomPadding = hasBackground;
      // Recomputed at once so getHeight reports the new size before any layout happens.
      computeHeight();
   }

   @Override
   public void onVisibilityChanged(boolean engaged) {
      // true marks the end card as reached and false clears the mark.
      this.endCardShown = engaged;
   }

   protected void buildLayout(RelativeLayout parent) {
      // Order: the height is computed first, then the cover and container, whose sizes read width;
      // the countdown goes inside the container, and the countdown and the equalizer both join the
      // tickers so they reset and pause with playback.
      computeHeight();
      this.coverView = createCoverView();
      this.container = createContainer(this.videoSurface);

      this.countdownView = createCountdownView();
      this.container.addView(this.countdownView);
      this.tickers.add(this.countdownView);

      this.mainView = createAudioWaveView();
      this.mainView.setId(5000);
      this.tickers.add(this.mainView);
   }

   // A tap on the video toggles the sound, as one on the sound indicator does.
   protected void prepareLayout() {
      this.videoSurface.setOnClickListener(this.soundToggleListener);
   }

   // Before the end card grows the card: the heights now count the end card.
   protected void prepareStart() {
      computeHeight();
   }

   protected void startAnimation() {
   }

   protected void onShown() {
   }

   protected void onHidden() {
   }

   // The VAST and progress reporters; they are no views, so parent gets nothing.
   protected void addTickers(ViewGroup parent) {
      // Each reporter is built from the campaign and the listener and then joins tickers, so it
      // gets reset, pause and finish with the rest.
      this.countdownTicker = CountdownTicker.create(this.adConfig, this.listener);
      this.tickers.add(this.countdownTicker);
      this.progressTicker = ProgressTicker.create(this.adConfig, this.listener);
      this.tickers.add(this.progressTicker);
   }

   // The height of an image or video component scaled to the card width; 0 without it.
   protected int getComponentHeight(AssetSlot slot) {
      Asset asset = this.adConfig.getAsset(slot);
      int w = 0;
      int h = 0;
      // Only image and video assets carry dimensions here; a missing slot or any other asset type
      // leaves both at 0.
      if (asset instanceof ImageAsset) {
         w = ((ImageAsset) asset).getWidth();
         h = ((ImageAsset) asset).getHeight();
      } else if (asset instanceof VideoAsset) {
         w = ((VideoAsset) asset).getWidth();
         h = ((VideoAsset) asset).getHeight();
      }
      // Example: a 1280×720 asset on a 360 px card gives 720 * 360 / 1280 = 202.5, truncated to
      // 202. A width of 0 returns 0 instead of dividing by zero.
      return w == 0 ? 0 : (int) (h * this.width / (float) w);
   }

   // The cover (COVER image) over the video, shown until the video shows frames; null without one.
   protected View createCoverView() {
      if (!this.adConfig.hasAsset(AssetSlot.COVER)) {
         return null;
      }
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.width, getComponentHeight(AssetSlot.COVER));
      // Aligns the cover's top with the view whose id is 100, the container from createContainer,
      // so the cover sits over the video.
      params.addRule(RelativeLayout.ALIGN_TOP, 100);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      ImageView cover = new ImageView(this.activity);
      cover.setBackgroundColor(Color.WHITE);
      // FIT_XY stretches the image to exactly the card width and its scaled height.
      cover.setScaleType(ImageView.ScaleType.FIT_XY);
      cover.setLayoutParams(params);
      loadImage(AssetSlot.COVER, cover);
      return cover;
   }

   protected RelativeLayout createContainer(VideoSurface video) {
      // The container height follows the VIDEO asset's proportions at the card width.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.width, getComponentHeight(AssetSlot.VIDEO));
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      RelativeLayout layout = new RelativeLayout(this.activity);
      // The cover's ALIGN_TOP rule refers to this id.
      layout.setId(100);
      layout.setLayoutParams(params);

      RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      video.setId(200);
      // The video fills the container and so takes on its scaled size.
      video.setLayoutParams(videoParams);
      layout.addView(video);
      return layout;
   }

   protected CountdownTextView createCountdownView() {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            this.sizeProvider.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH),
            this.sizeProvider.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.topMargin = this.sizeProvider.getSize(AdSizeKey.CARD_V_COUNTDOWN_T_MG);
      params.rightMargin = this.sizeProvider.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
      // The countdown starts from the VIDEO asset's duration, which requires the VIDEO slot to
      // hold a VideoAsset, or the cast fails.
      CountdownTextView view = new CountdownTextView(this.activity,
            ((VideoAsset) this.adConfig.getAsset(AssetSlot.VIDEO)).getDuration(),
            this.sizeProvider.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
      view.setLayoutParams(params);
      return view;
   }

   protected AudioEqualizerView createAudioWaveView() {
      // Each size is read from the size provider every time the equalizer asks for it, and each
      // drawable is loaded by file name from deviceInfo.
      AudioEqualizerView.AudioEqualizerConfig config = new AudioEqualizerView.AudioEqualizerConfig() {
         @Override
         public int getWaveHeight() {
            return sizeProvider.getSize(AdSizeKey.STREAM_AUDIO_WAVE_HEIGHT);
         }

         @Override
         public int getWaveMarginLeft() {
            return sizeProvider.getSize(AdSizeKey.STREAM_AUDIO_WAVE_MARGIN_LEFT);
         }

         @Override
         public int getWaveMarginTop() {
            return sizeProvider.getSize(AdSizeKey.STREAM_AUDIO_WAVE_MARGIN_TOP);
         }

         @Override
         public int getLongBarMinHeight() {
            return sizeProvider.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT);
         }

         @Override
         public int getLongBarMaxHeight() {
            return sizeProvider.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT);
         }

         @Override
         public int getLongBarWidth() {
            return sizeProvider.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_WIDTH);
         }

         @Override
         public int getLongBarShadowSize() {
            return sizeProvider.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE);
         }

         @Override
         public int getLongBarInnerMargin() {
            return sizeProvider.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_INNER_MARGIN);
         }

         @Override
         public Drawable getShadowTopDrawable() {
            return deviceInfo.getDrawable("stream_eq_shadow_top.png");
         }

         @Override
         public Drawable getShadowBottomDrawable() {
            return deviceInfo.getDrawable("stream_eq_shadow_bottom.png");
         }

         @Override
         public Drawable getOnDrawable() {
            return deviceInfo.getDrawable("stream_eq_on.png");
         }

         @Override
         public Drawable getOffDrawable() {
            return deviceInfo.getDrawable("stream_eq_off.png");
         }
      };
      // The params use the same config, so the view's height and margins match the wave sizes.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, config.getWaveHeight());
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.topMargin = config.getWaveMarginTop();
      params.leftMargin = config.getWaveMarginLeft();
      AudioEqualizerView view = AudioEqualizerView.create(this.activity, config, params, CardDisplay.DisplayMode.NORMAL);
      // A tap on the equalizer flips mute just as a tap on the video does.
      view.setOnClickListener(this.soundToggleListener);
      return view;
   }

   private void showSoundState() {
      // Until buildLayout has made the equalizer there is nothing to update.
      if (this.mainView == null) {
         return;
      }
      // Muted stops the equalizer animation and sound on runs it, so the equalizer always mirrors
      // the current flag.
      if (this.muted) {
         this.mainView.stopAnimation();
      } else {
         this.mainView.startAnimation();
      }
   }

   @Override
   public void onPlaybackStarted() {
      // The cover is null without a COVER asset; hiding it uncovers the video once frames show.
      if (this.coverView != null) {
         this.coverView.setVisibility(View.GONE);
      }
      // Tickers are rewound and the equalizer is synced before the subclass hook runs.
      resetViews();
      showSoundState();
      onShown();
   }

   @Override
   public void onPlaybackStopped(boolean completed) {
      // The cover comes back on every stop, complete or not.
      if (this.coverView != null) {
         this.coverView.setVisibility(View.VISIBLE);
      }
      pauseViews();
      onHidden();
      // Only a play to the end starts the end animation, and it runs after onHidden.
      if (completed) {
         startAnimation();
      }
   }

   @Override
   public int getWidth() {
      return this.width;
   }

   @Override
   public int getHeight() {
      // This also recomputes bottomMargin on each call.
      return heightWithPadding();
   }
}
