package com.torrobex.sdk;

import static com.elderix.sdk.StandIn.await;
import static com.elderix.sdk.StandIn.got;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: a native ad loads with the campaign's assets, a click
 * on its registered view opens the landing page and is tracked, one after unregisterView does
 * nothing, and a placement with nothing ready ends in onError with NO_FILL.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
  @Test
  public void loadsAssetsClicksAndReportsNoFill() throws Exception {
    AdServer server = StandIn.start();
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
    server.stop();
  }
}
