/*
 * Gives handlers and TrackingDispatcher one view of a Scheduler: its Android context, lock,
 * executor, config and pending map, plus the tracking directory, file prefix, and retry and
 * timeout settings with defaults. It also carries the token values set by the caller. release
 * drops the scheduler and clears those tokens, after which every scheduler-backed getter throws a
 * NullPointerException.
 */
package com.elderix.sdk.triggerresponse;

import android.content.Context;

import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.event.NetworkTypes;
import com.elderix.sdk.store.AdContext;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class TriggerContext {
    private Scheduler scheduler = null;
    private TokenValues tokens = null;

    public TriggerContext(Scheduler scheduler) {
        super();
        this.scheduler = scheduler;
    }

    public Object getLock() {
        return this.scheduler.getAdHandlerLock();
    }

    public Context getContext() {
        return this.scheduler.getContext();
    }

    /**
     * The directory is private to the app, so queued files stay there between calls until they are
     * sent or dropped.
     */
    public File getTrackingDir() {
        // getDir creates the directory if needed.
        return this.scheduler.getContext().getDir("tracking", Context.MODE_PRIVATE);
    }

    /**
     * The scheduler's ad cache map doubles as the record of files being sent, keyed by absolute
     * path.
     */
    public ConcurrentHashMap<String, Boolean> getPendingMap() {
        return this.scheduler.getAdCacheMap();
    }

    /**
     * Every tracking file name starts with this prefix, and only files with it are listed for
     * sending.
     */
    public String getFilePrefix() {
        return "t_";
    }

    public ExecutorService getExecutor() {
        return this.scheduler.getExecutor();
    }

    public AdContext getRequestConfig() {
        return this.scheduler.getConfig();
    }

    /**
     * Sending and retrying go ahead only while the scheduler reports a known network type.
     */
    public boolean isActive() {
        return NetworkTypes.isKnownNetworkType(this.scheduler.getNetworkType());
    }

    public TokenValues getTokens() {
        return this.tokens;
    }

    public void setTokens(TokenValues newTokens) {
        this.tokens = newTokens;
    }

    /**
     * Defaults to a single attempt when no SDK config is loaded.
     */
    public int getRetryCount() {
        SdkConfig config = this.scheduler.getConfig().getSdkConfig();
        if (config != null) {
            return config.getThirdPartyRetryCount();
        }
        return 1;
    }

    /**
     * Defaults to 3000 ms when no SDK config is loaded.
     */
    public int getReadTimeoutMs() {
        SdkConfig config = this.scheduler.getConfig().getSdkConfig();
        if (config != null) {
            return config.getThirdPartyTimeout();
        }
        return 3000;
    }

    /**
     * Any scheduler-backed call made after this, including one from a send task still queued,
     * throws a NullPointerException.
     */
    public void release() {
        this.scheduler = null;
        if (this.tokens != null) {
            this.tokens.clear();
            this.tokens = null;
        }
    }
}
