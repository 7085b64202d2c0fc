/*
 * A clock that returns the system time shifted by a settable offset in milliseconds; with offset
 * 500, now() and getCurrentTime() both return system time plus 500.
 */
package com.elderix.sdk.util;

import com.elderix.sdk.contract.Clock;

public class ServerClock implements Clock {
  private long offsetMillis = 0;

  public ServerClock(long offsetMillis) {
    this.offsetMillis = offsetMillis;
  }

  public long getCurrentTime() {
    return System.currentTimeMillis() + offsetMillis;
  }

  @Override
  public long now() {
    return getCurrentTime();
  }

  public void setOffset(long offsetMillis) {
    this.offsetMillis = offsetMillis;
  }
}
