package com.elderix.sdk.tracking;

import android.content.Context;

import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.util.Logger;

/**
 * Notes each campaign a serving pass asks creatives for (develop-mode log).
 */
public class EventTracker {
    public EventTracker getTracker() {
        return this;
    }

    public void recordRequest(Context context, Ad ad) {
        if (ServerEndpoints.developMode) {
            Logger.debug("Request creatives of campaign [%s] for %s", ad.getCampaignId(), context.getPackageName());
        }
    }
}
