package com.elderix.sdk.card.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.View;

import com.elderix.sdk.model.AdType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The full-screen video card family, under the SDK started against the stand-in: an app card
 * campaign renders as AppCard, plays its video through the SDK's player once the surface exists
 * and reports its VAST progress; mute, a tap on the video, and the close button shown at the end
 * raise their events.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCardViewTest {
  @Test
  public void appCardPlaysAndRaisesEvents() throws Exception {
    ViewRig rig = new ViewRig();
    AppCard card = (AppCard) rig.show(rig.campaign("splash_video_appcard", ViewRig.VIDEO
        + ", \"app_name\": {\"type\": \"text\", \"text\": \"App\"}"
        + ", \"app_description\": {\"type\": \"text\", \"text\": \"An app\"}", ""), AdType.MULTIOFFER);
    assertNotNull("mute drawable", card.muteButton.getBackground());
    ((VideoSurface) card.contentView).onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    rig.idle(1000);
    card.muteButton.performClick();
    card.contentView.performClick();
    rig.idle(3000);
    assertEquals(View.VISIBLE, card.closeButton.getVisibility());
    card.closeButton.performClick();
    assertTrue(rig.events.toString(), rig.events.containsAll(Arrays.asList("start", "show", "vastStart", "videoStart",
        "progress", "firstQuartile", "mute", "click", "midpoint", "thirdQuartile", "complete", "videoEnd", "dismiss")));
    rig.server.stop();
  }
}
