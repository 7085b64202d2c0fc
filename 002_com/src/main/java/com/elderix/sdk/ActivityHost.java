package com.elderix.sdk;

import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the delegate that runs the ad activity in front, so that the ad can be closed from the
 * SDK side (SplashAD.close, InterstitialAd.close).
 */
public class ActivityHost {

    /**
     * The activity's lifecycle as the ad sees it, plus closeAd, which ends the ad.
     */
    public interface Delegate {
        void onCreate(Bundle savedInstanceState);

        void onSaveInstanceState(Bundle outState);

        void onStart();

        void onStop();

        void onPause();

        void onResume();

        void onBackPressed();

        void onDestroy();

        void closeAd();
    }

    private static WeakReference<Delegate> current = new WeakReference<Delegate>(null);

    public static void setCurrent(Delegate delegate) {
        current = new WeakReference<Delegate>(delegate);
    }

    /**
     * Forgets the delegate only if it is still the current one.
     */
    public static void clearCurrent(Delegate delegate) {
        if (current.get() == delegate) {
            current = new WeakReference<Delegate>(null);
        }
    }

    public static void closeCurrent() {
        Delegate delegate = current.get();
        if (delegate != null) {
            delegate.closeAd();
        }
    }
}
