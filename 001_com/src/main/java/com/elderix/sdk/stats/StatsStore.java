package com.elderix.sdk.stats;

import com.elderix.sdk.contract.ConfigListener;
import com.elderix.sdk.handler.cleanup.CacheCleaner;

/**
 * Holds the listener told when the config is loaded or updated: the cache cleaner.
 */
public class StatsStore {
	private ConfigListener listener = new CacheCleaner();

	public ConfigListener getListener() {
		return this.listener;
	}
}
