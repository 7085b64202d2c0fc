/*
 * Contract for loading model data in a Context, given the Ad that triggered the load.
 */
package com.elderix.sdk.contract;

import android.content.Context;

import com.elderix.sdk.model.Ad;

public interface ModelLoader {
	void load(Context context, final Ad triggerAd);
}
