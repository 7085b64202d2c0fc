/*
 * Runs each public ad type of the SDK once, in order: a native ad, a display ad with an image and
 * one with a video, a splash, an interstitial and stream ads in a ListView, then the activity
 * lifecycle and release, printing what each call returns or reports. Everything runs on
 * Robolectric's paused main looper, so every wait goes through await, which idles that looper
 * between checks. The ad callbacks set a PrintingListener's done flag, and those waits poll it.
 * Each slot is awaited for a ready campaign before its ad is built and loaded.
 */
package com.elderix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.torrobex.sdk.Ad;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.AdListener;
import com.torrobex.sdk.DisplayAd;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.InterstitialAdActivity;
import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.SplashAdActivity;
import com.torrobex.sdk.StreamHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.AdServer;

/**
 * The short example: runs ExampleActivity under Robolectric against the stand-in ad service and prints what
 * each call of the SDK's public API returns. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ExampleRun {

  static void print(String format, Object... args) {
    System.out.println("[Example] " + String.format(format, args));
  }

  /** Runs the main looper until the condition holds or the deadline passes. */
  static boolean await(Callable<Boolean> condition, long ms) throws Exception {
    // Polls every 100 ms of wall-clock time, so a 10000 ms wait makes at most about 100 checks.
    // Each pass idles the main looper first, because posted work such as listener calls runs only
    // then; without that the condition could not turn true. A timeout returns false rather than
    // throwing, and await(() -> false, 1000) serves as a plain one-second pump of the looper.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return true;
      }
    }
    return false;
  }

  /** Prints each callback of an ad. */
  static class PrintingListener implements AdListener, InterstitialAd.InterstitialAdListener {
    final String name;
    /**
     * volatile, so a write from any thread is seen by the loop that polls it.
     */
    volatile boolean done;

    PrintingListener(String name) { this.name = name; }

    /**
     * Only onError and onAdLoaded, the two outcomes of a load, set done, so a wait on done ends on
     * either result; the other callbacks only print.
     */
    @Override public void onError(Ad ad, AdError error) { done = true; print("%s onError %s", name, error); }
    @Override public void onAdLoaded(Ad ad) { done = true; print("%s onAdLoaded id=%d", name, ad.getAdId()); }
    @Override public void onAdClicked(Ad ad) { print("%s onAdClicked", name); }
    @Override public void onAdImpression(Ad ad) { print("%s onAdImpression", name); }
    @Override public void onAdMute(Ad ad) { print("%s onAdMute", name); }
    @Override public void onAdUnmute(Ad ad) { print("%s onAdUnmute", name); }
    @Override public void onVideoStart(Ad ad) { print("%s onVideoStart", name); }
    @Override public void onVideoEnd(Ad ad) { print("%s onVideoEnd", name); }
    @Override public void onVideoProgress(Ad ad, int position, int duration) { print("%s onVideoProgress %d/%d ms", name, position, duration); }
    @Override public void onInterstitialDisplayed(Ad ad) { print("%s onInterstitialDisplayed", name); }
    @Override public void onInterstitialDismissed(Ad ad) { print("%s onInterstitialDismissed", name); }
  }

  @Test
  public void run() throws Exception {
    AdServer server = null;
    // A local server from stubs/data is started only when elderix.server is unset. Otherwise the
    // given URL is used, server stays null and nothing is stopped at the end.
    if (System.getProperty("elderix.server") == null) {
      server = AdServer.start(new File("stubs/data"), 0);
      // Set before the activity is built, so the URL is in place when ExampleActivity's onCreate
      // initializes the SDK.
      System.setProperty("elderix.server", server.baseUrl());
    }
    print("stand-in ad service at %s", System.getProperty("elderix.server"));

    // setup() runs onCreate, onStart and onResume, so the SDK is initialized, bound and resumed by
    // the time get() returns.
    ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
    final ExampleActivity activity = controller.get();
    print("AdSdk.initialize + onResume: ready=%s", await(() -> AdFacade.isReady(activity), 20000));
    print("card_native has a ready campaign: %s", await(() -> AdFacade.isAdLoaded(activity, "card_native"), 60000));

    // a native ad
    final PrintingListener nativeListener = new PrintingListener("NativeAd");
    NativeAd nativeAd = new NativeAd(activity, "card_native");
    nativeAd.setAdListener(nativeListener);
    nativeAd.loadAd(0);
    await(() -> nativeListener.done, 10000);
    // The icon can be null, so its URL is read only behind that check.
    print("NativeAd title=%s body=%s action=%s icon=%s", nativeAd.getAdTitle(), nativeAd.getAdBody(),
        nativeAd.getAdCallToAction(), nativeAd.getAdIcon() == null ? null : nativeAd.getAdIcon().getUrl());
    TextView nativeView = new TextView(activity);
    nativeView.setText(nativeAd.getAdTitle());
    activity.root.addView(nativeView);
    // After registration, performClick goes through the ad's click handling. The one-second pump
    // lets that work run before the started activity is read, and getNextStartedActivity gives
    // null when nothing was started.
    nativeAd.registerViewForInteraction(nativeView);
    nativeView.performClick();
    await(() -> false, 1000);
    Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
    print("NativeAd click opened %s", opened == null ? null : opened.getComponent() + " " + opened.getExtras());

    // a display ad with an image, then one with a video (video campaigns are served to tablets: the example runs as
    // one), each attached and played; Robolectric reads no media file and makes no surface, so they are given here
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // The same load, attach and play steps run for the image slot and then for the video slot.
    for (final String slot : new String[] {"card_display", "card_video"}) {
      print("%s has a ready campaign: %s", slot, await(() -> AdFacade.isAdLoaded(activity, slot), 60000));
      final PrintingListener displayListener = new PrintingListener("DisplayAd " + slot);
      DisplayAd displayAd = new DisplayAd(activity, slot);
      displayAd.setAdListener(displayListener);
      displayAd.loadAd(0);
      await(() -> displayListener.done, 10000);
      print("DisplayAd %s view=%s hasVideoContent=%s", slot, displayAd.getView(), displayAd.hasVideoContent());
      if (displayAd.getView() != null) {
        activity.root.addView(displayAd.getView());
        displayAd.play();
        // The view with id 200 is looked up and skipped when absent. When found, its
        // SurfaceTextureListener is called by hand with a 320x240 surface, since Robolectric
        // creates none.
        TextureView texture = displayAd.getView().findViewById(200);
        if (texture != null) {
          texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        }
        await(() -> false, 1000);
        // Seven idles of 500 ms advance the looper clock 3.5 s, past the 3000 ms duration the
        // media info provider reports, so playback can run to its end before stop().
        for (int i = 0; i < 7; i++) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        displayAd.stop();
      }
    }

    // a splash: its pages in SplashAdActivity, closed with back
    print("splash_main has a ready campaign: %s", await(() -> AdFacade.isAdLoaded(activity, "splash_main"), 60000));
    SplashAD splash = AdFacade.createSplashAdForSlot(activity, "splash_main", true, false);
    splash.setListener(new SplashAD.SplashAdListener() {
      @Override public void onLoaded() { print("SplashAD onLoaded"); }
      @Override public void onLoadFailed() { print("SplashAD onLoadFailed"); }
      @Override public void onClosed() { print("SplashAD onClosed"); }
    });
    // Runs the work posted by creating the splash before show() is called.
    shadowOf(Looper.getMainLooper()).idle();
    splash.show();
    Intent splashIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
    if (splashIntent != null) {
      // Robolectric records the started intent but launches nothing, so SplashAdActivity is built
      // from that intent by hand. The step is skipped when show() started nothing.
      SplashAdActivity splashActivity = Robolectric.buildActivity(SplashAdActivity.class, splashIntent).setup().get();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      print("SplashAdActivity shown");
      splashActivity.onBackPressed();
    }

    // an interstitial, shown and dismissed
    InterstitialAd interstitial = new InterstitialAd(activity, "card_interstitial");
    final PrintingListener interstitialListener = new PrintingListener("InterstitialAd");
    interstitial.setAdListener(interstitialListener);
    interstitial.loadAd();
    await(() -> interstitialListener.done, 10000);
    interstitial.show();
    Intent interstitialIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
    if (interstitialIntent != null) {
      Robolectric.buildActivity(InterstitialAdActivity.class, interstitialIntent).setup().get().onBackPressed();
    }

    // stream ads in a ListView of 30 rows
    final List<Object> rows = new ArrayList<Object>();
    for (int i = 0; i < 30; i++) {
      rows.add("row " + i);
    }
    final StreamHelper helper = new StreamHelper(activity, "stream_feed");
    final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(activity, 0, rows) {
      // IGNORE_ITEM_VIEW_TYPE keeps ListView from recycling an ad row or passing it back as
      // convertView for a text row.
      @Override public int getItemViewType(int position) { return helper.isAd(position) ? IGNORE_ITEM_VIEW_TYPE : 0; }
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        View ad = helper.getAD(position);
        if (ad != null) {
          return ad;
        }
        TextView text = new TextView(activity);
        // Each row is 1000 px tall, so few rows fit at once and setSelection changes which rows
        // are visible.
        text.setHeight(1000);
        text.setText(String.valueOf(rows.get(position)));
        return text;
      }
    };
    helper.setListener(new StreamHelper.ADListener() {
      @Override public int onADLoaded(int position) {
        print("StreamHelper onADLoaded at row %d", position);
        // Inserting a placeholder keeps the adapter's count in step with the helper. An ad at row
        // 2 moves "row 2" to index 3, and the returned index tells the helper where the ad went.
        rows.add(position, "ad");
        adapter.notifyDataSetChanged();
        return position;
      }
    });
    final ListView list = new ListView(activity);
    list.setAdapter(adapter);
    // As the scroll listener, the helper learns which rows are visible.
    list.setOnScrollListener(helper);
    activity.setContentView(list);
    for (final int position : new int[] {2, 9, 16, 23}) {
      // Each check scrolls to the row and refreshes the adapter, repeating until the helper
      // reports an ad at that position or 10 s pass.
      await(() -> {
        list.setSelection(position);
        adapter.notifyDataSetChanged();
        return helper.isAd(position);
      }, 10000);
    }
    print("StreamHelper ad rows %s", helper.getAddedPosition());
    helper.release();
    // Counts the ad views still held for the helper's key over rows 0 to 1000 after release.
    print("StreamHelper.release: ad views left %d", AdFacade.getInstreamAds(activity, helper.getKey(), 0, 1000).size());

    // lifecycle
    controller.pause();
    print("AdSdk.onPause");
    controller.resume();
    print("AdSdk.onResume");
    AdSdk.release(activity);
    print("AdSdk.release");

    // Only a server this run started is reported and stopped.
    if (server != null) {
      print("the stand-in received %d requests", server.requests().size());
      server.stop();
    }
  }
}
