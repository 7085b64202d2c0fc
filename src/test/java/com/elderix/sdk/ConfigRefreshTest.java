package com.elderix.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.elderix.sdk.ad.AdManager2;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdServer;

/**
 * A changed serving config is fetched again once its check_interval has passed, and the placement
 * hierarchy with it when the config announces a newer one. One method: the SDK is a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest {
  @Test
  public void aChangedConfigIsFetchedAgainAfterItsCheckInterval() throws Exception {
    Path data = StandIn.copy();
    AdServer server = StandIn.start(data.toFile());
    try {
      Application app = RuntimeEnvironment.getApplication();
      AdSdk.initialize(app, false);
      AdManager2 sdk = AdManager2.getInstance(app);
      // the session's first check ends with the audience tags
      StandIn.await(() -> StandIn.count(server, "/cfg/audience_tags.json") > 0, 30000);
      assertEquals(600000, sdk.getSdkConfig().getCheckInterval());

      Path cfg = data.resolve("cdn/adcfg.json");
      Files.write(cfg, new String(Files.readAllBytes(cfg), "UTF-8").replace("\"check_interval\": 600000,", "\"check_interval\": 900000,")
          .replace("placement_hierarchy.json\", \"updated_time\": 1700000000000", "placement_hierarchy.json\", \"updated_time\": 1800000000000").getBytes("UTF-8"));
      StandIn.ageStoredConfig(app);
      StandIn.await(() -> {
        boolean changed = sdk.getSdkConfig().getCheckInterval() != 600000;
        if (!changed) ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
        return changed;
      }, 30000);
      assertEquals(900000, sdk.getSdkConfig().getCheckInterval());
      assertEquals(2, StandIn.count(server, "/cdn/adcfg"));
      StandIn.await(() -> StandIn.count(server, "/cfg/placement_hierarchy.json") >= 2, 30000);
      assertEquals(2, StandIn.count(server, "/cfg/placement_hierarchy.json"));
    } finally {
      server.stop();
    }
  }
}
