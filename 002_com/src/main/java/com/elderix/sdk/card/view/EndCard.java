/*
 * Builds a video card that slides an end-card image up from the bottom once playback reaches a set
 * time, and slides it back down after a play that has pendingShow set. The constructor fixes that
 * time from the PRESENTATION_TIME1 param or, without it, from three seconds before the video's
 * duration. attachTo adds the hidden image and installs a tick listener that animates the image in
 * once. play, reset and that listener share endCardShown, the image's visibility and the
 * slideOutRunnable posted on handler.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elderix.anim.Animation2;
import com.elderix.anim.ViewAlphaUtils;
import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.util.ImageLoader;

public class EndCard extends VideoCard {
    
    public static class Factory implements OverlayFactory {
        
        @Override
        public AdView create(Activity activity, AdType adType,
                Ad config, OverlayListener clickHandler) {
            
            return new EndCard(activity, adType, config, clickHandler);
        }
    }
    
    protected AudioToggleButton endCard = null;
    /**
     * Playback time in milliseconds at which the end card appears, compared with the millis each
     * tick receives.
     */
    private int showAtMillis = 0;
    /**
     * Set once the slide-in starts so that later ticks do not restart it; reset clears it.
     */
    private boolean endCardShown = false;
    
    public EndCard(Activity activity, AdType adType, Ad adConfig,
            OverlayFactory.OverlayListener clickHandler) {
        
        super(activity, adType, adConfig, clickHandler);
        
        // Example: a 15000 ms video with no PRESENTATION_TIME1 gives 12000, and a param of 4200.9
        // is floored to 4200. A video shorter than 3000 ms gives a negative value, which any
        // non-negative millis already meets.
        if (!adProfile.hasParam(ParamType.PRESENTATION_TIME1)) {
            
            showAtMillis = ((VideoAsset)adProfile.getAsset(
                    AssetSlot.VIDEO)).getDuration()
                    - 3000;
            
        } else {
            
            showAtMillis = (int)Math.floor(adProfile.getParam(
                    ParamType.PRESENTATION_TIME1));
        }
    }
    
    // height of the end card image scaled to the ad width
    private int endCardHeight() {
        
        int width = getAdWidth();
        ImageAsset asset = (ImageAsset) 
                adProfile.getAsset(AssetSlot.ENDCARD1);
        // The float division keeps the ratio. An asset 1280 wide and 720 high at an ad width of
        // 640 gives 720 * 0.5 = 360, where integer division would give 640 / 1280 = 0.
        return (int)(asset.getHeight() * (width / (float)asset.getWidth()));
    }
    
    private AudioToggleButton createEndCard() {
        
        int width = getAdWidth();
        int height = endCardHeight();
        
        RelativeLayout.LayoutParams params= 
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = params.rightMargin = getSideMargin();
        
        AudioToggleButton view = createImageView(width, height,params);
        loadImage(AssetSlot.ENDCARD1, view);
        
        return view;
    }
    
    /**
     * Unlike the other cards, this one takes the fixed ad width and height rather than filling the
     * parent, with the same side margins.
     */
    @Override
    protected RelativeLayout.LayoutParams createDefaultLayoutParams() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getAdWidth(), getAdHeight());
        
        params.leftMargin = params.rightMargin = getSideMargin();
        return params;
    }
    
    @Override
    public void attachTo(RelativeLayout parent) {
        
        super.attachTo(parent);
        
        endCard = createEndCard();
        endCard.setOnClickListener(clickListener);
        // Starts hidden and becomes visible only from the tick listener or from play.
        endCard.setVisibility(View.GONE);
        
        ImageLoader.addViews(
                parent,
                new View[] {
                contentView,
                skipButton,
                muteButton,
                countdownView,
                endCard
                });
        
        addCountdown(parent);
        
        tickListener = new TickListener() {
            
            @Override
            public void tick(int millis) {
                
                // Nothing happens while this instance is not reported visible. The card then
                // appears on a later visible tick whose millis is still at or past showAtMillis.
                if (visibilityChecker != null && 
                        visibilityChecker.isVisible(instanceId)) {
                    
                    if(millis >= showAtMillis && endCardShown == false) {
                        
                        final int height = endCardHeight();
                        
                        // The image is hidden while it is moved down by its own height, then made
                        // visible and moved up by the same amount over 1000 ms. With a height of
                        // 360 it goes from translationY 360 to 0, and a cancelled animation snaps
                        // it to 0.
                        endCard.setVisibility(View.GONE);
                        ViewAlphaUtils.setTranslationY(endCard, height);
                        
                        endCard.setVisibility(View.VISIBLE);
                        ViewAnimator.animate(endCard).
                        translationYBy(-height).setDuration(1000).
                        setListener(new Animation2.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation2 animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation2 animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation2 animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animation2 animation) {

                                ViewAlphaUtils.setTranslationY(endCard, 0);
                            }
                        });
                        
                        endCardShown = true;
                    }
                }
            }

            @Override
            public void pause() {}
            @Override
            public void reset() {}
            @Override
            public void finish() {}
        };
        
        finishLayout();
    }
    
    @Override
    protected void reset() {
        super.reset();
        
        resetViews();
        endCard.setVisibility(View.GONE);
        endCardShown = false;
    }
    
    @Override
    protected void play() {
        super.play();
        
        pauseViews();
        // Any slide-out still pending from an earlier play is removed first, so at most one is
        // queued.
        handler.removeCallbacks(slideOutRunnable);
        
        if (pendingShow) {
            
            // pendingShow is consumed here, so only this play shows the card; it stays up for 2000
            // ms before slideOutRunnable moves it off.
            pendingShow = false;
            endCard.setVisibility(View.VISIBLE);
            handler.postDelayed(slideOutRunnable, 2000);
            
        } else {
            
            hideViews();
            endCard.setVisibility(View.GONE);
        }
    }
    
    private Runnable slideOutRunnable = new Runnable() {
        
        @Override
        public void run() {
            
            final int height = endCardHeight();
            
            // translationY sets an absolute offset, unlike translationYBy in the slide-in, so the
            // card ends one image height down whatever its start. hideCard runs when the 500 ms
            // animation ends, and a cancel jumps straight to that end offset.
            ViewAnimator.animate(endCard).
            translationY(height).setDuration(500).
			setListener(new Animation2.AnimationListener() {

                @Override
                public void onAnimationStart(Animation2 animation) {
                    
                }

                @Override
                public void onAnimationRepeat(Animation2 animation) {
                    
                }

                @Override
                public void onAnimationEnd(Animation2 animation) {
                    
                    hideCard();
                }

                @Override
                public void onAnimationCancel(Animation2 animation) {
                    
                    ViewAlphaUtils.setTranslationY(endCard, height);
                }
            });
        }
    };
}
