/*
 * Tests the host calls a network's script makes through bridge(...) by running small scripts in a
 * ScriptEngine whose bridge is a ScriptAdNetwork built over a bare AdRepository. setUp gives each
 * test a fresh repository with no config and an empty map of campaign states, and network(id)
 * builds an ADTAG network from fixed app facts and a provider config. The first test checks the
 * values the script gets back and the effects on the repository, the clock and
 * NetworkDatabaseHelper. The other two check that stop() clears the network's sdk reference, once
 * when no script exists and once while the script is still being fetched.
 */
package com.elderix.sdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.SparseArray;

import com.elderix.script.engine.ScriptEngine;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.network.HttpExecutor;
import com.elderix.sdk.provider.info.AdNetworkInfo;
import com.elderix.sdk.provider.info.AdUnitInfo;
import com.elderix.sdk.storage.NetworkDatabaseHelper;
import com.elderix.sdk.storage.RepoDatabaseHelper;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.AdvertisingIdProvider;
import com.elderix.sdk.util.ServerClock;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls a network's script makes to the host, run through the script engine. */
@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {
  /**
   * Rebuilt by setUp before every test, so nothing carries over from one test to the next.
   */
  private Application app;
  private AdContext context;
  private AdRepository repo;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The first test expects this clock to read within 5 s of System.currentTimeMillis() plus the
    // 60000 ms its script adds, so ServerClock(0) must start with no offset.
    context = new AdContext(app, new ServerClock(0), new AdvertisingIdProvider());
    repo = new AdRepository(null, context, null, null, null);   // no config yet: nothing is fetched
    repo.campaignStates = new HashMap<String, RepoDatabaseHelper.CampaignRecord>();   // as loaded from an empty store
  }

  /**
   * The id ties the network to its NetworkDatabaseHelper rows and to its slot in
   * repo.networkHandlers; the url "-" is never fetched unless a test replaces it, as the last test
   * does.
   */
  private ScriptAdNetwork network(int id) throws Exception {
    return new ScriptAdNetwork(repo, new JSONObject("{\"name\": \"Example\", \"stores\": [\"a\", \"b\"]}"),
        new JSONArray(), AdNetworkInfo.fromJson(new JSONObject("{\"id\": " + id + ", \"type\": \"ADTAG\", \"url\": \"-\","
            + " \"config\": {\"adlist_url\": \"http://h/list\"}}")), new ArrayList<AdUnitInfo>());
  }

  @Test
  public void bridgeCallsReachTheRepositoryAndTheStores() throws Exception {
    ScriptEngine engine = new ScriptEngine();
    engine.setBridge(network(3));
    // The script calls each bridge function once and returns the results in one object; both emits
    // run before the reads, so getCampaignStatus already sees the campaign just emitted for unit
    // 7, and Number(...) makes the time sum arithmetic even if the property comes back as a
    // string.
    engine.load(new JSONObject().put("source", "function run() {\n"
        + "  bridge('setValue', {key: 'k', value: 'v1'});\n"
        + "  bridge('emit', {type: 'NEW_AD_PROFILE', unit_id: 7, profile: {id: 77, network_id: 3, unit_id: 7,"
        + "      ad_count: 2, creative_type: 'card_image_general', start_time: 1, end_time: 4102444800}});\n"
        + "  bridge('emit', {type: 'UPDATE_SERVER_TIME', server_time: Number(bridge('getSDKProperty', {key: 'NOW'})) + 60000});\n"
        + "  return {value: bridge('getValue', {key: 'k'}), missing: bridge('getValue', {key: 'none'}),\n"
        + "      os: bridge('getSDKProperty', {key: 'OS_TYPE'}), name: bridge('getAppProperty', {key: 'name'}),\n"
        + "      second: bridge('getAppProperty', {key: 'stores:2'}), provider: bridge('getProviderProperty', {key: 'adlist_url'}),\n"
        + "      md5: bridge('md5', {key: 'abc'}), status: bridge('getCampaignStatus', {}), unknown: typeof bridge('nope', {})};\n"
        + "}"));
    // invoke wraps the script's return value under retValue.
    JSONObject r = engine.invoke("run", null).getJSONObject("retValue");

    assertEquals("v1", r.getString("value"));
    // A key that was never set reads back as an empty string, not null.
    assertEquals("", r.getString("missing"));
    assertEquals("0", r.getString("os"));
    assertEquals("Example", r.getString("name"));
    assertEquals("b", r.getString("second"));   // "key:N" is the N-th item, counted from 1
    assertEquals("http://h/list", r.getString("provider"));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", r.getString("md5"));
    assertEquals("[{\"ad_id\":\"7\",\"creative_id\":\"2\",\"status\":0}]", r.getJSONArray("status").toString());
    // A bridge call with an unknown name returns nothing to the script, so typeof gives undefined.
    assertEquals("undefined", r.getString("unknown"));
    // the emitted campaign is listed, the server time moved the clock, the value is in ce-network.db
    assertEquals(77, repo.getProfiles().get(0).getId());
    // The emitted server time was NOW plus 60000, so the clock should now run about 60 s ahead of
    // the system clock; the 5000 ms delta covers the time between the script's NOW read and this
    // line.
    long offset = context.getClock().getCurrentTime() - System.currentTimeMillis();
    assertEquals(60000, offset, 5000);
    assertEquals("v1", new NetworkDatabaseHelper(app).getValue(3, "k", ""));
  }

  @Test
  public void aNetworkWithoutScriptStillReleasesOnStop() throws Exception {
    new NetworkDatabaseHelper(app).putValue(4, "updated_time", "0");   // up to date: no script fetch
    ScriptAdNetwork network = network(4);
    network.start();   // no script file: no engine
    // A hand-built unit whose providerId 4 routes markUnitServed to the network registered under 4
    // below.
    AdRepository.AdUnit unit = new AdRepository.AdUnit();
    unit.providerId = 4;
    unit.placementGroups = new String[0];
    // Set directly because a repository without config has built no handlers of its own.
    repo.networkHandlers = new SparseArray<ScriptAdNetwork>();
    repo.networkHandlers.put(4, network);
    repo.markUnitServed(unit, new AdRepository.ProfileListener() {   // no engine: nothing is asked
      @Override public void onProfileChanged(Ad profile) {}
      @Override public void onProfileRemoved() {}
    });
    // With no engine, the repository must not keep a callback pending for the unit, or the unit
    // would wait for an answer that never comes.
    assertFalse("a unit no script was asked for waits for an answer", repo.hasPendingCallback(unit));
    network.stop();
    // The release may happen off this thread, so the test polls up to 10 s before asserting.
    StandIn.await(() -> network.sdk == null, 10000);
    assertNull("stop() kept the repository: a call was never ended", network.sdk);
  }

  @Test
  public void aStopDuringTheScriptFetchEndsQuietly() throws Exception {
    AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
    // A one-thread pool whose afterExecute records any exception a task throws out, so a failing
    // fetch callback shows up in crash.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
      @Override protected void afterExecute(Runnable r, Throwable t) {
        if (t != null) crash.set(t);
      }
    };
    // The repository's HTTP requests run on this pool.
    repo.httpClient = new HttpExecutor(executor);
    // Port 0 lets the OS pick a free port; the socket accepts the fetch but never answers, so the
    // request stays open.
    ServerSocket server = new ServerSocket(0);
    ScriptAdNetwork network = network(5);
    network.network.url = "http://127.0.0.1:" + server.getLocalPort() + "/script";
    network.start();   // no stored script: it is fetched
    // accept() blocks until the fetch has connected, so the stop() below comes while the request
    // is in flight.
    Socket fetch = server.accept();
    network.stop();
    // Waiting for closed before dropping the connection makes the fetch fail only after the stop
    // has finished.
    StandIn.await(() -> network.closed, 10000);
    fetch.close();   // the fetch fails after the stop
    server.close();
    // With one thread and a FIFO queue, this empty task runs only after the tasks queued before
    // it, so crash is settled once get returns.
    executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
    assertNull("the fetch's callback failed", crash.get());
    assertNull("stop() kept the repository", network.sdk);
  }
}
