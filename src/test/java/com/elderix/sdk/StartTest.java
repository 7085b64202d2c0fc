package com.elderix.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * From the README's start against the stand-in: initialize (test mode, Activity bound) and onResume
 * fetch the serving config, the placement hierarchy and the geo info, and the SDK reports ready.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void initializeFetchesTheConfigAndGetsReady() throws Exception {
    AdServer server = StandIn.start();
    try {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      AdSdk.initialize(activity, true);
      AdSdk.onResume(activity);
      StandIn.await(() -> AdFacade.isReady(activity), 30000);
      assertTrue("not ready", AdFacade.isReady(activity));
      List<String> paths = new ArrayList<String>();
      StandIn.await(() -> {
        paths.clear();
        for (AdServer.Request r : server.requests()) {
          paths.add(r.path);
        }
        return paths.contains("/api/1/geoinfo");
      }, 30000);
      assertTrue(paths.toString(), paths.contains("/cdn/adcfg"));
      assertTrue(paths.toString(), paths.contains("/cfg/placement_hierarchy.json"));
      assertTrue(paths.toString(), paths.contains("/api/1/geoinfo"));
    } finally {
      server.stop();
    }
  }
}
