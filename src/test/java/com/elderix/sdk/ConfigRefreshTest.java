package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.elderix.sdk.ad.AdManager2;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdServer;

/**
 * A changed serving config is fetched again once its check_interval has passed, and the placement
 * hierarchy with it when the config announces a newer one; a null dmp_config in it is skipped. The
 * geo info request carries a known location with decimal points. One method: the SDK is a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest {
  @Test
  public void aChangedConfigIsFetchedAgainAfterItsCheckInterval() throws Exception {
    Path data = StandIn.copy();
    AdServer server = StandIn.start(data.toFile());
    try {
      Application app = RuntimeEnvironment.getApplication();
      // a known location on a device whose locale writes decimal commas
      Locale.setDefault(Locale.GERMANY);
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      Location here = new Location(LocationManager.GPS_PROVIDER);
      here.setLatitude(52.5);
      here.setLongitude(13.25);
      shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
      AdSdk.initialize(app, false);
      AdManager2 sdk = AdManager2.getInstance(app);
      // the session's first check ends with the audience tags
      StandIn.await(() -> StandIn.count(server, "/cfg/audience_tags.json") > 0, 30000);
      assertEquals(600000, sdk.getSdkConfig().getCheckInterval());
      assertTrue(server.requests().toString(), StandIn.got(server, "/api/1/geoinfo", "lat=52.500000&long=13.250000"));

      Path cfg = data.resolve("cdn/adcfg.json");
      Files.write(cfg, new String(Files.readAllBytes(cfg), "UTF-8").replace("\"check_interval\": 600000,", "\"check_interval\": 900000,")
          .replaceFirst("\"dmp_config\": \\{.*\\}", "\"dmp_config\": null")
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
