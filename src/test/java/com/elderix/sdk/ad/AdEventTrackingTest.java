package com.elderix.sdk.ad;

import static com.elderix.sdk.StandIn.got;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.torrobex.sdk.NativeAd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: pixels left on disk by an earlier run are sent at the
 * start, and a shown native ad sends the campaign's impression pixel.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEventTrackingTest {
  @Test
  public void leftPixelsAndTheImpressionAreSent() throws Exception {
    AdServer server = StandIn.start();
    Application app = RuntimeEnvironment.getApplication();
    File dir = app.getDir("tracking", 0);
    Files.write(new File(dir, "t_1_0").toPath(),
        (server.baseUrl() + "/track/impression?ad=left").getBytes(StandardCharsets.UTF_8));
    AdSdk.initialize(app, true);
    StandIn.await(() -> got(server, "/track/impression", "ad=left"), 30000);
    assertTrue("pixel left from an earlier run: " + server.requests(), got(server, "/track/impression", "ad=left"));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NativeAd ad = new NativeAd(activity, "card_native");
    StandIn.await(() -> {
      ad.loadAd(0);
      return ad.getAdTitle() != null;
    }, 60000);

    NativeAd.MediaView media = new NativeAd.MediaView(activity);
    activity.setContentView(media);
    media.setNativeAd(ad);
    media.play();                           // the card is shown: its impression
    StandIn.await(() -> got(server, "/track/impression", "ad=1002") && dir.list().length == 0, 30000);
    assertTrue("impression pixel: " + server.requests(), got(server, "/track/impression", "ad=1002"));
    assertEquals("pixels left on disk", 0, dir.list().length);
    server.stop();
  }
}
