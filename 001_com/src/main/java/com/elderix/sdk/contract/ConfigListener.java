/*
 * Callback contract that receives a Scheduler when configuration is first loaded and again when it
 * is updated.
 */
package com.elderix.sdk.contract;

import com.elderix.sdk.ad.Scheduler;

public interface ConfigListener {
	void onLoaded(Scheduler scheduler);
	void onUpdated(Scheduler scheduler);

}
