package com.elderix.sdk.ui.card.helper;

import android.os.SystemClock;

import com.elderix.sdk.card.view.OverlayFactory;
import com.elderix.sdk.card.view.TickListener;

/**
 * Calls onDismiss once the card has been ticking for delayMillis. Ticks carry no time (image cards
 * pass 0), so the timer measures the uptime clock between ticks; time while paused does not count.
 */
public class DismissTimer implements TickListener {
   private final long delayMillis;
   private final OverlayFactory.OverlayListener listener;
   private long lastTick = -1;
   private long elapsed = 0;
   private boolean dismissed = false;

   public static TickListener create(long delayMillis, OverlayFactory.OverlayListener listener) {
      return new DismissTimer(delayMillis, listener);
   }

   private DismissTimer(long delayMillis, OverlayFactory.OverlayListener listener) {
      this.delayMillis = delayMillis;
      this.listener = listener;
   }

   @Override
   public void tick(int position) {
      long now = SystemClock.uptimeMillis();
      if (this.lastTick != -1) {
         this.elapsed += now - this.lastTick;
      }
      this.lastTick = now;
      if (!this.dismissed && this.elapsed >= this.delayMillis) {
         this.dismissed = true;
         if (this.listener != null) {
            this.listener.onDismiss();
         }
      }
   }

   @Override
   public void pause() {
      this.lastTick = -1;
   }

   @Override
   public void reset() {
      this.lastTick = -1;
      this.elapsed = 0;
      this.dismissed = false;
   }

   @Override
   public void finish() {
   }
}
