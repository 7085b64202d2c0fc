/*
 * Builds a video ad overlay that adds an engage button, wired to the shared click listener, on top
 * of the base video layout. layoutOverlay runs the base layout first and then creates the engage
 * and skip buttons. It adds background, engage button, title and icon, then the countdown and
 * overlay views, then video, marquee, brand and skip views. The engage button is placed either
 * over a rectangle from the ad's engage params or at a fixed bottom-right size, and onShown and
 * onHidden switch its visibility.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.model.param.EngageInfo;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.card.view.OverlayFactory.OverlayListener;
import com.elderix.sdk.util.ImageLoader;

public class EngageOverlay extends VideoOverlay {
    /**
     * Each create call builds a fresh EngageOverlay from the given arguments, so no overlay state
     * is shared between ads.
     */
    public static class Factory implements OverlayFactory {
        @Override
        public AdView create(Activity activity, AdType adType, Ad adConfig, OverlayListener overlayListener) {
            return new EngageOverlay(activity, adType, adConfig, overlayListener);
        }
    };

    private ImageButton engageButton = null;
    /**
     * Set only when the engage params carry ENGAGE_AREA; stays null when the bottom-right fallback
     * button is used.
     */
    private EngageInfo engageArea = null;
    
    public EngageOverlay(Activity activity, AdType adType, Ad adConfig, OverlayListener overlayListener) {
        super(activity, adType, adConfig, overlayListener);
    }
    
    @Override
    protected LayoutParams createDefaultLayoutParams() {
        // Fills the whole content size, unlike VideoOverlay, which returns no default params.
        return new LayoutParams(getContentWidth(), getContentHeight());
    }
    
    @Override
    protected boolean isNativeLayout() {
        return true;
    }

    @Override
    public void layoutOverlay(RelativeLayout overlayLayout) {
        super.layoutOverlay(overlayLayout);
        
        engageButton = createEngageButton();
        if (engageButton != null) {
            engageButton.setOnClickListener(clickListener);
        }
        // Null for AdType.VIEW, because createSkipButton builds no button for that type.
        skipButton = createSkipButton();

        ImageLoader.addViews(overlayLayout, new View[]{backgroundView, engageButton, titleView, iconView});
        addCountdown(overlayLayout);
        addOverlayViews();
        ImageLoader.addViews(overlayLayout, new View[]{videoView, marqueeView, brandView, skipButton});
    }
    
    private ImageButton createEngageButton() {
        ImageButton btn = null;

        if (adConfig.getEngageParams().has(ParamType.ENGAGE_AREA)) {
            engageArea = adConfig.getEngageParams().getEngageArea();

            // Engage area coordinates refer to a 1280x720 frame; scale them to the content size.
            float ratioW = getContentWidth() / 1280.0F;
            float ratioH = getContentHeight() / 720.0F;

            // Example: with 1920x1080 content both ratios are 1.5, so an area at left 100, top 40,
            // size 201x60 becomes margins 150 and 60 and size 301x90, the int cast dropping the .5
            // from 301.5.
            LayoutParams params = new LayoutParams((int) (engageArea.getWidth() * ratioW), (int) (engageArea.getHeight() * ratioH));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = (int) (engageArea.getLeft() * ratioW);
            params.topMargin = (int) (engageArea.getTop() * ratioH);

            btn = new ImageButton(activity);
            btn.setLayoutParams(params);

            // With no background and no asset slot registered, this button is a bare touch region
            // over the given rectangle.
            btn.setBackgroundDrawable(null);
        } else {
            LayoutParams params = new LayoutParams(sizeProvider.getSize(AdSizeKey.G_ENGAGE_WIDTH),
                    sizeProvider.getSize(AdSizeKey.G_ENGAGE_HEIGHT));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btn = new ImageButton(activity);
            btn.setScaleType(ImageView.ScaleType.FIT_XY);
            btn.setLayoutParams(params);
            // Only this fallback button is registered under the ACTION_BUTTON slot.
            registerComponent(AssetSlot.ACTION_BUTTON, btn);
        }

        return btn;
    }

    @Override
    protected void onShown() {
        super.onShown();
        
        // The engage button is made visible after the base views, and onHidden sets it to GONE so
        // it cannot be tapped while hidden.
        showAllViews();
        
        if (engageButton != null) {
            engageButton.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onHidden() {
        super.onHidden();
        if (engageButton != null) {
            engageButton.setVisibility(View.GONE);
        }
    }
}
