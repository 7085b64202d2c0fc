package com.elderix.sdk.util;

import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.config.AdStore;
import com.elderix.sdk.event.NetworkTypes;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.Asset.AssetType;

import java.util.ArrayList;
import java.util.List;

/**
 * The serving pass's gates: whether it may run, and which creative kinds it fetches on the
 * current network.
 */
public class AdHelper {
  /**
   * Creatives are cached only in the single (1) and dual (2) modes, and only once the creative
   * dir exists.
   */
  public static boolean isServingBlocked(int cacheMode, Scheduler scheduler, AdStore adStore) {
    return (cacheMode != 1 && cacheMode != 2) || !DeviceInfo2.isStorageAvailable();
  }

  /**
   * The creative kinds fetched on the network the Scheduler's load count names (NetworkTypes):
   * none while it is unknown, images on 2G/3G, images and video on WiFi/4G.
   */
  public static List<AssetType> getPreferredAds(AdStore adStore, int networkType) {
    List<AssetType> types = new ArrayList<AssetType>();
    if (NetworkTypes.isKnownNetworkType(networkType)) {
      types.add(AssetType.IMAGE);
      if (!NetworkTypes.isNotWifiOrLte(networkType)) {
        types.add(AssetType.VIDEO);
      }
    }
    return types;
  }

  /**
   * True when every downloadable asset of the ad is of one of the kinds.
   */
  public static boolean containsAd(List<AssetType> types, Ad ad) {
    for (Asset asset : ad.getAssets().values()) {
      if (asset.isDownloadable() && !types.contains(asset.getType())) {
        return false;
      }
    }
    return true;
  }
}
