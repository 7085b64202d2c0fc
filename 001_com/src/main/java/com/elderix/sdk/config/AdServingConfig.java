/*
 * fromJson is the only place that sets values, and it fills any missing key with the same default
 * the field initialiser holds. The per-group getters fall back to those defaults for a group that
 * is not in the map, while getEntry returns null for it.
 */
package com.elderix.sdk.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "ad_serving_config" part of the serving config: the switch, the endpoint and one entry per
 * placement group, keyed by group name under "groups".
 */
public class AdServingConfig {
	/**
	 * How long a campaign of the group is shown ("duration", ms), the creative kinds that take
	 * that time ("types": "VIDEO", "IMAGE"), the group's "limit" and its pacing "delay" (ms).
	 */
	public static class AdServingEntry {
		/**
		 * 15000 appears again in fromJson and in getDuration's fallback, so a change must be made
		 * in all three places.
		 */
		private long duration = 15000;
		private String[] types = new String[0];
		private long limit = 0;
		private long delay = 0;

		public long getDuration() {
			return this.duration;
		}

		public String[] getTypes() {
			return this.types;
		}
	}

	private boolean enabled = false;
	private String endpoint = null;
	private Map<String, AdServingEntry> entries = new HashMap<String, AdServingEntry>();

	/**
	 * These defaults are repeated in fromJson's opt calls and must be kept in step.
	 */
	private String servingToken = null;
	private long servingTtl = 600000;
	private int maxRetries = 2;
	private int maxCacheEntries = 1000000;
	private int maxAgeDays = 7;
	private long refreshInterval = 3600000;
	private long retryInterval = 300000;

	/**
	 * Returns null for a null json, the same as an absent section.
	 */
	public static AdServingConfig fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}

		AdServingConfig cfg = new AdServingConfig();
		cfg.enabled = json.optBoolean("enabled", false);
		// An absent "endpoint" key leaves the endpoint null.
		cfg.endpoint = json.optString("endpoint", null);
		cfg.servingToken = json.optString("token", null);
		cfg.servingTtl = json.optLong("ttl", 600000);
		cfg.maxRetries = json.optInt("max_retries", 2);
		cfg.maxCacheEntries = json.optInt("max_cache_entries", 1000000);
		cfg.maxAgeDays = json.optInt("max_age_days", 7);
		cfg.refreshInterval = json.optLong("refresh_interval", 3600000);
		cfg.retryInterval = json.optLong("retry_interval", 300000);

		JSONObject groups = json.optJSONObject("groups");
		if (groups != null) {
			// Groups are visited in the JSONObject's key order. A name appears only once, so each
			// put adds a new entry.
			for (Iterator<String> it = groups.keys(); it.hasNext(); ) {
				String name = it.next();
				JSONObject o = groups.optJSONObject(name);
				// A group whose value is not an object gets no entry, so its getters return the
				// defaults.
				if (o == null) {
					continue;
				}
				AdServingEntry entry = new AdServingEntry();
				entry.duration = o.optLong("duration", 15000);
				entry.limit = o.optLong("limit", 0);
				entry.delay = o.optLong("delay", 0);
				// Without "types" the entry keeps its empty array, never null. optString turns
				// non-string elements into strings.
				JSONArray types = o.optJSONArray("types");
				if (types != null) {
					entry.types = new String[types.length()];
					for (int i = 0; i < types.length(); i++) {
						entry.types[i] = types.optString(i);
					}
				}
				cfg.entries.put(name, entry);
			}
		}
		return cfg;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public String getEndpoint() {
		return this.endpoint;
	}

	/**
	 * Returns null for an unknown group, so callers must check, unlike getDuration, getLimit and
	 * getDelay.
	 */
	public AdServingEntry getEntry(String group) {
		return this.entries.get(group);
	}

	/**
	 * An unknown group such as "x" gives 15000.
	 */
	public long getDuration(String group) {
		AdServingEntry entry = this.entries.get(group);
		return entry == null ? 15000 : entry.duration;
	}

	public long getLimit(String group) {
		AdServingEntry entry = this.entries.get(group);
		return entry == null ? 0 : entry.limit;
	}

	public long getDelay(String group) {
		AdServingEntry entry = this.entries.get(group);
		return entry == null ? 0 : entry.delay;
	}

	public String getServingToken() {
		return this.servingToken;
	}

	public long getServingTtl() {
		return this.servingTtl;
	}

	public int getMaxRetries() {
		return this.maxRetries;
	}

	public int getMaxCacheEntries() {
		return this.maxCacheEntries;
	}

	public int getMaxAgeDays() {
		return this.maxAgeDays;
	}

	public long getRefreshInterval() {
		return this.refreshInterval;
	}

	public long getRetryInterval() {
		return this.retryInterval;
	}
}
