package com.elderix.sdk.provider.info;

import org.json.JSONObject;

/**
 * One ad unit of a network in the ad source, handed to the network's script as it is.
 */
public class AdUnitInfo {
    public JSONObject json;

    public AdUnitInfo(JSONObject json) {
        this.json = json;
    }
}
