package com.elderix.sdk.ui;

import com.elderix.sdk.card.view.OverlayFactory;
import com.elderix.sdk.card.view.TickListener;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;

/**
 * Reports the VAST progress events of a card's video, each once per card: start when playback
 * first starts, the quartiles as the play position passes a quarter, half and three quarters of
 * the duration, and complete when it reaches the end.
 */
public class CountdownTicker implements TickListener {
   private final OverlayFactory.OverlayListener listener;
   private final int duration;
   private boolean started = false;
   private boolean firstQuartile = false;
   private boolean midpoint = false;
   private boolean thirdQuartile = false;
   private boolean complete = false;

   public static CountdownTicker create(Ad ad, OverlayFactory.OverlayListener listener) {
      return new CountdownTicker(((VideoAsset) ad.getAsset(AssetSlot.VIDEO)).getDuration(), listener);
   }

   private CountdownTicker(int duration, OverlayFactory.OverlayListener listener) {
      this.duration = duration;
      this.listener = listener;
   }

   @Override
   public void reset() {
      if (!this.started) {
         this.started = true;
         if (this.listener != null) this.listener.onVastVideoStart();
      }
   }

   @Override
   public void tick(int position) {
      if (!this.started || this.listener == null) {
         return;
      }
      // The marks are strict, e.g. with 20000 ms the first quartile fires past 5000.
      if (!this.firstQuartile && position > this.duration / 4) {
         this.firstQuartile = true;
         this.listener.onVastVideoFirstQuartile();
      }
      if (!this.midpoint && position > this.duration / 2) {
         this.midpoint = true;
         this.listener.onVastVideoMidpoint();
      }
      if (!this.thirdQuartile && position > 3 * this.duration / 4) {
         this.thirdQuartile = true;
         this.listener.onVastVideoThirdQuartile();
      }
      if (!this.complete && position >= this.duration) {
         this.complete = true;
         this.listener.onVastVideoComplete();
      }
   }

   @Override
   public void pause() {
   }

   @Override
   public void finish() {
   }
}
