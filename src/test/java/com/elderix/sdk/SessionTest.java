package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.elderix.sdk.util.DeviceInfo2;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdServer;

/**
 * onPause ends the session: its periodic check of the server documents stops. onResume starts a
 * new one, whose start checks them at once. One method: the SDK is a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  private static long configFetches(AdServer server) {
    return server.requests().stream().filter(r -> r.path.equals("/cdn/adcfg")).count();
  }

  @Test
  public void pauseEndsTheSessionAndResumeStartsOne() throws Exception {
    AdServer server = StandIn.start();
    try {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      long start = SystemClock.uptimeMillis();
      AdSdk.initialize(activity, true);
      AdSdk.onResume(activity);
      // the session's first check ends by scheduling the next one, check_interval (10 min) later
      StandIn.await(() -> {
        for (Looper l : ShadowLooper.getAllLoopers()) {
          if (l.getThread().getName().equals("SchedulerThread")
              && shadowOf(l).getLastScheduledTaskTime().toMillis() >= start + 600000) return true;
        }
        return false;
      }, 30000);
      assertEquals(1, configFetches(server));

      AdSdk.onPause(activity);
      // the stored config's time is the device's, which the test cannot move: it is made older
      new File(DeviceInfo2.getInstance(activity).getBaseDir(), ".serving_cfg").setLastModified(System.currentTimeMillis() - 601000);
      ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
      Thread.sleep(500);
      assertEquals("checked while paused", 1, configFetches(server));

      AdSdk.onResume(activity);
      StandIn.await(() -> configFetches(server) >= 2, 30000);
      assertEquals(2, configFetches(server));
    } finally {
      server.stop();
    }
  }
}
