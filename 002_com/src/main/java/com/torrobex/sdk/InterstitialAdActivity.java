/*
 * Forwards each lifecycle callback of this FragmentActivity to an InterstitialAdActivityImpl built
 * in the constructor, and pauses or resumes ads through AdFacade on pause and resume. Framework
 * callbacks run first and the impl second, except in onDestroy and onSaveInstanceState, where the
 * impl goes first. After onDestroy the impl reference is null, so later callbacks skip it and back
 * presses go to the default handling.
 */
package com.torrobex.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.InterstitialAdActivityImpl;

/**
 * InterstitialAdActivity displays an interstitial ad. Its lifecycle events are forwarded to
 * the SDK implementation.
 */
public class InterstitialAdActivity extends FragmentActivity {

    private InterstitialAdActivityImpl      activityImpl          = null;

    public InterstitialAdActivity() {
        // The impl is made at construction, before onCreate runs, and receives this activity.
        activityImpl = new InterstitialAdActivityImpl(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (activityImpl != null) {
            activityImpl.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AdFacade.resumeAds(this);

        if (activityImpl != null) {
            activityImpl.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AdFacade.pauseAds(this);

        if (activityImpl != null) {
            activityImpl.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (activityImpl != null) {
            activityImpl.onStop();
        }
    }

    @Override
    protected void onDestroy() {

        // The impl is torn down before super.onDestroy, and the field is cleared so the null
        // checks in the other callbacks stop forwarding to it.
        if (activityImpl != null) {
            activityImpl.onDestroy();
            activityImpl = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        // The impl writes its state into outState before the framework saves its own.
        if (activityImpl != null) {
            activityImpl.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        activityImpl.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {

        // When the impl exists it alone handles the back press; super.onBackPressed is not called
        // in that case.
        if (activityImpl != null) {
            activityImpl.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if (activityImpl != null) {
            activityImpl.onNewIntent(intent);
        }
    }
}
