/*
 * Video asset parsed from JSON, built like an image asset but also requiring a duration. size,
 * updated_time, width, height, duration and url are required, md5 and name are optional, and any
 * missing required key makes fromJson return null.
 */
package com.elderix.sdk.model.asset;

import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;

import org.json.JSONObject;

public class VideoAsset extends Asset {
	public static VideoAsset fromJson(int adId, String slot, JSONObject o) {
		try {
			final long size = o.getLong("size");
			// Converted from seconds to milliseconds, e.g. 1500 becomes 1500000.
			final long updatedTime = o.getLong("updated_time") * 1000;
			final int width = o.getInt("width");
			final int height = o.getInt("height");
			final int duration = o.getInt("duration");
			final String name = o.optString("name", null);

			final String md5 = o.optString("md5", null);
			final String url = o.getString("url");
			// First 8 characters of the URL hash. A hash shorter than 8 characters throws here,
			// and the asset comes back null.
			final String urlHash = StringUtils.hash(url).substring(0, 8);
			String adIdStr = String.valueOf(adId);
			// Only the last 5 characters of the ad id are kept, e.g. 1234567 gives "34567". Two
			// ads that share those digits get file names that differ only by the URL hash.
			adIdStr = adIdStr.substring(Math.max(0, adIdStr.length() - 5));
			final String ext = StringUtils.getExtension(url);
			// E.g. ad id 12345, urlHash "ab12cd34", extension "mp4" gives "12345_ab12cd34.mp4". An
			// empty extension adds no dot.
			final String fileName = String.format("%s_%s%s", adIdStr, urlHash, ext.equals("") ? "" : "." + ext);

			return new VideoAsset(slot, updatedTime, name, url, urlHash, md5, size, width, height, duration, fileName);
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		
		return null;
	}
	
	private VideoAsset(String slot, long updatedTime, String name, String url, String urlHash, String md5, long size, int width, int height, int duration, String fileName) {
		super(AssetType.VIDEO, slot, updatedTime, name);
		
		this.url = url;
		this.urlHash = urlHash;
		this.md5 = md5;
		this.size = size;
		this.width = width;
		this.height = height;
		this.duration = duration;
		this.fileName = fileName;
	}

	@Override
	public boolean isDownloadable() {
		return true;
	}

	public String getUrl() {
		return this.url;
	}

	public String getMd5() {
		return this.md5;
	}

	public String getFileName() {
		return this.fileName;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
	
	public int getDuration() {
		return this.duration;
	}

	public long getSize() {
		return this.size;
	}

	// Mandatory
	private int width = 0;
	private int height = 0;
	private int duration = 0;
	private long size = 0;
	private String url = null;

	// Fragile
	private String urlHash = null;
	private String md5 = null;
	private String fileName = null;
}
