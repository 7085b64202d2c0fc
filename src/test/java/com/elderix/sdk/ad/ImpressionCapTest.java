package com.elderix.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.torrobex.sdk.NativeAd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in, whose card campaign 1002 allows one impression: after
 * its impression the campaign is no longer served.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpressionCapTest {
  @Test
  public void campaignStopsAfterItsAllowedImpression() throws Exception {
    Path data = Files.createTempDirectory("capdata");
    try (Stream<Path> files = Files.walk(new File("stubs/data").toPath())) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Path to = data.resolve(new File("stubs/data").toPath().relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(to);
        else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Path list = data.resolve("network/adlist.json");
    JSONObject json = new JSONObject(new String(Files.readAllBytes(list), StandardCharsets.UTF_8));
    JSONArray ads = json.getJSONArray("ads");
    for (int i = 0; i < ads.length(); i++) {
      if (ads.getJSONObject(i).getInt("id") == 1002) ads.getJSONObject(i).put("allowed_impression", 1);
    }
    Files.write(list, json.toString().getBytes(StandardCharsets.UTF_8));
    AdServer server = StandIn.start(data.toFile());
    AdSdk.initialize(RuntimeEnvironment.getApplication(), true);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NativeAd ad = new NativeAd(activity, "card_native");
    StandIn.await(() -> {
      ad.loadAd(0);
      return ad.getAdId() != 0;
    }, 60000);
    assertEquals(1002, ad.getAdId());

    NativeAd.MediaView media = new NativeAd.MediaView(activity);
    activity.setContentView(media);
    media.setNativeAd(ad);
    media.play();                           // the one allowed impression
    // sent after the impression is counted
    boolean counted = StandIn.await(() -> server.requests().stream().anyMatch(r -> r.path.equals("/track/impression")), 30000);
    assertTrue("impression not tracked", counted);

    NativeAd again = new NativeAd(activity, "card_native");
    again.loadAd(0);
    assertNotEquals(1002, again.getAdId());
    server.stop();
  }
}
