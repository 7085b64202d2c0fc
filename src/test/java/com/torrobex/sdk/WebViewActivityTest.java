package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elderix.sdk.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AdServer;

/**
 * The landing page: WebViewActivity loads the "mUrlPath" URL, keeps its page across a rotation and a
 * recreation, hands links of other schemes to their apps, goes back in the page history, and closes
 * at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
  @Test
  public void loadsKeepsStateGoesBackAndCloses() throws Exception {
    // the activity's resume reaches the SDK, which then boots against the stand-in
    AdServer server = StandIn.start();
    String landing = server.baseUrl() + "/landing.html";
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("mUrlPath", landing);
    ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    assertEquals(landing, shadowOf(webView(controller)).getLastLoadedUrl());

    shadowOf(webView(controller)).pushEntryToHistory(landing);
    shadowOf(webView(controller)).pushEntryToHistory(landing + "#next");   // the user followed a link
    // a rotation: the activity handles it and keeps its page
    Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    WebViewActivity before = controller.get();
    controller.configurationChange(landscape);
    assertSame(before, controller.get());
    assertEquals(landing + "#next", webView(controller).getUrl());

    // a recreation: the page comes back from the saved state, as the system keeps it (parcelled)
    Bundle state = new Bundle();
    controller.pause().stop().saveInstanceState(state);
    Parcel parcel = Parcel.obtain();
    parcel.writeBundle(state);
    controller.destroy();
    parcel.setDataPosition(0);
    controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup(parcel.readBundle());
    assertEquals(landing + "#next", webView(controller).getUrl());   // restored, not reloaded

    // http(s) links stay in the page; others go to the app that handles them
    WebViewClient client = shadowOf(webView(controller)).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(webView(controller), landing + "#more"));
    assertTrue(client.shouldOverrideUrlLoading(webView(controller), "market://details?id=com.example.game"));
    assertEquals("market://details?id=com.example.game", shadowOf(controller.get()).getNextStartedActivity().getDataString());

    controller.get().onBackPressed();
    assertEquals(landing, webView(controller).getUrl());
    assertFalse(controller.get().isFinishing());
    controller.get().onBackPressed();
    assertTrue(controller.get().isFinishing());
    server.stop();
  }

  private static WebView webView(ActivityController<WebViewActivity> controller) {
    return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
  }
}
