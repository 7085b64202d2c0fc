/*
 * Contract for a cache service with a start/stop lifecycle that accepts Expirable entries through
 * add.
 */
package com.elderix.sdk.contract;

public interface CacheManager {
	void start();
	void stop();
	void add(Expirable expirable);
}
