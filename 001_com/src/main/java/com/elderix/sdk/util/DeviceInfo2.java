package com.elderix.sdk.util;

import android.content.Context;

import com.elderix.sdk.config.ServerEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The SDK's directories on this device. There is one creative dir: downloads are written there and
 * every reader of a creative file prefixes its name with it. StoragePaths picks it (external
 * storage under the app's crystal id, or the internal fallback).
 */
public class DeviceInfo2 {
  private static DeviceInfo2 instance = null;

  private String creativeDir = null;
  private String assetDir = null;
  private String baseDir = null;

  public static synchronized DeviceInfo2 getInstance(Context context) {
    if (instance == null) {
      instance = new DeviceInfo2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
    return instance;
  }

  private DeviceInfo2(Context context) {
    String internal = context.getFilesDir().getAbsolutePath() + ServerEnvironment.pathPrefix;
    StoragePaths paths = new StoragePaths();
    paths.save(context, internal + "/Creatives/");
    creativeDir = paths.getBasePath();
    assetDir = internal + "/Assets/";
    baseDir = internal + "/Data/";
    for (String dir : new String[] { creativeDir, assetDir, baseDir }) {
      if (dir != null) new File(dir).mkdirs();
    }
  }

  /** The creative dir, ending in "/". */
  public String getCreativeDir() {
    return creativeDir;
  }

  /** The creative dir as well: callers append a creative's file name to it. */
  public String getDeviceId() {
    return creativeDir;
  }

  /** Where the downloaded UI assets are kept. */
  public String getAssetDir() {
    return assetDir;
  }

  /** Where the SDK keeps its data files (stored configs, ad source, network files). */
  public String getBaseDir() {
    return baseDir;
  }

  public long getAvailableExternalStorage() {
    return getAvailableSpace(creativeDir);
  }

  public static boolean isStorageAvailable() {
    return instance != null && instance.creativeDir != null && new File(instance.creativeDir).isDirectory();
  }

  public static long getTotalSpace(String path) {
    return path == null ? 0 : new File(path).getTotalSpace();
  }

  public static long getAvailableSpace(String path) {
    return path == null ? 0 : new File(path).getUsableSpace();
  }

  public static long getDirectorySize(String path) {
    File[] files = path == null ? null : new File(path).listFiles();
    long size = 0;
    if (files != null) {
      for (File f : files) {
        size += f.isDirectory() ? getDirectorySize(f.getPath()) : f.length();
      }
    }
    return size;
  }

  /** Lower-case hex MD5 of the file's bytes; null when it cannot be read. */
  public static String getFileMd5(String path) {
    try (InputStream in = new FileInputStream(path)) {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        digest.update(buffer, 0, n);
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
      return hex.toString();
    } catch (Exception e) {
      return null;
    }
  }
}
