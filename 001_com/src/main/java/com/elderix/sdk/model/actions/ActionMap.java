/*
 * Builds a per-target table of trigger responses from a JSON object whose values each describe one
 * target's event handlers. parse hands each value to ActionSet.parse, then makes sure a "*" set
 * exists and fills it with default handlers for impression, mute, unmute and replay. getResponse
 * looks a target up by its exact name.
 */
package com.elderix.sdk.model.actions;

import com.elderix.sdk.event.EventType;
import com.elderix.sdk.triggerresponse.TriggerResponseFactory;
import com.elderix.sdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ActionMap extends HashMap<String, ActionSet> {
	/**
	 * Keys are target names. The result always has a "*" set, created empty if the JSON lacks
	 * one.
	 */
	public static ActionMap parse(JSONObject actions) {
		try {
			ActionMap ret = new ActionMap();
			
			// A value that is not a JSON object throws here, and the catch below turns that into a
			// null map rather than a partial one.
			for (Iterator<String> it = actions.keys(); it.hasNext(); ) {
				String target = it.next();
				JSONObject actionSetJson = actions.getJSONObject(target);
				ActionSet actionSet = ActionSet.parse(actionSetJson);
				ret.put(target, actionSet);
			}

			if (!ret.containsKey("*")) {
				ret.put("*", new ActionSet());
			}
			// Defaults go only into "*" and only after parsing, so handlers that the JSON gives
			// for those triggers take precedence.
			addDefaults(ret.get("*"));
			
			return ret;
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		
		return null;
	}
	
	/**
	 * Returns null for an unknown target or an absent trigger; this lookup does not fall back to
	 * the "*" set.
	 */
	public TriggerResponse getResponse(String target, EventType trigger) {
		ActionSet actionSet = get(target);
		if (null != actionSet) {
			return actionSet.getResponse(trigger);
		}
		
		return null;
	}
	
	/**
	 * Each default is added only when that trigger is missing. IMPRESSION is created with false as
	 * the second argument, and the other three with true.
	 */
	private static void addDefaults(ActionSet actionSet) {
		if (!actionSet.hasResponse(EventType.IMPRESSION)) {
			actionSet.putResponse(EventType.IMPRESSION, TriggerResponseFactory.createCommonHandler(EventType.IMPRESSION, false));
		}

		if (!actionSet.hasResponse(EventType.MUTE)) {
			actionSet.putResponse(EventType.MUTE, TriggerResponseFactory.createCommonHandler(EventType.MUTE, true));
		}

		if (!actionSet.hasResponse(EventType.UNMUTE)) {
			actionSet.putResponse(EventType.UNMUTE, TriggerResponseFactory.createCommonHandler(EventType.UNMUTE, true));
		}

		if (!actionSet.hasResponse(EventType.REPLAY)) {
			actionSet.putResponse(EventType.REPLAY, TriggerResponseFactory.createCommonHandler(EventType.REPLAY, true));
		}
	}
}
