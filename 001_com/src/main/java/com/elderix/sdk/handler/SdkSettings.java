package com.elderix.sdk.handler;

import java.util.List;

/**
 * What the event tracker reads for the common fields of every event (Scheduler implements it).
 */
public interface SdkSettings {
	/** The device id (event field DEVICE_ID). */
	String getDeviceId();

	/** The app's key, its CRYSTAL_ID (event field CRYSTAL_ID). */
	String getAppKey();

	/** The app's version name (event field APP_VERSION). */
	String getAppVersion();

	/** The advertising id, null when unknown. */
	String getAdvertisingId();

	/** The SDK's version code (event field SDK_VERSION). */
	int getVersionCode();

	/** The network type (event field NT). */
	int getNetworkType();

	/** The geo id, -1 when unknown (event field GEO_ID). */
	int getGeoId();

	/** The current time in ms (event field TIME). */
	long getCurrentTime();

	/** The user's audience tags (event field USER_TAGS). */
	List<String> getUserTags();

	/** True when the user limits ad tracking. */
	boolean isDnt();

	/** In mode 1 every successful upload schedules the next one. */
	int getMode();
}
