package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdServer;

/**
 * With the stand-in down, initialize fails quietly; the session checks the server again a minute
 * later (SessionHandler's RETRY_DELAY), not before, and then gets ready. One method: the SDK is a
 * singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRetryTest {
  @Test
  public void initializeFailsQuietlyAndRetriesAMinuteLater() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    System.setProperty("elderix.server", "http://127.0.0.1:" + port);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    long start = SystemClock.uptimeMillis();
    AdSdk.initialize(activity, false);
    AdSdk.onResume(activity);

    // the failed check ends by scheduling the next one on the SDK's looper
    StandIn.awaitNextCheck(start + 60000);
    assertFalse(AdFacade.isReady(activity));

    AdServer server = AdServer.start(new File("stubs/data"), port);
    try {
      ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
      Thread.sleep(500);
      assertEquals(0, server.requests().size());
      ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
      StandIn.await(() -> AdFacade.isReady(activity), 30000);
      assertTrue("not ready after the retry", AdFacade.isReady(activity));
    } finally {
      server.stop();
    }
  }
}
