package com.torrobex.sdk;

/**
 * The listener the SDK engine (VideoAd, NativeAdController) calls; the public ads wrap an
 * {@link AdListener} in it.
 */
public interface InternalAdListener {
    void onError(AdError error);

    void onAdLoaded();

    void onAdClicked();

    void onAdImpression();

    void onAdMute();

    void onAdUnmute();

    void onVideoStart();

    void onVideoEnd();

    void onVideoProgress(int progressInMS, int durationInMS);
}
