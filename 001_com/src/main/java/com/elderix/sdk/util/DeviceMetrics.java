package com.elderix.sdk.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen facts of this device, read from the system resources.
 */
public class DeviceMetrics {
  private static int level = 1;

  /**
   * The device level the serving config gives this device (1 until a config is applied).
   */
  public static int getLevel() {
    return level;
  }

  public static void setLevel(int deviceLevel) {
    level = deviceLevel;
  }

  public static int getScreenWidth() {
    return metrics().widthPixels;
  }

  public static int getScreenHeight() {
    return metrics().heightPixels;
  }

  public static int getDpi() {
    return metrics().densityDpi;
  }

  /**
   * Large and extra-large screens count as tablets.
   */
  public static boolean isTablet() {
    int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  private static DisplayMetrics metrics() {
    return Resources.getSystem().getDisplayMetrics();
  }
}
