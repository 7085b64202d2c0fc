/*
 * Base type for an ad creative asset, with a factory that picks the text, image or video subclass
 * from the JSON "type" field. The slot string passed in becomes the asset's key.
 */
package com.elderix.sdk.model.asset;

import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

public abstract class Asset {
	public static enum AssetType {
		UNKNOWN,
		IMAGE,
		VIDEO,
		TEXT;
		
		public static AssetType fromString(String str) {
			try {
				// Matching ignores case. A null or unrecognised string is logged and yields
				// UNKNOWN instead of throwing.
				return AssetType.valueOf(str.toUpperCase());
			} catch (Exception e) {
				Logger.logThrowable(e);
			}

			return UNKNOWN;
		}
	};
	
	public static Asset create(int adId, String slot, JSONObject o) {
		try {
			final String typeStr = o.getString("type");
			switch (AssetType.fromString(typeStr)) {
			case TEXT:
				return TextAsset.fromJson(adId, slot, o);
			case IMAGE:
				return ImageAsset.fromJson(adId, slot, o);
			case VIDEO:
				return VideoAsset.fromJson(adId, slot, o);
				// A missing "type" or the UNKNOWN type leads to a null return.
				default:;
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		}

		return null;
	}
	
    // Mandatory
	private String key = null;
	private AssetType type = AssetType.UNKNOWN;
	private long updatedTime = 0;
	
	// Optional
	private String name = null;
	
	protected Asset(AssetType type, String key, long updatedTime, String name) {
		this.type = type;
		this.key = key;
		this.updatedTime = updatedTime;
		this.name = name;
	}
	
	public AssetType getType() {
		return this.type;
	}
	
	/**
	 * The image and video subclasses override this to return true.
	 */
	public boolean isDownloadable() {
		return false;
	}
}
