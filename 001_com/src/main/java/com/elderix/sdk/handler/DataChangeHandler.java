package com.elderix.sdk.handler;

import android.os.Message;

import com.elderix.sdk.ad.AdServingManager;
import com.elderix.sdk.ad.EventBus.EventType;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.util.Logger;

/**
 * Runs a serving pass when what serving depends on changes: the ad list, the serving config, the
 * placement hierarchy, a campaign's assets or the active placement.
 */
public class DataChangeHandler implements Scheduler.MessageCallback {
    private Scheduler host = null;

    public DataChangeHandler(Scheduler host) {
        this.host = host;
    }

    @Override
    public void onMessage(Message msg) {
        try {
            EventType type = EventType.values()[msg.what];
            AdServingManager serving = host.getDataHandler();
            if (type == EventType.DATA_SERVING_CFG_CHANGED) {
                serving.refreshConfig();
            } else if (type == EventType.DATA_ASSET_READY) {
                serving.setAssetReady(true);
            }
            serving.serveGrouped();
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }
}
