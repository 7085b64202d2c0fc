package com.torrobex.sdk;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A list row that holds ad content; StreamHelper.isAd(View) counts it as an ad row.
 */
public class ContentView extends RelativeLayout {
	public ContentView(final Context context) {
		super(context);
	}
}
