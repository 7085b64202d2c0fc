/*
 * Reads cached SDK settings from a DataStore and decides, for each kind of setting, whether it
 * needs refreshing. Interval-based checks compare the absolute difference between now and a stored
 * timestamp with an interval taken from SdkConfig. Version-based checks compare an updated time
 * held in the local data with the one the config advertises. The getters parse JSON stored under
 * fixed keys and return null when the value is missing or cannot be parsed.
 */
package com.elderix.sdk.store;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.model.GeoTarget;
import com.elderix.sdk.model.GroupCollection;
import com.elderix.sdk.model.TagSet;
import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

public class ConfigStore {
	private DataStore store = null;
	
	public ConfigStore(DataStore store) {
		this.store = store;
	}
	
	/**
	 * A missing config is always stale. Math.abs also expires timestamps in the future: with a
	 * 60000 interval, a timestamp 61000 ms ahead of now is expired.
	 */
	public boolean isServingExpired(long now, SdkConfig cfg) {
		if(cfg == null) {
			return true;
		}
		else if (Math.abs(now - this.store.getTimestamp(".serving_cfg")) > cfg.getCheckInterval()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when serving is off or no hierarchy URL exists. Otherwise the setting is stale
	 * only when the local groups' updated time is older than the config's, and missing groups
	 * count as 0.
	 */
	public boolean isPhCfgExpired(SdkConfig cfg, GroupCollection groups) {
		if(cfg == null || !cfg.isAdServingEnabled() || cfg.getPlacementHierarchyUrl() == null) {
			return false;
		}
		else {
			long updatedTime = groups == null ? 0 : groups.getUpdatedTime();
			if(updatedTime >= cfg.getPlacementHierarchyUpdatedTime()) {
				return false;
			}
		}
		return true;

	}
	
	public boolean isGeoInfoExpired(long now, SdkConfig cfg, boolean isDmpDataEarlierThanGeo) {
		// When this flag is true, the geo check is skipped entirely.
		if(isDmpDataEarlierThanGeo) {
			return false;
		}
		else if(ServerEndpoints.global) {
			final long DEFAULT_INTERVAL = 3600000;
			long checkInterval = cfg != null ? cfg.getGeographicCheckInterval() : DEFAULT_INTERVAL;
			if (Math.abs(now - this.store.getTimestamp(".geographic_info")) > checkInterval) {
				return true;
			}
		}
		else if (cfg == null || !cfg.isAdServingEnabled() || cfg.getGeographicEndpoint() == null) {
			return false;
		}
		else{
			// Otherwise the same interval test applies, using the config's geographic interval.
			long lastUpdateTime = this.store.getTimestamp(".geographic_info");
			long checkInterval = cfg.getGeographicCheckInterval();
			if (Math.abs(now - lastUpdateTime) > checkInterval) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Applies the same version rule as isPhCfgExpired to the TagSet's updated time.
	 */
	public boolean isTagSettingExpired(SdkConfig cfg, TagSet tagSet) {
		if(cfg == null || !cfg.isAdServingEnabled() || cfg.getTagSettingUrl() == null) {
			return false;
		}
		else {
			long updatedTime = tagSet == null ? 0 : tagSet.getUpdatedTime();
			if(updatedTime >= cfg.getTagSettingUpdatedTime()) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Same rule as isPhCfgExpired, against the updated time of the stored asset list (".asset_cfg"):
	 * a missing or unreadable list counts as 0.
	 */
	public boolean isAssetExpired(SdkConfig cfg) {
		if(cfg == null || !cfg.isAdServingEnabled() || cfg.getAssetUrl() == null) {
			return false;
		}
		long updatedTime = 0;
		try {
			String list = this.store.getValue(".asset_cfg");
			// optLong yields 0 when updated_time is absent, and malformed JSON is caught and also
			// leaves 0, so any positive configured time marks the assets stale.
			updatedTime = list == null ? 0 : new JSONObject(list).optLong("updated_time", 0);
		} catch (Exception e) {
		}
		return updatedTime < cfg.getAssetUpdatedTime();
	}

	/**
	 * A true flag skips the check. Otherwise the .audience_user_tags timestamp gets an interval
	 * test against the DMP interval, but only when serving is on and a DMP endpoint is set.
	 */
	public boolean isAudienceTagsExpired(long now, SdkConfig cfg, boolean isTagEarlierThanPh) {
		if(isTagEarlierThanPh) {
			return false;
		}
		else if (cfg == null || !cfg.isAdServingEnabled() || cfg.getDmpEndpoint() == null) {
			return false;
		}
		else {
			long lastUpdateTime = this.store.getTimestamp(".audience_user_tags");
			long checkInterval = cfg.getDmpCheckInterval();
			if (Math.abs(now - lastUpdateTime) > checkInterval) {
				return true;
			}
		}
		return false;		
	}	
	
	
	/**
	 * Parse failures, including any thrown by GroupCollection.fromJson, are swallowed and yield
	 * null, the same as when nothing is stored.
	 */
	public GroupCollection getPhCfg() {
		String config =this.store.getValue(".ph_cfg");
		if (config != null) {
			try {
				JSONObject json = new JSONObject(config);
				return GroupCollection.fromJson(json);
			}
			catch (Exception exp) {;}
		}
		return null;
	}

	public GeoTarget getGeoInfo() {
		String info = this.store.getValue(".geographic_info");
		if (info != null) {
			try {
				JSONObject json = new JSONObject(info);
				return GeoTarget.fromJson(json);
			}
			catch (Exception exp) {;}
		}
		return null;
	}
	
	
	public TagSet getTagSetting() {
		String tagSetting = this.store.getValue(".tag_setting");
		if (tagSetting != null) {
			try {
				JSONObject json = new JSONObject(tagSetting);
				return TagSet.fromJson(json);
			}
			catch (Exception exp) {;}
		}
		return null;
	}
	

	
	/**
	 * In develop mode the stored JSON is logged, pretty-printed with a two-space indent, before it
	 * is parsed.
	 */
	public SdkConfig getServingCfg() {
		String config = this.store.getValue(".serving_cfg"); 
		if (config != null) {
			try {
				JSONObject json = new JSONObject(config);
				if(ServerEndpoints.developMode) {
					Logger.debug("%s", "======ServingCfg======");
					Logger.debug("%s", json.toString(2));	
					Logger.debug("%s", "================");
				}
				return SdkConfig.fromJson(json);
			}
			catch (Exception exp) {;}
		}
		return null;
	}	
	

}
