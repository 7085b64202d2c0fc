package com.elderix.sdk.card.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elderix.sdk.config.ServerEnvironment;
import com.elderix.sdk.model.AdType;
import com.torrobex.sdk.WebViewActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web family, under the SDK started against the stand-in: a splash web campaign renders as
 * WebCard showing its page; once the page has loaded, a link tap opens the link, filled with the
 * SDK's click tokens, in the app's browser as the campaign's click says, and raises a click. One
 * method: the view starts the SDK, a process-wide singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCardTest {
  @Test
  public void linkTapBecomesClick() throws Exception {
    ViewRig rig = new ViewRig();
    String link = rig.server.baseUrl() + "/landing.html?sdk=__SDK_VERSION__";
    rig.show(rig.campaign("splash_webview",
        "\"info\": {\"type\": \"text\", \"text\": \"<a href='" + link + "'>go</a>\"}", ""), AdType.SPLASH);
    WebView web = (WebView) rig.layout.getChildAt(0);
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageFinished(web, "about:blank");
    assertTrue("taken as a click", client.shouldOverrideUrlLoading(web, link));
    Intent opened = shadowOf(rig.activity).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(link.replace("__SDK_VERSION__", String.valueOf(ServerEnvironment.versionCode)),
        opened.getStringExtra("mUrlPath"));
    assertEquals(Arrays.asList("start", "show", "click"), rig.events);
    rig.server.stop();
  }
}
