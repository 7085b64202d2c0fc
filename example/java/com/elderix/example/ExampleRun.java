package com.elderix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdSdk;
import com.torrobex.sdk.Ad;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.AdListener;
import com.torrobex.sdk.DisplayAd;
import com.torrobex.sdk.NativeAd;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AdServer;

/**
 * The short example: runs ExampleActivity under Robolectric against the stand-in ad service and prints what
 * each call of the SDK's public API returns. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  static void print(String format, Object... args) {
    System.out.println("[Example] " + String.format(format, args));
  }

  /** Runs the main looper until the condition holds or the deadline passes. */
  static boolean await(Callable<Boolean> condition, long ms) throws Exception {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return true;
      }
    }
    return false;
  }

  /** Prints each callback of an ad. */
  static class PrintingListener implements AdListener {
    final String name;
    volatile boolean done;

    PrintingListener(String name) { this.name = name; }

    @Override public void onError(Ad ad, AdError error) { done = true; print("%s onError %s", name, error); }
    @Override public void onAdLoaded(Ad ad) { done = true; print("%s onAdLoaded id=%d", name, ad.getAdId()); }
    @Override public void onAdClicked(Ad ad) { print("%s onAdClicked", name); }
    @Override public void onAdImpression(Ad ad) { print("%s onAdImpression", name); }
    @Override public void onAdMute(Ad ad) { print("%s onAdMute", name); }
    @Override public void onAdUnmute(Ad ad) { print("%s onAdUnmute", name); }
    @Override public void onVideoStart(Ad ad) { print("%s onVideoStart", name); }
    @Override public void onVideoEnd(Ad ad) { print("%s onVideoEnd", name); }
    @Override public void onVideoProgress(Ad ad, int position, int duration) { print("%s onVideoProgress %d/%d ms", name, position, duration); }
  }

  @Test
  public void run() throws Exception {
    AdServer server = null;
    if (System.getProperty("elderix.server") == null) {
      server = AdServer.start(new File("stubs/data"), 0);
      System.setProperty("elderix.server", server.baseUrl());
    }
    print("stand-in ad service at %s", System.getProperty("elderix.server"));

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
    print("NativeAd title=%s body=%s action=%s icon=%s", nativeAd.getAdTitle(), nativeAd.getAdBody(),
        nativeAd.getAdCallToAction(), nativeAd.getAdIcon() == null ? null : nativeAd.getAdIcon().getUrl());
    TextView nativeView = new TextView(activity);
    nativeView.setText(nativeAd.getAdTitle());
    activity.root.addView(nativeView);
    nativeAd.registerViewForInteraction(nativeView);
    nativeView.performClick();
    await(() -> false, 1000);
    Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
    print("NativeAd click opened %s", opened == null ? null : opened.getComponent() + " " + opened.getExtras());

    // a display ad
    final PrintingListener displayListener = new PrintingListener("DisplayAd");
    DisplayAd displayAd = new DisplayAd(activity, "card_display");
    displayAd.setAdListener(displayListener);
    displayAd.loadAd(0);
    await(() -> displayListener.done, 10000);
    print("DisplayAd view=%s", displayAd.getView());
    if (displayAd.getView() != null) {
      activity.root.addView(displayAd.getView());
      displayAd.play();
      await(() -> false, 1000);
    }

    // lifecycle
    controller.pause();
    print("AdSdk.onPause");
    controller.resume();
    print("AdSdk.onResume");
    AdSdk.release(activity);
    print("AdSdk.release");

    if (server != null) {
      print("the stand-in received %d requests", server.requests().size());
      server.stop();
    }
  }
}
