package com.elderix.sdk.card.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.View.MeasureSpec;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.StreamHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-feed card family, under the SDK started against the stand-in: video, image and slideshow
 * cards lay out at the width a list row gives, and a card video campaign laid out in a row as
 * EngageAreaCard plays its video; a tap on the video unmutes, one on the sound indicator mutes, and
 * the engage area clicks.
 */
@RunWith(RobolectricTestRunner.class)
public class InFeedCardTest {
  @Test
  public void engageAreaCardSizesPlaysAndRaisesEvents() throws Exception {
    ViewRig rig = new ViewRig();
    Ad ad = rig.campaign("card_video_general", ViewRig.VIDEO,
        "\"engage_area\": {\"left\": 0, \"top\": 0, \"width\": 360, \"height\": 270}");
    // a stream row lays its card out at the width it gives
    assertEquals("600x450", rowSize(rig, ad));
    assertEquals("600x900", rowSize(rig, rig.campaign("stream_image", ViewRig.IMAGE, "")));
    assertEquals("600x900", rowSize(rig, rig.campaign("stream_animation", ViewRig.IMAGE, "")));

    EngageAreaCard card = (EngageAreaCard) RendererFactory.forKind(ad.getCreativeType())
        .create(rig.activity, AdType.STREAM, ad, rig);
    card.attachWithOptions(rig.layout, 600, false);
    card.resume();
    card.videoSurface.onSurfaceTextureAvailable(new SurfaceTexture(0), 600, 450);
    rig.idle(1000);
    card.videoSurface.performClick();
    card.mainView.performClick();
    card.engageAreaView.performClick();
    rig.idle(2500);
    assertEquals(300, card.engageAreaView.getLayoutParams().width);
    assertTrue(rig.events.toString(), rig.events.containsAll(Arrays.asList("start", "show", "vastStart", "videoStart",
        "unmute", "mute", "click", "complete", "videoEnd")));
    rig.server.stop();
  }

  /** The laid-out size of the card in a list row that gives it width 600. */
  private static String rowSize(ViewRig rig, Ad ad) {
    InstreamADView row = new InstreamADView(rig.activity);
    row.initProperties(1, "stream_feed", "feed", ad, new StreamHelper.TransientProperties("stream_feed", "feed", "", 2, 1), 600, false);
    row.measure(MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    return row.getChildAt(0).getMeasuredWidth() + "x" + row.getChildAt(0).getMeasuredHeight();
  }
}
