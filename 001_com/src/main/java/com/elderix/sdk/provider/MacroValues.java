/*
 * Holds the string values substituted for named macros (device, locale, identifier and network
 * details) and hands them out by key. The constructor captures the context's clock, creates the
 * map and fills it through loadDefaults. setValue stores a value; getValue computes CACHEBUSTER
 * and NOW from the clock on every call, reads every other key from the map, and returns "" for
 * anything it does not know.
 */
package com.elderix.sdk.provider;

import android.content.Context;

import com.elderix.sdk.config.ServerEnvironment;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.DeviceInfo;
import com.elderix.sdk.util.DeviceMetrics;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ServerClock;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

public class MacroValues {
	
	/**
	 * Keys whose value is computed at each lookup instead of read from the map. getValue checks
	 * this set first, so a value stored under one of these names is kept but never returned.
	 */
	private static final Set<String> dynamicKeys;
	static{
		dynamicKeys = new HashSet<>(Arrays.asList(
					"CACHEBUSTER",
					"NOW"
		));
	}
	
	private ServerClock clock;
	/**
	 * Never holds a null value, because setValue turns null into "".
	 */
	private Map<String,String> values;
	
	public MacroValues(AdContext context){
		this.clock = context.getClock();
		this.values = new HashMap<>();
		
		this.loadDefaults(context);
	}

	/**
	 * Can be called again on a live instance: each put overwrites the old value. Keys skipped this
	 * time (GEO_GROUP_ID, GEO_ID, IP and IPV6 when their source is null) keep whatever they held
	 * before.
	 */
	public void loadDefaults(AdContext context) {
		Context androidContext = context.getAndroidContext();
		
		this.setValue("CRYSTAL_ID",DeviceInfo.getCrystalId(androidContext));
		this.setValue("DEVICE_ID",context.getDeviceId());
		this.setValue("SDK_VERSION", String.valueOf(ServerEnvironment.versionCode));
		this.setValue("TEST_MODE",context.isTestMode()?"Y":"N");
		this.setValue("APP_VERSION", DeviceInfo.getAppVersionName(androidContext));
		this.setValue("OS_TYPE", "0");
		this.setValue("OS_VERSION", DeviceInfo.getOsVersion());
		this.setValue("DEVICE_MODEL", DeviceInfo.getDeviceModel().trim().toLowerCase());
		this.setValue("MANUFACTURER", DeviceInfo.getManufacturer().trim().toLowerCase());
		try {
			// URL-encoded copy of the model, for example " SM T500" becomes "sm+t500" after
			// trimming, lowercasing and encoding. An exception is only logged, and the key is left
			// unset.
			this.setValue("DEVICE_MODEL_ENC", URLEncoder.encode(DeviceInfo.getDeviceModel().trim().toLowerCase(), "UTF-8"));
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		
		try {
			this.setValue("MANUFACTURER_ENC", URLEncoder.encode(DeviceInfo.getManufacturer().trim().toLowerCase(), "UTF-8"));
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		
		this.setValue("SCREEN_WIDTH",String.valueOf(DeviceMetrics.getScreenWidth()));
		this.setValue("SCREEN_HEIGHT",String.valueOf(DeviceMetrics.getScreenHeight()));
		this.setValue("IDFA",context.getIdfa());
		this.setValue("IDFA_MD5",context.getIdfaMd5());
		this.setValue("ANDROID_ID",context.getAndroidId());
		this.setValue("ANDROID_ID_MD5",context.getAndroidIdMd5());
		this.setValue("DNT",context.isDnt()?"1":"0");
		this.setValue("DEVICE_TYPE",String.valueOf(DeviceMetrics.isTablet()?2:1));
		this.setValue("MOBILE_CODE", DeviceInfo.getSimOperator(androidContext));
		
		this.setValue("LANGUAGE2", Locale.getDefault().getLanguage().trim().toLowerCase());
		try {
			// getISO3Language throws MissingResourceException when the locale has no three-letter
			// code; the key is then set to "" instead of being left out.
			this.setValue("LANGUAGE3", Locale.getDefault().getISO3Language().trim().toLowerCase());
		} catch (MissingResourceException e) {
			this.setValue("LANGUAGE3", "");
		}
		this.setValue("COUNTRY2", Locale.getDefault().getCountry().trim().toLowerCase());
		try {
			this.setValue("COUNTRY3", Locale.getDefault().getISO3Country().trim().toLowerCase());
		} catch (MissingResourceException e) {
			this.setValue("COUNTRY3", "");
		}

		this.setValue("CONNECTION_TYPE", "0");

		// GEO_ID is written only together with GEO_GROUP_ID, and both depend on the group id being
		// present.
		if (context.getGeoGroupId() != null) {
			this.setValue("GEO_GROUP_ID", context.getGeoGroupId());
			this.setValue("GEO_ID", String.valueOf(context.getGeoId()));
		}

		if (context.getIp() != null)
			this.setValue("IP", context.getIp());

		if(context.getIpv6()!=null)
			this.setValue("IPV6",context.getIpv6());

		
	}

	/**
	 * Both known keys give the same clock reading as a decimal string; any other key gives "".
	 */
	private String computeDynamic(String key) {
		if(key.equals("CACHEBUSTER")){
			return String.valueOf(this.clock.getCurrentTime());
		}
		if(key.equals("NOW")){
			return String.valueOf(this.clock.getCurrentTime());
		}
		
		return "";
	}
	
	/**
	 * Lookup order is dynamic key, then stored key, then "", so callers never receive null.
	 */
	public String getValue(String key){
		if(MacroValues.dynamicKeys.contains(key))
			return this.computeDynamic(key);
		if(this.values.containsKey(key))
			return this.values.get(key);
		return "";
	}
	
	public void setValue(String key,String value){
		this.values.put(key, (value!=null)?value:"");
	}
}
