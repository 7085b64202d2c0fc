package com.elderix.sdk.config.action;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.param.ParamType;

/**
 * Answers a card view's slot requests from its campaign: a campaign that the serving side gave a
 * dismiss time (effect_setting dismiss_time, in ms) is dismissed that long after it is shown.
 */
public class AdSource {
   private final Ad ad;

   public AdSource(Ad ad) {
      this.ad = ad;
   }

   /**
    * Returns null when the campaign has no dismiss time. Image and web slots are dismissed alike.
    */
   public AdResult getResult(Ad.SlotType slotType) {
      if (this.ad == null || !this.ad.hasParam(ParamType.DISMISS_TIME)) {
         return null;
      }
      return new AdResult(Ad.ResultAction.DISMISS, (long) this.ad.getParam(ParamType.DISMISS_TIME));
   }
}
