/*
 * Shows an image ad stretched to the ad size and centred in the given container, with clicks
 * forwarded to the shared click listener. While started, it runs a loop that calls tick(0) on each
 * registered ticker every 100 ms. Stopping removes that loop and pauses every ticker, and the
 * Factory supplies instances of this class.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.Ad.SlotType;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.util.ImageLoader;

import java.util.ArrayList;

public class SlideBanner extends AdView {

    protected AudioToggleButton imageView = null;
    protected ImageButton backButton = null;

    public static class Factory implements OverlayFactory {
        @Override
        public AdView create(Activity activity, AdType adType, Ad adConfig, OverlayFactory.OverlayListener overlayListener) {
            return new SlideBanner(activity, adType, adConfig, overlayListener);
        }
    };

    public SlideBanner(
            Activity activity,
            AdType adType,
            Ad adConfig,
            OverlayFactory.OverlayListener overlayListener) {
        super(activity, adType, adConfig, overlayListener);

        // Starts empty; with no tickers, start never posts the tick loop.
        this.tickers = new ArrayList<TickListener>();
    }

    @Override
    public void attachTo(RelativeLayout container) {
        super.attachTo(container);

        // Requests the image slot before the image view is built and IMAGE1 is loaded into it.
        this.requestSlot(SlotType.IMAGE);

        int adWidth = this.getAdWidth();
        int adHeight = this.getAdHeight();

        /* Setup layout parameters. */
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(adWidth, adHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.imageView = this.createImageView(
            adWidth,
            adHeight,
            lp);
        this.imageView.setOnClickListener(this.clickListener);
        this.loadImage(AssetSlot.IMAGE1, this.imageView);

        container.addView(imageView);
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }
        if (this.handler != null && this.tickers.size() > 0) {
            // Removes any pending tick before posting, so repeated starts never run two loops at
            // once.
            this.handler.removeCallbacks(this.tickRunnable);
            this.handler.post(this.tickRunnable);
        }
        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        }
        // Tickers get pause() only when a handler exists, because without one the loop could
        // never have been posted.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.tickRunnable);
            for (TickListener ticker : this.tickers) {
                ticker.pause();
            }
            return true;
        }
        return true;
    }

    protected Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Each ticker receives 0 on every pass; the loop reposts itself every 100 ms until
            // stop removes it or the handler is gone.
            for (TickListener ticker : SlideBanner.this.tickers) {
                ticker.tick(0);
            }
            if (SlideBanner.this.handler != null) {
                SlideBanner.this.handler.postDelayed(SlideBanner.this.tickRunnable, 100);
            }
        }
    };

    /* Create the back button for slidebanner. */
    protected ImageButton createButton(int w, int h, String defImg, String actImg) {
        // Returns null for AdType.VIEW, so no back button exists for that type.
        ImageButton button = null;
        if (this.adType == AdType.VIEW) {
            return button;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        button = new ImageButton(this.activity);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setLayoutParams(lp);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SlideBanner.this.activity != null) {
                    SlideBanner.this.activity.onBackPressed();
                }
            }
        });

        button.setBackgroundDrawable(this.deviceInfo.getDrawable(defImg));
        button.setOnTouchListener(ImageLoader.createTouchListener(this.deviceInfo.getDrawable(actImg), this.deviceInfo.getDrawable(defImg)));

        return button;
    }

    @Override
    public int getWidth() {
        return getAdWidth();
    }

    @Override
    public int getHeight() {
        return getAdHeight();
    }

}
