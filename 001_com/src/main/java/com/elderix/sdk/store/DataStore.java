package com.elderix.sdk.store;

import com.elderix.sdk.util.FileUtil2;

/**
 * Keeps each server document the SDK stores as a file named by its key (".serving_cfg",
 * ".ph_cfg", ".geographic_info", ".tag_setting", ".audience_user_tags", ".asset_cfg") in one folder. A key's
 * timestamp is the time it was last stored, 0 when it never was.
 */
public class DataStore {
	private String dir = null;

	public DataStore(String dir) {
		this.dir = dir;
	}

	/**
	 * Null when nothing is stored under the key.
	 */
	public String getValue(String key) {
		return FileUtil2.exists(this.dir + key) ? FileUtil2.readFile(this.dir + key) : null;
	}

	public long getTimestamp(String key) {
		return FileUtil2.lastModified(this.dir + key);
	}

	public boolean putValue(String key, String value) {
		return FileUtil2.writeFile(this.dir + key, value);
	}
}
