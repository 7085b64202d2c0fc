package com.torrobex.sdk;

import static com.elderix.sdk.StandIn.await;
import static com.elderix.sdk.StandIn.got;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.StringUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.AdServer;

/**
 * From the SDK's start against the stand-in, on a tablet (video campaigns are served to tablets
 * only): a video display ad gives a View whose video plays once its surface exists, and the app
 * hears the impression, the video start, its progress each second as (position, duration) and its
 * end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class DisplayVideoAdTest {
  @Test
  public void videoAdPlaysAndReportsProgress() throws Exception {
    AdServer server = StandIn.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // the media facts Robolectric cannot read from the stand-in's placeholder video (3000 ms)
    DataSource video = DataSource.toDataSource(DeviceInfo2.getInstance(activity).getCreativeDir()
        + "1003_" + StringUtils.hash(server.baseUrl() + "/creatives/video.mp4").substring(0, 8) + ".mp4");
    ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
    ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(3000, 0));

    AdSdk.initialize(activity, true);
    assertTrue(await(() -> AdFacade.isAdLoaded(activity, "card_video"), 60000));
    DisplayAd ad = new DisplayAd(activity, "card_video");
    RecordingAdListener listener = new RecordingAdListener();
    ad.setAdListener(listener);
    ad.loadAd();
    assertTrue(listener.events.toString(), await(() -> listener.has("loaded 1003"), 60000));

    View view = ad.getView();
    activity.setContentView(view);
    ad.play();
    TextureView texture = view.findViewById(200);
    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    for (int i = 0; i < 8; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
    String events = listener.events.toString();
    assertTrue(events, listener.has("impression") && listener.has("videoStart") && listener.has("videoEnd"));
    assertTrue(events, events.matches(".*progress 1\\d{3}/3000, progress 2\\d{3}/3000.*"));
    assertTrue(await(() -> got(server, "/track/impression", "ad=1003"), 60000));
    server.stop();
  }
}
