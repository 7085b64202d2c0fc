package com.elderix.sdk.util;

public class ServerClock {
  private long offsetMillis = 0;

  /**
   * Time is the device clock plus this offset. For example, -2000 gives a time two seconds behind
   * the device.
   */
  public ServerClock(long offsetMillis) {
    this.offsetMillis = offsetMillis;
  }

  public long getCurrentTime() {
    return System.currentTimeMillis() + offsetMillis;
  }
}
