package com.elderix.sdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;
import stubs.DebugServer;

/**
 * From the SDK's start against the stand-ins: the served config's debug server gets the client's
 * login with its subprotocol, an answer to each command, the SDK's events, a pong for the JSON ping
 * and a pong frame for the ping frame; the snapshot request posts the snapshot. One method: the SDK
 * is a process-wide singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugClientTest {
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
      for (String command : new String[] {"database", "storage", "request_history", "configuration", "cleanup"}) {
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
    } finally {
      debug.stop();
      server.stop();
    }
  }
}
