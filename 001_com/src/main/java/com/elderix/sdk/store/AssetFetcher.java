package com.elderix.sdk.store;

import android.content.Context;

import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puts the UI assets (the button, mask and shadow drawables BitmapCache reads by file name) into
 * the asset dir. The asset list that the serving config's asset_config.url names holds
 * {"updated_time": ms, "assets": [{"name": file name, "url": where to get it}, ...]}.
 */
public class AssetFetcher {
  /**
   * Downloads every listed file on the calling thread, each to a temporary file that is renamed
   * into place once complete. False as soon as one fails; files already fetched stay.
   */
  public static boolean fetch(Context context, JSONObject list) {
    String dir = DeviceInfo2.getInstance(context).getAssetDir();
    JSONArray assets = list.optJSONArray("assets");
    for (int i = 0; assets != null && i < assets.length(); i++) {
      HttpURLConnection conn = null;
      try {
        JSONObject asset = assets.getJSONObject(i);
        File tmp = new File(dir + asset.getString("name") + ".tmp");
        conn = (HttpURLConnection) new URL(asset.getString("url")).openConnection();
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(60 * 1000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
          Logger.warn("Asset %s failed [%d]", asset.getString("url"), conn.getResponseCode());
          return false;
        }
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
          }
        }
        if (!tmp.renameTo(new File(dir + asset.getString("name")))) {
          return false;
        }
      } catch (Exception e) {
        Logger.logThrowable(e);
        return false;
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
    }
    return true;
  }
}
