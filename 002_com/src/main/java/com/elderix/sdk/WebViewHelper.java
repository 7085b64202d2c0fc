package com.elderix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The landing page behind WebViewActivity: one WebView as the content view, showing the URL of the
 * "mUrlPath" extra. Settings and teardown go through transition.WebViewHelper.
 */
public class WebViewHelper {

	private Activity activity = null;
	private WebView webView = null;
	private com.elderix.sdk.transition.WebViewHelper webViews = new com.elderix.sdk.transition.WebViewHelper();

	public WebViewHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A saved state brings back the page and its history; otherwise the extra's URL is loaded.
	 */
	public void create(Bundle savedInstanceState) {
		webView = new WebView(activity);
		webViews.configureSettings(webView.getSettings());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http(s) pages stay in this view; other schemes (market://, tel:, ...) go to the app
				// that handles them.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					return false;
				}
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
				}
				return true;
			}
		});
		activity.setContentView(webView);

		if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
			webView.loadUrl(activity.getIntent().getExtras().getString("mUrlPath"));
		}
	}

	public void resume() {
		webViews.invokeLifecycle(webView, "onResume");
	}

	public void pause() {
		webViews.invokeLifecycle(webView, "onPause");
	}

	public void stop() {
		// pause() has already paused the view; a stopped activity keeps its page for a return.
	}

	public void destroy() {
		webViews.destroyWebView(new Handler(), webView, null);
		webView = null;
	}

	public void saveState(Bundle outState) {
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	public void configurationChanged(Configuration newConfig) {
		// The activity declares the rotation changes it handles, so the WebView lives on with its
		// page and lays itself out again.
	}

	/**
	 * Goes back in the page history, and closes the activity at its start.
	 */
	public void backPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			activity.finish();
		}
	}
}
