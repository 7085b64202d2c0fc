/*
 * Reads a geographic target from JSON: geo_group and geo_id are required, while ip and ipv6 are
 * optional and stay null when absent.
 */
package com.elderix.sdk.model;

import org.json.JSONObject;

import com.elderix.sdk.util.Logger;

public class GeoTarget {
    private String geoGroup = null;
    private int geoId = 0;
    private String ip = null;
    private String ipv6 = null;

    public static GeoTarget fromJson(JSONObject json) {
        GeoTarget target = null;

        try {
            target = new GeoTarget();

            target.geoGroup = json.getString("geo_group");
            target.geoId = json.getInt("geo_id");
            target.ip = json.optString("ip", null);
            target.ipv6 = json.optString("ipv6", null);
        } catch (Exception exception) {
            // A missing required field or a wrong type is passed to the logger and yields null
            // instead of a partly filled target.
            Logger.logThrowable(exception);
            target = null;
        }

        return target;
    }

    public String getGeoGroup() {
        return this.geoGroup;
    }

    public int getGeoId() {
        return this.geoId;
    }

    public String getIp() {
        return this.ip;
    }

    public String getIpv6() {
        return this.ipv6;
    }
}
