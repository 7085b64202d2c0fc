package com.torrobex.sdk;

import static com.elderix.sdk.StandIn.await;
import static com.elderix.sdk.StandIn.got;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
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
 * the campaign's image, and playing it reports and tracks the impression.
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
    server.stop();
  }
}
