/*
 * Hosts one interstitial campaign in an activity that hands its lifecycle to this delegate.
 * onCreate reads the intent extras, builds a card view through RendererFactory for the campaign's
 * creative type and attaches it to a black layout. onResume and onPause drive that view, and
 * onDestroy releases it. The view reports back through adListener, which tracks each event with
 * AdManager2 and forwards most of them to the SDK listener. Every exit path goes through closeAd,
 * which the finished flag limits to one run.
 */
package com.elderix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.card.view.AdView;
import com.elderix.sdk.card.view.OverlayFactory;
import com.elderix.sdk.card.view.RendererFactory;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.util.AdTracker;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InterstitialAd;

import org.json.JSONObject;

/**
 * Shows the one campaign InterstitialAdImpl.show() put in the intent (PROFILES, PLACEMENTS, TOKEN,
 * AUTO_CLOSE) full screen, tracks its events and reports them to the listener registered with the
 * SDK, until back, the ad's own dismiss, a click with auto close, or InterstitialAd.close().
 */
public class InterstitialAdActivityImpl implements ActivityHost.Delegate {
    private Activity activity;
    private InterstitialAd.InternalInterstitialAdListener listener = null;
    private AdView player = null;
    private Ad profile = null;
    private String placement = null;
    private String token = null;
    private boolean autoClose = false;
    /**
     * Set by the first closeAd call, so back, dismiss and a click with auto close together still
     * report the close only once.
     */
    private boolean finished = false;

    public InterstitialAdActivityImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE before setContentView.
        this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The listener last set on AdManager2, here by InterstitialAdImpl.show() or
        // SplashAdImpl.show() just before the activity starts.
        this.listener = (InterstitialAd.InternalInterstitialAdListener) AdManager2.getInstance(this.activity).getListener();
        // Makes this the delegate that ActivityHost.closeCurrent() acts on, which
        // InterstitialAdImpl.close() calls.
        ActivityHost.setCurrent(this);

        RelativeLayout layout = new RelativeLayout(this.activity);
        layout.setBackgroundColor(Color.BLACK);
        this.activity.setContentView(layout);
        // Any failure here, such as missing extras, bad JSON or a creative type with no renderer,
        // is only logged; the screen stays black and player may stay null, which the lifecycle
        // methods check.
        try {
            Bundle extras = this.activity.getIntent().getExtras();
            // Only the first entry of PLACEMENTS and PROFILES is read; InterstitialAdImpl.show()
            // puts exactly one in each.
            this.placement = extras.getStringArray("PLACEMENTS")[0];
            this.token = extras.getString("TOKEN");
            this.autoClose = extras.getBoolean("AUTO_CLOSE");
            this.profile = Ad.fromJson(new JSONObject(extras.getStringArray("PROFILES")[0]));
            this.player = RendererFactory.forKind(this.profile.getCreativeType()).create(this.activity, AdType.SPLASH, this.profile, this.adListener);
            this.player.setTrackingKey(this.placement);
            this.player.setClickUrl(this.token);
            this.player.attachTo(layout);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        if (this.player != null) {
            // Runs on every return to the front, so the ad restarts after each pause.
            this.player.start();
            this.player.show();
        }
    }

    @Override
    public void onPause() {
        if (this.player != null) {
            this.player.stop();
            this.player.hide();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before the view is released, so closeCurrent no longer reaches this
        // delegate.
        ActivityHost.clearCurrent(this);
        if (this.player != null) {
            this.player.release();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onBackPressed() {
        this.closeAd();
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * Runs once: tracks the close, reports the dismissal and finishes the activity.
     */
    @Override
    public void closeAd() {
        if (this.finished) {
            return;
        }
        this.finished = true;
        // profile is null when onCreate failed; then no close is tracked, but the listener still
        // hears the dismissal and the activity finishes.
        if (this.profile != null) {
            AdTracker.reportClose(this.activity, this.profile, this.placement);
        }
        if (this.listener != null) {
            this.listener.onInterstitialDismissed();
        }
        this.activity.finish();
    }

    private void track(EventType event) {
        // Events only come from player, which exists only after profile was parsed, so profile is
        // not null here.
        AdManager2.getInstance(this.activity).sendEvent(this.profile.getId(), 1, this.placement, this.token, "*", this.token, event, this.profile);
    }

    /**
     * A field initializer, so it is set at construction, before onCreate passes it to the
     * renderer.
     */
    private OverlayFactory.OverlayListener adListener = new OverlayFactory.OverlayListener() {
        @Override
        public void onStart() {
            track(EventType.IMPRESSION);
            if (listener != null) listener.onAdImpression();
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onClick() {
            // CLICK_TRACKING is always sent before CLICK.
            track(EventType.CLICK_TRACKING);
            track(EventType.CLICK);
            if (listener != null) listener.onAdClicked();
            // Closing comes after the click is tracked and reported, so both reach the listener
            // before the dismissal.
            if (autoClose) closeAd();
        }

        @Override
        public void onMute() {
            track(EventType.MUTE);
            if (listener != null) listener.onAdMute();
        }

        @Override
        public void onUnmute() {
            track(EventType.UNMUTE);
            if (listener != null) listener.onAdUnmute();
        }

        @Override
        public void onReplay() {
            // Tracked only; the listener has no replay callback here.
            track(EventType.REPLAY);
        }

        @Override
        public void onDismiss() {
            // Routed through closeAd so the close is tracked and reported once.
            closeAd();
        }

        @Override
        public void onShow() {
            // Only reported; the impression itself is tracked in onStart.
            if (listener != null) listener.onInterstitialDisplayed();
        }

        @Override
        public void onHide() {
        }

        @Override
        public void onVideoStart() {
            if (listener != null) listener.onVideoStart();
        }

        @Override
        public void onVideoEnd() {
            if (listener != null) listener.onVideoEnd();
        }

        @Override
        public void onVideoProgress(int position, int length) {
            if (listener != null) listener.onVideoProgress(position, length);
        }

        @Override
        public void onVastVideoStart() {
            // The VAST progress callbacks are tracked only and never forwarded to the listener.
            track(EventType.START);
        }

        @Override
        public void onVastVideoFirstQuartile() {
            track(EventType.FIRST_QUARTILE);
        }

        @Override
        public void onVastVideoMidpoint() {
            track(EventType.MIDPOINT);
        }

        @Override
        public void onVastVideoThirdQuartile() {
            track(EventType.THIRD_QUARTILE);
        }

        @Override
        public void onVastVideoComplete() {
            track(EventType.COMPLETE);
        }
    };
}
