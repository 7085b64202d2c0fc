/*
 * Contract that decides whether a newer Ad replaces an older one, given a recent-play expiration
 * value.
 */
package com.elderix.sdk.contract;

import com.elderix.sdk.model.Ad;

public interface UpdateChecker {
	boolean needsUpdate(Ad oldAd, Ad newAd, long recentPlayExpiration);
}
