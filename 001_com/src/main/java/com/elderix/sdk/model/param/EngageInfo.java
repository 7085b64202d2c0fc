package com.elderix.sdk.model.param;

import org.json.JSONObject;

/**
 * The clickable area of an engage card, in the coordinates of a 720 px wide card:
 * {"left":..,"top":..,"width":..,"height":..}.
 */
public class EngageInfo {
	private int left = 0;
	private int top = 0;
	private int width = 0;
	private int height = 0;

	public static EngageInfo fromJson(JSONObject json) throws Exception {
		EngageInfo info = new EngageInfo();
		info.left = json.getInt("left");
		info.top = json.getInt("top");
		info.width = json.getInt("width");
		info.height = json.getInt("height");
		return info;
	}

	public int getLeft() {
		return this.left;
	}

	public int getTop() {
		return this.top;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
}
