package com.torrobex.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.elderix.sdk.WebViewDelegate;
import com.torrobex.sdk.util.ErrorLogger;

/**
 * Hosts a WebViewDelegate and forwards lifecycle events to it. Every forward catches both
 * Exception and Error, so a delegate failure is logged instead of crashing the host app.
 */
public class WebViewActivity extends Activity {

    private WebViewDelegate webViewDelegate = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If construction or onCreate fails, the activity finishes. The field may then be null
            // or hold a half-initialised delegate, which is why later callbacks check for null.
            this.webViewDelegate = new WebViewDelegate(this);
            this.webViewDelegate.onCreate(savedInstanceState);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            finish();
        } catch (Error e) {
            ErrorLogger.logError(e);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs even when the delegate is null. A failure here also finishes the activity.
            I2WAPI.onActivityResume(this);
            if (null != this.webViewDelegate) {
                this.webViewDelegate.onResume();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            finish();
        } catch (Error e) {
            ErrorLogger.logError(e);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            I2WAPI.onActivityPause(this);
            if (null != this.webViewDelegate) {
                this.webViewDelegate.onPause();
            }
        } catch (Exception e) {
            // Pause failures are only logged, and the activity stays open.
            ErrorLogger.logError(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (null != this.webViewDelegate) {
                this.webViewDelegate.onStop();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    protected void onDestroy() {
        // The delegate tears down before super.onDestroy.
        try {
            if (null != this.webViewDelegate) {
                this.webViewDelegate.onDestroy();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        try {
            // The delegate writes into outState before super saves the rest.
            if (null != this.webViewDelegate) {
                this.webViewDelegate.onSaveInstanceState(outState);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (null != this.webViewDelegate) {
                this.webViewDelegate.onConfigurationChanged(newConfig);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (null != this.webViewDelegate) {
                this.webViewDelegate.onBackPressed();
                // Returning skips super, so back navigation is left entirely to the delegate.
                return;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
        // Falls back to the default handling when there is no delegate or it failed.
        super.onBackPressed();
    }
}
