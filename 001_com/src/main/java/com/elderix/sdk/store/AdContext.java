package com.elderix.sdk.store;

import android.content.Context;
import android.provider.Settings;

import com.elderix.sdk.config.AdStore;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdGroup;
import com.elderix.sdk.model.CounterMap;
import com.elderix.sdk.model.GeoTarget;
import com.elderix.sdk.model.GroupCollection;
import com.elderix.sdk.model.TagSet;
import com.elderix.sdk.provider.AdRepository;
import com.elderix.sdk.provider.MacroValues;
import com.elderix.sdk.util.AdvertisingIdProvider;
import com.elderix.sdk.util.DeviceInfo;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.DeviceMetrics;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ServerClock;
import com.elderix.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's runtime state. The scheduler's handlers write it on the scheduler thread; others read it.
 */
public class AdContext {
	private Context context = null;
	private ServerClock clock = null;
	private DataStore dataStore = null;
	private ConfigStore configStore = null;
	private AdvertisingIdProvider idProvider = null;
	private AdRepository repository = null;
	private MacroValues macroValues = null;

	private volatile SdkConfig sdkConfig = null;
	private volatile GroupCollection groups = null;
	private volatile GeoTarget geo = null;
	private volatile TagSet tagSet = null;
	private final List<String> userTags = new CopyOnWriteArrayList<String>();
	private volatile AdvertisingIdProvider.AdInfo adInfo = null;
	private volatile int networkType = -1;
	private volatile boolean testMode = false;
	private volatile long refreshInterval = 0;
	private JSONObject sourceId = null;
	private final CounterMap requestStats = new CounterMap();

	public AdContext(Context context, ServerClock clock, AdvertisingIdProvider idProvider) {
		this.context = context;
		this.clock = clock;
		this.idProvider = idProvider;
		this.dataStore = new DataStore(DeviceInfo2.getInstance(context).getBaseDir());
		this.configStore = new ConfigStore(this.dataStore);
	}

	/**
	 * Re-reads every stored document. A document that is missing or does not parse reads as null
	 * (no audience tags: an empty list).
	 */
	public void load() {
		this.sdkConfig = this.configStore.getServingCfg();
		this.groups = this.configStore.getPhCfg();
		this.geo = this.configStore.getGeoInfo();
		this.tagSet = this.configStore.getTagSetting();

		List<String> tags = new ArrayList<String>();
		try {
			String stored = this.dataStore.getValue(".audience_user_tags");
			JSONArray array = stored == null ? null : new JSONObject(stored).optJSONArray("tags");
			for (int i = 0; array != null && i < array.length(); i++) {
				tags.add(array.getString(i));
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		// The same list is kept and refilled, so holders of getTags() see the new tags.
		this.userTags.clear();
		this.userTags.addAll(tags);

		DeviceMetrics.setLevel(getDeviceLevel());
		if (this.macroValues != null) {
			this.macroValues.loadDefaults(this);
		}
	}

	/**
	 * Reads the advertising id and its limit-tracking flag. It blocks on a service call, so it must
	 * not run on the main thread; a failure leaves the previous value.
	 */
	public void loadAdvertisingInfo() {
		try {
			this.adInfo = this.idProvider.getAdvertisingInfo(this.context);
		} catch (Throwable t) {
			Logger.logThrowable(t);
		}
	}

	public void setRepository(AdRepository repository) {
		this.repository = repository;
	}

	public DataStore getDataStore() {
		return this.dataStore;
	}

	public ConfigStore getConfigStore() {
		return this.configStore;
	}

	public String getCachedValue(String key) {
		return this.dataStore.getValue(key);
	}

	public boolean isInitialized() {
		return this.sdkConfig != null;
	}

	public SdkConfig getSdkConfig() {
		return this.sdkConfig;
	}

	public AdStore getAdStore() {
		return this.sdkConfig == null ? null : this.sdkConfig.getPrefetchConfig();
	}

	public GroupCollection getGroupCollection() {
		return this.groups;
	}

	public TagSet getTagSet() {
		return this.tagSet;
	}

	/**
	 * The group holding the placement, or else the group of that name.
	 */
	public AdGroup getGroup(String name) {
		GroupCollection groups = this.groups;
		if (groups == null) {
			return null;
		}
		AdGroup group = groups.getGroupByPlacement(name);
		return group != null ? group : groups.findGroup(name);
	}

	/**
	 * As getGroup: a campaign's tag names its group.
	 */
	public AdGroup getGroupByPlacement(String placement) {
		return getGroup(placement);
	}

	public Context getAndroidContext() {
		return this.context;
	}

	public ServerClock getClock() {
		return this.clock;
	}

	public long getCurrentTime() {
		return this.clock.getCurrentTime();
	}

	/**
	 * The server clock's offset from the device clock, in ms.
	 */
	public void setTimeOffset(long offset) {
		this.clock.setOffset(offset);
	}

	/**
	 * The serving config's level for this device: its tablet level on a tablet, else the level of
	 * the screen's dpi; 1 without a config.
	 */
	public int getDeviceLevel() {
		SdkConfig cfg = this.sdkConfig;
		if (cfg == null) {
			return 1;
		}
		return DeviceMetrics.isTablet() ? cfg.getTabletLevel() : cfg.getLevelForDpi(DeviceMetrics.getDpi());
	}

	public List<String> getTags() {
		return this.userTags;
	}

	/**
	 * The app's key, its CRYSTAL_ID manifest meta-data; null when that is missing.
	 */
	public String getAppKey() {
		return DeviceInfo.getCrystalId(this.context);
	}

	public String getPlatformId() {
		return "android";
	}

	/**
	 * The advertising id, or the Android id where there is none.
	 */
	public String getDeviceId() {
		String idfa = getIdfa();
		return idfa != null ? idfa : getAndroidId();
	}

	public String getIdfa() {
		AdvertisingIdProvider.AdInfo info = this.adInfo;
		return info == null ? null : info.getId();
	}

	public String getIdfaMd5() {
		String idfa = getIdfa();
		return idfa == null ? null : StringUtils.md5(idfa);
	}

	public String getAndroidId() {
		return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getAndroidIdMd5() {
		String androidId = getAndroidId();
		return androidId == null ? null : StringUtils.md5(androidId);
	}

	public boolean isDnt() {
		AdvertisingIdProvider.AdInfo info = this.adInfo;
		return info != null && info.isLimitAdTrackingEnabled();
	}

	public boolean isTestMode() {
		return this.testMode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public MacroValues getMacroValues() {
		if (this.macroValues == null) {
			this.macroValues = new MacroValues(this);
		}
		return this.macroValues;
	}

	public String getGeoGroupId() {
		GeoTarget geo = this.geo;
		return geo == null ? null : geo.getGeoGroup();
	}

	/**
	 * -1 while the geo info is unknown.
	 */
	public int getGeoId() {
		GeoTarget geo = this.geo;
		return geo == null ? -1 : geo.getGeoId();
	}

	public String getIp() {
		GeoTarget geo = this.geo;
		return geo == null ? null : geo.getIp();
	}

	public String getIpv6() {
		GeoTarget geo = this.geo;
		return geo == null ? null : geo.getIpv6();
	}

	/**
	 * The serving config's geographic endpoint; without one, the built-in geo service in the
	 * global region.
	 */
	public String getGeoEndpoint() {
		SdkConfig cfg = this.sdkConfig;
		if (cfg != null && cfg.getGeographicEndpoint() != null) {
			return cfg.getGeographicEndpoint();
		}
		return ServerEndpoints.global ? ServerEndpoints.geoInfoUrl : null;
	}

	/**
	 * -1 until the first connectivity reading; then a NetworkTypes value.
	 */
	public int getNetworkType() {
		return this.networkType;
	}

	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	/**
	 * How often a session checks the server documents, in ms; 0 lets their own intervals decide.
	 */
	public long getRefreshInterval() {
		return this.refreshInterval;
	}

	public void setRefreshInterval(long refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public void setSourceId(JSONObject sourceId) {
		this.sourceId = sourceId;
	}

	public String getStorage() {
		return DeviceInfo2.getInstance(this.context).getBaseDir();
	}

	/**
	 * Nothing forces delivery: every campaign goes through the serving filters.
	 */
	public boolean isForceDelivery() {
		return false;
	}

	/**
	 * The lowest smoothed fill ratio an ad unit may have to be served.
	 */
	public double getMinRatio() {
		return this.sdkConfig == null ? 0.01 : this.sdkConfig.getMinimumFillRate();
	}

	/**
	 * The prior added to both sides of an ad unit's ratio.
	 */
	public double getPriorWeight() {
		return this.sdkConfig == null ? 1 : this.sdkConfig.getFillRateOffset();
	}

	/**
	 * How many campaigns of the group are READY (cached) now.
	 */
	public int getCappedCount(String group) {
		int count = 0;
		List<Ad> profiles = this.repository == null ? null : this.repository.getProfiles();
		for (int i = 0; profiles != null && i < profiles.size(); i++) {
			Ad ad = profiles.get(i);
			if (ad.getStatus() == Ad.CampaignStatus.READY && ad.getTags() != null
					&& Arrays.asList(ad.getTags()).contains(group)) {
				count++;
			}
		}
		return count;
	}

	public Ad getAdById(int adId) {
		List<Ad> profiles = this.repository == null ? null : this.repository.getProfiles();
		for (int i = 0; profiles != null && i < profiles.size(); i++) {
			if (profiles.get(i).getId() == adId) {
				return profiles.get(i);
			}
		}
		return null;
	}

	public void removeAd(int adId) {
		Ad ad = getAdById(adId);
		if (ad != null) {
			this.repository.setProfileState(ad, Ad.CampaignStatus.MARK_DELETED);
		}
	}

	/**
	 * The request statistics: counts per placement group and hour (hours since the epoch), which
	 * the AdHandler records on each ad request.
	 */
	public CounterMap getRequestStats() {
		return this.requestStats;
	}
}
