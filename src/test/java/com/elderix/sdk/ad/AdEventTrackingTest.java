package com.elderix.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.WebViewActivity;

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
 * From the SDK's start against the stand-in: the impression and the click on a shown native ad
 * send the campaign's pixels, and the click opens the landing URL in WebViewActivity; pixels left
 * on disk by an earlier run are sent at the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEventTrackingTest {
  private static AdServer server;

  @Test
  public void impressionAndClickSendPixelsAndOpenLanding() throws Exception {
    server = StandIn.start();
    Application app = RuntimeEnvironment.getApplication();
    File dir = app.getDir("tracking", 0);
    // a pixel left on disk by an earlier run goes out at the start
    Files.write(new File(dir, "t_1_0").toPath(),
        (server.baseUrl() + "/track/impression?ad=left").getBytes(StandardCharsets.UTF_8));
    AdSdk.initialize(app, true);
    StandIn.await(() -> got("ad=left", "/track/impression"), 30000);
    assertTrue("pixel left from an earlier run: " + server.requests(), got("ad=left", "/track/impression"));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NativeAd ad = new NativeAd(activity, "card_native");
    StandIn.await(() -> {
      ad.loadAd(0);
      return ad.getAdTitle() != null;
    }, 60000);
    assertEquals("Card campaign", ad.getAdTitle());

    NativeAd.MediaView media = new NativeAd.MediaView(activity);
    TextView title = new TextView(activity);
    activity.setContentView(media);
    media.setNativeAd(ad);
    media.play();                           // the card is shown: its impression
    media.addView(title);
    ad.registerViewForInteraction(title);
    title.performClick();

    String[] landing = new String[1];
    StandIn.await(() -> {
      Intent started = shadowOf(app).getNextStartedActivity();
      if (started != null && WebViewActivity.class.getName().equals(started.getComponent().getClassName())) {
        landing[0] = started.getStringExtra("mUrlPath");
      }
      return landing[0] != null && got("ad=1002", "/track/impression") && got("ad=1002", "/track/click")
          && dir.list().length == 0;
    }, 30000);
    assertEquals(server.baseUrl() + "/landing.html", landing[0]);
    assertTrue("impression pixel: " + server.requests(), got("ad=1002", "/track/impression"));
    assertTrue("click pixel: " + server.requests(), got("ad=1002", "/track/click"));
    assertEquals("pixels left on disk", 0, dir.list().length);
    server.stop();
  }

  private static boolean got(String query, String path) {
    for (AdServer.Request r : server.requests()) {
      if (r.method.equals("GET") && r.path.equals(path) && query.equals(r.query)) return true;
    }
    return false;
  }
}
