package com.elderix.sdk;

import android.app.Activity;
import android.content.Context;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.util.Logger;

import java.util.List;

/**
 * SDK entry point.
 */
public class AdSdk {
    /**
     * Initialize the SDK and bind the context when it is an {@link Activity}.
     *
     * @param context it is usually passed in via an {@link android.app.Activity}.
     * @param isInTestMode passed to the SDK as its debug flag.
     */
	static synchronized public void initialize(Context context, boolean isInTestMode) {
        // Every entry point catches both Exception and Error and logs them, so failures inside the
        // SDK, OutOfMemoryError included, are not thrown to the host app.
        try {
    		// The debug flag is set for any context; binding happens only for an Activity.
    		AdManager2.getInstance(context).setDebug(isInTestMode);
    		
    		// Check for activity
    		if (context instanceof Activity) {
    			AdManager2.getInstance(context).bindActivity((Activity)context);
    		}
        } catch (Exception e) {
            Logger.logThrowable(e);
        } catch (Error e) {
            Logger.logThrowable(e);
        }
	}

    /**
     * Get the SDK instance and bind the context when it is an {@link Activity}.
     *
     * @param context it is usually passed in via an {@link android.app.Activity}
     */
	static synchronized public void bindActivity(Context context) {
        try {
    		// For a non-Activity context only getInstance runs and nothing is bound.
    		AdManager2.getInstance(context);

    		// Check for activity
    		if (context instanceof Activity) {
    			AdManager2.getInstance(context).bindActivity((Activity)context);
    		}
        } catch (Exception e) {
            Logger.logThrowable(e);
        } catch (Error e) {
            Logger.logThrowable(e);
        }
	}

    /**
     *  Setup supported ad card mode.
     *
     *  @param context it is usually passed in via an {@link android.app.Activity}.
     *  @param mode supported ad card mode.
     */
	static synchronized public void setMode(Context context, int mode) {
        try {
            // initialize, bindActivity and setMode are synchronized on AdSdk, so they never run
            // concurrently with each other.
            AdManager2.getInstance(context).setMode(mode);
        } catch (Exception e) {
            Logger.logThrowable(e);
        } catch (Error e) {
            Logger.logThrowable(e);
        }
	}

    /**
     * Forwards {@link Activity#onPause()} to the SDK.
     *
     * @param context the context which triggers the {@link Activity#onPause()}.
     */
	static public void onPause(Context context) {
        // This method and the ones below are not synchronized and may run alongside the
        // synchronized ones.
        try {
    		AdManager2.getInstance(context).onPause();
        } catch (Exception e) {
            Logger.logThrowable(e);
        } catch (Error e) {
            Logger.logThrowable(e);
        }
	}

    /**
     * Forwards {@link Activity#onResume()} to the SDK.
     *
     * @param context the context which triggers the {@link Activity#onResume()}.
     */
	static public void onResume(Context context) {
        try {
    		AdManager2.getInstance(context).onResume();
        } catch (Exception e) {
            Logger.logThrowable(e);
        } catch (Error e) {
            Logger.logThrowable(e);
        }
	}
	
    /**
     * Releases the resources held by the SDK.
     *
     * @param context the context which manage app-wide operation.
     */
	static public void release(Context context) {
        try {
            AdManager2.getInstance(context).release();
        } catch (Exception e) {
            Logger.logThrowable(e);
        } catch (Error e) {
            Logger.logThrowable(e);
        }
	}

    /**
     * Sets the devices used for testing.
     *
     * @param context the context which manage app-wide operation.
     * @param deviceIds a {@link List} of testing devices.
     */
	static public void setTestDevices(Context context, List<String> deviceIds) {
        try {
            AdManager2.getInstance(context).setTestDevices(deviceIds);
        } catch (Exception e) {
            Logger.logThrowable(e);
        } catch (Error e) {
            Logger.logThrowable(e);
        }
	}

}
