package com.elderix.sdk.card.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elderix.sdk.StandIn;
import com.torrobex.sdk.InterstitialAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The web family, under the SDK started against the stand-in: a web campaign renders as WebCard
 * showing its page in the interstitial's activity; once the page has loaded, a link tap is one ad
 * click, which opens the campaign's landing page once.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCardTest {
  @Test
  public void linkTapBecomesOneClick() throws Exception {
    ViewRig rig = new ViewRig();
    String link = rig.server.baseUrl() + "/other.html";
    String ad = rig.campaign("splash_webview", "\"info\": {\"type\": \"text\", \"text\": \"<a href='" + link + "'>go</a>\"}", "").toString();
    Intent intent = new Intent(rig.activity, InterstitialAdActivity.class).putExtra("PROFILES", new String[] {ad})
        .putExtra("PLACEMENTS", new String[] {"card_interstitial"}).putExtra("TOKEN", "1");
    Activity shown = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
    WebView web = (WebView) ((ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageFinished(web, "about:blank");
    assertTrue("taken as a click", client.shouldOverrideUrlLoading(web, link));
    Intent[] opened = new Intent[1];
    assertTrue(StandIn.await(() -> (opened[0] = shadowOf(rig.activity).getNextStartedActivity()) != null, 30000));
    assertEquals(rig.server.baseUrl() + "/landing.html", opened[0].getStringExtra("mUrlPath"));
    assertFalse("a second page", StandIn.await(() -> shadowOf(rig.activity).getNextStartedActivity() != null, 3000));
    rig.server.stop();
  }
}
