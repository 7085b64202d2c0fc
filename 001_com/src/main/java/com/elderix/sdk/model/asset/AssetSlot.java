/*
 * Names the positions an ad can fill with an asset. fromString matches case-insensitively and
 * returns null, after logging, for unknown or null input.
 */
package com.elderix.sdk.model.asset;

import com.elderix.sdk.util.Logger;

public enum AssetSlot {
	INFO, APP_NAME, APP_DESCRIPTION, TAG,
	TITLE1, DESC1, TITLE2, DESC2,
	TITLE3, DESC3, TITLE4, DESC4,
	CALL_TO_ACTION,
	IMAGE1, IMAGE2, IMAGE3,
	ACTION_BUTTON,
	ENDCARD1, ENDCARD2, ENDCARD3,
	COVER, ICON,
	ICON1, ICON2, ICON3, ICON4,
	MAIN_IMAGE,
	CUSTOMCARD,
	VIDEO;
	
	public static AssetSlot fromString(String str) {
		try {
			return AssetSlot.valueOf(str.toUpperCase());
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		
		return null;
	}
}
