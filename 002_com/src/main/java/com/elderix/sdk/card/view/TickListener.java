package com.elderix.sdk.card.view;

/**
 * Something a card drives from its tick loop: tick gets the play position in ms (image cards pass
 * 0 every 100 ms), pause comes when the card stops, reset when playback starts again from the
 * beginning, and finish when the card is released.
 */
public interface TickListener {
   void tick(int position);

   void pause();

   void reset();

   void finish();
}
