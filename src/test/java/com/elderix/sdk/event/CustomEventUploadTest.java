package com.elderix.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.StandIn;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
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
  @Test
  public void customEventIsUploaded() throws Exception {
    AdServer server = StandIn.start();
    Application app = RuntimeEnvironment.getApplication();
    AdFacade.initSdk(app, true);
    AdFacade.reportEvent(app, "my_event", new JSONObject().put("level", 3));

    // the flush timer runs on the SDK's looper, whose delays follow Robolectric's clock
    boolean uploaded = StandIn.await(() -> {
      ShadowSystemClock.advanceBy(Duration.ofMillis(500));
      return server.requests().stream().anyMatch(r -> r.method.equals("POST") && r.path.equals("/track/events")
          && r.body.contains("\"type\":\"my_event\"") && r.body.contains("\"level\":3"));
    }, 60000);
    assertTrue("no upload with the custom event: " + server.requests(), uploaded);
    server.stop();
  }

  @Test
  public void aPropertyPutAfterNullPropsIsKept() throws Exception {
    EventBuilder event = new EventBuilder("d", 1, "my_event", 0, 0, EventSource.CUSTOM, "c", -1,
        new ArrayList<String>(), "1.0", 1, false);
    event.setProps(null).putInt(EventKey.DURATION, 3);
    assertEquals(3, event.toJson().getJSONObject("props").getInt("duration"));
  }
}
