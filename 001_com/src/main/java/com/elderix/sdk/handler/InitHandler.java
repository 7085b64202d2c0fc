package com.elderix.sdk.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.elderix.sdk.ad.EventBus.EventType;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.Logger;

/**
 * SDK start and stop. On SDK_INIT the documents stored by an earlier run are loaded and announced,
 * the advertising id is read and the current network type is announced; the session then keeps the
 * documents fresh (SessionHandler).
 */
public class InitHandler implements Scheduler.MessageCallback {
    private Scheduler host = null;

    public InitHandler(Scheduler host) {
        this.host = host;
    }

    public void start() {
        dispatch(EventType.SDK_INIT);
    }

    public void stop() {
        dispatch(EventType.SDK_FINI);
    }

    @Override
    public void onMessage(Message msg) {
        try {
            EventType type = EventType.values()[msg.what];
            if (type == EventType.SDK_INIT) {
                init();
            } else if (type == EventType.SDK_FINI) {
                host.stopTracking();
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    private void init() {
        AdContext config = host.getConfig();
        config.load();
        config.loadAdvertisingInfo();
        // The repository starts on the announcements below only with a known network type.
        config.setNetworkType(NetworkHandler.getNetworkType(host.getContext()));
        if (config.getSdkConfig() != null) {
            onServingConfig(host);
            dispatch(EventType.DATA_SERVING_CFG_CHANGED);
        }
        if (config.getGroupCollection() != null) {
            dispatch(EventType.DATA_PH_CFG_CHANGED);
        }
        if (config.getGeoGroupId() != null) {
            dispatch(EventType.DATA_GEO_CHANGED);
        }
        if (config.getDataStore().getValue(".asset_cfg") != null) {
            dispatch(EventType.DATA_ASSET_READY);
        }
        host.getStats().onLoaded(host);
        host.startTriggerResponse();

        Bundle network = new Bundle();
        network.putInt("type", EventType.NETWORK_CHANGED.ordinal());
        network.putInt("network_type", NetworkHandler.getNetworkType(host.getContext()));
        host.getEventBus().dispatch(network);
    }

    /**
     * Starts the event tracker and, when the config names a debug server, the debug client with the
     * serving config, once one is loaded (later calls do nothing).
     */
    static void onServingConfig(Scheduler host) {
        host.getEventTracker().start(host.getConfig().getSdkConfig(), host.getContext().getDir("I2WEVENTS", Context.MODE_PRIVATE));
        host.startDebugClient();
    }

    private void dispatch(EventType type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type.ordinal());
        host.getEventBus().dispatch(bundle);
    }
}
