/*
 * Builds TriggerResponse handlers. The case-insensitive "action" field of a JSON object picks the
 * handler class, which then loads itself from the same object; an event type can also yield a
 * plain CommonHandler. Returns null when loading fails or throws.
 */
package com.elderix.sdk.triggerresponse;

import com.elderix.sdk.event.EventType;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.handlers.CommonHandler;
import com.elderix.sdk.triggerresponse.handlers.CustomHandler;
import com.elderix.sdk.triggerresponse.handlers.InstallHandler;
import com.elderix.sdk.triggerresponse.handlers.RedirectHandler;
import com.elderix.sdk.triggerresponse.handlers.ThirdPartyTrackingHandler;

import org.json.JSONObject;

public class TriggerResponseFactory {

    /**
     * Uses the event's name as both the action and the target.
     */
    public static TriggerResponse createCommonHandler(EventType eventType, boolean repeatable) {
        String eventName = EventType.getName(eventType);

        return new CommonHandler(eventName, eventName, repeatable);
    }

    public static TriggerResponse create(boolean repeatable, JSONObject object) {
        TriggerResponse handler = null;

        try {
            // A missing action becomes "" and, like any unknown name, falls through to
            // CommonHandler.
            String actionName = object.optString("action", "").toUpperCase();
            if (actionName.equals("REDIRECT")) {
                handler = new RedirectHandler();
            } else if (actionName.equals("INSTALL")) {
                handler = new InstallHandler();
            } else if (actionName.equals("TRACKING")) {
                handler = new ThirdPartyTrackingHandler();
            } else if (actionName.equals("CUSTOM")) {
                handler = new CustomHandler();
            } else {
                handler = new CommonHandler();
            }
            // A handler whose load returns false is discarded, so callers get null both for
            // rejected input and for an exception caught below.
            if (handler != null && !handler.load(object)) {
                handler = null;
            }
            return handler;
        } catch (Exception e) {
            Logger.logThrowable(e);
            return null;
        }
    }
}
