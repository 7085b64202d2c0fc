/*
 * Holds a creative's parameters keyed by ParamType ordinal, filled from JSON by fromJson and read
 * through typed getters. ENGAGE_AREA holds an EngageInfo; every other key holds a double.
 */
package com.elderix.sdk.model.param;

import android.util.SparseArray;

import com.elderix.sdk.util.Logger;

import java.util.Iterator;

import org.json.JSONObject;

public class ParamMap extends SparseArray<Object> {
	public static ParamMap fromJson(JSONObject param) {
		try {
			ParamMap paramMap = new ParamMap();
			for (Iterator<String> it = param.keys(); it.hasNext();) {
				String key = it.next();
				ParamType paramType = ParamType.parse(key);
				if (paramType != ParamType.ENGAGE_AREA) {
					// A non-numeric value makes getDouble throw, so the whole map comes back null.
					// Unrecognised keys all parse to INVALID and overwrite one another.
					paramMap.setValue(paramType, param.getDouble(key));
				} else {
					EngageInfo engageInfo = EngageInfo.fromJson(param.getJSONObject(key));
					paramMap.setValue(paramType, engageInfo);
				}
			}
			return paramMap;
		} catch (Exception e) {
			Logger.logThrowable(e);
			return null;
		}
	}
	private void setValue(ParamType paramType, Object value) {
		this.put(paramType.ordinal(), value);
	}
	
	public boolean has(ParamType paramType) {
		return this.get(paramType.ordinal()) != null;
	}
	
	/**
	 * Returns 0.0 when the key is absent, so has is needed to tell a stored zero apart.
	 */
	public double getDouble(ParamType paramType) {
		Object o = this.get(paramType.ordinal());
		if (o != null && o instanceof Double) {
			return (Double) o;
		}
		return 0.0;
	}
	
	public EngageInfo getEngageArea() {
		Object o = this.get(ParamType.ENGAGE_AREA.ordinal());
		if (o != null) {
			return (EngageInfo) o;
		}
		return null;
	}
}
