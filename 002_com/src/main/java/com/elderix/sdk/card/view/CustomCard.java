/*
 * Builds a video card whose bottom strip shows the ad's CUSTOMCARD image over a plain white view
 * of the same height and margins. attachTo runs the superclass layout and creates the white
 * spacer. It then creates the image view when that asset exists and passes both, with the
 * inherited views, to ImageLoader.addViews. Heights are looked up in sizeProvider by adType, and
 * reset and play only add the shared view helpers to the superclass behaviour.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.util.ImageLoader;

public class CustomCard extends VideoCard {

    public static class Factory implements OverlayFactory {

        @Override
        public AdView create(Activity activity, AdType adType,
                Ad config, OverlayListener clickHandler) {
            
            return new CustomCard(activity, adType, config, clickHandler);
        }
    }
    
    private AudioToggleButton customCard = null;
    private View spacerView = null;
    
    public CustomCard(Activity activity, AdType adType, Ad adConfig,
            OverlayFactory.OverlayListener clickHandler) {
        
        super(activity, adType, adConfig, clickHandler);
    }
    
    @Override
    protected boolean isTouchable() {
        
        return true;
    }
    
    /**
     * Returns the BODY_HEIGHT key for MULTIOFFER, SPLASH or VIEW, and 0 for any other ad type.
     */
    @Override
    protected int getAdHeight() {
        
        int height = 0;
        
        switch (adType) {
            case MULTIOFFER:
                height = sizeProvider.getSize(
                        AdSizeKey.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT);
                break;
            case SPLASH:
                height = sizeProvider.getSize(
                        AdSizeKey.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT);
                break;
            case VIEW:
                height = sizeProvider.getSize(
                        AdSizeKey.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT);
                break;
        }
        
        return height;
    }
    
    /**
     * Same per-type lookup for the strip height; any other type yields 0, which gives both the
     * spacer and the image a zero height.
     */
    private int cardHeight() {
        
        int height = 0;
        
        switch (adType) {
            case MULTIOFFER:
                height = sizeProvider.getSize(
                        AdSizeKey.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
                break;
            case SPLASH:
                height = sizeProvider.getSize(
                        AdSizeKey.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
                break;
            case VIEW:
                height = sizeProvider.getSize(
                        AdSizeKey.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT);
                break;
        }
        
        return height;
    }
    
    @Override
    protected RelativeLayout.LayoutParams createDefaultLayoutParams() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        
        params.leftMargin = params.rightMargin = getSideMargin();
        return params;
    }
    
    /**
     * The width from getAdWidth goes to createImageView. The layout params ask for the parent
     * width minus the side margins, pinned to the bottom, and a click on the image goes to
     * clickListener.
     */
    private AudioToggleButton createCustomCard() {
        
        int width = getAdWidth();
        int height = cardHeight();
        
        AudioToggleButton view = null;
        
        // Without a CUSTOMCARD component this returns null, and that null is passed to addViews
        // as is.
        if(adProfile.hasAsset(AssetSlot.CUSTOMCARD)) {
            
            RelativeLayout.LayoutParams params= 
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.leftMargin = params.rightMargin = getSideMargin();
            
            view = createImageView(width, height,params);
            view.setOnClickListener(clickListener);
            loadImage(AssetSlot.CUSTOMCARD, view);
        }
        
        return view;
    }
    
    @Override
    public void attachTo(RelativeLayout parent) {
        
        super.attachTo(parent);
        
        // The spacer copies the image's height, bottom alignment and margins, so the strip is
        // white even when no CUSTOMCARD image is created.
        RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cardHeight());
        spacerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        spacerParams.leftMargin = spacerParams.rightMargin = getSideMargin();
        
        spacerView = new View(activity);
        spacerView.setBackgroundColor(Color.WHITE);
        spacerView.setLayoutParams(spacerParams);
        
        // Created after the spacer so it comes after it in the addViews list.
        customCard = createCustomCard();
        
        ImageLoader.addViews(
                parent,
                new View[] {
                contentView,
                spacerView,
                customCard,
                skipButton,
                muteButton,
                countdownView
                });
        
        addCountdown(parent);
        
        finishLayout();
    }
    
    @Override
    protected void reset() {
        // The superclass reset runs before the shared view reset.
        super.reset();
        
        resetViews();
    }
    
    @Override
    protected void play() {
        // The superclass play runs before the shared views are paused.
        super.play();
        
        pauseViews();
    }
}
