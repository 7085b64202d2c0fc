/*
 * Maps known asset slots to assets parsed from a JSON object keyed by slot name; the raw key
 * string also becomes each asset's key.
 */
package com.elderix.sdk.model.asset;

import com.elderix.sdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class AssetMap extends HashMap<AssetSlot, Asset> {
	public static AssetMap fromJson(int adId, JSONObject assets) {
		try {
			AssetMap ret = new AssetMap();
			
			for (Iterator<String> it = assets.keys(); it.hasNext(); ) {
				String assetKey = it.next();
				AssetSlot slot = AssetSlot.fromString(assetKey);
				// Unknown slot names and assets that fail to parse are skipped. A value that is
				// not a JSON object throws, and then the whole map comes back null.
				if (null == slot) {
					continue;
				}
				
				Asset asset = Asset.create(adId, assetKey, assets.getJSONObject(assetKey));
				if (null == asset) {
					continue;
				}
				
				ret.put(slot, asset);
			}
			
			return ret;
		} catch (Exception e) {
			Logger.logThrowable(e);
		}

		return null;
	}

	public boolean hasSlot(AssetSlot slot) {
		return this.containsKey(slot);
	}
	
	public Asset getSlot(AssetSlot slot) {
		return this.get(slot);
	}
}
