/*
 * Shows the ad's web content on a white background, with a top-right skip button that backs out of
 * the activity. attachTo reads the WEBVIEW result when an adSource exists and requests that slot.
 * Each URL the page loads cancels the pending timeout, and when the card is clickable the URL
 * becomes a click for clickListener. tickRunnable polls the tickers list every 100 ms on handler;
 * start and onShown begin it, and stop ends it and pauses each ticker.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.Ad.SlotType;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.util.ImageLoader;

import java.util.ArrayList;

public class WebCard extends WebCardBase {

	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity activity, AdType adType,
				Ad config, OverlayListener clickHandler) {

			return new WebCard(activity, adType, config, clickHandler);
		}
	}
	
	public WebCard(Activity activity, AdType adType, Ad adConfig,
			OverlayFactory.OverlayListener clickHandler) {
		
		super(activity, adType, adConfig, clickHandler);
		
		// Starts empty, and startTicking does nothing while the list has no entries.
		tickers = new ArrayList<TickListener>();
		
	}
	
	@Override
	public void attachTo(RelativeLayout parent) {
		
		super.attachTo(parent);
		
		parent.setBackgroundColor(Color.WHITE);
		
		if (adSource != null) {
            adResult = adSource.getResult(SlotType.WEBVIEW);
        }
        // requestSlot runs even when adSource is null, in which case adResult keeps its earlier
        // value.
        requestSlot(SlotType.WEBVIEW);
        
        // skip button
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                sizeProvider.getSize(AdSizeKey.G_SKIP_WIDTH),
                sizeProvider.getSize(AdSizeKey.G_SKIP_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageButton skip = new ImageButton(activity);
        skip.setScaleType(ImageView.ScaleType.FIT_XY);
        skip.setLayoutParams(params);
        skip.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Going through onBackPressed lets the activity treat the skip like the system
                // back key.
                if(activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        skip.setBackgroundDrawable(
                deviceInfo.getDrawable("btn_skip_nm.png"));
        skip.setOnTouchListener(ImageLoader.createTouchListener(
                deviceInfo.getDrawable("btn_skip_at.png"),
                deviceInfo.getDrawable("btn_skip_nm.png")));
        
        parent.addView(skip);
	}
	
	@Override
	protected boolean handleUrl(WebView view, String url) {
		
        // Any URL load cancels timeoutRunnable, whether or not it is then handled as a click.
        handler.removeCallbacks(timeoutRunnable);
		
		if (this.clickable) {
			
			// The host tracks the click and opens the campaign's landing page, so one tap opens
			// one page.
			clickListener.onClick(view);
			return true;
		}
		
		// When the card is not clickable the URL is left unhandled here.
		return false;
	}
	
	@Override
	protected void onShown() {
		startTicking();
	}
	
    private void startTicking() {
        // All four conditions must hold. Removing the callback before posting keeps a repeated
        // call from queuing a second loop.
        if (clickable && running && handler != null && tickers.size() > 0) {
            handler.removeCallbacks(tickRunnable);
            handler.post(tickRunnable);
        }
    }
	
	@Override
	public boolean start() {

	    if (!super.start()) {
            return false;
        }

        startTicking();
        
        return true;
	}
	
	@Override
	public boolean stop() {
	    
	    // When the superclass refuses to stop, the tick loop and the tickers are left untouched.
	    if (!super.stop()) {
	        return false;
	    }
	    
        // stop ticking and pause the listeners
	    if (handler != null) {
	        
            handler.removeCallbacks(tickRunnable);

            for (TickListener t : tickers) {
                t.pause();
            }
	    }
        
	    return true;
	}
	
    protected Runnable tickRunnable = new Runnable() {
        
        @Override
        public void run() {
            
            for(TickListener t : tickers) {
                
                // Each pass sends 0 as the time and then re-posts the runnable after 100 ms while
                // handler is non-null. The loop therefore runs until removeCallbacks takes it off
                // the queue, as stop does.
                t.tick(0);
            }
            
            if (handler != null) {
                handler.postDelayed(tickRunnable, 100);
            }
        }
    };
}
