package com.elderix.sdk.config.action;

import com.elderix.sdk.model.Ad;

/**
 * What a card view is told to do with a slot: action DISMISS with delayMillis closes the ad that
 * long after it is shown (-1: never).
 */
public class AdResult {
   public Ad.ResultAction action = null;
   public long delayMillis = -1;

   public AdResult(Ad.ResultAction action, long delayMillis) {
      this.action = action;
      this.delayMillis = delayMillis;
   }
}
