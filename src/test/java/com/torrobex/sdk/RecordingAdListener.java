package com.torrobex.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test support: an AdListener, also an interstitial's, that records each callback. */
public class RecordingAdListener implements AdListener, InterstitialAd.InterstitialAdListener {
  public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

  @Override public void onError(Ad ad, AdError error) { events.add("error " + error.getErrorCode()); }
  @Override public void onAdLoaded(Ad ad) { events.add("loaded " + ad.getAdId()); }
  @Override public void onAdClicked(Ad ad) { events.add("clicked"); }
  @Override public void onAdImpression(Ad ad) { events.add("impression"); }
  @Override public void onInterstitialDisplayed(Ad ad) { events.add("displayed"); }
  @Override public void onInterstitialDismissed(Ad ad) { events.add("dismissed"); }
  @Override public void onAdMute(Ad ad) { events.add("mute"); }
  @Override public void onAdUnmute(Ad ad) { events.add("unmute"); }
  @Override public void onVideoStart(Ad ad) { events.add("videoStart"); }
  @Override public void onVideoEnd(Ad ad) { events.add("videoEnd"); }
  @Override public void onVideoProgress(Ad ad, int position, int duration) {
    events.add("progress " + position + "/" + duration);
  }

  boolean has(String event) {
    return events.contains(event);
  }
}
