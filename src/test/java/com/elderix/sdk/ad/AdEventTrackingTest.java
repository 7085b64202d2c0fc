package com.elderix.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.elderix.sdk.AdSdk;
import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.WebViewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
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

  @BeforeClass
  public static void startServer() throws Exception {
    server = AdServer.start(new File("stubs/data"), 0);
    System.setProperty("elderix.server", server.baseUrl());
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Test
  public void impressionAndClickSendPixelsAndOpenLanding() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File dir = app.getDir("tracking", 0);
    // a pixel left on disk by an earlier run goes out at the start
    Files.write(new File(dir, "t_1_0").toPath(),
        (server.baseUrl() + "/track/impression?ad=left").getBytes(StandardCharsets.UTF_8));
    AdSdk.initialize(app, true);
    for (long end = System.currentTimeMillis() + 30000; !got("ad=left", "/track/impression")
        && System.currentTimeMillis() < end; Thread.sleep(100)) { }
    assertTrue("pixel left from an earlier run: " + server.requests(), got("ad=left", "/track/impression"));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NativeAd ad = new NativeAd(activity, "card_native");
    for (long end = System.currentTimeMillis() + 60000; ad.getAdTitle() == null
        && System.currentTimeMillis() < end; Thread.sleep(200)) {
      ad.loadAd(0);
    }
    assertEquals("Card campaign", ad.getAdTitle());

    NativeAd.MediaView media = new NativeAd.MediaView(activity);
    TextView title = new TextView(activity);
    activity.setContentView(media);
    media.setNativeAd(ad);
    media.play();                           // the card is shown: its impression
    media.addView(title);
    ad.registerViewForInteraction(title);
    title.performClick();

    String landing = null;
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
      Intent started = shadowOf(app).getNextStartedActivity();
      if (started != null && WebViewActivity.class.getName().equals(started.getComponent().getClassName())) {
        landing = started.getStringExtra("mUrlPath");
      }
      if (landing != null && got("ad=1002", "/track/impression") && got("ad=1002", "/track/click")
          && dir.list().length == 0) {
        break;
      }
    }
    assertEquals(server.baseUrl() + "/landing.html", landing);
    assertTrue("impression pixel: " + server.requests(), got("ad=1002", "/track/impression"));
    assertTrue("click pixel: " + server.requests(), got("ad=1002", "/track/click"));
    assertEquals("pixels left on disk", 0, dir.list().length);
  }

  private static boolean got(String query, String path) {
    for (AdServer.Request r : server.requests()) {
      if (r.method.equals("GET") && r.path.equals(path) && query.equals(r.query)) return true;
    }
    return false;
  }
}
