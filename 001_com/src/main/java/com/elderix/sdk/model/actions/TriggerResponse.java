package com.elderix.sdk.model.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.triggerresponse.TokenValues;
import com.elderix.sdk.triggerresponse.TrackingDispatcher;
import com.elderix.sdk.triggerresponse.TriggerContext;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;
import com.torrobex.sdk.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TriggerResponse implements Parcelable {
	/**
	 * Returns quietly on a null context or an empty URL, and swallows every failure to start an
	 * activity instead of throwing.
	 */
	public static void openUrl(boolean forceUseWebView, Context ctx, AdContext contextInfo, String url, TokenValues tokenValues) {
		try {
			if (null == ctx) {
				return;
			}
			
			if (StringUtils.isEmpty(url)) {
				return;
			}
			
			String resolvedUrl = TrackingDispatcher.replacePlaceholders(url, contextInfo, tokenValues);
			boolean isHttpRequest = resolvedUrl.toLowerCase().startsWith("http://") ||
					resolvedUrl.toLowerCase().startsWith("https://");

			if (isHttpRequest && forceUseWebView) {
				Intent intent = new Intent();
				intent.setClass(ctx, WebViewActivity.class);
				// NEW_TASK is needed because ctx may not be an Activity, and Android refuses to
				// start an activity from such a context without it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Bundle bundle = new Bundle();
				// The web view activity receives the resolved URL under this "mUrlPath" extra.
				bundle.putString("mUrlPath", resolvedUrl);
				intent.putExtras(bundle);

				ctx.startActivity(intent);
				
				return;
			}

			Uri uri = Uri.parse(resolvedUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Fall back to the web page when no app handles an fb:// link
			String resolvedUrl = TrackingDispatcher.replacePlaceholders(url, contextInfo, tokenValues);
			boolean fb = resolvedUrl.toLowerCase().startsWith("fb://");
			String[] segments = resolvedUrl.split("/");

			if (fb && segments.length >= 4) {
				String target = segments[3];
				String webUrl = String.format("https://www.facebook.com/%s", target);

				try {
					Uri uri = Uri.parse(webUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				} catch (ActivityNotFoundException e1) {
					// No activity can open the fallback page either
				} catch (Exception e1) {
					// Starting the fallback activity failed; nothing else to do
				}
			}
		} catch (Exception e) {
			// Starting the activity failed; nothing else to do
		}
	}
	
	/**
	 * Returns false only for null input. A field is overwritten only when its key is present, so a
	 * missing key keeps the current value, starting from the defaults below.
	 */
	public boolean load(JSONObject jsonSet) throws JSONException {
		if (null == jsonSet) {
			return false;
		}
		
		this.json = jsonSet;

		if (this.json.has("action")) {
			this.action = this.json.optString("action");
		}
		
		if (this.json.has("inapp")) {
			this.inApp = this.json.optBoolean("inapp", false);
		}
		
		if (this.json.has("repeatable")) {
			this.repeatable = this.json.optBoolean("repeatable", true);
		}

		return true;
	}

	public abstract void execute(TriggerContext ctx);
	
	public String getAction() {
		return this.action;
	}
	
	public String getTarget() {
		return this.target;
	}
	
	public String getTargetName() {
		return (this.target != null) ? this.target.toString() : "";
	}

	public boolean isInApp() {
		return this.inApp;
	}

	public boolean isRepeatable() {
		return this.repeatable;
	}

	protected void writeJson(Parcel dest) {
		// A null json is written as "{}", which readJson loads back as a response that has only
		// the default field values.
		dest.writeString(null != this.json ? this.json.toString() : "{}");
	}

	protected void readJson(Parcel source) {
		String jsonStr = source.readString();
		if (null != jsonStr) {
			try {
				this.json = new JSONObject(jsonStr);
				this.load(this.json);
			} catch (JSONException e) {
				Logger.logThrowable(e);
			}
		}
	}

	protected String action = null;
	protected String target = null;
	protected boolean inApp = false;
	protected boolean repeatable = true;
	protected TriggerContext handler = null;
	protected JSONObject json = null;
}
