package com.elderix.sdk.provider.source;

import android.util.SparseArray;

import com.elderix.sdk.provider.info.AdNetworkInfo;
import com.elderix.sdk.provider.info.AdUnitInfo;
import com.elderix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad source of an app: its properties ("app"), its audience segments ("segments"), its ad
 * networks ("networks") and their ad units ("units", each naming its network by "provider_id").
 */
public class AdSourceConfig {
    /**
     * The app's properties, given to every network's script.
     */
    public JSONObject appProperties;
    /**
     * The segments, given to every network's script.
     */
    public JSONArray segments;
    /**
     * The networks by id.
     */
    public SparseArray<AdNetworkInfo> networks = new SparseArray<AdNetworkInfo>();
    /**
     * The ad units of each network, by network id.
     */
    public SparseArray<List<AdUnitInfo>> units = new SparseArray<List<AdUnitInfo>>();

    /**
     * Null when the JSON is not a valid ad source.
     */
    public static AdSourceConfig fromJson(JSONObject json) {
        try {
            AdSourceConfig ret = new AdSourceConfig();
            ret.appProperties = json.getJSONObject("app");
            ret.segments = json.optJSONArray("segments");
            if (ret.segments == null) {
                ret.segments = new JSONArray();
            }

            JSONArray networks = json.getJSONArray("networks");
            for (int i = 0; i < networks.length(); i++) {
                AdNetworkInfo network = AdNetworkInfo.fromJson(networks.getJSONObject(i));
                ret.networks.put(network.id, network);
                ret.units.put(network.id, new ArrayList<AdUnitInfo>());
            }

            JSONArray units = json.optJSONArray("units");
            for (int i = 0; units != null && i < units.length(); i++) {
                JSONObject unit = units.getJSONObject(i);
                List<AdUnitInfo> list = ret.units.get(unit.getInt("provider_id"));
                if (list != null) {
                    list.add(new AdUnitInfo(unit));
                }
            }
            return ret;
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
        return null;
    }
}
