package com.elderix.sdk.util;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;

public class StringUtils {

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  /**
   * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
   */
  public static String md5(String s) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
        hex.append(String.format("%02x", b & 0xff));
      return hex.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static String hash(String s) {
    return md5(s);
  }

  /**
   * The url's file extension without the dot, "" when it has none.
   */
  public static String getExtension(String url) {
    return MimeTypeMap.getFileExtensionFromUrl(url);
  }

  /**
   * null when key is absent or not an array.
   */
  public static String[] getStringArray(JSONObject object, String key) {
    JSONArray array = object.optJSONArray(key);
    if (array == null)
      return null;

    String[] values = new String[array.length()];
    for (int i = 0; i < array.length(); i++)
      values[i] = array.optString(i);
    return values;
  }
}
