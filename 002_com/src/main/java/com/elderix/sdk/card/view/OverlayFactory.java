package com.elderix.sdk.card.view;

import android.app.Activity;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;

/**
 * Makes one card view for a campaign. Every view class nests a Factory that only calls its
 * constructor; RendererFactory maps creative types to them.
 */
public interface OverlayFactory {
   /**
    * What a card view reports to its host. The listener may be null (sizing only), so views
    * check it before each call.
    */
   interface OverlayListener {
      void onStart();

      void onStop();

      void onClick();

      void onMute();

      void onUnmute();

      void onReplay();

      void onDismiss();

      void onShow();

      void onHide();

      void onVideoStart();

      void onVideoEnd();

      void onVideoProgress(int position, int duration);

      void onVastVideoStart();

      void onVastVideoFirstQuartile();

      void onVastVideoMidpoint();

      void onVastVideoThirdQuartile();

      void onVastVideoComplete();
   }

   AdView create(Activity activity, AdType adType, Ad ad, OverlayListener listener);
}
