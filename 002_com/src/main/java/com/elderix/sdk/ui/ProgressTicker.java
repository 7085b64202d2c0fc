/*
 * Keeps the duration from the campaign's VIDEO asset. reset clears per-play state and announces a
 * start. tick, fed the card's play position, reports progress once per second bucket. It also
 * reports the end only once until the next reset.
 */
package com.elderix.sdk.ui;

import com.elderix.sdk.card.view.OverlayFactory;
import com.elderix.sdk.card.view.TickListener;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;

/**
 * Reports a card's playback to its listener: onVideoStart each time playback starts, the play
 * position at most once per whole second, and onVideoEnd when the position reaches the end.
 */
public class ProgressTicker implements TickListener {
   private final OverlayFactory.OverlayListener listener;
   private final int duration;
   /**
    * Starting at -1 makes the first tick, even at position 0, report progress.
    */
   private int lastSecond = -1;
   private boolean ended = false;

   public static ProgressTicker create(Ad ad, OverlayFactory.OverlayListener listener) {
      return new ProgressTicker(((VideoAsset) ad.getAsset(AssetSlot.VIDEO)).getDuration(), listener);
   }

   private ProgressTicker(int duration, OverlayFactory.OverlayListener listener) {
      this.duration = duration;
      this.listener = listener;
   }

   @Override
   public void reset() {
      this.lastSecond = -1;
      this.ended = false;
      if (this.listener != null) this.listener.onVideoStart();
   }

   @Override
   public void tick(int position) {
      if (this.listener == null) {
         return;
      }
      // Positions 900 and 1999 fall in seconds 0 and 1, so each second reports once; a replay's
      // tick at 0 reports again because its bucket differs from the last.
      int second = position / 1000;
      if (second != this.lastSecond) {
         this.lastSecond = second;
         this.listener.onVideoProgress(position, this.duration);
      }
      // The latch makes a looping video's repeated full-length ticks report the end once per
      // reset.
      if (!this.ended && position >= this.duration) {
         this.ended = true;
         this.listener.onVideoEnd();
      }
   }

   @Override
   public void pause() {
   }

   @Override
   public void finish() {
   }
}
