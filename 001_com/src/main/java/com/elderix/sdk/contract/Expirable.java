/*
 * Contract for a keyed, timestamped entry that can test itself against an expiry value and release
 * its contents.
 */
package com.elderix.sdk.contract;

public interface Expirable {
	String getKey();
	long getTimestamp();
	boolean isExpired(long expiry);
	void clear();
}
