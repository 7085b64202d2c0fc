package com.elderix.sdk.event;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the properties of an ad's events.
 */
public class EventJson {

    /**
     * The ad's unit and provider, to which callers add the event's own values.
     */
    public static JSONObject fromAd(Ad ad) {
        JSONObject json = new JSONObject();
        put(json, EventKey.ITEM_ID, ad.getUnitId());
        put(json, EventKey.PROVIDER_ID, ad.getNetworkId());
        return json;
    }

    /**
     * A failed put is only logged.
     */
    public static void put(JSONObject json, EventKey key, Object value) {
        try {
            EventBuilder.putValue(json, key, value);
        } catch (JSONException e) {
            Logger.logThrowable(e);
        }
    }
}
