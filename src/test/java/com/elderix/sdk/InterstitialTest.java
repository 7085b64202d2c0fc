package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torrobex.sdk.AdError;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.InterstitialAdActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: an interstitial loads a ready campaign, shows it in
 * InterstitialAdActivity and reports its dismissal on back. One method: the SDK is a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
  @Test
  public void interstitialShowsAndIsDismissed() throws Exception {
    AdServer server = StandIn.start();
    try {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      AdSdk.initialize(activity, true);
      AdSdk.onResume(activity);
      final List<String> calls = new ArrayList<String>();
      InterstitialAd ad = new InterstitialAd(activity, "card_interstitial");
      ad.setAdListener(new InterstitialAd.InterstitialAdListener() {
        @Override public void onError(com.torrobex.sdk.Ad ad, AdError error) { calls.add("error"); }
        @Override public void onAdLoaded(com.torrobex.sdk.Ad ad) { calls.add("loaded"); }
        @Override public void onAdImpression(com.torrobex.sdk.Ad ad) { calls.add("impression"); }
        @Override public void onInterstitialDisplayed(com.torrobex.sdk.Ad ad) { calls.add("displayed"); }
        @Override public void onInterstitialDismissed(com.torrobex.sdk.Ad ad) { calls.add("dismissed"); }
        @Override public void onAdClicked(com.torrobex.sdk.Ad ad) { calls.add("clicked"); }
        @Override public void onAdMute(com.torrobex.sdk.Ad ad) { }
        @Override public void onAdUnmute(com.torrobex.sdk.Ad ad) { }
        @Override public void onVideoStart(com.torrobex.sdk.Ad ad) { }
        @Override public void onVideoEnd(com.torrobex.sdk.Ad ad) { }
        @Override public void onVideoProgress(com.torrobex.sdk.Ad ad, int progressInMS, int durationInMS) { }
      });
      // loadAd() answers at once from the ready cache: retried until the campaign is downloaded
      StandIn.await(() -> {
        calls.clear();
        ad.loadAd();
        return calls.contains("loaded");
      }, 60000);
      assertEquals("[loaded]", calls.toString());

      ad.show();
      Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
      InterstitialAdActivity shown = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      shown.onBackPressed();
      assertEquals("[loaded, impression, displayed, dismissed]", calls.toString());
      assertTrue(shown.isFinishing());
    } finally {
      server.stop();
    }
  }
}
