package com.elderix.sdk.card.view;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elderix.sdk.transition.WebViewHelper;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.TextAsset;

import java.util.ArrayList;

/**
 * Web card: shows the campaign's page in a WebView of the ad size, centred. The page is the INFO
 * text of the campaign, loaded as a URL when it is one (http, https, file) and as HTML otherwise.
 * URLs the page asks to open go to handleUrl; once the page has finished loading the card becomes
 * clickable and onShown runs. A page that has not loaded within 10 s dismisses the ad.
 */
public abstract class WebCardBase extends AdView {
   private static final long LOAD_TIMEOUT_MILLIS = 10000;

   protected Ad adProfile = null;
   protected boolean clickable = false;
   // True between start and stop.
   protected boolean running = false;
   protected WebView webView = null;
   private final WebViewHelper webViewHelper = new WebViewHelper();

   protected Runnable timeoutRunnable = new Runnable() {
      @Override
      public void run() {
         if (listener != null) {
            listener.onDismiss();
         }
      }
   };

   public WebCardBase(Activity activity, AdType adType, Ad adProfile, OverlayFactory.OverlayListener listener) {
      super(activity, adType, adProfile, listener);
      this.adProfile = adProfile;
      this.tickers = new ArrayList<TickListener>();
   }

   // Returns true when the URL was taken as a click, false to let the WebView open it.
   protected boolean handleUrl(WebView view, String url) {
      return false;
   }

   protected void onShown() {
   }

   @Override
   public void attachTo(RelativeLayout parent) {
      super.attachTo(parent);

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getAdWidth(), getAdHeight());
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.webView = new WebView(this.activity);
      this.webView.setLayoutParams(params);
      this.webViewHelper.configureSettings(this.webView.getSettings());
      this.webView.setWebViewClient(new WebViewClient() {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            if (handler != null) {
               handler.removeCallbacks(timeoutRunnable);
            }
            clickable = true;
            onShown();
         }
      });

      String page = this.adProfile.hasAsset(AssetSlot.INFO)
            ? ((TextAsset) this.adProfile.getAsset(AssetSlot.INFO)).getText() : null;
      if (page != null && page.matches("(?i)(https?|file)://.*")) {
         this.webView.loadUrl(page);
      } else if (page != null) {
         this.webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
      }
      this.handler.postDelayed(this.timeoutRunnable, LOAD_TIMEOUT_MILLIS);

      parent.addView(this.webView);
   }

   @Override
   public boolean start() {
      if (!super.start()) {
         return false;
      }
      this.running = true;
      return true;
   }

   @Override
   public boolean stop() {
      if (!super.stop()) {
         return false;
      }
      this.running = false;
      return true;
   }

   @Override
   public void release() {
      if (this.handler != null) {
         this.handler.removeCallbacks(this.timeoutRunnable);
         this.webViewHelper.destroyWebView(this.handler, this.webView, null);
      }
      this.webView = null;
      super.release();
   }
}
