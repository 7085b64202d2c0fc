/*
 * An Activity that builds a WebViewHelper in onCreate and hands each lifecycle, configuration and
 * back callback to it. It also resumes and pauses ads through AdFacade. Every call is wrapped to
 * catch both Exception and Error and log them through LogUtil. A failure in onCreate or onResume
 * also finishes the activity; failures in the other callbacks are only logged.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.elderix.sdk.AdFacade;
import com.elderix.sdk.WebViewHelper;
import com.torrobex.sdk.log.LogUtil;

public class WebViewActivity extends Activity {

	/**
	 * Null until onCreate, and it stays null if the helper's constructor throws.
	 */
	private WebViewHelper helper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			helper = new WebViewHelper(this);
			helper.create(savedInstanceState);
		} catch (Exception e) {
			LogUtil.logError(e);
			// The page cannot work without a helper that was set up, so the activity closes.
			finish();
		} catch (Error e) {
			LogUtil.logError(e);
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			AdFacade.resumeAds(this);
			if (helper != null) {
				helper.resume();
			}	
		} catch (Exception e) {
			LogUtil.logError(e);
			finish();
		} catch (Error e) {
			LogUtil.logError(e);
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			AdFacade.pauseAds(this);
			if (helper != null) {
				helper.pause();
			}
		} catch (Exception e) {
			LogUtil.logError(e);
		} catch (Error e) {
			LogUtil.logError(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (helper != null) {
				helper.stop();
			}
		} catch (Exception e) {
			LogUtil.logError(e);
		} catch (Error e) {
			LogUtil.logError(e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (helper != null) {
				helper.destroy();
			}
		} catch (Exception e) {
			LogUtil.logError(e);
		} catch (Error e) {
			LogUtil.logError(e);
		}
		// super.onDestroy runs after the helper is destroyed, even when destroy throws.
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			if (helper != null) {
				helper.saveState(outState);	
			}
		} catch (Exception e) {
			LogUtil.logError(e);
		} catch (Error e) {
			LogUtil.logError(e);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			if (helper != null) {
				helper.configurationChanged(newConfig);
			}
		} catch (Exception e) {
			LogUtil.logError(e);
		} catch (Error e) {
			LogUtil.logError(e);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			if (helper != null) {
				helper.backPressed();
				// The return skips the default back handling; if the helper throws, the code falls
				// through to super.onBackPressed.
				return;
			}
		} catch (Exception e) {
			LogUtil.logError(e);
		} catch (Error e) {
			LogUtil.logError(e);
		}
		super.onBackPressed();
	}
}
