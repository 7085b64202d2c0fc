package com.elderix.sdk.util;

import android.content.Context;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.Ad;

/**
 * Tracking calls made by the full-screen ad screens.
 */
public class AdTracker {

    /**
     * Sends the CLOSE event of the campaign, at position 1 of the placement; the tracker entry is
     * the campaign's on that placement.
     */
    public static void reportClose(Context context, Ad ad, String placement) {
        AdManager2.getInstance(context).sendEvent(ad.getId(), 1, placement, placement + "_" + ad.getId(), "*", null, EventType.CLOSE, ad);
    }
}
