package com.elderix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.util.DeviceInfo2;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdServer;

/** Test support: the ad-service stand-in the SDK is pointed at, bounded polls, and the started SDK's parts. */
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

  /**
   * Starts the stand-in on a copy of its data with one campaign more: card campaign 1002 again as
   * 1006, of the kind and in the group only.
   */
  public static AdServer start(String kind, String group) throws Exception {
    return start(ads -> ads.put(new JSONObject(ad(ads, 1002).toString()).put("id", 1006).put("unit_id", 1006)
        .put("creative_type", kind).put("tags", new JSONArray().put(group))));
  }

  public interface Edit {
    void apply(JSONArray ads) throws Exception;
  }

  /** Starts the stand-in on a temp copy of its data whose ad list the edit has changed. */
  public static AdServer start(Edit edit) throws Exception {
    Path data = copy();
    Path list = data.resolve("network/adlist.json");
    JSONObject json = new JSONObject(new String(Files.readAllBytes(list), "UTF-8"));
    edit.apply(json.getJSONArray("ads"));
    Files.write(list, json.toString().getBytes("UTF-8"));
    return start(data.toFile());
  }

  /** A temp copy of the stand-in's data. */
  public static Path copy() throws Exception {
    Path data = Files.createTempDirectory("stand-in");
    try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
      for (Path f : (Iterable<Path>) files::iterator) {
        Path to = data.resolve(Paths.get("stubs/data").relativize(f).toString());
        if (!Files.isDirectory(to)) Files.copy(f, to);
      }
    }
    return data;
  }

  /** The campaign of the id in an ad list. */
  public static JSONObject ad(JSONArray ads, int id) throws Exception {
    for (int i = 0; i < ads.length(); i++) {
      if (ads.getJSONObject(i).getInt("id") == id) return ads.getJSONObject(i);
    }
    return null;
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

  /** How many requests of the path the stand-in got. */
  public static long count(AdServer server, String path) {
    return server.requests().stream().filter(r -> r.path.equals(path)).count();
  }

  /** Waits until the SDK's looper has the next server check scheduled at or after the uptime. */
  public static void awaitNextCheck(long uptime) throws Exception {
    await(() -> {
      for (Looper l : ShadowLooper.getAllLoopers()) {
        if (l.getThread().getName().equals("SchedulerThread")
            && shadowOf(l).getLastScheduledTaskTime().toMillis() >= uptime) return true;
      }
      return false;
    }, 30000);
  }

  /** The started SDK's scheduler. */
  public static Scheduler scheduler(Context app) throws Exception {
    Field field = AdManager2.class.getDeclaredField("scheduler");
    field.setAccessible(true);
    return (Scheduler) field.get(AdManager2.getInstance(app));
  }

  /**
   * Makes the stored serving config older than its check_interval: its time is the device's, which
   * a test cannot move.
   */
  public static void ageStoredConfig(Context app) {
    new File(DeviceInfo2.getInstance(app).getBaseDir(), ".serving_cfg").setLastModified(System.currentTimeMillis() - 601000);
  }
}
