/*
 * Tests the rules under the tracking jobs, against one AdServer shared by the whole class. Ctx is
 * a TriggerContext that hands the dispatcher the test's application, a tracking directory, a
 * single-thread executor, a pending map that doubles as the lock, and an AdContext, with one
 * retry, a 3 s read timeout and an active flag the test flips. The tests drive ImpressionTracker's
 * repeat throttle through an EventBus listener, TrackingDispatcher's disk-backed pixels and
 * placeholder replacement, FileQueue's on-disk batches, and the install action from
 * TriggerResponseFactory. requests(path) picks the recorded requests of one path out of the
 * server's log.
 */
package com.elderix.sdk.triggerresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elderix.sdk.StandIn;
import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.ad.ImpressionTracker;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.event.FileQueue;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.AdvertisingIdProvider;
import com.elderix.sdk.util.ServerClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/**
 * The rules under the tracking jobs: the live throttle, tracking pixels and event batches kept on
 * disk until sent, and install links.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
  /**
   * Shared across tests, so its log holds earlier tests' requests too; each test that reads the
   * log checks a path no other test uses.
   */
  private static AdServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = StandIn.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /** A trigger context over the test's own app, directory and executor. */
  static class Ctx extends TriggerContext {
    final Application app = RuntimeEnvironment.getApplication();
    final AdContext config = new AdContext(app, new ServerClock(0), new AdvertisingIdProvider());
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Serves as both the pending map and the object getLock() returns.
     */
    final ConcurrentHashMap<String, Boolean> pending = new ConcurrentHashMap<>();
    /**
     * False until a test sets it; while isActive() is false, dispatch keeps pixels on disk instead
     * of sending them.
     */
    boolean active;

    Ctx() { super(null); }
    @Override public Object getLock() { return pending; }
    @Override public Context getContext() { return app; }
    /**
     * Every call returns the same app directory named tracking, created if absent; it is where
     * pixels wait until they are sent.
     */
    @Override public File getTrackingDir() { return app.getDir("tracking", 0); }
    @Override public ConcurrentHashMap<String, Boolean> getPendingMap() { return pending; }
    @Override public ExecutorService getExecutor() { return executor; }
    @Override public AdContext getRequestConfig() { return config; }
    @Override public boolean isActive() { return active; }
    @Override public int getRetryCount() { return 1; }
    @Override public int getReadTimeoutMs() { return 3000; }
  }

  @Test
  public void repeatsWithinFifteenSecondsAreDroppedUnlessRepeatable() throws Exception {
    // Click is marked not repeatable and click_tracking carries no flag, which is why only the
    // repeated click is dropped.
    Ad ad = Ad.fromJson(new JSONObject("{\"id\": 7, \"creative_type\": \"card_image_general\", \"start_time\": 0,"
        + " \"end_time\": 4102444800, \"actions\": {\"*\": {"
        + " \"click\": {\"action\": \"redirect\", \"value\": \"http://x/l\", \"repeatable\": false},"
        + " \"click_tracking\": {\"action\": \"tracking\", \"value\": [\"http://x/c\"]}}}}"));
    EventBus bus = new EventBus();
    final List<String> sent = new ArrayList<>();
    bus.addListener(new EventBus.EventListener() {
      @Override public List<EventBus.EventType> getEventTypes() {
        return Collections.singletonList(EventBus.EventType.AD_EVENT);
      }
      @Override public void onEvent(Bundle msg) { sent.add(msg.getString("event_type")); }
    });
    ImpressionTracker tracker = new ImpressionTracker(null, bus);
    tracker.setIntervalMs(1000);             // 15 s by default
    long start = System.currentTimeMillis();
    // Two rounds well inside the 1000 ms interval: the second click is dropped, while both
    // click_tracking events pass.
    for (int i = 0; i < 2; i++) {
      tracker.track(ad, 1, "card_native", "r1", "*", "r1", EventType.CLICK);
      tracker.track(ad, 1, "card_native", "r1", "*", "r1", EventType.CLICK_TRACKING);
    }
    assertEquals(List.of("click", "click_tracking", "click_tracking"), sent);
    // Keeps clicking until one gets through, which may only happen once the interval since the
    // first click has run out; the elapsed-time check below confirms it.
    StandIn.await(() -> {
      tracker.track(ad, 1, "card_native", "r1", "*", "r1", EventType.CLICK);
      return sent.size() > 3;
    }, 10000);
    assertEquals("click", sent.get(3));
    assertTrue(System.currentTimeMillis() - start >= 1000);
  }

  @Test
  public void pixelsWaitOnDiskForAKnownNetwork() throws Exception {
    Ctx ctx = new Ctx();
    // __OS_TYPE__ is a placeholder the dispatcher fills in; the server later sees it as os=0.
    TrackingDispatcher.dispatch(ctx, new String[] {server.baseUrl() + "/track/impression?ad=9&os=__OS_TYPE__"});
    assertEquals(1, ctx.getTrackingDir().list().length);   // no known network yet: kept on disk

    ctx.active = true;                       // a known network: the start sends what was left
    TrackingDispatcher.submitPendingFiles(ctx);
    // Pixels are sent on ctx's executor, so the test waits for the directory to empty.
    StandIn.await(() -> ctx.getTrackingDir().list().length == 0, 20000);
    assertEquals(0, ctx.getTrackingDir().list().length);
    List<AdServer.Request> got = requests("/track/impression");
    assertEquals(1, got.size());
    assertEquals("ad=9&os=0", got.get(0).query);
  }

  @Test
  public void dollarsAndBackslashesInValuesAreKept() throws Exception {
    // After Java and JSON escaping, PRICE begins with a dollar sign and PATH is a, backslash, b;
    // both characters are special in regex replacement strings, yet the expected URL keeps them as
    // they are, for both the __NAME__ and %%NAME%% forms.
    TokenValues tokens = TokenValues.fromJson("{\"PRICE\": \"$1.50\", \"PATH\": \"a\\\\b\"}");
    assertEquals("http://x/t?p=$1.50&d=a\\b&os=0", TrackingDispatcher.replacePlaceholders(
        "http://x/t?p=__PRICE__&d=%%PATH%%&os=__OS_TYPE__", new Ctx().config, tokens));
  }

  @Test
  public void eventBatchesStayOnDiskUntilUploaded() throws Exception {
    File dir = RuntimeEnvironment.getApplication().getDir("events", 0);
    // Port 1 on the loopback address takes no connection, so upload() returns false and the batch
    // stays on disk as one file.
    FileQueue down = new FileQueue(dir, "http://127.0.0.1:1/track/events", null);
    down.append("{\"type\":\"first\"}");
    assertFalse(down.upload());
    assertEquals(1, dir.list().length);

    // A second queue over the same directory sends the left-over batch and its own, oldest first,
    // and leaves the directory empty on success.
    FileQueue up = new FileQueue(dir, server.baseUrl() + "/track/events", null);
    up.append("{\"type\":\"second\"}");
    assertTrue(up.upload());
    assertEquals(0, dir.list().length);
    List<AdServer.Request> got = requests("/track/events");
    assertEquals(2, got.size());
    assertTrue(got.get(0).body.contains("\"first\""));
    assertTrue(got.get(1).body.contains("\"second\""));
  }

  @Test
  public void installLinksOpenTheUrlOrTheStore() throws Exception {
    Ctx ctx = new Ctx();
    // A value that is a URL is opened as an ACTION_VIEW intent with that URL.
    TriggerResponseFactory.create(false,
        new JSONObject("{\"action\": \"install\", \"value\": \"https://apps.example/game\"}")).execute(ctx);
    Intent web = shadowOf(ctx.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals("https://apps.example/game", web.getDataString());

    TriggerResponseFactory.create(false,
        new JSONObject("{\"action\": \"install\", \"value\": \"com.example.game\"}")).execute(ctx);
    assertEquals("market://details?id=com.example.game", shadowOf(ctx.app).getNextStartedActivity().getDataString());
  }

  /**
   * Keeps the server's order, so index 0 is the earliest request to the path.
   */
  private static List<AdServer.Request> requests(String path) {
    List<AdServer.Request> found = new ArrayList<>();
    for (AdServer.Request r : server.requests()) {
      if (r.path.equals(path)) found.add(r);
    }
    return found;
  }
}
