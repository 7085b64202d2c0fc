package com.elderix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.AdServer;

/** Test support: the ad-service stand-in the SDK is pointed at, and a bounded poll. */
public class StandIn {
  /** Starts the stand-in on the data folder and points the SDK at it; before any SDK class loads. */
  public static AdServer start(File data) throws Exception {
    AdServer server = AdServer.start(data, 0);
    System.setProperty("elderix.server", server.baseUrl());
    return server;
  }

  public static AdServer start() throws Exception {
    return start(new File("stubs/data"));
  }

  /** Runs the main looper until the condition holds, for at most ms; whether it held. */
  public static boolean await(Callable<Boolean> condition, long ms) throws Exception {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(200)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) return true;
    }
    return false;
  }

  /** Whether the stand-in got a request of the path and query. */
  public static boolean got(AdServer server, String path, String query) {
    for (AdServer.Request r : server.requests()) {
      if (r.path.equals(path) && query.equals(r.query)) return true;
    }
    return false;
  }
}
