package com.elderix.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elderix.sdk.fragment.SplashPresenter;
import com.torrobex.sdk.I2WAdEventDelegate;

/**
 * Runs a SplashPresenter as the ActivityHost.Delegate of SplashAdActivity. The presenter is built
 * in the constructor, so pages restored during super.onCreate already find their delegate.
 * onStart goes to the presenter on the first resume after create or stop.
 */
public class AdActivityHelper {
    private SplashPresenter presenter;
    private boolean started = false;

    public AdActivityHelper(FragmentActivity activity) {
        this.presenter = new SplashPresenter(activity);
    }

    public void create(Bundle savedInstanceState) {
        this.presenter.onCreate(savedInstanceState);
        ActivityHost.setCurrent(this.presenter);
    }

    public void resume() {
        if (!this.started) {
            this.started = true;
            this.presenter.onStart();
        }
        this.presenter.onResume();
    }

    public void pause() {
        this.presenter.onPause();
    }

    public void stop() {
        this.started = false;
        this.presenter.onStop();
    }

    public void destroy() {
        ActivityHost.clearCurrent(this.presenter);
        this.presenter.onDestroy();
    }

    public void saveState(Bundle outState) {
        this.presenter.onSaveInstanceState(outState);
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void backPressed() {
        this.presenter.onBackPressed();
    }

    public void newIntent(Intent intent) {
    }

    public I2WAdEventDelegate getMultiOfferDelegate() {
        return this.presenter.getAdEventDelegate();
    }
}
