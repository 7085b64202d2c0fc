package com.elderix.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.scheduler.rules.DeliveryRules;
import com.torrobex.sdk.NativeAd;

import java.time.Instant;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in, whose card campaign 1002 allows one impression and
 * whose card campaign 1006 is capped at one a day: after its impression each is no longer served.
 * And the days of a schedule in GMT with an offset.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpressionCapTest {
  @Test
  public void campaignsStopAfterTheirAllowedImpressions() throws Exception {
    AdServer server = StandIn.start(ads -> {
      // a second card campaign, after 1002, capped at one impression a day
      ads.put(new JSONObject(StandIn.ad(ads, 1002).toString()).put("id", 1006).put("unit_id", 1006).put("cost", 99)
          .put("limits", new JSONArray("[{\"sliding_window\": 24, \"cap_value\": 1}]")));
      StandIn.ad(ads, 1002).put("allowed_impression", 1);
    });
    AdSdk.initialize(RuntimeEnvironment.getApplication(), true);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NativeAd ad = new NativeAd(activity, "card_native");
    StandIn.await(() -> {
      ad.loadAd(0);
      return ad.getAdId() == 1002;
    }, 60000);
    assertEquals(1002, ad.getAdId());

    NativeAd.MediaView media = new NativeAd.MediaView(activity);
    activity.setContentView(media);
    media.setNativeAd(ad);
    media.play();                           // the one allowed impression
    // sent after the impression is counted
    assertTrue("impression not tracked", StandIn.await(() -> StandIn.count(server, "/track/impression") == 1, 30000));

    NativeAd again = new NativeAd(activity, "card_native");
    again.loadAd(0);
    assertEquals(1006, again.getAdId());
    media.setNativeAd(again);
    media.play();                           // the one impression of its day
    assertTrue("impression not tracked", StandIn.await(() -> StandIn.count(server, "/track/impression") == 2, 30000));
    NativeAd third = new NativeAd(activity, "card_native");
    third.loadAd(0);
    assertNotEquals(1006, third.getAdId());
    server.stop();
  }

  @Test
  public void scheduleDaysInGmtCountFromSunday() throws Exception {
    JSONObject json = new JSONObject().put("id", 1).put("creative_type", "card_image_general")
        .put("start_time", 1).put("end_time", 4102444800L);
    Locale locale = Locale.getDefault();
    try {
      // no hour of any day: Saturday 23:00 GMT at +3 is Sunday 02:00, not a day past the week
      Locale.setDefault(Locale.US);
      Ad never = Ad.fromJson(json.put("schedule", new JSONObject().put("local_time", false).put("time_offset", 3)
          .put("hours", new JSONArray("[[], [], [], [], [], [], []]"))));
      assertFalse(DeliveryRules.isInSchedule(never, Instant.parse("2024-01-06T23:00:00Z").toEpochMilli()));
      // Wednesday noon only, where the week starts on Monday
      Locale.setDefault(Locale.GERMANY);
      Ad noon = Ad.fromJson(json.put("schedule", new JSONObject().put("local_time", false)
          .put("hours", new JSONArray("[[], [], [], [12], [], [], []]"))));
      assertTrue(DeliveryRules.isInSchedule(noon, Instant.parse("2024-01-03T12:00:00Z").toEpochMilli()));
    } finally {
      Locale.setDefault(locale);
    }
  }
}
