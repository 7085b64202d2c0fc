/*
 * Assembles one analytics event as a JSONObject: the constructor fixes the envelope fields, the
 * put methods and setProps fill a nested properties object, and toJson merges both. The hasProps
 * flag decides whether that properties object is emitted. Every builder method returns this so
 * calls can be chained before toJson.
 */
package com.elderix.sdk.event;

import com.elderix.sdk.util.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder {

	// fields
	private JSONObject props = null;

	private String deviceId = null;
	private int version;
	private String type = null;
	private int networkType;
	private EventSource category = null;
	private String crystalId = null;
	private long time;
	private int geoId;
	private List<String> userTags = null;
	private String appVersion = null;
	private int sdkVersion;
	private boolean debug;
	/**
	 * Set once any property is written; toJson emits the props key only when it is true.
	 */
	private boolean hasProps;

	// constructors
	public EventBuilder(
			final String deviceId,
			final int version,
			final String type,
			final int networkType,
			final long time,
			final EventSource category,
			final String crystalId,
			final int geoId,
			final List<String> userTags,
			final String appVersion,
			final int sdkVersion, final boolean isDebug) {
		this.deviceId = deviceId;
		this.version = version;
		this.type = type;
		this.networkType = networkType;
		this.category = category;
		this.hasProps = false;
		this.crystalId = crystalId;
		this.time = time;
		this.geoId = geoId;
		this.userTags = userTags;
		this.appVersion = appVersion;
		this.sdkVersion = sdkVersion;
		this.debug = isDebug;
		props = new JSONObject();
	}

	// public functions
	/**
	 * set properties for event, all properties are in json format.
	 */
	public EventBuilder setProps(final JSONObject props) {
		// A non-null argument counts as having properties even when it is empty, so toJson then
		// emits an empty props object. Null installs a fresh empty object and clears the flag,
		// which drops any earlier puts.
		if (props != null) {
			this.props = props;
			hasProps = true;
		} else {
			this.props = new JSONObject();
			hasProps = false;
		}
		return this;
	}

	/**
	 * add a key-value-pair pair to properties
	 */
	public EventBuilder putBoolean(final EventKey key, final boolean value) throws JSONException {
		putValue(props, key, value);
		hasProps = true;
		return this;
	}

	/**
	 * add a key-value-pair pair to properties
	 */
	public EventBuilder putDouble(final EventKey key, final double value) throws JSONException {
		putValue(props, key, value);
		hasProps = true;
		return this;
	}

	/**
	 * add a key-value-pair pair to properties
	 */
	public EventBuilder putInt(final EventKey key, final int value) throws JSONException {
		putValue(props, key, value);
		hasProps = true;
		return this;
	}

	/**
	 * add a key-value-pair pair to properties
	 */
	public EventBuilder putLong(final EventKey key, final long value) throws JSONException {
		putValue(props, key, value);
		hasProps = true;
		return this;
	}

	/**
	 * add a key-value-pair pair to properties
	 */
	public EventBuilder putString(final EventKey key, final String value) throws JSONException {
		// Values rejected by StringUtils.isEmpty are skipped without setting hasProps, so an event
		// carrying only such strings has no props key.
		if (StringUtils.isEmpty(value)) {
			return this;
		}
		putValue(props, key, value);
		hasProps = true;
		return this;
	}

	/**
	 * add a key-value-pair pair to properties
	 */
	public EventBuilder putJson(final EventKey key, final JSONObject value) throws JSONException {
		putValue(props, key, value);
		hasProps = true;
		return this;
	}

	public JSONObject toJson() {
		try {
			JSONObject result = new JSONObject();

			result.put(EventKey.getName(EventKey.TYPE), type);
			result.put(EventKey.getName(EventKey.CAT), category);
			result.put(EventKey.getName(EventKey.VERSION), version);
			result.put(EventKey.getName(EventKey.TIME), time);
			result.put(EventKey.getName(EventKey.DEVICE_ID), deviceId);
			result.put(EventKey.getName(EventKey.NT), networkType);
			result.put(EventKey.getName(EventKey.CRYSTAL_ID), crystalId);
			result.put(EventKey.getName(EventKey.APP_VERSION), appVersion);
			result.put(EventKey.getName(EventKey.SDK_VERSION), sdkVersion);
			// Negative ids are left out, so -1 yields no geo field while 0 is written.
			if (geoId >= 0) {
				result.put(EventKey.getName(EventKey.GEO_ID), geoId);
			}
			// The key appears only when debug is true; false is shown by its absence.
			if(debug) {
				result.put(EventKey.getName(EventKey.DEBUG), debug);
			}
			// Tags go into the held props object itself, so each toJson call overwrites the same
			// key, and an object given to setProps gains it too.
			if (userTags.size() > 0) {
				if (props == null) {
					props = new JSONObject();
				}
				props.put(EventKey.getName(EventKey.USER_TAGS), new JSONArray(userTags));
				hasProps = true;
			}
			if (hasProps) {
				result.put(EventKey.getName(EventKey.PROPS), props);
			}

			return result;
		} catch (JSONException e) {
			return null;
		}
	}

	// helpers
	public static void putValue(JSONObject json, EventKey key, Object value) throws JSONException {
		json.put(EventKey.getName(key), value);
	}
}
