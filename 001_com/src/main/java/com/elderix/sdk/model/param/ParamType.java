/*
 * Names the parameter keys of a creative's JSON; parse upper-cases a key and yields INVALID, after
 * logging, for null or unknown names.
 */
package com.elderix.sdk.model.param;

import com.elderix.sdk.util.Logger;

public enum ParamType {
	INVALID,
	DISPLAY_TIME,
	TRANSITION_TIME,
	PRESENTATION_TIME1,
	PRESENTATION_TIME2,
	PRESENTATION_TIME3,
	ENGAGE_AREA,
	DISMISS_TIME;
	public static ParamType parse(String s) {
		try {
			return ParamType.valueOf(s.toUpperCase());
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		return INVALID;
	}
}
