package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.store.AdContext;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.SplashAdActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: a splash of a slot with nothing ready fails; one of
 * the splash slot loads both ready campaigns, one page each, advances, tracks an impression and
 * closes on back.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
  @Test
  public void splashLoadsShowsAdvancesTracksAndCloses() throws Exception {
    // the splash campaigns have different priorities: 1001 comes first
    AdServer server = StandIn.start(ads -> StandIn.ad(ads, 1001).put("priority", 6));
    try {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      AdSdk.initialize(activity, true);
      AdSdk.onResume(activity);
      AdContext context = AdManager2.getInstance(activity).getConfig();
      StandIn.await(() -> context.getCappedCount("splash") >= 2, 60000);
      assertEquals(2, context.getCappedCount("splash"));

      final List<String> calls = new ArrayList<String>();
      SplashAD.SplashAdListener listener = new SplashAD.SplashAdListener() {
        @Override public void onLoaded() { calls.add("loaded"); }
        @Override public void onLoadFailed() { calls.add("failed"); }
        @Override public void onClosed() { calls.add("closed"); }
      };
      // the banner group has nothing ready
      AdFacade.createSplashAdForSlot(activity, "banner_main", true, false).setListener(listener);
      SplashAD splash = AdFacade.createSplashAdForSlot(activity, "splash_main", true, false);
      splash.setListener(listener);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("[failed, loaded]", calls.toString());

      splash.show();
      Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
      SplashAdActivity splashActivity = Robolectric.buildActivity(SplashAdActivity.class, intent).setup().get();
      ViewPager pager = (ViewPager) splashActivity.findViewById(1282);
      assertEquals(2, pager.getAdapter().getCount());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      assertEquals(1, pager.getCurrentItem());
      // the frames that run the pager's swipe: the second page becomes active and starts
      for (int i = 0; i < 50; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        pager.computeScroll();
      }

      boolean tracked = StandIn.await(() -> StandIn.got(server, "/track/impression", "ad=1005"), 30000);
      assertTrue(server.requests().toString(), tracked);

      splashActivity.onBackPressed();
      assertEquals("[failed, loaded, closed]", calls.toString());
      assertTrue(splashActivity.isFinishing());
    } finally {
      server.stop();
    }
  }
}
