package com.elderix.sdk.provider.info;

import org.json.JSONObject;

/**
 * One ad network of the ad source.
 */
public class AdNetworkInfo {
    public int id;
    /**
     * "ADLIST" or "ADTAG".
     */
    public String type;
    /**
     * The network's properties, given to its script.
     */
    public JSONObject config;
    /**
     * Where the network's script is fetched.
     */
    public String url;
    /**
     * When the script was last changed; a newer value than the stored one fetches it again.
     */
    public long updatedTime;

    public static AdNetworkInfo fromJson(JSONObject json) throws Exception {
        AdNetworkInfo ret = new AdNetworkInfo();
        ret.id = json.getInt("id");
        ret.type = json.getString("type");
        ret.config = json.optJSONObject("config");
        if (ret.config == null) {
            ret.config = new JSONObject();
        }
        ret.url = json.getString("url");
        ret.updatedTime = json.optLong("updated_time", 0);
        return ret;
    }
}
