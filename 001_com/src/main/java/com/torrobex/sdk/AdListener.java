package com.torrobex.sdk;

/**
 * The app's listener for NativeAd and DisplayAd; every callback gets the ad it is about.
 */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onAdImpression(Ad ad);

    void onAdMute(Ad ad);

    void onAdUnmute(Ad ad);

    void onVideoStart(Ad ad);

    void onVideoEnd(Ad ad);

    void onVideoProgress(Ad ad, int progressInMS, int durationInMS);
}
