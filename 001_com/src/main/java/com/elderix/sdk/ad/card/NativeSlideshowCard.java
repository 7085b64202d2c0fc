/*
 * Shows the ad's IMAGE1, IMAGE2 and IMAGE3 assets that are present as stacked image views in the
 * parent, and cycles through them with cross-fades. attachLayout builds one invisible, transparent
 * ImageView per present slot and reveals the first. show resets the timer and posts a ticker every
 * 100 ms on the handler, which calls advanceTimer. Once the elapsed time passes displayTime,
 * advanceTimer picks the next index modulo the view count and crossFade animates the old and new
 * view. hide removes the pending ticker. Display and transition times default to 3000 ms and 500
 * ms unless the ad's params override them.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.anim.Animation2;
import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.param.ParamType;

import java.util.ArrayList;

public class NativeSlideshowCard extends AdCard {

    /**
     * Stays -1 until attachLayout finds at least one image, and advanceTimer never switches while
     * it is -1.
     */
    protected int currentIndex = -1;
    /**
     * -1 means there was no previous tick, so the next advanceTimer call only records the time and
     * adds nothing to elapsedTime.
     */
    protected long lastFrameTime = -1L;
    /**
     * Can be negative. After a switch it is set to -transitionTime, so the display period is
     * counted from the end of the fade.
     */
    protected long elapsedTime = 0L;
    protected long displayTime = 3000L;
    protected long transitionTime = 500L;
    protected View activeView = null;
    protected ArrayList<View> imageViews = null;

    /**
     * The order here is the order of the slides. Slots the ad lacks are skipped, so indices are
     * dense over the present images only.
     */
    private static final AssetSlot[] imageTypes = new AssetSlot[]{
            AssetSlot.IMAGE1,
            AssetSlot.IMAGE2,
            AssetSlot.IMAGE3
    };

    public NativeSlideshowCard(Context context, AdFormat adFormat, Ad ad, CardFactory.CardListener listener) {
        super(context, adFormat, ad, listener);
        // Each param replaces its default only when the ad carries it.
        if(this.ad.hasParam(ParamType.TRANSITION_TIME))
            this.transitionTime = (long)this.ad.getParam(ParamType.TRANSITION_TIME);

        if(this.ad.hasParam(ParamType.DISPLAY_TIME))
            this.displayTime = (long)this.ad.getParam(ParamType.DISPLAY_TIME);
    }

    @Override
    public void attachLayout(RelativeLayout parent) {
        super.attachLayout(parent);

        // Both dimensions default to match-parent, since -1 is the MATCH_PARENT value.
        int width = RelativeLayout.LayoutParams.MATCH_PARENT;
        int height = -1;

        // The height is derived from IMAGE1's aspect ratio only when the parent has a fixed
        // positive width and a negative, non-fixed height. For example, parent width 600 and a
        // 300x250 image give 600 / 300 * 250 = 500.
        if(parent.getLayoutParams() != null &&
                parent.getLayoutParams().width > 0
                && parent.getLayoutParams().height < 0) {
            ImageAsset image = (ImageAsset)this.ad.getAsset(AssetSlot.IMAGE1);
            if(image != null) {
                int cardWidth = image.getWidth();
                int cardHeight= image.getHeight();
                width = parent.getLayoutParams().width;
                height = (int)(((float)width / (float)cardWidth) * (float)cardHeight);
            }
        }

        // One params object is shared by every image view, so all slides get the same size and
        // getCardWidth can read it from the first.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        this.imageViews = new ArrayList<View>();

        for(AssetSlot type : NativeSlideshowCard.imageTypes) {
            if(this.ad.hasAsset(type)) {
                ImageView child = new ImageView(this.context);
                child.setScaleType(ImageView.ScaleType.FIT_START);
                child.setLayoutParams(params);
                // Each slide starts transparent and invisible, so only the one revealed below is
                // seen until crossFade runs.
                ViewAnimator.setAlpha(child, 0.0f);
                child.setVisibility(View.INVISIBLE);

                this.loadImage(type, child);
                this.imageViews.add(child);
                parent.addView(child);
            }
        }

        // Reset so that the first tick after layout only records the time.
        this.lastFrameTime = -1;
        if(this.imageViews.size() > 0) {
            this.currentIndex = 0;
            View currentView = this.imageViews.get(currentIndex);
            currentView.setVisibility(View.VISIBLE);
            ViewAnimator.setAlpha(currentView, 1.0f);
        }
    }

    /**
     * Runs two concurrent animations of transitionTime ms. The old view fades to 0 and is made
     * invisible when its fade ends. The new view is made visible when its fade-in starts and rises
     * to 1.
     */
    private void crossFade(int lastIndex, int currentIndex) {
        final View lastView = this.imageViews.get(lastIndex);
        final View currentView = this.imageViews.get(currentIndex);

        ViewAnimator.animate(lastView).alpha(0.0f).setDuration(this.transitionTime).setListener(new Animation2.AnimationListener() {
            @Override
            public void onAnimationStart(Animation2 animation) {}
            @Override
            public void onAnimationEnd(Animation2 animation) {
                lastView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationCancel(Animation2 animation) {}
            @Override
            public void onAnimationRepeat(Animation2 animation) {}
        }).start();

        ViewAnimator.animate(currentView).alpha(1.0f).setDuration(this.transitionTime).setListener(new Animation2.AnimationListener() {
            @Override
            public void onAnimationStart(Animation2 animation) {
                currentView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation2 animation) {}
            @Override
            public void onAnimationCancel(Animation2 animation) {}
            @Override
            public void onAnimationRepeat(Animation2 animation) {}
        }).start();
    }

    /**
     * Always returns true, so the ticker keeps rescheduling itself while a handler exists. With
     * displayTime 3000 and transitionTime 500, the first switch comes once elapsedTime exceeds
     * 3000. It is then set to -500, so the next switch comes about 3500 ms later: the fade plus a
     * full display period.
     */
    protected boolean advanceTimer(long currentTime) {
        if(this.lastFrameTime == -1) {
            this.lastFrameTime = currentTime;
            return true;
        }

        this.elapsedTime += (currentTime - this.lastFrameTime);
        this.lastFrameTime = currentTime;

        // Without images (currentIndex still -1) there is nothing to advance.
        if(this.elapsedTime > this.displayTime && this.currentIndex >= 0) {
            int lastIndex = this.currentIndex;
            this.currentIndex = (this.currentIndex + 1) % this.imageViews.size();
            crossFade(lastIndex, this.currentIndex);
            // the next display period starts once the cross-fade has finished
            this.elapsedTime = -this.transitionTime;
        }

        return true;
    }

    /**
     * Reposts itself every 100 ms through the card's handler. Only hide removes it.
     */
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if(advanceTimer(System.currentTimeMillis())) {
                if(handler != null) {
                    handler.postDelayed(ticker, 100);
                }
            }
        }
    };

    /**
     * Returns false without touching the timer when super.show refuses. Otherwise timing restarts
     * from zero. Pending tickers are removed before posting, so repeated show calls keep a single
     * ticker chain.
     */
    @Override
    public boolean show() {
        if(!super.show())
            return false;

        this.lastFrameTime = -1;
        this.elapsedTime = 0;

        if(this.advanceTimer(System.currentTimeMillis())) {
            if(handler != null) {
                handler.removeCallbacks(ticker);
                handler.postDelayed(ticker, 100);
            }
        }

        return true;
    }

    /**
     * Stops the ticker only after super.hide succeeds. The timing fields are kept, but show resets
     * them.
     */
    @Override
    public boolean hide() {
        if(!super.hide())
            return false;

        if(handler != null) {
            handler.removeCallbacks(ticker);
        }

        return true;
    }

    /**
     * Reads the first slide's layout width, which can be MATCH_PARENT (-1) rather than pixels.
     * Returns 0 before attachLayout or when the ad has no images.
     */
    @Override
    public int getCardWidth() {
        if (this.imageViews != null &&
                this.imageViews.size() > 0 &&
                this.imageViews.get(0).getLayoutParams() != null) {
            return this.imageViews.get(0).getLayoutParams().width;
        }

        return 0;
    }

    /**
     * Same rule as getCardWidth. The value can be -1 when no height was derived from IMAGE1.
     */
    @Override
    public int getCardHeight() {
        if (this.imageViews != null &&
                this.imageViews.size() > 0 &&
                this.imageViews.get(0).getLayoutParams() != null) {
            return this.imageViews.get(0).getLayoutParams().height;
        }

        return 0;
    }

    /**
     * Lets a host build this card through the CardFactory interface.
     */
    public static class SlideshowCardFactory implements CardFactory {
        @Override
        public AdCard create(Context context, AdFormat adFormat, Ad ad, CardFactory.CardListener listener) {
            return new NativeSlideshowCard(context, adFormat, ad, listener);
        }
    }
}
