/*
 * A TriggerResponse that opens an install target. The "value" field is either a URL, which is
 * opened unchanged, or a package id that is turned into a market details link. Both go through the
 * base openUrl, and the context is released afterwards.
 */
package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.TriggerContext;
import com.elderix.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallHandler extends TriggerResponse {
    private boolean fromUrl = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        this.writeJson(parcel);
    }

    public InstallHandler() {
    }

    public InstallHandler(Parcel parcel) {
        readJson(parcel);
    }

    @Override
    public boolean load(JSONObject object) throws JSONException {
        if (!super.load(object)) {
            return false;
        }
        if (object.has("value")) {
            this.target = object.getString("value");
            if (!StringUtils.isEmpty(this.target)) {
                this.fromUrl = this.target.indexOf("http://") != -1 || this.target.indexOf("https://") != -1;
            }
        }
        return true;
    }

    @Override
    public void execute(TriggerContext context) {
        if (this.fromUrl) {
            this.openUrl(this.isInApp(), context.getContext(), context.getRequestConfig(), this.target, context.getTokens());
        } else {
            this.openUrl(this.isInApp(), context.getContext(), context.getRequestConfig(),
                    String.format("market://details?id=%s", this.target), context.getTokens());
        }

        // Released after opening, so the context must not be used again by the caller.
        context.release();
    }

    public static final Parcelable.Creator<InstallHandler> CREATOR = new Parcelable.Creator<InstallHandler>() {
        @Override
        public InstallHandler createFromParcel(Parcel parcel) {
            return new InstallHandler(parcel);
        }

        @Override
        public InstallHandler[] newArray(int size) {
            return new InstallHandler[size];
        }
    };
}
