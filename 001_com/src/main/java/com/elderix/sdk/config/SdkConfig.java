/*
 * Parses one JSON configuration object into SDK settings and hands them out through getters.
 * Fields are assigned only in fromJson, which reads each optional section and keeps a field's
 * initial value when its section is absent. Ad serving and prefetch settings are built by
 * AdServingConfig and AdStore. The ad serving getters here forward to that object, with fixed
 * fallbacks when it is null. Device DPI is mapped to a level by scanning the parsed level ranges
 * in their JSON order.
 */
package com.elderix.sdk.config;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import com.elderix.sdk.model.creative.CreativeType;
import org.json.JSONArray;
import org.json.JSONObject;

public class SdkConfig {
	/**
	 * The object passed to fromJson, returned as is by getJson.
	 */
	private JSONObject json = null;

	private long updatedTime = 0;
	/**
	 * Milliseconds: 60 * 60 * 1000 = 3,600,000, one hour.
	 */
	private long checkInterval = 60 * 60 * 1000;
	
	private String adPreviewEndpoint = null;
	private String debugServer = null;
	/**
	 * Filled from blocked_formats; isFormatBlocked checks membership, so an empty set blocks
	 * nothing.
	 */
	private Set<CreativeType> blockedFormats = new HashSet<CreativeType>();
	
	// device level config
	static class LevelRange {
		/**
		 * One row of the DPI table: a device whose dpi lies in [minDpi, maxDpi) gets this level;
		 * see getLevelForDpi.
		 */
		public int level;
		public int minDpi;
		public int maxDpi;
		
		public LevelRange(int level, int minDpi, int maxDpi) {
			this.level = level;
			this.minDpi = minDpi;
			this.maxDpi = maxDpi;
		}
	}
	/**
	 * Kept in JSON array order, which decides which range wins when ranges overlap.
	 */
	private List<LevelRange> levelRanges = new LinkedList<SdkConfig.LevelRange>();
	private int tabletLevel = 3;
	
	// asset config
	private String assetUrl = null;
	private long assetUpdatedTime = 0;
	
	// placement hierarchy
	private String placementHierarchyUrl = null;
	private long placementHierarchyUpdatedTime = 0;
	
	// tracking config
	private String trackingEndpoint = null;
	private long flushInterval = 60 * 1000;
	private long trackingGuardTime = 15000; // 15 sec
	private long effectiveViewTime = 3000; // 3 sec
	private int thirdPartyRetryCount = 1;
	private int thirdPartyTimeout = 3000; // 3 sec
	
	// geographic config
	private String geographicEndpoint = null;
	private long geographicCheckInterval = 60 * 60 * 1000; // 1 hour
	
	// ad serving config
	private AdServingConfig adServingConfig = null;
	
	// storage config
	private long preservedSpaceBytes = 300 * 1024 * 1024; // 300mb
	private long maxStorageUsage = 50 * 1024 * 1024; // 50mb
	/**
	 * 6 * 60 * 60 * 1000 = 21,600,000 ms.
	 */
	private long minimumTtl = 6 * 60 * 60 * 1000; // 6 hour
	
	// prefetch config
	private AdStore prefetchConfig = null;
	
	// tag setting
	private String tagSettingUrl = null;
	private long tagSettingUpdatedTime = 0;
		
	// adSource config
	private String adSourceBaseUrl = null;
	private long adSourceCheckInterval = 1000 * 60; // 1min
	private long unitStatDuration = 1000 * 3600 * 24 * 3; // 3days
	private long creativeCacheTime = 1000 * 3600 * 3; // 3hours
	private boolean repeatVastTracking = false;
	private double minimumFillRate = 0.01;
	private double fillRateOffset = 1;

	// dmp setting
	private String dmpEndpoint = null;
	private long dmpCheckInterval = 1000 * 60 * 10; // 10 min
	
	/**
	 * Requires a non-null json, since the first optLong call dereferences it. A present section
	 * with a missing key takes the default passed to the opt call, which need not equal the
	 * field's initial value.
	 */
	public static SdkConfig fromJson(JSONObject json) {		
		JSONObject tmp = null;
		SdkConfig sdkConfig = new SdkConfig();

		sdkConfig.json = json;
		sdkConfig.updatedTime = json.optLong("updated_time", 0);
		sdkConfig.checkInterval = json.optLong("check_interval", 1000 * 60 * 60);				
		sdkConfig.adServingConfig = AdServingConfig.fromJson(json.optJSONObject("ad_serving_config"));
		sdkConfig.prefetchConfig = AdStore.fromJson(json.optJSONObject("prefetch_config"));

		// parse asset config
		tmp = json.optJSONObject("asset_config");
		if (tmp != null) {
			// optString with a null default leaves the field null when the key is missing.
			sdkConfig.assetUrl = tmp.optString("url", null);
			sdkConfig.assetUpdatedTime = tmp.optLong("updated_time", 0);
		}
		tmp = json.optJSONObject("placement_hierarchy");
		if (tmp != null) {
			sdkConfig.placementHierarchyUrl = tmp.optString("url", null);
			sdkConfig.placementHierarchyUpdatedTime = tmp.optLong("updated_time", 0);
		}
		
		// device level config
		tmp = json.optJSONObject("device_level_config");
		if (tmp != null) {
			sdkConfig.tabletLevel = tmp.optInt("tablet_level", 3);
			
			JSONArray levels = tmp.optJSONArray("levels");
			if (levels != null) {
				for (int i = 0; i < levels.length(); i ++) {
					try {					
						JSONObject level = levels.optJSONObject(i);
						// A non-object entry makes optJSONObject return null and this line throw,
						// as does an entry without an integer level; either case discards the
						// whole config and fromJson returns null. min_dpi defaults to 0 and
						// max_dpi to 10000.
						LevelRange range = new LevelRange(level.getInt("level"), level.optInt("min_dpi", 0), level.optInt("max_dpi", 10000));
						sdkConfig.levelRanges.add(range);
					} catch (Exception e) {
						return null;
					}
				}
			}
		}
		
		// tracking config
		tmp = json.optJSONObject("tracking_config");
		if (tmp != null) {
			sdkConfig.trackingEndpoint = tmp.optString("endpoint", null);
			sdkConfig.flushInterval = tmp.optLong("flush_interval", 60 * 1000);
			sdkConfig.trackingGuardTime = tmp.optLong("tracking_guard_time", 1000 * 3 / 2); // 1.5s
			sdkConfig.effectiveViewTime = tmp.optLong("effective_view_time", 1000 * 3); // 3s
			sdkConfig.thirdPartyRetryCount = tmp.optInt("third_party_tracking_retry_count", 1);
			sdkConfig.thirdPartyTimeout = tmp.optInt("third_party_tracking_timeout", 1000 * 3); // 3s
		}
		
		// geographic config
		tmp = json.optJSONObject("geographic_config");
		if (tmp != null) {		
			sdkConfig.geographicCheckInterval = tmp.optLong("check_interval", 1000 * 60 * 60);
			sdkConfig.geographicEndpoint = tmp.optString("endpoint", null);
		}
		
		JSONArray formats = json.optJSONArray("blocked_formats");
		if (formats != null) {
			for (int i = 0; i < formats.length(); i ++) {
				try {
					// toUpperCase makes the name match case-insensitive. An entry that names no
					// CreativeType constant makes valueOf throw and is skipped, while the other
					// entries are kept. Duplicates collapse in the set.
					sdkConfig.blockedFormats.add(CreativeType.parse(CreativeType.valueOf(formats.optString(i).toUpperCase()).toString()));
				} catch (Exception e) {
					continue;
				}
			}
		}
		
		// debug setting
		tmp = json.optJSONObject("debug_config");
		if (tmp != null) {
			sdkConfig.debugServer = tmp.optString("server", null);
		}
		tmp = json.optJSONObject("ad_preview_config");
		if (tmp != null) {
			sdkConfig.adPreviewEndpoint = tmp.optString("endpoint", null);
		}
		
		// storage config
		tmp = json.optJSONObject("storage_config");
		if (tmp != null) {
			sdkConfig.preservedSpaceBytes = tmp.optLong("preserved_space_bytes", 300 * 1024 * 1024); // 300mb
			sdkConfig.maxStorageUsage = tmp.optLong("max_usage", 50 * 1024 * 1024); // 50mb
			sdkConfig.minimumTtl = tmp.optLong("minimum_ttl", 6 * 60 * 60 * 1000); // 6 hour
		}
		
		tmp = json.optJSONObject("tag_setting");
		if (tmp != null) {
			// optString without a default returns an empty string for a missing key rather than
			// null; the same holds for the dmp endpoint and the ad source base URL below.
			sdkConfig.tagSettingUrl = tmp.optString("url");
			sdkConfig.tagSettingUpdatedTime = tmp.optLong("updated_time", 300 * 1024 * 1024);
		}
		
		// dmp config
		tmp = json.optJSONObject("dmp_config");
		if (tmp != null) {
			sdkConfig.dmpEndpoint = tmp.optString("endpoint");
			sdkConfig.dmpCheckInterval = tmp.optLong("check_interval", 1000 * 60 * 10);
		}
	
		// adsource config		
		tmp = json.optJSONObject("ad_source_config");
		if (tmp != null) {
			sdkConfig.adSourceBaseUrl = tmp.optString("base_url");
			sdkConfig.adSourceCheckInterval = tmp.optLong("check_interval", 1000 * 60);
			// 1000 * 3600 * 24 * 3 = 259,200,000 ms, which still fits in int before widening to
			// long.
			sdkConfig.unitStatDuration = tmp.optLong("unit_stat_duration", 1000 * 3600 * 24 * 3);
			sdkConfig.creativeCacheTime = tmp.optLong("creative_cache_time", 1000 * 3600 * 3);
			sdkConfig.repeatVastTracking = tmp.optBoolean("repeat_vast_tracking", false);
			sdkConfig.minimumFillRate = tmp.optDouble("minimum_fill_rate", 0.01);
			sdkConfig.fillRateOffset = tmp.optDouble("fill_rate_offset", 1);
		}
		
		return sdkConfig;
	}

	public JSONObject getJson() {
		return this.json;
	}
	
	public String getDmpEndpoint() {
		return this.dmpEndpoint;
	}
	
	public long getDmpCheckInterval() {
		return this.dmpCheckInterval;
	}
	
	public String getAdSourceBaseUrl() {
		return this.adSourceBaseUrl;
	}
	
	public long getAdSourceCheckInterval() {
		return this.adSourceCheckInterval;
	}

	public long getUnitStatDuration() {
		return this.unitStatDuration;
	}
	
	public long getCreativeCacheTime() {
		return this.creativeCacheTime;
	}
	
	public boolean isRepeatVastTracking() {
		return this.repeatVastTracking;
	}
	
	public double getMinimumFillRate() {
		return this.minimumFillRate;
	}
	
	public double getFillRateOffset() {
		return this.fillRateOffset;
	}
	
	/**
	 * Looks up the set built in fromJson by CreativeType equality.
	 */
	public boolean isFormatBlocked(CreativeType creativeType) {
		return this.blockedFormats.contains(creativeType);
	}
	
	public String getAdPreviewEndpoint() {
		return this.adPreviewEndpoint;
	}
	
	public long getUpdatedTime() {
		return this.updatedTime;
	}
	
	public long getCheckInterval() {
		return this.checkInterval;
	}

	public AdServingConfig getAdServingConfig() {
		return this.adServingConfig;
	}
	
	public long getFlushInterval() {
		return this.flushInterval;
	}
	
	public String getTrackingEndpoint() {
		return this.trackingEndpoint;
	}
	
	public long getTrackingGuardTime() {
		return this.trackingGuardTime;
	}
	
	public long getEffectiveViewTime() {
		return this.effectiveViewTime;
	}
	
	public int getThirdPartyRetryCount() {
		return this.thirdPartyRetryCount;
	}
	
	public int getThirdPartyTimeout() {
		return this.thirdPartyTimeout;
	}
	
	public int getTabletLevel() {
		return this.tabletLevel;
	}
	
	/**
	 * Returns the level of the first range, in list order, with minDpi <= dpi < maxDpi. For
	 * example, with ranges (level 2, 0–160) and (level 3, 160–320), dpi 160 gives 3 because each
	 * upper bound is exclusive. No match, including an empty list, gives 1.
	 */
	public int getLevelForDpi(int dpi) {		
		for (LevelRange range : this.levelRanges) {
			if (range.minDpi <= dpi && dpi < range.maxDpi) {
				return range.level;
			}
		}
		
		return 1;
	}
	
	public AdStore getPrefetchConfig() {
		return this.prefetchConfig;
	}
	
	/**
	 * With no ad serving section, serving counts as disabled, and the getters below fall back to a
	 * null endpoint and entry, a 15,000 ms duration, and zero limit and delay.
	 */
	public boolean isAdServingEnabled() {
		return (this.adServingConfig == null ? false : this.adServingConfig.isEnabled());
	}
	
	public String getAdServingEndpoint() {
		return (this.adServingConfig == null ? null : adServingConfig.getEndpoint());
	}

	public String getAssetUrl() {
		return this.assetUrl;
	}
	
	public long getAssetUpdatedTime() {
		return this.assetUpdatedTime;
	}
	
	public long getAdServingDuration(String group) {
		return (this.adServingConfig == null ? 15 * 1000 : this.adServingConfig.getDuration(group));
	}

	public AdServingConfig.AdServingEntry getAdServingEntry(String group) {
		return (this.adServingConfig == null ? null : this.adServingConfig.getEntry(group));
	}
	
	public long getAdServingLimit(String group) {
		return (this.adServingConfig == null ? 0 : this.adServingConfig.getLimit(group));
	}
	
	public long getAdServingDelay(String group) {
		return (this.adServingConfig == null ? 0 : this.adServingConfig.getDelay(group));
	}
	
	
	public long getPlacementHierarchyUpdatedTime() {
		return this.placementHierarchyUpdatedTime;
	}
	
	public String getPlacementHierarchyUrl() {
		return this.placementHierarchyUrl;
	}
	
	public long getPreservedSpaceBytes() {
		return this.preservedSpaceBytes;
	}
	
	public long getMaxStorageUsage() {
		return this.maxStorageUsage;
	}
	
	public long getMinimumTtl() {
		return this.minimumTtl;
	}
	
	public long getGeographicCheckInterval() {
		return this.geographicCheckInterval;
	}
	
	public String getGeographicEndpoint() {
		return this.geographicEndpoint;
	}
	
	public String getDebugServer() {
		return this.debugServer;
	}
	
	public String getTagSettingUrl() {
		return this.tagSettingUrl;
	}
	
	public long getTagSettingUpdatedTime() {
		return this.tagSettingUpdatedTime;
	}
}
