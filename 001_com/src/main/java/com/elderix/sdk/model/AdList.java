package com.elderix.sdk.model;

import com.elderix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A network's ad list: the campaigns under "ads".
 */
public class AdList {
    private List<Ad> ads = new ArrayList<Ad>();

    /**
     * Entries that do not parse into an Ad are skipped. Null when there is no "ads" array.
     */
    public static AdList fromJson(JSONObject json) {
        try {
            JSONArray array = json.getJSONArray("ads");
            AdList ret = new AdList();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                Ad ad = (item != null) ? Ad.fromJson(item) : null;
                if (ad != null) {
                    ret.ads.add(ad);
                }
            }
            return ret;
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
        return null;
    }

    public List<Ad> getAds() {
        return ads;
    }
}
