package com.elderix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import com.elderix.sdk.ad.AdManager;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.card.view.RendererFactory;
import com.elderix.sdk.model.Ad;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.InterstitialAdActivity;

/**
 * Loads one campaign for a placement and shows it in InterstitialAdActivity. Loading works as in
 * NativeAdController: timeout 0 fetches from the ready cache at once, any other timeout waits for
 * a campaign up to that many ms.
 */
public class InterstitialAdImpl extends BaseAdTracker {
    private Context context;
    private InterstitialAd.InternalInterstitialAdListener listener = null;
    private boolean autoClose = false;

    public InterstitialAdImpl(Context context, String placement) {
        this.context = context;
        this.tracker = AdManager2.getInstance(context);
        this.placementId = placement;
        this.tracker.registerPlacement(placement);
    }

    public void setAdListener(InterstitialAd.InternalInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(long timeoutInMill) {
        // A capped placement is answered with NO_FILL and tracked with event code 3.
        if (this.tracker.isFrequencyCapped(this.placementId)) {
            this.onLoaded(null, 3);
            return;
        }
        this.requestId = this.tracker.nextRequestId();

        if (timeoutInMill == 0) {
            AdManager.ErrorHolder errorHolder = new AdManager.ErrorHolder();
            Ad ad = this.tracker.getAdManager().fetchCampaign(this.placementId, this.placementId, this.adType, null, errorHolder);
            this.onLoaded(ad, errorHolder.code);
        } else {
            this.tracker.getAdManager().requestAdAsync(this.placementId, this.adType, new AdManager.AdCallback() {
                @Override
                public void onCampaignReady(Ad campaign) {
                    InterstitialAdImpl.this.onLoaded(campaign, 1);
                }

                @Override
                public void onError(int errorCode) {
                    InterstitialAdImpl.this.onLoaded(null, errorCode);
                }
            }, null, timeoutInMill);
        }
    }

    /**
     * Tracks the request with code 1 on success, else with errorCode, and tells the listener. A
     * campaign of a kind no card view renders is no fill (6, as the request manager's NO_FILLED).
     */
    private void onLoaded(Ad ad, int errorCode) {
        if (ad != null && RendererFactory.forKind(ad.getCreativeType()) == null) {
            ad = null;
            errorCode = 6;
        }
        this.adModel = ad;
        this.trackEvent(ad == null ? errorCode : 1);
        if (this.listener != null) {
            if (ad != null) {
                this.listener.onAdLoaded();
            } else {
                this.listener.onError(AdError.NO_FILL_ERROR);
            }
        }
    }

    /**
     * Registers the listener with the SDK (the activity reports through it) and starts
     * InterstitialAdActivity with the campaign; nothing happens before a campaign has loaded.
     */
    public void show() {
        if (this.adModel == null || this.context == null) {
            return;
        }
        this.tracker.setListener(this.listener);

        Intent intent = new Intent(this.context, InterstitialAdActivity.class);
        intent.putExtra("PROFILES", new String[] { this.adModel.toString() });
        intent.putExtra("PLACEMENTS", new String[] { this.placementId });
        intent.putExtra("TOKEN", this.requestId);
        intent.putExtra("AUTO_CLOSE", this.autoClose);
        if (!(this.context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        this.context.startActivity(intent);
    }

    public void show(int x, int y) {
        this.show();
    }

    public void setAutoCloseWhenEngaged(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public void destroy() {
        this.listener = null;
        this.adModel = null;
        this.context = null;
    }

    public void close(Context context) {
        ActivityHost.closeCurrent();
    }

    public int getAdId() {
        return this.getLoadedAdId();
    }

    public String getEngageUrl() {
        return this.getClickUrl();
    }

    public boolean hasVideoContent() {
        return this.isVideoAd();
    }

    public void setSize(Rect size) {
        this.bounds = size;
    }

    public Rect getSize() {
        return this.bounds;
    }
}
