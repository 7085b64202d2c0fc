package com.elderix.sdk.ad.card;

/**
 * Playback controls for a card. The volume range is not fixed here.
 */
public interface CardControl {
    void start();
    void pause();
    void setVolume(int volume);
    void release();
}
