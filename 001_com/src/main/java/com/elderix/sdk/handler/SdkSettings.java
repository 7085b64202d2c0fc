package com.elderix.sdk.handler;

import java.util.List;

/**
 * What the event tracker reads for the common fields of every event (Scheduler implements it).
 */
public interface SdkSettings {
	/** The device id (event field DEVICE_ID). */
	String getAppId();

	/** The app's key, its CRYSTAL_ID (event field CRYSTAL_ID). */
	String getRegion();

	/** The app's version name (event field APP_VERSION). */
	String getDeviceId();

	/** The advertising id, null when unknown. */
	String getUserAgent();

	/** The SDK's version code (event field SDK_VERSION). */
	int getVersionCode();

	/** The network type (event field NT). */
	int getLoadCount();

	/** The geo id, -1 when unknown (event field GEO_ID). */
	int getMaxCount();

	/** The current time in ms (event field TIME). */
	long getCacheTimeout();

	/** The user's audience tags (event field USER_TAGS). */
	List<String> getExcludedAdIds();

	/** True when the user limits ad tracking. */
	boolean isEnabled();

	/** In mode 1 every successful upload schedules the next one. */
	int getMode();
}
