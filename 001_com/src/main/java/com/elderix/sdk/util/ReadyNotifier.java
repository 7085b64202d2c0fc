package com.elderix.sdk.util;

import android.os.Bundle;

import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.store.AdContext;

public class ReadyNotifier {
  /**
   * Announces DATA_ASSET_READY with the campaign id ("adid") once a campaign's files are all
   * cached, which starts the next serving pass.
   */
  public static void notifyReady(AdContext adContext, EventBus bus, Ad ad) {
    Bundle bundle = new Bundle();
    bundle.putInt("type", EventBus.EventType.DATA_ASSET_READY.ordinal());
    bundle.putString("adid", ad.getCampaignId());
    bus.dispatch(bundle);
  }
}
