/*
 * AdHandler reads "campaign_id", "event_type" and "response" back from this bundle to count caps,
 * track the event and run the response.
 */
package com.elderix.sdk.event;

import android.os.Bundle;

import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.actions.TriggerResponse;

/**
 * Builds the AD_EVENT message that carries a campaign's trigger response to the ad handler.
 */
public class EventBundles {

    public static Bundle create(String tag, Ad campaign, EventType action, int placementIndex, String format,
                                TriggerResponse response) {
        Bundle bundle = new Bundle();
        // Stores the ordinal, so sender and receiver must share the order of EventBus.EventType's
        // constants.
        bundle.putInt("type", EventBus.EventType.AD_EVENT.ordinal());
        bundle.putString("tag", tag);
        bundle.putString("campaign_id", campaign.getCampaignId());
        // Lower-case name, which EventType.fromString parses back regardless of case.
        bundle.putString("event_type", EventType.getName(action));
        bundle.putInt("index", placementIndex);
        bundle.putString("format", format);
        bundle.putParcelable("response", response);
        return bundle;
    }
}
