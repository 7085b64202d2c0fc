package com.elderix.sdk.tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the token values a click URL is filled with: a JSON object whose keys are the URL
 * placeholder names (__DEVICE_ID__ takes "DEVICE_ID"), read by TokenValues.fromJson.
 */
public class UrlBuilder {
   public static String build(String appId, String publisherId, String deviceId, String sdkVersion,
                              String userAgent) throws JSONException {
      JSONObject tokens = new JSONObject();
      tokens.put("APP_ID", appId);
      tokens.put("PUBLISHER_ID", publisherId);
      tokens.put("DEVICE_ID", deviceId);
      tokens.put("SDK_VERSION", sdkVersion);
      tokens.put("USER_AGENT", userAgent);
      return tokens.toString();
   }
}
