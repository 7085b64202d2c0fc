package com.elderix.sdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.storage.RepoDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AdServer;

/**
 * After a restart the campaign states, the frequency caps, the stored VAST campaign and the unit
 * stats come back from ce-repo.db: a second repository is built on the same files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class CampaignStoreTest {
  @Test
  public void statesAndCapsComeBackAfterRestart() throws Exception {
    AdServer server = StandIn.start();
    Application app = RuntimeEnvironment.getApplication();
    AdSdk.initialize(app, true);
    AdRepository repo = NetworkCampaignsTest.repository(app);
    StandIn.await(() -> {
      // 1003's download must be over, or its READY would overwrite the mark below
      Ad video = NetworkCampaignsTest.find(repo.getProfiles(), 1003);
      return !repo.getUnits().isEmpty() && NetworkCampaignsTest.find(repo.getProfiles(), 1002) != null
          && video != null && video.getStatus() == Ad.CampaignStatus.READY;
    }, 60000);
    assertNotNull(NetworkCampaignsTest.resolve(repo, repo.getUnits().get(0)));
    repo.recordImpression("201");
    repo.recordImpression("1002");
    repo.recordImpression("1002");
    repo.recordClick("1002");
    repo.setProfileState(NetworkCampaignsTest.find(repo.getProfiles(), 1003), Ad.CampaignStatus.MARK_DELETED);

    AdRepository restarted = new AdRepository(repo.host, repo.params, repo.httpClient, new EventBus(), repo.tracker);
    assertTrue("the restarted repository did not load", restarted.loaded);
    RepoDatabaseHelper.CampaignRecord record = restarted.campaignStates.get("1002");
    assertEquals(2, record.totalImpression);
    assertEquals(1, record.totalClick);
    assertTrue(record.lastView > 0);
    // the marked campaign is dropped, the VAST campaign comes back from its stored response with its cap
    assertEquals(null, NetworkCampaignsTest.find(restarted.getProfiles(), 1003));
    Ad vast = NetworkCampaignsTest.find(restarted.getProfiles(), 201);
    assertNotNull("the stored VAST campaign is gone", vast);
    Ad.Limit.Entry cap = vast.getLimits().get(24);
    assertEquals(1, cap.getCount());
    assertTrue(cap.getWindowStart() > 0);
    // the unit's request and fill were counted once each (the ADREQ of the VAST callback)
    RepoDatabaseHelper.AdUnitStat stat = restarted.dailyStats.get(0);
    assertEquals(201, stat.adUnitId);
    assertTrue(stat.requests >= 1 && stat.responses >= 1);
    server.stop();
  }
}
