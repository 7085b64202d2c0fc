/*
 * Looks up the device's last known position without asking for a new fix: after a permission check
 * it asks each enabled provider for its cached location and keeps the newest one by time.
 */
package com.elderix.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtil {
  /**
   * The newest last-known location of the enabled providers as {latitude, longitude}. Null without
   * a location permission or a known location.
   */
  public static double[] getLocation(Context context) {
    // Either the fine or the coarse permission is enough; it returns before touching
    // LocationManager only when both are missing.
    if (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
        && context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)
      return null;

    Location best = null;
    try {
      LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // Any exception here is logged, and the newest location found before it is still returned.
      for (String provider : manager.getProviders(true)) {
        Location location = manager.getLastKnownLocation(provider);
        // Only a strictly newer time replaces the current best, so on a tie the earlier provider's
        // location is kept.
        if (location != null && (best == null || location.getTime() > best.getTime()))
          best = location;
      }
    } catch (Exception e) {
      Logger.logThrowable(e);
    }
    return best == null ? null : new double[] { best.getLatitude(), best.getLongitude() };
  }
}
