/*
 * A TriggerResponse that takes its target URL from the "value" field, opens it through the base
 * openUrl, and then releases the context.
 */
package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.TriggerContext;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectHandler extends TriggerResponse {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        this.writeJson(parcel);
    }

    public RedirectHandler() {
    }

    public RedirectHandler(Parcel parcel) {
        readJson(parcel);
    }

    @Override
    public boolean load(JSONObject object) throws JSONException {
        if (!super.load(object)) {
            return false;
        }
        if (object.has("value")) {
            // Unlike getString, optString does not throw for this key.
            this.target = object.optString("value");
        }
        return true;
    }

    @Override
    public void execute(TriggerContext context) {
        // The tokens from the context are passed to openUrl so that the URL can be built with
        // them.
        this.openUrl(this.isInApp(), context.getContext(), context.getRequestConfig(), this.target, context.getTokens());
        // The context's scheduler-backed getters throw after this, so it must not be passed on.
        context.release();
    }

    public static final Parcelable.Creator<RedirectHandler> CREATOR = new Parcelable.Creator<RedirectHandler>() {
        @Override
        public RedirectHandler createFromParcel(Parcel parcel) {
            return new RedirectHandler(parcel);
        }

        @Override
        public RedirectHandler[] newArray(int size) {
            return new RedirectHandler[size];
        }
    };
}
