package com.torrobex.sdk;

import static com.elderix.sdk.StandIn.await;
import static com.elderix.sdk.StandIn.got;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in: an image display ad gives a View that lays out with
 * the campaign's image, and playing it reports and tracks the impression; a listener set after
 * the load still gets the ad with its view, and one removed before the answer is told nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayAdTest {
  @Test
  public void imageAdRendersAndReportsImpression() throws Exception {
    AdServer server = StandIn.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AdSdk.initialize(activity, true);
    assertTrue(await(() -> AdFacade.isAdLoaded(activity, "card_display"), 60000));
    DisplayAd ad = new DisplayAd(activity, "card_display");
    RecordingAdListener listener = new RecordingAdListener();
    ad.setAdListener(listener);
    ad.loadAd();
    assertTrue(listener.events.toString(), await(() -> listener.has("loaded 1002"), 60000));

    View view = ad.getView();
    activity.setContentView(view);
    ad.play();
    ImageView image = view.findViewById(100);
    assertTrue(await(() -> image.getDrawable() instanceof BitmapDrawable && image.getWidth() > 0, 60000));
    assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    assertEquals(ad.getSize().width(), image.getWidth());
    assertTrue(await(() -> listener.has("impression") && got(server, "/track/impression", "ad=1002"), 60000));

    // loaded before a listener is set: the listener set then hears of it, and the ad has its view
    DisplayAd early = new DisplayAd(activity, "card_display");
    early.loadAd();
    assertEquals(1002, early.getAdId());
    RecordingAdListener earlyListener = new RecordingAdListener();
    early.setAdListener(earlyListener);
    assertTrue(earlyListener.events.toString(), await(() -> earlyListener.has("loaded 1002"), 60000));
    assertNotNull(early.getView());

    // the listener removed while the load's answer waits on the main looper: nothing is told
    DisplayAd removed = new DisplayAd(activity, "card_display");
    RecordingAdListener removedListener = new RecordingAdListener();
    removed.setAdListener(removedListener);
    removed.loadAd();
    removed.setAdListener(null);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(removedListener.events.toString(), removedListener.events.isEmpty());
    server.stop();
  }
}
