package com.torrobex.sdk;

import android.graphics.Rect;
import android.os.Looper;

/**
 * Base of the public ad types. loadDelay is the timeout of the last load; with 0 on the main thread
 * the subclasses call the listener directly, otherwise they post to the main looper.
 */
public abstract class Ad {

    protected long loadDelay = 0;

    protected boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public abstract int getAdId();

    public abstract String getEngageUrl();

    public abstract boolean hasVideoContent();

    public abstract void setSize(Rect size);

    public abstract Rect getSize();
}
