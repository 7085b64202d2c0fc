package com.torrobex.sdk;

/**
 * Answer to a deferred ad request: the ad with the key and RequestInfo the request was made with,
 * or a failure code.
 */
public interface ADHelperListener {
	void onADLoaded(final String key, final Object ad, final RequestInfo requestInfo);

	void onFailed(final Object ad, final int errorCode);
}
