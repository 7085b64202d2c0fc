/*
 * Builds the geo lookup URL from AdContext's endpoint, appending lat and long query parameters
 * when LocationUtil returns a location. The result is logged through the scheduler's ad manager,
 * and null is returned when any input or the endpoint is missing.
 */
package com.elderix.sdk.util;

import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.store.AdContext;

import java.util.Locale;

public class GeoUrl
{
  public static String buildGeoUrl(Scheduler scheduler, AdContext adContext)
  {
    if(scheduler == null || scheduler.getContext() == null || adContext == null)
      return null;

    String url = adContext.getGeoEndpoint();
    if(url == null)
      return null;

    String endpoint = url;
    double[] geo = LocationUtil.getLocation(scheduler.getContext());
    if(geo != null)
    {
      // Locale.US keeps '.' as the decimal separator, and %f prints six decimals, so 37.5 becomes
      // 37.500000.
      endpoint = String.format(Locale.US, "%s?lat=%f&long=%f", endpoint, geo[0], geo[1]);
    }

    if(scheduler != null && scheduler.getAdManager() != null)
    {
      scheduler.getAdManager().log(String.format("GeoEndpoint = %s", endpoint));
    }

    return endpoint;
  }
}
