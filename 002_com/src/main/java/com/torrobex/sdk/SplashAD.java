/*
 * Wraps a SplashAdImpl created from a context and an ActivityType and forwards each call to it,
 * skipping the call when sdkImpl is null. The listener, setup, failure and release calls are
 * synchronized on this object, while show and close are not. release does not clear sdkImpl, so
 * calls made afterwards still reach the impl.
 */
package com.torrobex.sdk;

import android.content.Context;

import com.elderix.sdk.SplashAdImpl;

import java.util.ArrayList;

public class SplashAD {

    public static interface SplashAdListener {

        public void onLoaded();

        public void onLoadFailed();

        public void onClosed();
    }

    private  SplashAdImpl sdkImpl = null;


    public SplashAD(final Context context, final ActivityType activityType) {

        sdkImpl = new SplashAdImpl(context, activityType);
    }

    public synchronized void release() {

        if (sdkImpl != null) {
            sdkImpl.release();
        }
    }

    public synchronized void setListener(final SplashAdListener listener) {

        if (sdkImpl != null) {
            sdkImpl.setListener(listener);
        }
    }

    public synchronized void setLoadFailed() {

        if (sdkImpl != null) {
            sdkImpl.setLoadFailed();
        }
    }

    public synchronized void setup(final ArrayList<Object> infos, final String scheme, final String[] defaultDrawableNames) {

        if (sdkImpl != null) {
            sdkImpl.setup(infos, scheme, defaultDrawableNames);
        }
    }

    /**
     * This overload takes a single info object with zoom and delivered values, instead of a list
     * and default drawable names.
     */
    public synchronized void setup(final Object info, final String zoom, final String scheme, final boolean delivered) {

        if (sdkImpl != null) {
            sdkImpl.setup(info, zoom, scheme, delivered);
        }
    }

    public void show() {

        if (sdkImpl != null) {
            sdkImpl.show();
        }
    }

    /**
     * Display the ad at the x, y location.
     */
    public void show(int x, int y) {

        if (sdkImpl != null) {
            sdkImpl.show(x, y);
        }
    }

    public void close(Context context) {

        if (sdkImpl != null) {
            sdkImpl.close(context);
        }
    }
}
