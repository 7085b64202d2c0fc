package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.InterstitialAdActivity;
import com.torrobex.sdk.RecordingAdListener;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: an interstitial loads a ready campaign, shows it in
 * InterstitialAdActivity, takes a tap on it as a click and reports its dismissal on back; a
 * campaign of a kind no interstitial renders is no fill. One method: the SDK is a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
  @Test
  public void interstitialShowsAndIsDismissed() throws Exception {
    AdServer server = StandIn.start("native_image", "video");
    try {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      AdSdk.initialize(activity, true);
      AdSdk.onResume(activity);
      RecordingAdListener listener = new RecordingAdListener();
      List<String> calls = listener.events;
      InterstitialAd ad = new InterstitialAd(activity, "card_interstitial");
      ad.setAdListener(listener);
      // loadAd() answers at once from the ready cache: retried until the campaign is downloaded
      StandIn.await(() -> {
        calls.clear();
        ad.loadAd();
        return calls.contains("loaded 1002");
      }, 60000);
      assertEquals("[loaded 1002]", calls.toString());

      ad.show();
      Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
      InterstitialAdActivity shown = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      // a tap on the image card: clicked, tracked, and the landing page opens
      View image = ((ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
      image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
      image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
      Intent[] landing = new Intent[1];
      assertTrue(StandIn.await(() -> (landing[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null, 30000));
      assertEquals(server.baseUrl() + "/landing.html", landing[0].getStringExtra("mUrlPath"));
      assertTrue(StandIn.await(() -> StandIn.got(server, "/track/click", "ad=1002"), 30000));
      shown.onBackPressed();
      assertEquals("[loaded 1002, impression, displayed, clicked, dismissed]", calls.toString());
      assertTrue(shown.isFinishing());

      // on a phone the video group holds only a native_image campaign, which no interstitial renders
      assertTrue(StandIn.await(() -> AdFacade.isAdLoaded(activity, "card_video"), 60000));
      calls.clear();
      InterstitialAd nativeOnly = new InterstitialAd(activity, "card_video");
      nativeOnly.setAdListener(listener);
      nativeOnly.loadAd();
      assertEquals("[error 103]", calls.toString());
    } finally {
      server.stop();
    }
  }
}
