/*
 * A TriggerResponse whose "value" array lists tracking URLs. Executing it hands them to
 * TrackingDispatcher, which writes them to files and sends them in the background. The context is
 * not released here, because queued send tasks keep reading it.
 */
package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.TrackingDispatcher;
import com.elderix.sdk.triggerresponse.TriggerContext;
import com.elderix.sdk.util.StringUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyTrackingHandler extends TriggerResponse {
    private String[] trackingUrls = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        this.writeJson(parcel);
    }

    public ThirdPartyTrackingHandler() {
    }

    public ThirdPartyTrackingHandler(Parcel parcel) {
        readJson(parcel);
    }

    @Override
    public boolean load(JSONObject object) throws JSONException {
        if (!super.load(object)) {
            return false;
        }
        if (object.has("value")) {
            // Stays null when value is absent, which makes execute do nothing.
            this.trackingUrls = StringUtils.getStringArray(object, "value");
        }
        return true;
    }

    @Override
    public String getTarget() {
        // Gives the URL list in Arrays.toString form, for example "[u1, u2]", or "null" when none
        // were loaded.
        return Arrays.toString(this.trackingUrls);
    }

    @Override
    public void execute(TriggerContext context) {
        // A null context or an empty URL list returns before anything is written to disk.
        if (context == null || this.trackingUrls == null || this.trackingUrls.length == 0) {
            return;
        }
        TrackingDispatcher.dispatch(context, this.trackingUrls);
    }

    public static final Parcelable.Creator<ThirdPartyTrackingHandler> CREATOR = new Parcelable.Creator<ThirdPartyTrackingHandler>() {
        @Override
        public ThirdPartyTrackingHandler createFromParcel(Parcel parcel) {
            return new ThirdPartyTrackingHandler(parcel);
        }

        @Override
        public ThirdPartyTrackingHandler[] newArray(int size) {
            return new ThirdPartyTrackingHandler[size];
        }
    };
}
