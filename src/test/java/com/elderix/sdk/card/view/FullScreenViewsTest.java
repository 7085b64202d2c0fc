package com.elderix.sdk.card.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.StandIn;
import com.elderix.sdk.transition.ViewTransition;
import com.elderix.sdk.model.AdType;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The full-screen families, under the SDK started against the stand-in, each view alone in the
 * layout. A portrait splash image campaign renders as FixedSkipView with its image and the fetched
 * skip button; a tap on the image is a click, the dismiss time dismisses it, and skip leaves the
 * activity. An app card campaign renders as AppCard, plays its video through the SDK's player once
 * the surface exists and reports its VAST progress; mute, a tap on the video, and the close button
 * shown at the end raise their events. A landscape splash video campaign renders as EngageOverlay
 * and plays its video; mute, the engage button and, at the end, replay raise their events.
 * Slideshows of a campaign without images keep running. One method for the SDK: it is a singleton.
 * A video's expanded view, which the SDK's native video grows into, ends in the same place after
 * the list scrolled the video.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenViewsTest {
  @Test
  public void fullScreenViewsShowPlayAndRaiseEvents() throws Exception {
    ViewRig rig = new ViewRig();
    AdView view = rig.show(rig.campaign("splash2_image_general_p", ViewRig.IMAGE, "\"dismiss_time\": 2000"),
        AdType.MULTIOFFER);
    assertTrue(view instanceof FixedSkipView);
    ImageView image = (ImageView) rig.layout.getChildAt(0);
    assertTrue(StandIn.await(() -> image.getDrawable() instanceof BitmapDrawable, 60000));
    assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    assertNotNull("skip drawable", rig.layout.getChildAt(1).getBackground());
    image.performClick();
    rig.idle(2500);
    rig.layout.getChildAt(1).performClick();
    assertEquals(Arrays.asList("start", "show", "click", "dismiss"), rig.events);
    assertTrue("skip leaves the activity", rig.activity.isFinishing());

    rig.layout.removeAllViews();
    rig.events.clear();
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

    rig.layout.removeAllViews();
    rig.events.clear();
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

    // slideshows of a campaign with none of the three images run on past the display time
    rig.layout.removeAllViews();
    rig.show(rig.campaign("splash_animation", "", "\"display_time\": 100"), AdType.SPLASH);
    rig.show(rig.campaign("card_animation_general", "", "\"display_time\": 100"), AdType.STREAM);
    Thread.sleep(200);   // the slideshows time their slides by the wall clock
    rig.idle(200);
    rig.server.stop();
  }

  /** The video's expanded view ends where it did before, after the list scrolled the video. */
  @Test
  public void expandedVideoEndsInPlaceAfterScroll() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RelativeLayout list = new RelativeLayout(activity);
    activity.setContentView(list);
    TextureView video = new TextureView(activity);
    RelativeLayout.LayoutParams row = new RelativeLayout.LayoutParams(200, 100);
    row.topMargin = 300;
    list.addView(video, row);
    shadowOf(Looper.getMainLooper()).idle();
    ViewTransition transition = new ViewTransition(activity, video, 480, 800);
    RelativeLayout[] expanded = new RelativeLayout[1];
    transition.setViewFactory(new ViewTransition.ViewFactory() {
      @Override public RelativeLayout createContainer(ViewGroup root, TextureView source, ViewTransition.Offset offset) {
        RelativeLayout.LayoutParams at = new RelativeLayout.LayoutParams(source.getWidth(), source.getHeight());
        at.leftMargin = offset.offsetX;
        at.topMargin = offset.offsetY;
        expanded[0] = new RelativeLayout(activity);
        root.addView(expanded[0], at);
        return expanded[0];
      }
      @Override public boolean canShow() { return true; }
    });
    transition.animateIn(ViewTransition.maxRotation, null, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    float top = expanded[0].getTop() + expanded[0].getTranslationY();
    transition.animateOut(null, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    row.topMargin = 100;
    video.requestLayout();
    shadowOf(Looper.getMainLooper()).idle();
    transition.animateIn(ViewTransition.maxRotation, null, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(top, expanded[0].getTop() + expanded[0].getTranslationY(), 1f);
  }
}
