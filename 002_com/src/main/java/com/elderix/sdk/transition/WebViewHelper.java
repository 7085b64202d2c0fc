/*
 * Configures a WebView's settings and runs its pause, resume and destroy steps by name. Before
 * Honeycomb, pause and resume go through reflection, while destroy is always called directly.
 * Destroying hides the view, clears its cache and history, detaches it from its parent, destroys
 * it and then runs the optional callback.
 */
package com.elderix.sdk.transition;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class WebViewHelper {
	
	/**
	 * HONEYCOMB is API 11. Below it, pause and resume go through reflection.
	 */
	private boolean honeycombOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	
    @SuppressLint("SetJavaScriptEnabled")
	public void configureSettings(WebSettings webSettings) {
		// Turns on JavaScript, DOM storage and database storage, uses UTF-8 as the default text
		// encoding, and lays pages out with a wide viewport zoomed out to fit.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
	}
	
	public void destroyWebView(Handler handler, WebView v, final DestroyCallback callback) {
		// A view without settings is left untouched and the callback is not run.
		if(v == null || v.getSettings() == null) {
			return;
		}
		
		if(this.honeycombOrLater) {
			v.getSettings().setDisplayZoomControls(false);
		}
		
		v.setVisibility(View.GONE);
		this.invokeLifecycle(v, "onDestroy");
		
		if(callback != null) {
			callback.onDestroyed();
		}
	}

	public void invokeLifecycle(WebView v, String lifecycle) {
		if(v == null) {
			return;
		}
		
		// On older platforms, onDestroy still takes the direct branch. On newer ones, any name
		// other than the three shown does nothing.
		if(this.honeycombOrLater || lifecycle.equals("onDestroy")) {
			if(lifecycle.equals("onResume")) {
				v.onResume();
			}
			else if(lifecycle.equals("onPause")) {
				v.onPause();
			}
            else if(lifecycle.equals("onDestroy")) {
            	// The cache is cleared and the view detached from its parent before destroy, and
            	// no WebView method is called on it after destroy.
            	v.clearCache(true);
            	ViewGroup parent = (ViewGroup) v.getParent();
            	
            	if(parent != null) {
            		parent.removeView(v);
            	}
            	
                v.clearHistory();
                v.destroy();
            }
		}
		else {
			this.invokeReflective(v, lifecycle);
		}
	}
	
	// older platforms: call the lifecycle method by name through reflection
	private void invokeReflective(WebView v, String lifecycle) {	
		// A missing method or a failed call is swallowed, errors included, so the lifecycle step
		// is skipped silently.
		try {
			Class<?> webViewClass = Class.forName("android.webkit.WebView");
			Method method = webViewClass.getMethod(lifecycle, new Class<?>[0]);
			
			method.invoke(v, new Object[0]);
		}
		catch(Error e) {		    
		}
		catch(Exception e) {
		}
	}
    
    public static interface DestroyCallback {
    	void onDestroyed();
    }
}
