package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.ad.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * setMode reaches the scheduler, whose mode the serving pass reads; release ends the session and
 * stops the SDK (SESSION_END, then SDK_FINI on the bus). One method: the SDK is a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  @Test
  public void setModeReachesTheSchedulerAndReleaseStopsTheSdk() throws Exception {
    System.setProperty("elderix.server", "http://127.0.0.1:1");   // nothing listens: no server needed
    Application app = RuntimeEnvironment.getApplication();
    AdSdk.initialize(app, true);
    Scheduler scheduler = StandIn.scheduler(app);

    AdSdk.setMode(app, 1);
    assertTrue(scheduler.isSingleMode());

    final List<EventBus.EventType> seen = new ArrayList<EventBus.EventType>();
    scheduler.getEventBus().addListener(new EventBus.EventListener() {
      @Override public List<EventBus.EventType> getEventTypes() {
        return Arrays.asList(EventBus.EventType.SESSION_END, EventBus.EventType.SDK_FINI);
      }
      @Override public void onEvent(Bundle msg) {
        seen.add(EventBus.EventType.values()[msg.getInt("type")]);
      }
    });
    AdFacade.destroyAds(app);
    assertEquals(Arrays.asList(EventBus.EventType.SESSION_END, EventBus.EventType.SDK_FINI), seen);
  }
}
