package com.elderix.sdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderix.sdk.network.HttpExecutor;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
  private static AdServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = AdServer.start(new File("stubs/data"), 0);
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /** Resolves the tag; the future holds the ad's JSON or the error code. */
  private static Object load(String path) throws Exception {
    final CompletableFuture<Object> result = new CompletableFuture<>();
    VastParser.loadAd(new HttpExecutor(Executors.newSingleThreadExecutor()), server.baseUrl() + path, null,
        new VastParser.VastCallback() {
          @Override public void onSuccess(JSONObject ad) { result.complete(ad); }
          @Override public void onError(int code) { result.complete(code); }
        });
    return result.get(10, TimeUnit.SECONDS);
  }

  @Test
  public void wrapperIsFollowedToTheInlineAd() throws Exception {
    JSONObject ad = (JSONObject) load("/vast/wrapper.xml");
    String base = server.baseUrl();
    assertEquals("vast-1", ad.getString("ad_id"));
    assertEquals(base + "/landing.html", ad.getString("redirect_url"));
    // impressions of the wrapper and of the inline ad both count
    assertEquals(2, ad.getJSONObject("trackers").getJSONArray("impression").length());
    assertEquals(base + "/track/vast/click", ad.getJSONObject("trackers").getJSONArray("click").getString(0));
    JSONObject creative = ad.getJSONObject("creative");
    assertEquals("cr-1", creative.getString("id"));
    assertEquals(10500, creative.getLong("duration"));
    assertEquals(2625, creative.getLong("skip_offset"));   // 25 % of the duration
    // only the mp4 media file is kept, with its entities decoded
    assertEquals(1, creative.getJSONArray("assets").length());
    assertEquals(base + "/creatives/video.mp4?a=1&b=2", creative.getJSONArray("assets").getJSONObject(0).getString("url"));
  }

  @Test
  public void failuresReachTheCallback() throws Exception {
    assertEquals(404, load("/vast/missing.xml"));
    assertTrue(server.requests().toString().contains("/vast/missing.xml"));
  }
}
