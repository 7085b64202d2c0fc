package com.torrobex.sdk;

import static com.elderix.sdk.StandIn.await;
import static com.elderix.sdk.StandIn.got;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.VideoPlayer;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.StringUtils;

import java.io.IOException;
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
 * end. A surface swap on the stopped player leaves it fit to play again, and a video file it cannot
 * read reaches its error callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class DisplayVideoAdTest {
  @Test
  public void videoAdPlaysAndReportsProgress() throws Exception {
    AdServer server = StandIn.start();
    // the player answers a call in a wrong state as a device's does: it turns to its error state
    System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // the media facts Robolectric cannot read from the stand-in's placeholder video (3000 ms)
    String file = DeviceInfo2.getInstance(activity).getCreativeDir()
        + "1003_" + StringUtils.hash(server.baseUrl() + "/creatives/video.mp4").substring(0, 8) + ".mp4";
    DataSource video = DataSource.toDataSource(file);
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

    // a surface swap on the shared player while the ad is stopped: played again, the video plays
    VideoPlayer player = AdManager2.getInstance(activity).getVideoPlayer();
    ad.stop();
    player.setDisplaySurface(new Surface(new SurfaceTexture(0)));
    listener.events.clear();
    ad.play();
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
    assertTrue(listener.events.toString(), listener.events.toString().matches(".*progress 1\\d{3}/3000.*"));

    // a video file that cannot be read: the player's error callback hears of it
    ShadowMediaPlayer.addException(video, new IOException("unreadable"));
    Ad campaign = AdManager2.getInstance(activity).getAdManager().fetchCampaign("card_video", "card_video", 1, null, null);
    boolean[] failed = new boolean[1];
    player.play("unreadable", null, campaign, null, 0, null, 0f, file, false, null, null, (mp, what, extra) -> failed[0] = true, null);
    assertTrue(failed[0]);
    server.stop();
  }
}
