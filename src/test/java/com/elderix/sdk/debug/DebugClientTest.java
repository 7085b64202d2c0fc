package com.elderix.sdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.model.CounterMap;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.DeviceInfo2;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;
import stubs.DebugServer;

/**
 * From the SDK's start against the stand-ins: the served config's debug server gets the client's
 * login with its subprotocol, an answer to each command, the SDK's events, a pong for the JSON ping
 * and a pong frame for the ping frame; the snapshot request posts the snapshot. Asked again once
 * campaigns are cached and requests made, the answers hold that state.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugClientTest {
  /** The message of the first reply to the command among the messages after the first from. */
  private static Object reply(DebugServer debug, int from, String command) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      List<String> messages = debug.messages();
      for (String message : messages.subList(from, messages.size())) {
        if (message.contains("\"command\":\"" + command + "\"")) return new JSONObject(message).get("message");
      }
    }
    throw new AssertionError("no " + command);
  }

  @Test
  public void answersTheDebugServerFromTheStart() throws Exception {
    AdServer server = StandIn.start();
    DebugServer debug = DebugServer.start(0);
    server.setDebugUrl(debug.url());
    try {
      Application app = RuntimeEnvironment.getApplication();
      Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
      AdSdk.initialize(app, true);
      assertTrue("no login", debug.await("\"type\":\"login\"", 30000));
      assertTrue(debug.messages().get(0), debug.messages().get(0).contains("\"device_id\":\"a1b2c3d4e5f60708\""));
      assertEquals("torrobex", debug.subprotocol());
      for (String command : new String[] {"database", "storage", "request_history", "configuration"}) {
        assertTrue(command, debug.await("\"command\":\"" + command + "\"", 10000));
      }
      assertTrue("no configuration", debug.await("\"serving_cfg\":{", 1000));
      assertTrue("no pong", debug.await("{\"type\":\"pong\"}", 10000));
      assertTrue("no event", debug.await("\"type\":\"event\"", 30000));
      StandIn.await(() -> !debug.pongs().isEmpty(), 10000);
      assertEquals("ping", debug.pongs().get(0));
      boolean posted = StandIn.await(() -> server.requests().stream().anyMatch(request -> request.method.equals("POST")
          && request.body.startsWith("{\"snapshot\":{")), 10000);
      assertTrue("no snapshot " + server.requests(), posted);

      // with campaigns cached and two requests on the card placements and one on the banner's, the
      // answers hold the creatives on disk, the requests counted per placement and the ad lists
      StandIn.await(() -> AdFacade.isAdLoaded(app, "card_native"), 60000);
      AdFacade.getAdValue(app, "card_native", 0);
      AdFacade.getAdValue(app, "card_display", 0);
      AdFacade.getAdValue(app, "banner_main", 0);
      AdContext context = AdManager2.getInstance(app).getConfig();
      StandIn.await(() -> String.valueOf(CounterMap.toJson(context.getRequestStats())).contains("banner"), 10000);
      String[] creatives = new File(DeviceInfo2.getInstance(app).getCreativeDir()).list();
      int from = debug.messages().size();
      debug.resendCommands();
      String storage = reply(debug, from, "storage").toString();
      assertTrue(storage, creatives.length > 0);
      for (String creative : creatives) assertTrue(storage, storage.contains("\"name\":\"" + creative + "\""));
      JSONObject stored = ((JSONObject) reply(debug, from, "request_history")).getJSONObject("stored");
      assertTrue(stored.toString(), stored.getJSONObject("card").toString().matches("\\{\"\\d+\":2\\}"));
      assertTrue(stored.toString(), stored.getJSONObject("banner").toString().matches("\\{\"\\d+\":1\\}"));
      // the ADLIST network's list holds the card campaign the SDK has cached from it
      String list = ((JSONObject) reply(debug, from, "configuration")).getJSONObject("ad_list").getJSONObject("1").toString();
      assertTrue(list, context.getAdById(1002).getNetworkId() == 1 && list.contains("\"id\":1002"));
    } finally {
      debug.stop();
      server.stop();
    }
  }
}
