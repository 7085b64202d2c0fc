package com.elderix.sdk.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The "prefetch_config" part of the serving config: the look-ahead "window" (ms) for campaign
 * flights, and per placement group ("groups") the download quotas keyed by an int ("quotas").
 */
public class AdStore {
	public static class Quota {
		private double limit = 0;
		private int priority = 0;

		public double getLimit() {
			return this.limit;
		}

		public int getPriority() {
			return this.priority;
		}
	}

	public static class AdGroup {
		private Map<Integer, Quota> quotas = new HashMap<Integer, Quota>();

		/**
		 * Null when the group has no quota under that key.
		 */
		public Quota getQuota(int key) {
			return this.quotas.get(key);
		}
	}

	private long windowMs = 24 * 60 * 60 * 1000;
	private Map<String, AdGroup> groups = new HashMap<String, AdGroup>();

	/**
	 * Returns null for a null json, the same as an absent section. Entries whose quota key is not
	 * an int are skipped.
	 */
	public static AdStore fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}

		AdStore store = new AdStore();
		store.windowMs = json.optLong("window", 24 * 60 * 60 * 1000);
		JSONObject groups = json.optJSONObject("groups");
		if (groups != null) {
			for (Iterator<String> it = groups.keys(); it.hasNext(); ) {
				String name = it.next();
				JSONObject quotas = groups.optJSONObject(name) == null ? null : groups.optJSONObject(name).optJSONObject("quotas");
				AdGroup group = new AdGroup();
				if (quotas != null) {
					for (Iterator<String> keys = quotas.keys(); keys.hasNext(); ) {
						String key = keys.next();
						JSONObject o = quotas.optJSONObject(key);
						try {
							Quota quota = new Quota();
							quota.limit = o.optDouble("limit", 0);
							quota.priority = o.optInt("priority", 0);
							group.quotas.put(Integer.parseInt(key), quota);
						} catch (Exception e) {
							continue;
						}
					}
				}
				store.groups.put(name, group);
			}
		}
		return store;
	}

	public long getWindowMs() {
		return this.windowMs;
	}

	/**
	 * Null for a group the config does not name.
	 */
	public AdGroup getAdGroup(String tag) {
		return this.groups.get(tag);
	}
}
