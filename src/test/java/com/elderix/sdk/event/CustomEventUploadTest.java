package com.elderix.sdk.event;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elderix.sdk.AdFacade;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: a custom event sent through AdFacade.reportEvent is
 * queued and uploaded to tracking_config.endpoint on the flush timer.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomEventUploadTest {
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
  public void customEventIsUploaded() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AdFacade.initSdk(app, true);
    AdFacade.reportEvent(app, "my_event", new JSONObject().put("level", 3));

    boolean uploaded = false;
    // the flush timer runs on the SDK's looper, whose delays follow Robolectric's clock
    for (long end = System.currentTimeMillis() + 60000; !uploaded && System.currentTimeMillis() < end; Thread.sleep(200)) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(500));
      for (AdServer.Request r : server.requests()) {
        uploaded |= r.method.equals("POST") && r.path.equals("/track/events")
            && r.body.contains("\"type\":\"my_event\"") && r.body.contains("\"level\":3");
      }
    }
    assertTrue("no upload with the custom event: " + server.requests(), uploaded);
  }
}
