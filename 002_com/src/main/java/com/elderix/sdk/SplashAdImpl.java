package com.elderix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elderix.sdk.ad.AdManager2;
import com.torrobex.sdk.ActivityType;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.SplashAdActivity;

import java.util.ArrayList;

/**
 * Holds the campaigns the SDK set up for a splash ad (one page each, all for one placement) and
 * shows them in SplashAdActivity. The load result is reported to the listener when it arrives, or
 * at once to a listener set after it.
 */
public class SplashAdImpl {
    private Context context;
    private ActivityType activityType;
    private SplashAD.SplashAdListener listener = null;
    private ArrayList<Object> infos = null;
    private String placement = null;
    private String token = null;
    private boolean failed = false;

    public SplashAdImpl(Context context, ActivityType activityType) {
        this.context = context;
        this.activityType = activityType;
    }

    public void release() {
        this.listener = null;
        this.infos = null;
    }

    public void setListener(SplashAD.SplashAdListener listener) {
        this.listener = listener;
        this.report();
    }

    public void setLoadFailed() {
        this.failed = true;
        this.report();
    }

    /**
     * infos are the campaigns (model.Ad), placement the placement they were served for.
     */
    public void setup(ArrayList<Object> infos, String placement, String[] defaultDrawableNames) {
        this.infos = infos;
        this.placement = placement;
        this.token = AdManager2.getInstance(this.context).nextRequestId();
        this.report();
    }

    /**
     * One campaign; delivered false (or no campaign) means the load failed.
     */
    public void setup(Object info, String zoom, String placement, boolean delivered) {
        if (info == null || !delivered) {
            this.setLoadFailed();
            return;
        }
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(info);
        this.setup(list, placement, null);
    }

    private void report() {
        if (this.listener == null) {
            return;
        }
        if (this.infos != null) {
            this.listener.onLoaded();
        } else if (this.failed) {
            this.listener.onLoadFailed();
        }
    }

    /**
     * Starts SplashAdActivity with the campaigns; its presenter reports the close through the
     * listener registered here with the SDK.
     */
    public void show() {
        ArrayList<Object> infos = this.infos;
        if (infos == null || infos.isEmpty()) {
            return;
        }
        String[] profiles = new String[infos.size()];
        String[] placements = new String[infos.size()];
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = infos.get(i).toString();
            placements[i] = this.placement;
        }

        AdManager2.getInstance(this.context).setListener(new InterstitialAd.InternalInterstitialAdListener() {
            public void onError(AdError error) {}
            public void onAdLoaded() {}
            public void onAdImpression() {}
            public void onInterstitialDisplayed() {}
            public void onAdClicked() {}
            public void onAdMute() {}
            public void onAdUnmute() {}
            public void onVideoStart() {}
            public void onVideoEnd() {}
            public void onVideoProgress(int progressInMS, int durationInMS) {}

            public void onInterstitialDismissed() {
                if (SplashAdImpl.this.listener != null) {
                    SplashAdImpl.this.listener.onClosed();
                }
            }
        });

        Intent intent = new Intent(this.context, SplashAdActivity.class);
        intent.putExtra("PROFILES", profiles);
        intent.putExtra("PLACEMENTS", placements);
        intent.putExtra("TOKEN", this.token);
        if (this.activityType == ActivityType.BACKGROUND || !(this.context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        this.context.startActivity(intent);
    }

    /**
     * A full-screen ad has no position of its own; shown as show().
     */
    public void show(int x, int y) {
        this.show();
    }

    public void close(Context context) {
        ActivityHost.closeCurrent();
    }
}
