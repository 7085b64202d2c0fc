package com.elderix.sdk.ad.card;

import com.elderix.sdk.card.view.TickListener;

/**
 * Playback controls for a card. The volume range is not fixed here.
 * Part 002's cards drive the same controls as TickListeners: tick is setVolume, reset is start,
 * finish is release.
 */
public interface CardControl extends TickListener {
    void start();
    void pause();
    void setVolume(int volume);
    void release();

    default void tick(int position) {
        setVolume(position);
    }

    default void reset() {
        start();
    }

    default void finish() {
        release();
    }
}
