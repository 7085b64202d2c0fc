/*
 * Maps event types to trigger responses for one target, built from a JSON object keyed by trigger
 * name. Each entry goes through TriggerResponseFactory, which receives the server develop-mode
 * flag.
 */
package com.elderix.sdk.model.actions;

import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.triggerresponse.TriggerResponseFactory;
import com.elderix.sdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ActionSet extends HashMap<EventType, TriggerResponse> {
	public static ActionSet parse(JSONObject actionSetJson) {
		try {
			ActionSet ret = new ActionSet();

			for (Iterator<String> it = actionSetJson.keys(); it.hasNext(); ) {
				String trigger = it.next();
				EventType eventType = EventType.fromString(trigger);
				// Trigger names that EventType maps to UNKNOWN are dropped silently, as are
				// entries for which the factory returns null.
				if (eventType != EventType.UNKNOWN) {
					JSONObject jsonSet = actionSetJson.getJSONObject(trigger);
					TriggerResponse triggerResponse =
							TriggerResponseFactory.create(ServerEndpoints.developMode, jsonSet);
					if (null != triggerResponse) {
						ret.put(eventType, triggerResponse);
					}
				}
			}

			// If the value of any recognised trigger is not a JSON object, the exception ends the
			// loop and the whole set comes back null.
			return ret;
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		
		return null;
	}
	
	public boolean hasResponse(EventType trigger) {
		return this.containsKey(trigger);
	}
	
	public TriggerResponse getResponse(EventType trigger) {
		return this.get(trigger);
	}
	
	public void putResponse(EventType trigger, TriggerResponse response) {
		this.put(trigger, response);
	}
}
