/*
 * Builds a video ad overlay with an install button at the bottom-right of the content, wired to
 * the shared click listener. layoutOverlay runs the base layout and then creates the install and
 * skip buttons. It adds background, install button, title and icon, then the countdown and overlay
 * views, then video, marquee, brand and skip views.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.card.view.OverlayFactory.OverlayListener;
import com.elderix.sdk.util.ImageLoader;

public class InstallOverlay extends VideoOverlay {
    /**
     * Each create call returns a new InstallOverlay with the arguments passed through unchanged.
     */
    public static class Factory implements OverlayFactory {
        @Override
        public AdView create(Activity activity, AdType adType, Ad adConfig, OverlayListener overlayListener) {
            return new InstallOverlay(activity, adType, adConfig, overlayListener);
        }
    };
    
    public InstallOverlay(Activity activity, AdType adType, Ad adConfig, OverlayListener overlayListener) {
        super(activity, adType, adConfig, overlayListener);
    }
    
    @Override
    protected LayoutParams createDefaultLayoutParams() {
        return new LayoutParams(getContentWidth(), getContentHeight());
    }
    
    @Override
    protected boolean isNativeLayout() {
        return true;
    }

    @Override
    public void layoutOverlay(RelativeLayout overlayLayout) {
        super.layoutOverlay(overlayLayout);
        
        // Stored in VideoOverlay's protected installButton field; the local variable inside
        // createInstallButton only shares its name.
        installButton = createInstallButton();
        skipButton = createSkipButton();

        ImageLoader.addViews(overlayLayout, new View[]{backgroundView, installButton, titleView, iconView});
        addCountdown(overlayLayout);
        addOverlayViews();
        ImageLoader.addViews(overlayLayout, new View[]{videoView, marqueeView, brandView, skipButton});
    }
    
    @Override
    protected void onShown() {
        super.onShown();
        // Unlike EngageOverlay, this changes no button visibility, and onHidden is not overridden.
        showAllViews();
    }
    
    protected ImageButton createInstallButton() {
        ImageButton installButton = new ImageButton(activity);

        // Size and both margins come from the APP_VIDEO_INSTALL keys; the single margin key insets
        // the button by the same amount from the bottom and right edges.
        LayoutParams params = new LayoutParams(sizeProvider.getSize(AdSizeKey.APP_VIDEO_INSTALL_WIDTH), sizeProvider.getSize(AdSizeKey.APP_VIDEO_INSTALL_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = sizeProvider.getSize(AdSizeKey.APP_VIDEO_INSTALL_MARGIN);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = sizeProvider.getSize(AdSizeKey.APP_VIDEO_INSTALL_MARGIN);

        installButton.setLayoutParams(params);
        installButton.setScaleType(ScaleType.FIT_XY);

        installButton.setBackgroundDrawable(deviceInfo.getDrawable("btn_landscape_video_install_android_nm.png"));
        // The touch listener is built from the _at drawable and the _nm drawable, and the _nm
        // image is also the background set just above.
        installButton.setOnTouchListener(ImageLoader.createTouchListener(
                deviceInfo.getDrawable("btn_landscape_video_install_android_at.png"),
                deviceInfo.getDrawable("btn_landscape_video_install_android_nm.png")));
        installButton.setOnClickListener(clickListener);

        return installButton;
    }
}
