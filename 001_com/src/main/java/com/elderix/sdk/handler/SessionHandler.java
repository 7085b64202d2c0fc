/*
 * Keeps the stored server documents current while a session runs. SESSION_START marks the session,
 * starts tracking and runs a check. SESSION_END cancels the pending check and stops tracking.
 * TASK_BACKGROUND_FETCH runs a check at any time. A check walks steps 0 to 5 in order, and each
 * step fetches one document only when the config store reports it expired; each fetch's callback
 * posts the next step back onto the scheduler's handler, so the steps run one after another.
 * Stored documents are reloaded into the context and announced on the event bus when their text
 * changed; after the last step a running session schedules the next check.
 */
package com.elderix.sdk.handler;

import android.os.Bundle;
import android.os.Message;

import com.elderix.sdk.ad.EventBus.EventType;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.network.HttpExecutor;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.store.AssetFetcher;
import com.elderix.sdk.store.ConfigStore;
import com.elderix.sdk.util.GeoUrl;
import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

/**
 * Session start and end. While a session runs, the server documents are checked at its start and
 * then periodically. A failed fetch is retried at the next check, RETRY_DELAY later.
 */
public class SessionHandler implements Scheduler.MessageCallback {
    /**
     * One minute in ms.
     */
    static final long RETRY_DELAY = 60 * 1000;

    private Scheduler host = null;
    /**
     * The last step schedules another check only while this is true, so a check that finishes
     * after SESSION_END does not restart the cycle.
     */
    private boolean inSession = false;
    /**
     * Cleared at the start of every check and set by any failed fetch or incomplete asset download
     * in it; nextCheckDelay then chooses RETRY_DELAY.
     */
    private boolean failed = false;
    /**
     * Set from the start of the asset fetch until its callback runs. A check started in between
     * skips step 5 and goes straight to scheduling.
     */
    private boolean fetchingAssets = false;

    /**
     * A single shared instance, so removeCallbacks(check) cancels whichever delayed check is
     * pending.
     */
    private Runnable check = new Runnable() {
        @Override
        public void run() {
            checkDocuments();
        }
    };

    public SessionHandler(Scheduler host) {
        this.host = host;
    }

    public void start() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", EventType.SESSION_START.ordinal());
        host.getEventBus().dispatch(bundle);
    }

    @Override
    public void onMessage(Message msg) {
        try {
            EventType type = EventType.values()[msg.what];
            if (type == EventType.SESSION_START) {
                inSession = true;
                host.startTracking();
                checkDocuments();
            } else if (type == EventType.SESSION_END) {
                inSession = false;
                // A fetch already in flight still runs its remaining steps, but with inSession
                // false it schedules nothing.
                host.getHandler().removeCallbacks(check);
                host.stopTracking();
            } else if (type == EventType.TASK_BACKGROUND_FETCH) {
                checkDocuments();
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    private void checkDocuments() {
        // A check started early, such as by a background fetch, first drops the delayed one, so at
        // most one stays pending.
        host.getHandler().removeCallbacks(check);
        failed = false;
        runStep(0);
    }

    /**
     * The later documents depend on the serving config fetched first. Each step runs at most once
     * per check, whether its fetch succeeds or not.
     */
    private void runStep(int step) {
        AdContext config = host.getConfig();
        ConfigStore store = config.getConfigStore();
        SdkConfig cfg = config.getSdkConfig();
        // The stored documents' timestamps are device times.
        long now = System.currentTimeMillis();
        // Built only for step 2. When it is null, the geo document is skipped.
        String geoUrl = step == 2 ? GeoUrl.buildGeoUrl(host, config) : null;

        if (step == 0 && store.isServingExpired(now, cfg)) {
            fetch(ServerEndpoints.adConfigUrl, ".serving_cfg", EventType.DATA_SERVING_CFG_CHANGED, step);
        } else if (step == 1 && store.isPhCfgExpired(cfg, config.getGroupCollection())) {
            fetch(cfg.getPlacementHierarchyUrl(), ".ph_cfg", EventType.DATA_PH_CFG_CHANGED, step);
        } else if (step == 2 && geoUrl != null && store.isGeoInfoExpired(now, cfg, false)) {
            fetch(geoUrl, ".geographic_info", EventType.DATA_GEO_CHANGED, step);
        } else if (step == 3 && store.isTagSettingExpired(cfg, config.getTagSet())) {
            fetch(cfg.getTagSettingUrl(), ".tag_setting", null, step);
        } else if (step == 4 && store.isAudienceTagsExpired(now, cfg, false)) {
            fetch(cfg.getDmpEndpoint(), ".audience_user_tags", null, step);
        } else if (step == 5 && !fetchingAssets && store.isAssetExpired(cfg)) {
            fetchingAssets = true;
            fetch(cfg.getAssetUrl(), ".asset_cfg", EventType.DATA_ASSET_READY, step);
        } else if (step < 5) {
            runStep(step + 1);
        } else if (inSession) {
            host.getHandler().postDelayed(check, nextCheckDelay(config.getSdkConfig(), config.getRefreshInterval()));
        }
    }

    /**
     * The set refresh interval if any; else RETRY_DELAY after a failure or without a config, and
     * otherwise the shortest of the config's check intervals.
     */
    private long nextCheckDelay(SdkConfig cfg, long refreshInterval) {
        if (refreshInterval > 0) {
            return refreshInterval;
        }
        if (failed || cfg == null) {
            return RETRY_DELAY;
        }
        // For example, check intervals of 600000, 300000 and 900000 ms give 300000.
        return Math.min(cfg.getCheckInterval(), Math.min(cfg.getGeographicCheckInterval(), cfg.getDmpCheckInterval()));
    }

    /**
     * The asset list (DATA_ASSET_READY) is stored, and announced, only once every file it names is
     * in the asset dir; otherwise the next check fetches it again. One fetch of it runs at a time.
     */
    private void fetch(String url, final String key, final EventType changed, final int step) {
        host.getTaskQueue().get(url, null, new HttpExecutor.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject result) {
                // Only the asset list downloads its files here, before the post; every other
                // document counts as fetched.
                final boolean fetched = changed != EventType.DATA_ASSET_READY || AssetFetcher.fetch(host.getContext(), result);
                host.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (changed == EventType.DATA_ASSET_READY) {
                            fetchingAssets = false;
                        }
                        if (fetched) {
                            store(key, result.toString(), changed);
                        } else {
                            failed = true;
                        }
                        // The next step runs whether or not this document was stored.
                        runStep(step + 1);
                    }
                });
            }

            @Override
            public void onFailure(final int statusCode) {
                host.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.warn("Fetch %s failed [%d]", key, statusCode);
                        if (changed == EventType.DATA_ASSET_READY) {
                            fetchingAssets = false;
                        }
                        failed = true;
                        runStep(step + 1);
                    }
                });
            }
        });
    }

    private void store(String key, String text, EventType changed) {
        AdContext config = host.getConfig();
        // Read before the overwrite so that unchanged text can be detected.
        String old = config.getDataStore().getValue(key);
        config.getDataStore().putValue(key, text);
        // The context is reloaded after every store, even when nothing is announced, so its
        // getters return the new document.
        config.load();
        // Tag settings and audience tags pass null and are stored silently; a document whose text
        // did not change is not announced either, so it starts no serving pass.
        if (changed == null || text.equals(old)) {
            return;
        }
        if (changed == EventType.DATA_SERVING_CFG_CHANGED) {
            // A new serving config restarts the event tracker and debug client with it and updates
            // the stats.
            InitHandler.onServingConfig(host);
            host.getStats().onUpdated(host);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", changed.ordinal());
        host.getEventBus().dispatch(bundle);
    }
}
