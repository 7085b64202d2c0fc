package com.elderix.sdk.triggerresponse;

import android.content.Context;

import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.event.NetworkTypes;
import com.elderix.sdk.store.AdContext;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Gives one trigger access to the scheduler's resources. After release(), every getter that goes
 * through the scheduler throws NullPointerException.
 */
public class TriggerContext {
    private Scheduler sdk = null;
    private TokenValues tokens = null;

    public TriggerContext(Scheduler sdk) {
        super();
        this.sdk = sdk;
    }

    public Object getLock() {
        return this.sdk.getAdHandlerLock();
    }

    public Context getContext() {
        return this.sdk.getContext();
    }

    public File getTrackingDir() {
        // Mode 0 is MODE_PRIVATE; getDir creates the directory if needed.
        return this.sdk.getContext().getDir("tracking", 0);
    }

    public ConcurrentHashMap<String, Boolean> getPendingMap() {
        return this.sdk.getAdCacheMap();
    }

    public String getFilePrefix() {
        // Only files with this prefix are listed for sending.
        return "t_";
    }

    public ExecutorService getExecutor() {
        return this.sdk.getExecutor();
    }

    public AdContext getRequestConfig() {
        return this.sdk.getConfig();
    }

    public boolean isActive() {
        return NetworkTypes.isKnownNetworkType(this.sdk.getNetworkType());
    }

    public TokenValues getTokens() {
        return this.tokens;
    }

    public void setTokens(TokenValues newTokens) {
        this.tokens = newTokens;
    }

    /**
     * Total send attempts per URL; 1 when there is no SDK config.
     */
    public int getRetryCount() {
        SdkConfig config = this.sdk.getConfig().getSdkConfig();
        if (config != null) {
            return config.getThirdPartyRetryCount();
        }
        return 1;
    }

    /**
     * Read timeout in milliseconds; 3000 when there is no SDK config.
     */
    public int getReadTimeoutMs() {
        SdkConfig config = this.sdk.getConfig().getSdkConfig();
        if (config != null) {
            return config.getThirdPartyTimeout();
        }
        return 3000;
    }

    public void release() {
        this.sdk = null;
        if (this.tokens != null) {
            // Clears the token object in place, so any other holder of the same TokenValues sees
            // it emptied.
            this.tokens.clear();
            this.tokens = null;
        }
    }
}
