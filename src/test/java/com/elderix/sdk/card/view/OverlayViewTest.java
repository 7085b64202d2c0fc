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
 * The overlay family, under the SDK started against the stand-in: a landscape splash video campaign
 * renders as EngageOverlay and plays its video; mute, the engage button and, at the end, replay
 * raise their events.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayViewTest {
  @Test
  public void engageOverlayPlaysAndRaisesEvents() throws Exception {
    ViewRig rig = new ViewRig();
    EngageOverlay overlay = (EngageOverlay) rig.show(rig.campaign("splash2_video_general_l", ViewRig.VIDEO, ""),
        AdType.SPLASH);
    assertNotNull("mute drawable", overlay.muteButton.getBackground());
    overlay.videoView.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    rig.idle(1000);
    overlay.muteButton.performClick();
    rig.layout.getChildAt(1).performClick();   // the engage button, next above the video
    rig.idle(2500);
    assertEquals(View.VISIBLE, overlay.replayButton.getVisibility());
    overlay.replayButton.performClick();
    rig.idle(500);
    assertTrue(rig.events.toString(), rig.events.containsAll(Arrays.asList("start", "show", "vastStart", "videoStart",
        "mute", "click", "complete", "videoEnd", "replay")));
    assertEquals(View.GONE, overlay.replayButton.getVisibility());
    rig.server.stop();
  }
}
