package com.torrobex.sdk;

import static com.elderix.sdk.StandIn.await;
import static com.elderix.sdk.StandIn.got;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.elderix.sdk.NativeAdController;
import com.elderix.sdk.StandIn;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: a native ad loads with the campaign's assets, a click
 * on its registered view opens the landing page and is tracked, one after unregisterView does
 * nothing, and a placement with nothing ready ends in onError with NO_FILL; a listener removed
 * before the load's answer is told nothing, and a slideshow without images plays on.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
  @Test
  public void loadsAssetsClicksAndReportsNoFill() throws Exception {
    // one campaign more: card campaign 1002 as a slideshow (1006) without images, alone in the video group
    AdServer server = StandIn.start(ads -> {
      JSONObject slides = new JSONObject(StandIn.ad(ads, 1002).toString()).put("id", 1006).put("unit_id", 1006)
          .put("creative_type", "native_animation").put("tags", new JSONArray().put("video"));
      slides.getJSONObject("assets").remove("image1");
      ads.put(slides);
    });
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AdSdk.initialize(activity, true);
    assertTrue(await(() -> AdFacade.isAdLoaded(activity, "card_native"), 60000));
    NativeAd ad = new NativeAd(activity, "card_native");
    RecordingAdListener listener = new RecordingAdListener();
    ad.setAdListener(listener);
    ad.loadAd();
    assertTrue(listener.events.toString(), await(() -> listener.has("loaded 1002"), 60000));

    assertEquals("Card campaign", ad.getAdTitle());
    assertEquals("A card for the native and display ads", ad.getAdBody());
    assertEquals("Open", ad.getAdCallToAction());
    NativeAd.Image icon = ad.getAdIcon();
    assertEquals(136, new File(icon.getUrl()).length());
    assertEquals(16, icon.getWidth());
    assertEquals(16, icon.getHeight());

    TextView view = new TextView(activity);
    activity.setContentView(view);
    ad.registerViewForInteraction(view);
    view.performClick();
    Intent[] landing = new Intent[1];
    assertTrue(await(() -> (landing[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null, 60000));
    assertTrue(await(() -> listener.has("clicked") && got(server, "/track/click", "ad=1002"), 60000));
    assertEquals(WebViewActivity.class.getName(), landing[0].getComponent().getClassName());
    assertEquals(server.baseUrl() + "/landing.html", landing[0].getStringExtra("mUrlPath"));
    ad.unregisterView();
    view.performClick();
    assertFalse("a click after unregisterView", await(() -> Collections.frequency(listener.events, "clicked") > 1
        || shadowOf(activity.getApplication()).getNextStartedActivity() != null, 3000));

    NativeAd none = new NativeAd(activity, "banner_main");
    RecordingAdListener noneListener = new RecordingAdListener();
    none.setAdListener(noneListener);
    none.loadAd(0);
    assertTrue(noneListener.events.toString(), await(() -> noneListener.has("error 103"), 60000));

    // the listener removed while the load's answer waits on the main looper: nothing is told
    NativeAdController controller = new NativeAdController(activity, "card_native");
    controller.setAdListener((InternalAdListener) Proxy.newProxyInstance(InternalAdListener.class.getClassLoader(),
        new Class<?>[] {InternalAdListener.class}, (proxy, method, args) -> { throw new AssertionError(method.getName()); }));
    controller.loadAd(60000);
    assertEquals("Card campaign", controller.getTitle());
    controller.setAdListener(null);
    shadowOf(Looper.getMainLooper()).idle();

    // a slideshow with no images plays past its display time
    assertTrue(await(() -> AdFacade.isAdLoaded(activity, "card_video"), 60000));
    NativeAd slides = new NativeAd(activity, "card_video");
    RecordingAdListener slidesListener = new RecordingAdListener();
    slides.setAdListener(slidesListener);
    slides.loadAd();
    assertTrue(slidesListener.events.toString(), await(() -> slidesListener.has("loaded 1006"), 60000));
    NativeAd.MediaView media = new NativeAd.MediaView(activity);
    media.setNativeAd(slides);
    media.play();
    for (int i = 0; i < 40; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    assertTrue(slidesListener.events.toString(), slidesListener.has("impression"));
    server.stop();
  }
}
