/*
 * A TriggerResponse that performs no action of its own: executing it only releases the context. It
 * is parceled as JSON through the base class's writeJson and readJson.
 */
package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.TriggerContext;

public class CommonHandler extends TriggerResponse {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        this.writeJson(parcel);
    }

    public CommonHandler() {
    }

    /**
     * Used by the factory for event types, with action and target set to the same name.
     */
    public CommonHandler(String action, String target, boolean repeatable) {
        this.action = action;
        this.target = target;
        this.repeatable = repeatable;
    }

    public CommonHandler(Parcel parcel) {
        readJson(parcel);
    }

    @Override
    public void execute(TriggerContext context) {
        // The context's scheduler-backed getters cannot be used after this call.
        context.release();
    }

    /**
     * Required by Parcelable; rebuilds the handler from the JSON written by writeToParcel.
     */
    public static final Parcelable.Creator<CommonHandler> CREATOR = new Parcelable.Creator<CommonHandler>() {
        @Override
        public CommonHandler createFromParcel(Parcel parcel) {
            return new CommonHandler(parcel);
        }

        @Override
        public CommonHandler[] newArray(int size) {
            return new CommonHandler[size];
        }
    };
}
