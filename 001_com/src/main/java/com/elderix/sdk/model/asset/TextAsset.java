/*
 * Text asset holding the string from the JSON "text" key, and fromJson returns null when that key
 * is missing. Its update time is always 0 and it has no name.
 */
package com.elderix.sdk.model.asset;

import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

public class TextAsset extends Asset {
	public static TextAsset fromJson(int adId, String slot, JSONObject o) {
		try {
			final String text = o.getString("text");
			return new TextAsset(slot, text, 0);
		} catch (Exception e) {
			Logger.logThrowable(e);
		}

		return null;
	}
	
	private TextAsset(String slot, String value, long updatedTime) {
		super(AssetType.TEXT, slot, updatedTime, null);

		this.text = value;
	}
	
	public String getText() {
		return this.text;
	}
	
	private String text = null;
}
