package com.elderix.sdk.card.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elderix.sdk.StandIn;
import com.elderix.sdk.model.AdType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The image family, under the SDK started against the stand-in: a portrait splash image campaign
 * renders as FixedSkipView with its image and the fetched skip button; a tap on the image is a
 * click, the dismiss time dismisses it, and skip leaves the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTest {
  @Test
  public void skipViewShowsImageAndRaisesEvents() throws Exception {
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
    rig.server.stop();
  }
}
