package com.elderix.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.provider.AdRepository;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.MediaCacheUtil;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: the creatives land in the creative dir and their
 * campaigns become ready, also when the landing page is opened and closed while they download; a
 * placement gets a ready campaign, a placement with nothing ready fails after its timeout, a
 * listener asking again from its callback while another thread asks does not deadlock and its new
 * request waits, and a waiting request gets its campaign when it becomes ready. One method: the SDK is a process-wide
 * singleton, and Robolectric clears its looper between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ServingTest {
  @Test
  public void creativesLandAndRequestsAreAnswered() throws Exception {
    // the stream campaign is a CPD one here
    AdServer server = StandIn.start(ads -> StandIn.ad(ads, 1004).put("pricing_model", "cpd"));
    // a creative and a UI asset stay in flight while the landing page (WebViewActivity) is opened
    // and closed: the new session refreshes the ad list and checks the asset list again
    server.hold("/creatives/card.png", "/assets/wifi_tag.png");
    Application app = RuntimeEnvironment.getApplication();
    AdSdk.initialize(app, true);
    AdRepository repo = StandIn.scheduler(app).getAdRepository();
    StandIn.await(() -> StandIn.count(server, "/creatives/card.png") > 0
        && StandIn.count(server, "/assets/wifi_tag.png") > 0, 60000);
    Ad listed = repo.getProfile("1004");
    AdFacade.pauseAds(app);
    AdFacade.resumeAds(app);
    StandIn.await(() -> repo.getProfile("1004") != listed, 30000);
    server.release();
    StringBuilder unready = new StringBuilder();
    StandIn.await(() -> {
      unready.setLength(0);
      int onDisk = 0;
      for (Ad ad : repo.getProfiles()) {
        if (MediaCacheUtil.isAllCached(app, ad.getAssets())) {
          unready.append(ad.getStatus() == Ad.CampaignStatus.READY ? "" : ad.getId() + " ");
          onDisk++;
        }
      }
      return onDisk == 4 && unready.length() == 0;
    }, 60000);
    assertEquals("creatives on disk, campaign not ready", "", unready.toString());
    assertEquals(1, StandIn.count(server, "/cfg/assets.json"));

    AdManager manager = AdManager2.getInstance(app).getAdManager();
    Ad[] found = new Ad[1];
    StandIn.await(() -> (found[0] = manager.fetchCampaign("card_native", "card_native", 1, null,
        new AdManager.ErrorHolder())) != null, 60000);
    Ad ad = found[0];
    assertNotNull("no ready campaign for card_native", ad);
    assertEquals(1002, ad.getId());
    // the copy carries the group's serving duration
    assertEquals(15000, ad.getJson().getJSONObject("effect_setting").getLong("dismiss_time"));
    File image = new File(DeviceInfo2.getInstance(app).getCreativeDir()
        + ((ImageAsset) ad.getAsset(AssetSlot.IMAGE1)).getFileName());
    assertEquals(1032, image.length());

    // a placement of a group with nothing ready: CACHE_NOT_READY (2) at once, and after the timeout
    AdManager.ErrorHolder error = new AdManager.ErrorHolder();
    assertEquals(null, manager.fetchCampaign("banner_main", "banner_main", 1, null, error));
    assertEquals(2, error.code);

    final CompletableFuture<Integer> result = new CompletableFuture<>();
    manager.requestAdAsync("banner_main", 1, new AdManager.AdCallback() {
      @Override public void onCampaignReady(Ad campaign) { result.complete(0); }
      @Override public void onError(int errorCode) { result.complete(errorCode); }
    }, null, 1500);
    // the queue's ticker runs on the SDK's looper, whose delays follow Robolectric's clock
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    Thread.sleep(300);
    assertFalse("failed before its timeout", result.isDone());
    for (int i = 0; i < 20 && !result.isDone(); i++) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(500));
      Thread.sleep(100);
    }
    assertEquals(2, (int) result.get(1, TimeUnit.SECONDS));   // CACHE_NOT_READY

    // a waiting request's listener asks again from its callback while another thread asks: both end,
    // and the request asked again waits and fails after its timeout
    CountDownLatch called = new CountDownLatch(1);
    final CompletableFuture<Integer> again = new CompletableFuture<>();
    manager.requestAdAsync("banner_main", 1, new AdManager.AdCallback() {
      @Override public void onCampaignReady(Ad campaign) {
        called.countDown();
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        manager.requestAdAsync("banner_main", 1, new AdManager.AdCallback() {
          @Override public void onCampaignReady(Ad campaign) { again.complete(0); }
          @Override public void onError(int errorCode) { again.complete(errorCode); }
        }, null, 1500);
      }
      @Override public void onError(int errorCode) { }
    }, null, 60000);
    Ad banner = Ad.fromJson(new JSONObject(ad.getJson().toString()).put("id", 1099).put("tags", new JSONArray().put("banner")));
    banner.setStatus(Ad.CampaignStatus.READY);
    Thread ready = new Thread(() -> manager.onProfileReady(banner));
    Thread asking = new Thread(() -> manager.requestAdAsync("banner_main", 3, new AdManager.AdCallback() {
      @Override public void onCampaignReady(Ad campaign) { }
      @Override public void onError(int errorCode) { }
    }, null, 60000));
    ready.setDaemon(true);
    asking.setDaemon(true);
    ready.start();
    called.await(10, TimeUnit.SECONDS);
    asking.start();
    ready.join(10000);
    asking.join(10000);
    assertFalse("deadlocked", ready.isAlive() || asking.isAlive());
    for (int i = 0; i < 20 && !again.isDone(); i++) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(500));
      Thread.sleep(100);
    }
    assertEquals(2, (int) again.get(1, TimeUnit.SECONDS));   // CACHE_NOT_READY

    // the stream campaign's creative is gone: the request waits until it is fetched again, gets
    // the campaign with the group's serving duration, and its key gets it once
    Ad stream = AdManager2.getInstance(app).getConfig().getAdById(1004);
    new File(image.getParent(), ((ImageAsset) stream.getAsset(AssetSlot.IMAGE1)).getFileName()).delete();
    final CompletableFuture<Ad> queued = new CompletableFuture<>();
    manager.requestAdAsync("stream_feed", 1, new AdManager.AdCallback() {
      @Override public void onCampaignReady(Ad campaign) { queued.complete(campaign); }
      @Override public void onError(int errorCode) { queued.complete(null); }
    }, null, 60000);
    assertFalse("served at once", queued.isDone());
    // a switch to wifi runs a serving pass
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    StandIn.await(queued::isDone, 60000);
    assertEquals(DownloadStrategy.STRATEGY_FAST, StandIn.scheduler(app).getDownloadStrategy().getStrategy());
    Ad streamed = queued.getNow(null);
    assertEquals(1004, streamed.getId());
    assertEquals(15000, streamed.getJson().getJSONObject("effect_setting").getLong("dismiss_time"));
    assertEquals(null, manager.fetchCampaign("stream_feed", "stream_feed", 1, null, null));
    server.stop();
  }
}
