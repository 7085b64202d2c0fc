/*
 * Implements EventListener with empty constructor, lifecycle and response methods; only log has a
 * body, which hands the message to Logger.debug as the single argument of a "%s" pattern.
 */
package com.elderix.sdk.callback;

import android.content.Context;

import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

public class ResponseHandler implements EventListener {

    public ResponseHandler(Context context, AdContext adContext, Scheduler scheduler) {
    }

    public void start() {
    }

    public void stop() {
    }

    @Override
    public void onResponse(JSONObject response) {
    }

    public void onError(String message) {
    }

    /**
     * A line for the SDK's debug log.
     */
    public void log(String message) {
        Logger.debug("%s", message);
    }
}
