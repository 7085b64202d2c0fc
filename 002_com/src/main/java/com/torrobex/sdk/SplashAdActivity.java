/*
 * A FragmentActivity that hands every lifecycle, back, intent and configuration callback to an
 * AdActivityHelper built in the constructor. On resume and pause it also calls AdFacade.resumeAds
 * and AdFacade.pauseAds. The helper is dropped in onDestroy, and from then on the null-guarded
 * callbacks skip it.
 */
package com.torrobex.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.AdActivityHelper;

public class SplashAdActivity extends FragmentActivity {
	private AdActivityHelper helper = null;

	public SplashAdActivity() {
		// The helper is built before onCreate runs, so it already exists for the first lifecycle
		// callback.
		helper = new AdActivityHelper(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (helper != null) {
			helper.create(savedInstanceState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AdFacade.resumeAds(this);

		if (helper != null) {
			helper.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AdFacade.pauseAds(this);
		if (helper != null) {
			helper.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (helper != null) {
			helper.stop();
		}
	}

	@Override
	protected void onDestroy() {
		if (helper != null) {
			helper.destroy();
			// Clearing the reference after destroy makes later callbacks skip the helper; back
			// presses then take the default path.
			helper = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (helper != null) {
			helper.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		helper.configurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// The helper takes over the back press completely; the default behaviour runs only once
		// the helper is gone.
		if (helper != null) {
			helper.backPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (helper != null) {
			helper.newIntent(intent);
		}
	}

	/**
	 * Returns null when the helper has been cleared or when its lookup throws.
	 */
	public I2WAdEventDelegate getMultiOfferDelegate() {
		I2WAdEventDelegate delegate = null;
		if (helper != null) {
			try {
				delegate = helper.getMultiOfferDelegate();
			} catch (Exception e) {
				// ignore
			}
		}
		return delegate;
	}
}
