/*
 * Lets host code drive the ad manager through static calls, each of which looks up the AdManager2
 * instance for the given context and hands it the remaining arguments. No fields are kept here, so
 * all state belongs to the manager, along with any required order of calls beyond binding an
 * Activity through initSdk or startSdk. Each value-returning call starts from a preset result such
 * as null, false, 0, -1 or a fixed number. It returns that preset unchanged when the call throws,
 * so a caller cannot tell a failure from a real answer equal to that preset.
 */
package com.elderix.sdk;

import android.app.Activity;
import android.content.Context;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.StreamHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * Every method forwards to the AdManager2 instance for the given context and logs any Exception or
 * Error instead of throwing it, so callers get the method's fallback value on failure. Only
 * initSdk, startSdk, setMode and isReady are synchronized, so only those four share the class
 * lock.
 */
public class AdFacade {

    /**
     * Boots the manager and sets its test flag, then binds the activity only when the
     * context is one. A non-Activity context leaves any previously bound activity in place.
     */
    public static synchronized void initSdk(Context context, boolean test) {
        // setDebug and the binding share one try block, so if setDebug throws, the activity is not
        // bound and the call only logs.
        try {
            AdManager2.getInstance(context).setDebug(test);
            // instanceof is false for null, so a null context skips the binding step.
            if (context instanceof Activity) {
                AdManager2.getInstance(context).bindActivity((Activity) context);
            }
        } catch(Exception e) {
            // Catching Error as well means linkage failures such as NoClassDefFoundError are
            // logged instead of reaching the caller.
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    /**
     * Unlike initSdk this never sets the test flag; it only fetches the instance and, for an
     * Activity, rebinds it.
     */
    public static synchronized void startSdk(Context context) {
        try {
            // The returned instance is discarded; the call is made only for whatever getInstance
            // does with the context.
            AdManager2.getInstance(context);
            if (context instanceof Activity) {
                AdManager2.getInstance(context).bindActivity((Activity) context);
            }
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    /**
     * Synchronized on the class, so a mode change never overlaps initSdk, startSdk or isReady
     * running on another thread.
     */
    public static synchronized void setMode(Context context, int mode) {
        try {
            AdManager2.getInstance(context).setMode(mode);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    /**
     * Like the other unsynchronized calls below, this does not take the class lock and can run
     * while initSdk or setMode is in progress on another thread.
     */
    public static void pauseAds(Context context) {
        try {
            AdManager2.getInstance(context).onPause();
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static void resumeAds(Context context) {
        try {
            AdManager2.getInstance(context).onResume();
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static void destroyAds(Context context) {
        try {
            // release is reached through getInstance for this context like every other call, and
            // nothing in this class stops later calls on the same context afterwards.
            AdManager2.getInstance(context).release();
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static void preloadAds(Context context, List<String> slotIds) {
        try {
            // The list is not checked here; a null or empty list goes to the manager as given.
            AdManager2.getInstance(context).preloadAds(slotIds);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static void setEventListener(Context context, ADEventListener listener) {
        try {
            AdManager2.getInstance(context).setEventListener(listener);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    /**
     * Because it shares the class lock, a caller on another thread waits for any initSdk, startSdk
     * or setMode in progress before it reads readiness.
     */
    public static synchronized boolean isReady(Context context) {
        try {
            return AdManager2.getInstance(context).isReady();
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        // Reached only after a throw, so false covers both a manager that is not ready and a
        // failed lookup.
        return false;
    }

    public static SplashAD createSplashAd(Context context, boolean isForeground, boolean requestDelayed) {
        // Null is returned both when creation throws and when the manager itself returns null, so
        // callers must check it before use.
        SplashAD ad = null;

        try {
            ad = AdManager2.getInstance(context).createSplashAd(context, isForeground, requestDelayed);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return ad;
    }

    public static SplashAD createSplashAdForSlot(Context context, String slotId, boolean isForeground, boolean requestDelayed) {
        SplashAD ad = null;
        try {
            // The context is used twice: once to find the instance and once as the creation
            // argument.
            ad = AdManager2.getInstance(context).createSplashAdForSlot(context, slotId, isForeground, requestDelayed);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return ad;
    }

    public static SplashAD createSplashAdWithDelay(Context context, String slotId, boolean requestDelayed, long minRequestTime) {
        SplashAD ad = null;
        try {
            // minRequestTime is forwarded without a range check, so zero or negative values reach
            // the manager unchanged.
            ad = AdManager2.getInstance(context).createSplashAdWithDelay(context, slotId, requestDelayed, minRequestTime);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return ad;
    }

    public static int getAdStatus(Context context, String slotId) {
        // Filled from the manager's getMinServingPosition for the slot; if that throws, the caller
        // gets 2.
        int status = 2;

        try {
            status = AdManager2.getInstance(context).getMinServingPosition(slotId);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return status;
    }

    public static int getAdInterval(Context context, String slotId) {
        // Filled from getMaxServingPosition; 1000000 comes back when the call throws.
        int interval = 1000000;

        try {
            interval = AdManager2.getInstance(context).getMaxServingPosition(slotId);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return interval;
    }

    public static int getAdLimit(Context context, String slotId) {
        // Filled from getServingFrequency; 7 comes back when the call throws.
        int limit = 7;

        try {
            limit = AdManager2.getInstance(context).getServingFrequency(slotId);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return limit;
    }

    public static void setRefreshInterval(Context context, long interval) {
        try {
            // No range check here: zero or negative intervals reach the manager unchanged.
            AdManager2.getInstance(context).setRefreshInterval(interval);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static long getCacheSize(Context context) {
        // A failed lookup reports 0, the same result as an empty cache.
        long cacheSize = 0;

        try {
            cacheSize = AdManager2.getInstance(context).getCacheSize();
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return cacheSize;
    }

    public static void reportEvent(Context context, String eventName, JSONObject params) {
        try {
            // A null params object is passed on unchecked.
            AdManager2.getInstance(context).reportEvent(eventName, params);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static boolean hasCachedAds(Context context) {
        boolean hasCached = false;

        try {
            hasCached = AdManager2.getInstance(context).hasCachedAds();
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return hasCached;
    }

    public static void removeAd(Context context, String key) {
        try {
            AdManager2.getInstance(context).removeAd(key);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static boolean isAdLoaded(Context context, String slot) {
        boolean isLoaded = false;

        try {
            isLoaded = AdManager2.getInstance(context).isAdLoaded(slot);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return isLoaded;
    }

    public static String getAdValue(Context context, String slot, int place) {
        String value = null;

        try {
            // Yields the manager's newRequestToken for the slot and place, or null if that throws.
            value = AdManager2.getInstance(context).newRequestToken(slot, place);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return value;
    }

    public static void loadAd(Context context, String slot) {
        try {
            AdManager2.getInstance(context).loadAd(slot);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static void preloadSlots(Context context, String[] slots) {
        try {
            AdManager2.getInstance(context).preloadSlots(slots);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static void registerStreamHelper(Context context, StreamHelper helper) {
        try {
            AdManager2.getInstance(context).setCurrentStreamHelper(helper);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static void unregisterStreamHelper(Context context, StreamHelper helper) {
        try {
            AdManager2.getInstance(context).registerStreamHelper(helper);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static void attachStreamHelper(Context context, StreamHelper helper) {
        try {
            AdManager2.getInstance(context).unregisterStreamHelper(helper);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static boolean removeStreamHelper(Context context, StreamHelper helper) {
        boolean removed = false;
        try {
            // false covers both a helper that was not removed and a call that threw.
            removed = AdManager2.getInstance(context).removeStreamHelper(helper);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
        return removed;
    }

    /**
     * True when the helper is the one whose stream views play; false also when the lookup threw.
     */
    public static boolean isCurrentStreamHelper(Context context, StreamHelper helper) {
        boolean current = false;
        try {
            current = AdManager2.getInstance(context).isCurrentStreamHelper(helper);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
        return current;
    }

    /**
     * True while a new request for the placement must wait; false also when the lookup threw.
     */
    public static boolean isRequestInGuardTime(Context context, String placement) {
        boolean guarded = false;
        try {
            guarded = AdManager2.getInstance(context).isRequestInGuardTime(placement);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
        return guarded;
    }

    public static void cancelAd(Context context, String key) {
        try {
            AdManager2.getInstance(context).cancelAd(key);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static void requestAd(
            Context context,
            String requestId,
            String slotId,
            int size,
            ADHelperListener helperListener,
            long timer,
            RequestInfo request)
    {
        try {
            // All six arguments after the context reach the manager in the same order without
            // checks, and nothing is returned to the caller here.
            AdManager2.getInstance(context).requestAd(requestId, slotId, size, helperListener, timer, request);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static Object getAdObject(Context context, String requestId, String slot, int type) {
        Object object = null;

        try {
            // type is passed through unchecked; the result is null on failure and otherwise must
            // be cast by the caller to whatever the manager produced.
            object = AdManager2.getInstance(context).getAdObject(requestId, slot, type);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return object;
    }

    public static int findAdPosition(Context context, String key, int row) {
        // -1 is returned when the lookup throws, so a negative result must be handled before it is
        // used as an index.
        int position = -1;

        try {
            position = AdManager2.getInstance(context).findAdPosition(key, row);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return position;
    }

    public static void clearSlot(Context context, String key) {
        try {
            AdManager2.getInstance(context).clearSlot(key);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static String[] getSlotIds(Context context, String requestId) {
        // Null on failure rather than an empty array, so check before iterating.
        String[] ids = null;

        try {
            ids = AdManager2.getInstance(context).getSlotIds(requestId);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return ids;
    }

    public static int[] getSlotPositions(Context context, String slotId) {
        int[] positions = null;

        try {
            positions = AdManager2.getInstance(context).getSlotPositions(slotId);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return positions;
    }

    public static RequestInfo buildRequestInfo(Context context, String requestId, int ppid) {
        // ppid is forwarded as given; null comes back if building throws.
        RequestInfo info = null;

        try {
            info = AdManager2.getInstance(context).buildRequestInfo(requestId, ppid);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return info;
    }

    public static List<InstreamADView> getInstreamAds(Context context, String key, int first, int last) {
        // Null on failure rather than an empty list, so callers must null-check before iterating.
        List<InstreamADView> views = null;
        try {
            views = AdManager2.getInstance(context).getInstreamAds(key, first, last);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return views;
    }

    public static void prepareInstreamAds(Context context, String key, int first, int last) {
        try {
            // first and last are forwarded as given; this class does not check that first is not
            // above last.
            AdManager2.getInstance(context).prepareInstreamAds(key, first, last);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }
    }

    public static InstreamADView createInstreamAd(
            Activity activity,
            int place,
            String placement,
            String key,
            Object adItem,
            StreamHelper.TransientProperties helperProperties,
            int position,
            int width,
            boolean hasBackground) {

        InstreamADView view = null;
        try {
            // Unlike the other calls, this looks up the instance with the Activity itself, so this
            // call has no variant taking a plain Context.
            view = AdManager2.getInstance(activity).createInstreamAd(
                    activity,
                    place,
                    placement,
                    key,
                    adItem,
                    helperProperties,
                    position,
                    width,
                    hasBackground);
        } catch(Exception e) {
            Logger.log(e);
        } catch(Error e) {
            Logger.log(e);
        }

        return view;
    }

    public static void trackObject(Context context, Object view) {
        try {
            AdManager2.getInstance(context).trackObject(view);
        } catch(Throwable th) {
            Logger.log(th);
        }
    }
}
