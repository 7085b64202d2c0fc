package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.overlay.text.CountdownTextView;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.ui.CountdownTicker;
import com.elderix.sdk.ui.ProgressTicker;
import com.elderix.sdk.util.ImageLoader;

/**
 * Video with its controls laid over it, sized to the landscape content. onShown runs when it
 * shows frames and onHidden when it stops, after which the replay button appears if it played to
 * its end.
 */
public abstract class OverlayBase extends VideoAdView {
   protected interface MuteGuard {
      boolean canMute(String instanceId);
   }

   // Sound can be toggled only while the player plays this card's video.
   protected MuteGuard muteGuard = new MuteGuard() {
      @Override
      public boolean canMute(String instanceId) {
         return storage != null && storage.isPlaying(instanceId);
      }
   };

   protected boolean countdownEnabled = true;
   protected CountdownTextView countdownView = null;
   protected VideoSurface videoView = null;
   // Parts of a native layout; this card builds none of them, so they stay null unless a subclass
   // sets them.
   protected View backgroundView = null;
   protected View titleView = null;
   protected View iconView = null;
   protected View brandView = null;
   protected ImageButton muteButton = null;
   protected ImageButton replayButton = null;
   private ViewGroup overlayLayout = null;

   public OverlayBase(Activity activity, AdType adType, Ad adConfig, OverlayFactory.OverlayListener listener) {
      super(activity, adType, adConfig, listener, false);
      this.videoView = this.video;
   }

   protected abstract LayoutParams createReplayLayoutParams();

   protected abstract View.OnClickListener createMuteListener();

   protected abstract View.OnClickListener createReplayListener();

   // Params of the video; null fills the layout.
   protected abstract LayoutParams createDefaultLayoutParams();

   protected int getContentWidth() {
      return this.sizeProvider.getSize(AdSizeKey.CONTENT_WIDTH);
   }

   protected int getContentHeight() {
      return this.sizeProvider.getSize(AdSizeKey.CONTENT_HEIGHT);
   }

   // A native layout centres the video, at its own size, in the layout.
   protected boolean isNativeLayout() {
      return false;
   }

   @Override
   public void attachTo(RelativeLayout layout) {
      super.attachTo(layout);
      layoutOverlay(layout);
      addOverlayViews();
   }

   public void layoutOverlay(RelativeLayout overlayLayout) {
      this.overlayLayout = overlayLayout;

      LayoutParams videoParams = createDefaultLayoutParams();
      if (videoParams == null) {
         videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      }
      if (isNativeLayout()) {
         videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      }
      this.videoView.setLayoutParams(videoParams);
      overlayLayout.addView(this.videoView);

      int size = this.sizeProvider.getSize(AdSizeKey.G_SKIP_HEIGHT);
      LayoutParams muteParams = new LayoutParams(size, size);
      muteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      muteParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      muteParams.leftMargin = muteParams.topMargin = this.sizeProvider.getSize(AdSizeKey.G_COUNTDOWN_SIDE_MARGIN);
      this.muteButton = new ImageButton(this.activity);
      this.muteButton.setScaleType(ImageView.ScaleType.FIT_XY);
      this.muteButton.setLayoutParams(muteParams);
      this.muteButton.setOnClickListener(createMuteListener());
      if (this.muted) {
         showMuted();
      } else {
         showUnmuted();
      }

      this.replayButton = new ImageButton(this.activity);
      this.replayButton.setScaleType(ImageView.ScaleType.FIT_XY);
      this.replayButton.setLayoutParams(createReplayLayoutParams());
      this.replayButton.setVisibility(View.GONE);
      this.replayButton.setOnClickListener(createReplayListener());
      this.replayButton.setBackgroundDrawable(this.deviceInfo.getDrawable("btn_play_nm.png"));
      this.replayButton.setOnTouchListener(ImageLoader.createTouchListener(
            this.deviceInfo.getDrawable("btn_play_at.png"), this.deviceInfo.getDrawable("btn_play_nm.png")));

      this.tickers.add(CountdownTicker.create(this.adConfig, this.listener));
      this.tickers.add(ProgressTicker.create(this.adConfig, this.listener));
   }

   /**
    * Adds the mute and replay buttons above what the layout holds, and ticks the countdown if
    * one was made. Views already added are skipped, so calling it again adds nothing.
    */
   protected void addOverlayViews() {
      ImageLoader.addViews(this.overlayLayout, new View[] {this.muteButton, this.replayButton});
      if (this.countdownView != null && !this.tickers.contains(this.countdownView)) {
         this.tickers.add(this.countdownView);
      }
   }

   protected void showMuted() {
      this.muted = true;
      this.muteButton.setBackgroundDrawable(this.deviceInfo.getDrawable("stream_audio_off.png"));
   }

   protected void showUnmuted() {
      this.muted = false;
      this.muteButton.setBackgroundDrawable(this.deviceInfo.getDrawable("stream_audio_on.png"));
   }

   protected void restartPlayback() {
      this.replayButton.setVisibility(View.GONE);
      this.videoView.play();
   }

   protected void showAllViews() {
      for (View view : new View[] {this.muteButton, this.countdownView, this.marqueeView, this.titleView,
            this.iconView, this.brandView}) {
         if (view != null) {
            view.setVisibility(View.VISIBLE);
         }
      }
   }

   // An image view standing for a component of the campaign shows that component's image.
   protected void registerComponent(AssetSlot slot, View view) {
      if (view instanceof ImageView && this.adConfig.hasAsset(slot)
            && this.adConfig.getAsset(slot).getType() == Asset.AssetType.IMAGE) {
         loadImage(slot, (ImageView) view);
      }
   }

   protected void onShown() {
      this.replayButton.setVisibility(View.GONE);
   }

   protected void onHidden() {
   }

   @Override
   public void onPlaybackStarted() {
      resetViews();
      onShown();
   }

   @Override
   public void onPlaybackStopped(boolean completed) {
      pauseViews();
      if (completed) {
         this.replayButton.setVisibility(View.VISIBLE);
      }
      onHidden();
   }

   @Override
   public int getWidth() {
      return getContentWidth();
   }

   @Override
   public int getHeight() {
      return getContentHeight();
   }
}
