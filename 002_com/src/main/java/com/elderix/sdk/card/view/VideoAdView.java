package com.elderix.sdk.card.view;

import android.app.Activity;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;

import java.util.ArrayList;

/**
 * Base of the cards with a video (FeedVideoCardBase, VideoCard, OverlayBase): the video plays while the
 * card is shown and stops when it is hidden or released; release also finishes the tickers.
 * resetViews and pauseViews pass playback start and stop on to the tickers; toggleMute flips the
 * sound and tells the listener.
 */
public abstract class VideoAdView extends AdView implements VideoSurface.Host {
   protected boolean muted = false;
   protected final VideoSurface video;

   // loop: the video starts again at its end.
   public VideoAdView(Activity activity, AdType type, Ad config, OverlayFactory.OverlayListener listener, boolean loop) {
      super(activity, type, config, listener);
      this.tickers = new ArrayList<TickListener>();
      this.video = new VideoSurface(this, this, loop);
   }

   protected void toggleMute() {
      this.muted = !this.muted;
      if (this.listener != null) {
         if (this.muted) {
            this.listener.onMute();
         } else {
            this.listener.onUnmute();
         }
      }
   }

   protected void resetViews() {
      for (TickListener ticker : this.tickers) {
         ticker.reset();
      }
   }

   protected void pauseViews() {
      for (TickListener ticker : this.tickers) {
         ticker.pause();
      }
   }

   @Override
   public boolean isMuted() {
      return this.muted;
   }

   @Override
   public boolean show() {
      if (!super.show()) {
         return false;
      }
      this.video.play();
      return true;
   }

   @Override
   public boolean hide() {
      if (!super.hide()) {
         return false;
      }
      this.video.stop();
      return true;
   }

   @Override
   public void release() {
      this.video.stop();
      for (TickListener ticker : this.tickers) {
         ticker.finish();
      }
      super.release();
   }
}
