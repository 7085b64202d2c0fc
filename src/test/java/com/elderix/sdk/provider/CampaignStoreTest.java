package com.elderix.sdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;

import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.network.DownloadQueue;
import com.elderix.sdk.storage.RepoDatabaseHelper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AdServer;

/**
 * After a restart within the config's check_interval (the SDK started again on the same app data,
 * as a new process does) the campaign states, the frequency caps, the stored VAST campaign and the
 * unit stats come back from ce-repo.db, the networks run, and the download queue keeps the served
 * storage limits. A VAST unit resolved again holds one campaign.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class CampaignStoreTest {
  @Test
  public void statesAndCapsComeBackAfterRestart() throws Exception {
    AdServer server = StandIn.start();
    Application app = RuntimeEnvironment.getApplication();
    AdSdk.initialize(app, true);
    AdRepository repo = StandIn.scheduler(app).getAdRepository();
    StandIn.await(() -> {
      Ad video = NetworkCampaignsTest.find(repo.getProfiles(), 1003);
      return !repo.getUnits().isEmpty() && NetworkCampaignsTest.find(repo.getProfiles(), 1002) != null
          && video != null && video.getStatus() == Ad.CampaignStatus.READY;
    }, 60000);
    assertNotNull(NetworkCampaignsTest.resolve(repo, repo.getUnits().get(0)));
    repo.recordImpression("201");
    assertNotNull(NetworkCampaignsTest.resolve(repo, repo.getUnits().get(0)));
    assertEquals("campaigns of the unit resolved again", 1,
        repo.getProfiles().stream().filter(ad -> ad.getId() == 201).count());
    repo.recordImpression("201");
    repo.recordImpression("1002");
    repo.recordImpression("1002");
    repo.recordClick("1002");

    // a new process on the same app data within check_interval: the SDK starts again. A new process
    // is slow to run what its start queued on the SDK's thread (NetworkHandler among it): here that
    // thread waits, once the start's announcements are out, until the repository's thread has had them
    AdSdk.release(app);
    Field instance = AdManager2.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    AdSdk.initialize(app, true);
    Handler sdkThread = StandIn.scheduler(app).getHandler();
    AdRepository restarted = StandIn.scheduler(app).getAdRepository();
    sdkThread.postAtFrontOfQueue(new Runnable() {
      @Override public void run() {
        if (restarted.networkType == 0) {
          sdkThread.post(this);
          return;
        }
        CountDownLatch handled = new CountDownLatch(1);
        restarted.runOnWorker(handled::countDown);
        try {
          handled.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
      }
    });
    StandIn.await(() -> restarted.loaded && !restarted.getUnits().isEmpty(), 30000);
    assertTrue("the restarted repository did not load", restarted.loaded);
    assertFalse("the networks did not run", restarted.getUnits().isEmpty());
    RepoDatabaseHelper.CampaignRecord record = restarted.campaignStates.get("1002");
    assertEquals(2, record.totalImpression);
    assertEquals(1, record.totalClick);
    assertTrue(record.lastView > 0);
    // the VAST campaign comes back from its stored response with its cap
    Ad vast = NetworkCampaignsTest.find(restarted.getProfiles(), 201);
    assertNotNull("the stored VAST campaign is gone", vast);
    Ad.Limit.Entry cap = vast.getLimits().get(24);
    assertEquals(2, cap.getCount());
    assertTrue(cap.getWindowStart() > 0);
    // the unit's requests and fills were counted (the ADREQ of each VAST callback)
    RepoDatabaseHelper.AdUnitStat stat = restarted.dailyStats.get(0);
    assertEquals(201, stat.adUnitId);
    assertTrue(stat.requests >= 2 && stat.responses >= 2);
    // the served storage_config's preserved_space_bytes, not the built-in 300 MiB
    Field preserved = DownloadQueue.class.getDeclaredField("preservedSpace");
    preserved.setAccessible(true);
    assertEquals(10485760L, preserved.get(StandIn.scheduler(app).getDownloadQueue()));
    server.stop();
  }
}
