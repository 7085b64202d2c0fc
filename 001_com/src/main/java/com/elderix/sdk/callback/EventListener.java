/*
 * FileQueue passes each successful upload's body here, parsed as JSON.
 */
package com.elderix.sdk.callback;

import org.json.JSONObject;

/**
 * Receives JSON responses.
 */
public interface EventListener {
    void onResponse(JSONObject response);
}
