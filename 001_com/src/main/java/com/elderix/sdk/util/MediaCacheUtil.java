/*
 * Decides whether downloadable image and video assets are fully cached in DeviceInfo2's creative
 * directory by comparing the cached file length with the size each asset declares. getCacheStatus
 * gives a per-asset code, and isAllCached requires code 4 for every downloadable asset in an
 * AssetMap. isAllowedForNetwork checks an asset type list against a video-only flag.
 */
package com.elderix.sdk.util;

import android.content.Context;

import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.Asset.AssetType;
import com.elderix.sdk.model.asset.AssetMap;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MediaCacheUtil
{
  public static long getExpectedSize(Asset asset)
  {
    // Only IMAGE and VIDEO carry a size; any other type reports 0.
    switch(asset.getType())
    {
      case IMAGE: return ((ImageAsset) asset).getSize();
      case VIDEO: return ((VideoAsset) asset).getSize();
      default: return 0;
    }
  }

  public static long getFileLength(Context context, Asset asset)
  {
    File cacheFile = getCacheFile(context, asset);
    if(cacheFile == null || !cacheFile.exists())
      return 0;

    return cacheFile.length();
  }

  /**
   * Returns 4 when the cached file is complete or its expected size is -1,
   * 2 when its length differs from the expected size, 1 otherwise.
   */
  public static int getCacheStatus(Context context, Asset asset)
  {
    // Without storage, or for a non-downloadable asset, the result is 1 even if a file exists.
    if(!DeviceInfo2.isStorageAvailable() || !asset.isDownloadable())
      return 1;

    File cacheFile = getCacheFile(context, asset);
    if(cacheFile != null && cacheFile.exists())
    {
      if(cacheFile.length() == getExpectedSize(asset))
      {
        return 4;
      }

      // An expected size of -1 accepts any existing file; otherwise, for example, 600 bytes cached
      // against 1000 expected gives 2.
      if(getExpectedSize(asset) == -1)
        return 4;

      return 2;
    }

    return 1;
  }

  public static boolean isAllCached(Context context, AssetMap assetMap)
  {
    for(Map.Entry<AssetSlot, Asset> entry : assetMap.entrySet())
    {
      Asset asset = entry.getValue();
      if(asset.isDownloadable() &&
          getCacheStatus(context, asset) != 4) {
        return false;
      }
    }

    return true;
  }

  private static File getCacheFile(Context context, Asset asset)
  {
    String fileName = null;
    switch(asset.getType())
    {
      case IMAGE: fileName = ((ImageAsset)asset).getFileName(); break;
      case VIDEO: fileName = ((VideoAsset)asset).getFileName(); break;
    }
    if(fileName != null)
    {
      // The file name is concatenated directly onto the creative directory string, so that string
      // must already end with a separator.
      return new File(DeviceInfo2.getInstance(context).getCreativeDir() + fileName);
    }

    return null;
  }

  /**
   * Returns false on the first IMAGE when onlySupportVideo is false, or the first VIDEO when it is
   * true. For example, true with [VIDEO] gives false, and an empty list gives true.
   */
  public static boolean isAllowedForNetwork(boolean onlySupportVideo, List<AssetType> assetTypeList)
  {
    for(AssetType type : assetTypeList)
    {
      if(type == AssetType.IMAGE && !onlySupportVideo)
        return false;
      if(type == AssetType.VIDEO && onlySupportVideo)
        return false;
    }
    return true;
  }
}
