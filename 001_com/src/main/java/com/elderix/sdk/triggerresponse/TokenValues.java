/*
 * Wraps a JSON object of token values parsed from a string, answering key lookups and keeping the
 * raw text for toString; clear drops both, so later lookups act as if nothing was loaded.
 */
package com.elderix.sdk.triggerresponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenValues {
    private String rawJson = null;
    private JSONObject jsonObject = null;

    /**
     * Returns null for null input; malformed JSON throws JSONException before any instance is
     * returned.
     */
    public static TokenValues fromJson(String json) throws JSONException {
        TokenValues tokenValues = null;
        if (json != null) {
            tokenValues = new TokenValues();
            tokenValues.rawJson = json;
            tokenValues.jsonObject = new JSONObject(tokenValues.rawJson);
        }
        return tokenValues;
    }

    public boolean hasKey(String key) {
        if (jsonObject != null && jsonObject.has(key)) {
            return true;
        }
        return false;
    }

    public String getValue(String key) {
        String value = null;
        if (jsonObject != null) {
            // optString yields an empty string rather than null for a missing key once an object
            // is loaded.
            value = jsonObject.optString(key);
        }
        return value;
    }

    public void clear() {
        rawJson = null;
        jsonObject = null;
    }

    @Override
    public String toString() {
        String str = "";
        if(rawJson != null) {
            str = rawJson;
        }
        return str;
    }
}
