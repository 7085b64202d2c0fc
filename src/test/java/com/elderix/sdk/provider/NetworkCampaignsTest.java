package com.elderix.sdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: the repository lists the campaigns of the ADLIST network
 * and the unit of the ADTAG network, and resolving that unit runs its VAST tag (wrapper, then inline)
 * into a campaign with the media file and the trackers; a later ad list leaves the list a reader holds
 * as it was. A tablet, so video kinds are kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class NetworkCampaignsTest {
  /** The campaign of the id, or null. */
  static Ad find(List<Ad> ads, int id) {
    Ad found = null;
    for (Ad ad : ads) {
      found = ad.getId() == id ? ad : found;
    }
    return found;
  }

  /**
   * Serves the unit as the serving manager does and waits for the campaign of its answer. The serving
   * manager may serve it too and replace the callback, so the list is polled.
   */
  static Ad resolve(AdRepository repo, AdRepository.AdUnit unit) throws Exception {
    Ad held = find(repo.getProfiles(), unit.unitId);
    repo.markUnitServed(unit, new AdRepository.ProfileListener() {
      @Override public void onProfileChanged(Ad profile) {}
      @Override public void onProfileRemoved() {}
    });
    Ad[] vast = new Ad[1];
    StandIn.await(() -> (vast[0] = find(repo.getProfiles(), unit.unitId)) != null && vast[0] != held, 30000);
    return vast[0];
  }

  @Test
  public void campaignsOfBothNetworkTypesAreListed() throws Exception {
    AdServer server = StandIn.start();
    Application app = RuntimeEnvironment.getApplication();
    AdSdk.initialize(app, true);
    AdRepository repo = StandIn.scheduler(app).getAdRepository();
    final AtomicInteger announced = new AtomicInteger();
    repo.eventBus.addListener(new EventBus.EventListener() {
      @Override public List<EventBus.EventType> getEventTypes() { return Arrays.asList(EventBus.EventType.DATA_ADLIST_CHANGED); }
      @Override public void onEvent(Bundle msg) { announced.incrementAndGet(); }
    });

    StandIn.await(() -> !repo.getUnits().isEmpty() && find(repo.getProfiles(), 1003) != null && announced.get() > 0, 60000);
    AdRepository.AdUnit unit = repo.getUnits().isEmpty() ? null : repo.getUnits().get(0);
    assertNotNull("no ad unit from the ADTAG network", unit);
    assertEquals(201, unit.unitId);
    assertNotNull("image campaign of the ad list", find(repo.getProfiles(), 1002));
    assertNotNull("video campaign of the ad list", find(repo.getProfiles(), 1003));
    assertTrue("DATA_ADLIST_CHANGED not announced", announced.get() > 0);
    // the script asks for the ad list with the ad source's app_id
    assertTrue(server.requests().stream()
        .anyMatch(r -> r.path.equals("/network/adlist.json") && r.query.startsWith("app=elderix-example&")));

    Ad vast = resolve(repo, unit);
    assertNotNull("the VAST tag gave no campaign", vast);
    String base = server.baseUrl();
    assertEquals(2, vast.getNetworkId());
    VideoAsset video = (VideoAsset) vast.getAsset(AssetSlot.VIDEO);
    assertEquals(base + "/creatives/video.mp4?a=1&b=2", video.getUrl());
    assertEquals(10500, video.getDuration());
    assertEquals("[" + base + "/track/vast/wrapper-impression, " + base + "/track/vast/impression]",
        vast.getActions().getResponse("*", EventType.IMPRESSION).getTarget());
    assertEquals("[" + base + "/track/vast/start]", vast.getActions().getResponse("*", EventType.START).getTarget());
    assertEquals(base + "/landing.html", vast.getActions().getResponse("*", EventType.CLICK).getTarget());
    assertEquals("[" + base + "/track/vast/click]", vast.getActions().getResponse("*", EventType.CLICK_TRACKING).getTarget());

    // the ad list of a new session leaves the list a reader already holds as it was
    List<Ad> held = repo.getProfiles();
    List<Ad> before = new ArrayList<Ad>(held);
    Ad listed = repo.getProfile("1002");
    AdFacade.pauseAds(app);
    AdFacade.resumeAds(app);
    assertTrue("the ad list was not updated", StandIn.await(() -> repo.getProfile("1002") != listed, 30000));
    assertEquals(before, held);
    server.stop();
  }
}
