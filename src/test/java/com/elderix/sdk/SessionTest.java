package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdServer;

/**
 * From the README's start against the stand-in: initialize (test mode, Activity bound) and onResume
 * fetch the serving config, the placement hierarchy and the geo info, send the tracking pixels an
 * earlier run left on disk, and the SDK reports ready. onPause ends the session: its periodic check
 * of the server documents stops. onResume starts a new one, whose start checks them at once. One
 * method: the SDK is a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  @Test
  public void pauseEndsTheSessionAndResumeStartsOne() throws Exception {
    AdServer server = StandIn.start();
    try {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      File pixels = activity.getDir("tracking", 0);
      Files.write(new File(pixels, "t_1_0").toPath(), (server.baseUrl() + "/track/impression?ad=left").getBytes("UTF-8"));
      long start = SystemClock.uptimeMillis();
      AdSdk.initialize(activity, true);
      AdSdk.onResume(activity);
      // the session's first check ends by scheduling the next one, check_interval (10 min) later
      StandIn.awaitNextCheck(start + 600000);
      assertEquals(1, StandIn.count(server, "/cdn/adcfg"));
      StandIn.await(() -> AdFacade.isReady(activity) && StandIn.count(server, "/api/1/geoinfo") > 0
          && pixels.list().length == 0, 30000);
      assertTrue("not ready", AdFacade.isReady(activity));
      assertTrue(server.requests().toString(), StandIn.count(server, "/cfg/placement_hierarchy.json") > 0
          && StandIn.count(server, "/api/1/geoinfo") > 0);
      assertTrue("pixel left from an earlier run", StandIn.got(server, "/track/impression", "ad=left"));
      assertEquals("pixels left on disk", 0, pixels.list().length);

      AdSdk.onPause(activity);
      StandIn.ageStoredConfig(activity);
      ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
      Thread.sleep(500);
      assertEquals("checked while paused", 1, StandIn.count(server, "/cdn/adcfg"));

      AdSdk.onResume(activity);
      StandIn.await(() -> StandIn.count(server, "/cdn/adcfg") >= 2, 30000);
      assertEquals(2, StandIn.count(server, "/cdn/adcfg"));
    } finally {
      server.stop();
    }
  }
}
