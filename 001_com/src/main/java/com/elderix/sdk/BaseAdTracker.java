/*
 * Holds the loaded ad and the ids of the current request, and turns ad lifecycle moments into
 * tracking calls on the shared AdManager2. Subclasses such as VideoAd fill the protected fields
 * and then call the track methods from their card callbacks. The named track methods all route
 * through fireEvent, fireEventAt and dispatchEvent with the wildcard target "*", while trackEvent
 * sends a bare numeric code with no ad attached. The getters read adModel and fall back to false,
 * 0 or null when no ad is stored.
 */
package com.elderix.sdk;

import android.graphics.Rect;
import android.view.View;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.model.creative.CreativeType;

import java.lang.ref.WeakReference;

public abstract class BaseAdTracker {

    /**
     * Stays null until a subclass assigns it, and every track method dereferences it, so it must
     * be set before any tracking.
     */
    protected AdManager2 tracker = null;
    protected Ad adModel = null;
    protected String placementId = null;
    protected String requestId = null;
    protected String deviceId = null;
    /**
     * Defaults to 1, and fireEvent passes it both as the ad type and as the position.
     */
    protected int adType = 1;
    protected Rect bounds = new Rect();
    protected WeakReference<View> viewRef = null;

    public BaseAdTracker() {
    }

    //////////////////////////////////////////////////////////////////////
    // Getter

    public boolean isVideoAd() {
        // No ad means invalid; otherwise the ad is valid when its creative is a video (this is what
        // hasVideoContent reports).
        if (this.adModel == null) {
            return false;
        }

        return CreativeType.isVideo(this.adModel.getCreativeType());
    }

    public int getLoadedAdId() {
        if (this.adModel != null) {
            return this.adModel.getId();
        } else {
            // With no ad stored this returns 0, so callers see 0 as "no ad".
            return 0;
        }
    }

    public String getClickUrl() {
        if (this.adModel != null) {
            // Looks up the trigger for any target ("*") on CLICK; the result is null when there is
            // no ad or no such trigger.
            TriggerResponse response = this.adModel.getTrigger("*", EventType.CLICK);
            if (response != null) {
                return response.getTargetName();
            }
        }

        return null;
    }

    //////////////////////////////////////////////////////////////////////
    // Tracks

    protected void trackEvent(int eventType) {
        this.tracker.sendEvent(this.requestId, this.placementId, this.adType, eventType);
    }

    protected void trackImpression() {
        this.fireEvent(EventType.IMPRESSION);
    }

    protected void onAdEvent() {
    }

    protected void trackClick() {
        // Click tracking is always sent before the click event itself.
        this.fireEvent(EventType.CLICK_TRACKING);
        this.fireEvent(EventType.CLICK);
    }

    protected void trackMute() {
        this.fireEvent(EventType.MUTE);
    }

    protected void trackUnmute() {
        this.fireEvent(EventType.UNMUTE);
    }

    protected void trackStart() {
        this.fireEvent(EventType.START);
    }

    protected void trackFirstQuartile() {
        this.fireEvent(EventType.FIRST_QUARTILE);
    }

    protected void trackMidpoint() {
        this.fireEvent(EventType.MIDPOINT);
    }

    protected void trackThirdQuartile() {
        this.fireEvent(EventType.THIRD_QUARTILE);
    }

    protected void trackComplete() {
        this.fireEvent(EventType.COMPLETE);
    }

    private void fireEvent(EventType eventType) {
        this.fireEventAt(eventType, this.adType);
    }

    private void fireEventAt(EventType eventType, int position) {
        this.dispatchEvent("*", eventType, position);
    }

    private void dispatchEvent(String targetName, EventType eventType, int position) {
        // Reads adModel.getId(), so calling any named track method before an ad is stored throws a
        // NullPointerException.
        this.tracker.sendEvent(this.adModel.getId(), this.adType, this.placementId, this.requestId, targetName, this.requestId, eventType, this.adModel);
    }

}
