package com.elderix.sdk.card.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-feed card family, under the SDK started against the stand-in: video, image and slideshow
 * cards size for a list row before any layout, and a card video campaign laid out in a row as
 * EngageAreaCard plays its video; a tap on the video unmutes, one on the sound indicator mutes, and
 * the engage area clicks. One method: the view starts the SDK, a process-wide singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class InFeedCardTest {
  @Test
  public void engageAreaCardSizesPlaysAndRaisesEvents() throws Exception {
    ViewRig rig = new ViewRig();
    Ad ad = rig.campaign("card_video_general", ViewRig.VIDEO,
        "\"engage_area\": {\"left\": 0, \"top\": 0, \"width\": 360, \"height\": 270}");
    // a stream sizes a card for its row before any layout, with no listener
    assertEquals("600x450", rowSize(rig, ad));
    assertEquals("600x900", rowSize(rig, rig.campaign("stream_image", ViewRig.IMAGE, "")));
    assertEquals("600x900", rowSize(rig, rig.campaign("stream_animation", ViewRig.IMAGE, "")));

    EngageAreaCard card = (EngageAreaCard) RendererFactory.forKind(ad.getCreativeType())
        .create(rig.activity, AdType.STREAM, ad, rig);
    card.attachWithOptions(rig.layout, 600, false);
    card.resume();
    card.containerType.onSurfaceTextureAvailable(new SurfaceTexture(0), 600, 450);
    rig.idle(1000);
    card.containerType.performClick();
    card.mainView.performClick();
    card.engageAreaView.performClick();
    rig.idle(2500);
    assertEquals(300, card.engageAreaView.getLayoutParams().width);
    assertTrue(rig.events.toString(), rig.events.containsAll(Arrays.asList("start", "show", "vastStart", "videoStart",
        "unmute", "mute", "click", "complete", "videoEnd")));
    rig.server.stop();
  }

  private static String rowSize(ViewRig rig, Ad ad) {
    AdView view = RendererFactory.forKind(ad.getCreativeType()).create(rig.activity, AdType.STREAM, ad, null);
    view.onStateChanged(600, false);
    return view.getWidth() + "x" + view.getHeight();
  }
}
