/*
 * A TriggerResponse loaded from a "value" object that holds a data URL, a list of tracking URLs
 * and a should_open flag. Executing it can open the data URL and then queue the tracking URLs
 * through TrackingDispatcher. It does not release the context, which dispatched send tasks keep
 * using after execute returns.
 */
package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.TrackingDispatcher;
import com.elderix.sdk.triggerresponse.TriggerContext;
import com.elderix.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomHandler extends TriggerResponse {
    private JSONObject valueObject = null;
    private String data = null;
    private String[] tracking = null;
    /**
     * Defaults to true, so a value object without should_open still opens data.
     */
    private boolean shouldOpen = true;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        this.writeJson(parcel);
    }

    public CustomHandler() {
    }

    public CustomHandler(Parcel parcel) {
        readJson(parcel);
    }

    @Override
    public boolean load(JSONObject object) throws JSONException {
        if (!super.load(object)) {
            return false;
        }
        if (object.has("value")) {
            // getJSONObject throws JSONException when value is not an object; the factory then
            // logs the error and returns null.
            this.valueObject = object.getJSONObject("value");
            if (this.valueObject.has("data")) {
                this.data = this.valueObject.getString("data");
            }
            if (this.valueObject.has("tracking")) {
                // The dispatcher later skips any null or empty entries in this array.
                this.tracking = StringUtils.getStringArray(this.valueObject, "tracking");
            }
            if (this.valueObject.has("should_open")) {
                this.shouldOpen = this.valueObject.getBoolean("should_open");
            }
        }
        return true;
    }

    @Override
    public void execute(TriggerContext context) {
        if (context == null) {
            return;
        }
        if (this.shouldOpen) {
            // data stays null when the value object had no data key, and is passed to openUrl
            // unchanged.
            this.openUrl(this.isInApp(), context.getContext(), context.getRequestConfig(), this.data, context.getTokens());
        }
        // Runs after openUrl and only when a tracking key was present, even if should_open was
        // false.
        if (this.tracking != null) {
            TrackingDispatcher.dispatch(context, this.tracking);
        }
    }

    @Override
    public String getTargetName() {
        // Gives an empty string rather than null when no data was loaded.
        return this.data != null ? this.data : "";
    }

    public static final Parcelable.Creator<CustomHandler> CREATOR = new Parcelable.Creator<CustomHandler>() {
        @Override
        public CustomHandler createFromParcel(Parcel parcel) {
            return new CustomHandler(parcel);
        }

        @Override
        public CustomHandler[] newArray(int size) {
            return new CustomHandler[size];
        }
    };
}
