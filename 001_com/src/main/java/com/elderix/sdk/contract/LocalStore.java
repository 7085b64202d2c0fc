/*
 * Contract for persisting ad JSON strings, one at a time or as a list, under a base path.
 */
package com.elderix.sdk.contract;

import android.content.Context;

import java.util.ArrayList;

public interface LocalStore {
	String getBasePath();
	void saveAll(Context context, ArrayList<String> list);
	void save(Context context, String adJson);
}
