package com.elderix.sdk.card.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.elderix.sdk.AdSdk;
import com.elderix.sdk.StandIn;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.util.DeviceInfo2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.AdServer;

/**
 * Test support for the card view tests: the SDK started against the stand-in with the UI assets it
 * fetches in place, an Activity showing a layout, campaigns of a kind whose creatives are the
 * stand-in's, and an OverlayListener that records what a view raises.
 */
class ViewRig implements OverlayFactory.OverlayListener {
  static final String IMAGE = "\"image1\": {\"type\": \"image\", \"url\": \"${BASE}/creatives/splash.png\", "
      + "\"updated_time\": 1700000000, \"size\": 1081, \"width\": 320, \"height\": 480}";
  static final String VIDEO = "\"video\": {\"type\": \"video\", \"url\": \"${BASE}/creatives/video.mp4\", "
      + "\"updated_time\": 1700000000, \"size\": 78475, \"width\": 320, \"height\": 240, \"duration\": 3000}";

  final List<String> events = Collections.synchronizedList(new ArrayList<String>());
  final AdServer server;
  final Activity activity;
  final RelativeLayout layout;

  ViewRig() throws Exception {
    server = StandIn.start();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    layout = new RelativeLayout(activity);
    activity.setContentView(layout);
    AdSdk.initialize(activity, true);
    if (!StandIn.await(() -> AdManager2.getInstance(activity).getConfig().getDataStore().getValue(".asset_cfg") != null, 60000)) {
      throw new AssertionError("the UI assets were not fetched: " + server.requests());
    }
  }

  /**
   * A campaign of the kind with the assets and effects, whose click opens the landing page in the
   * app; its image and video files are the stand-in's creatives, put in the creative dir.
   */
  Ad campaign(String kind, String assets, String effects) throws Exception {
    Ad ad = Ad.fromJson(new JSONObject(("{\"id\": 2001, \"creative_type\": \"" + kind + "\", \"tags\": [\"views\"], "
        + "\"start_time\": 1700000000, \"end_time\": 4102444800, \"assets\": {" + assets + "}, "
        + "\"effect_setting\": {" + effects + "}, \"actions\": {\"*\": {\"click\": {\"action\": \"redirect\", "
        + "\"value\": \"${BASE}/landing.html\", \"inapp\": true}}}}").replace("${BASE}", server.baseUrl())));
    String dir = DeviceInfo2.getInstance(activity).getCreativeDir();
    for (Asset asset : ad.getAssets().values()) {
      String url = asset instanceof ImageAsset ? ((ImageAsset) asset).getUrl()
          : asset instanceof VideoAsset ? ((VideoAsset) asset).getUrl() : null;
      if (url != null) {
        String name = asset instanceof ImageAsset ? ((ImageAsset) asset).getFileName()
            : ((VideoAsset) asset).getFileName();
        Files.copy(new File("stubs/data/creatives", url.substring(url.lastIndexOf('/') + 1)).toPath(),
            new File(dir + name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // the media length Robolectric's player cannot read from the files
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + name), new ShadowMediaPlayer.MediaInfo(3000, 0));
      }
    }
    return ad;
  }

  /** The campaign's view from the registry, laid out in the layout, started and shown. */
  AdView show(Ad ad, AdType type) {
    AdView view = RendererFactory.forKind(ad.getCreativeType()).create(activity, type, ad, this);
    view.attachTo(layout);
    view.start();
    view.show();
    idle(0);
    return view;
  }

  void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Override public void onStart() { events.add("start"); }
  @Override public void onStop() { events.add("stop"); }
  @Override public void onClick() { events.add("click"); }
  @Override public void onMute() { events.add("mute"); }
  @Override public void onUnmute() { events.add("unmute"); }
  @Override public void onReplay() { events.add("replay"); }
  @Override public void onDismiss() { events.add("dismiss"); }
  @Override public void onShow() { events.add("show"); }
  @Override public void onHide() { events.add("hide"); }
  @Override public void onVideoStart() { events.add("videoStart"); }
  @Override public void onVideoEnd() { events.add("videoEnd"); }
  @Override public void onVideoProgress(int position, int duration) { events.add("progress"); }
  @Override public void onVastVideoStart() { events.add("vastStart"); }
  @Override public void onVastVideoFirstQuartile() { events.add("firstQuartile"); }
  @Override public void onVastVideoMidpoint() { events.add("midpoint"); }
  @Override public void onVastVideoThirdQuartile() { events.add("thirdQuartile"); }
  @Override public void onVastVideoComplete() { events.add("complete"); }
}
