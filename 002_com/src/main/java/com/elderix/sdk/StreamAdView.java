/*
 * Shows one in-stream ad inside a host RelativeLayout and reports its playback and click events.
 * The constructor keeps the Activity and the container. start then stores the ad and its row
 * properties, asks RendererFactory for a renderer for the creative type, and attaches that
 * renderer to the container. The renderer reports back through overlayListener, whose callbacks
 * send tracking events through AdManager2, while the public control methods forward to the
 * renderer once it exists. isAt and isWithin need start to have run, and release detaches
 * everything and clears the Activity, after which start returns without doing anything.
 */
package com.elderix.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.card.view.AdView;
import com.elderix.sdk.card.view.OverlayFactory;
import com.elderix.sdk.card.view.RendererFactory;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.event.EventType;
import com.torrobex.sdk.StreamHelper;

public class StreamAdView {
    private String placement = null;
    private String key = null;
    /**
     * Wall-clock milliseconds of the last start or resetStartTime; 0 before start.
     */
    private long startTime = 0;

    /**
     * Passed to the renderer as its layout mode and sent with every tracking event.
     */
    private int place = 0;
    private Ad adData = null;

    private StreamHelper.TransientProperties properties = null;
    private Activity activity = null;
    private RelativeLayout container = null;
    private AdView adRenderer = null;
    private boolean initialized = false;
    private boolean trackingEnabled = false;
    private StreamAdManager.StreamAdImpl videoTracker = null;

    /**
     * Exists from construction, so callbacks can arrive as soon as start hands it to the renderer;
     * trackEvent ignores them until adData is set.
     */
    private OverlayFactory.OverlayListener overlayListener = new OverlayFactory.OverlayListener() {
        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {

        }

        @Override
        public void onStart() {
            // The start callback is what counts as the impression.
            trackEvent(EventType.IMPRESSION);
            checkVisibility();
        }

        @Override
        public void onStop() {
            if (checkVisibility()) {
                videoTracker.hasVideoContent();
            }
        }

        @Override
        public void onClick() {
            // A click sends CLICK_TRACKING first and then CLICK.
            trackEvent(EventType.CLICK_TRACKING);
            trackEvent(EventType.CLICK);
            checkVisibility();
        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onVideoStart() {
            checkVisibility();
        }

        @Override
        public void onVideoEnd() {
            checkVisibility();
        }

        @Override
        public void onVideoProgress(int current, int duration) {
            checkVisibility();
        }

        @Override
        public void onMute() {
            trackEvent(EventType.MUTE);
            checkVisibility();
        }

        @Override
        public void onUnmute() {
            trackEvent(EventType.UNMUTE);
            checkVisibility();
        }

        @Override
        public void onReplay() {

        }

        @Override
        public void onVastVideoStart() {
            // This VAST progress callback and the ones below each map to exactly one event.
            trackEvent(EventType.START);
        }

        @Override
        public void onVastVideoFirstQuartile() {
            trackEvent(EventType.FIRST_QUARTILE);
        }

        @Override
        public void onVastVideoMidpoint() {
            trackEvent(EventType.MIDPOINT);
        }

        @Override
        public void onVastVideoThirdQuartile() {
            trackEvent(EventType.THIRD_QUARTILE);
        }

        @Override
        public void onVastVideoComplete() {
            trackEvent(EventType.COMPLETE);
        }
    };

    public void pauseAd() {
        if (adRenderer != null) {
            adRenderer.pause();
        }
    }

    public void resumeAd() {
        if (adRenderer != null) {
            adRenderer.resume();
        }
    }

    public void rewindAd() {
        if (adRenderer != null) {
            adRenderer.rewind();
        }
    }

    public void closeAd() {
        if (adRenderer != null) {
            adRenderer.close();
        }
    }

    // The row came into or went out of the list's visible rows; playing is left to resume and pause.
    public void showAd() {
        if (adRenderer != null) {
            adRenderer.onAttached();
        }
    }

    public void hideAd() {
        if (adRenderer != null) {
            adRenderer.onDetached();
        }
    }

    public StreamAdView(Context context, RelativeLayout container) {
        // Casting null succeeds and leaves activity null, which turns start into a no-op; any
        // other non-Activity context throws ClassCastException here.
        this.activity = (Activity)context;
        this.container = container;
    }

    public void start(int place, String placement, String key, Object adData, final StreamHelper.TransientProperties properties, int width, boolean hasBackground) {
        if (activity == null) {
            return;
        }

        this.place = place;
        this.placement = placement;
        this.key = key;
        // adData must be an Ad, or this cast throws.
        this.adData = (Ad) adData;
        this.properties = properties;

        // Set before the renderer is built, so a start that later throws still leaves a fresh
        // start time.
        startTime = System.currentTimeMillis();

        // isAvailable tests forKind for null, and if forKind returns null here, create throws, so
        // check isAvailable before start. overlayListener reaches the renderer only now, after the
        // adData and properties that trackEvent reads are already set.
        adRenderer = RendererFactory.forKind(this.adData.getCreativeType()).create(activity, AdType.STREAM, this.adData, overlayListener);
        adRenderer.setLayoutMode(this.place);
        adRenderer.setTrackingKey(this.placement);
        // properties must be non-null: its token becomes the click URL and its engaged flag the
        // initial visibility.
        adRenderer.setClickUrl(this.properties.getToken());
        adRenderer.onVisibilityChanged(properties.isEngaged());
        adRenderer.attachWithOptions(container, width, hasBackground);

        applyProperties(this.properties);

        if (trackingEnabled) {
            videoTracker = StreamAdManager.StreamAdImpl.create(this.adData, adRenderer);
        }
    }

    public boolean isAvailable() {
        if (adData != null) {
            // False before start; afterwards true only when the factory has a renderer for the
            // creative type.
            return RendererFactory.forKind(adData.getCreativeType()) != null;
        }

        return false;
    }

    public int getAdId() {
        // Returns 0 before start.
        return adData != null ? adData.getId() : 0;
    }

    public StreamHelper.TransientProperties getProperties() {
        return this.properties;
    }

    public long getStartTime() {
        return startTime;
    }

    public void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public boolean isAt(String key, int position) {
        // key must be non-null, and start must have run so that properties is set.
        if (key.equals(this.key) && position == this.properties.getPosition()) {
            return true;
        }

        return false;
    }

    public boolean isWithin(String key, int start, int end) {
        // Both ends are inclusive, so with start 3 and end 5, positions 3, 4 and 5 match.
        // properties is read before the key test, so this throws if start has not run.
        int position = this.properties.getPosition();
        if (key.equals(this.key) && position >= start && position <= end) {
            return true;
        }

        return false;
    }

    public void restartAd() {
        if (adRenderer != null) {
            // Rewinding before resuming makes playback continue from the beginning rather than
            // from where it paused.
            adRenderer.rewind();
            adRenderer.resume();
        }
    }

    public void setVolume(int volume) {
        if (adRenderer != null) {
            adRenderer.setVolume(volume);
        }
    }

    public void setOverlay(Drawable drawable) {
        if (adRenderer != null) {
            adRenderer.setOverlay(drawable);
        }
    }

    public void setPlaybackState(int state) {
        if (adRenderer != null) {
            adRenderer.setPlaybackState(state);
        }
    }

    public void release() {
        if (adRenderer != null) {
            // Paused before destroy so that playback stops first.
            adRenderer.pause();
            adRenderer.destroy();
        }

        if (activity != null) {
            try {
                // Failures from removeAllViews are swallowed so that the activity reference is
                // still cleared.
                if (container != null) {
                    container.removeAllViews();
                    container = null;
                }
            } catch(Exception e) {}
            activity = null;
        }

        if (trackingEnabled) {
            videoTracker = null;
        }
    }

    private void applyProperties(final StreamHelper.TransientProperties properties) {
    }

    // Visibility checking is disabled; always reports not visible.
    private boolean checkVisibility() {
        return false;
    }

    private void trackEvent(EventType event) {
        // Events that arrive before start has stored an ad are dropped.
        if (this.adData == null) {
            return;
        }

        // "*" stands for any placement.
        AdManager2.getInstance(activity).sendEvent(adData.getId(), place, placement, properties.getKey(), "*", properties.getToken(), event, adData);
    }
}
