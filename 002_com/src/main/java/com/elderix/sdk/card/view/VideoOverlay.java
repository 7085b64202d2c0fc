/*
 * Provides the shared video overlay pieces that EngageOverlay and InstallOverlay reuse: replay
 * layout, mute and replay click handling, an optional countdown, a skip button, and content
 * sizing. A mute click first passes an optional muteGuard check, then flips the muted flag,
 * notifies the listener, updates the mute display and refreshes the video view. Subclasses build
 * their views in layoutOverlay and call addCountdown and createSkipButton themselves. The
 * countdown exists only when countdownEnabled is set.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.card.view.OverlayFactory.OverlayListener;
import com.elderix.sdk.overlay.text.CountdownTextView;
import com.elderix.sdk.util.ImageLoader;

/**
 * Video overlay sized through the landscape content keys (G_*). It has no default layout params; subclasses
 * that need content-sized params override createDefaultLayoutParams.
 */
public class VideoOverlay extends OverlayBase {
    /**
     * Null until a subclass assigns createSkipButton's result, and it stays null for AdType.VIEW.
     */
    protected ImageButton skipButton = null;
    protected ImageButton installButton = null;
    
    public VideoOverlay(Activity activity, AdType adType, Ad adConfig, OverlayListener overlayListener) {
        super(activity, adType, adConfig, overlayListener);
    }
    
    @Override
    protected LayoutParams createReplayLayoutParams() {
        LayoutParams replayButtonLp = new LayoutParams(sizeProvider.getSize(AdSizeKey.REPLAY_WIDTH), sizeProvider.getSize(AdSizeKey.REPLAY_HEIGHT));
        replayButtonLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return replayButtonLp;
    }
    
    @Override
    protected OnClickListener createMuteListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no muteGuard every click toggles; with one, a click is ignored entirely
                // when canMute refuses this instanceId, so the flag, listener and display stay as
                // they were.
                if (muteGuard == null || muteGuard.canMute(instanceId)) {
                    muted = !muted;
                    // The listener is told before the display changes, and videoView is refreshed
                    // last, after the flag has already flipped.
                    if (muted) {
                        if (listener != null) {
                            listener.onMute();
                        }
                        showMuted();
                    } else {
                        if (listener != null) {
                            listener.onUnmute();
                        }
                        showUnmuted();
                    }
                    if (videoView != null) {
                        videoView.refreshMuteState();
                    }
                }
            }
        };
    }

    protected void addCountdown(ViewGroup videoLayout) {
        if (countdownEnabled) {
            // The view is added straight to the given layout and then addOverlayViews runs;
            // EngageOverlay and InstallOverlay also call addOverlayViews right after this returns.
            countdownView = createCountdownView();
            videoLayout.addView(countdownView);
            addOverlayViews();
        }
    }

    protected CountdownTextView createCountdownView() {
        if (!countdownEnabled) {
            return null;
        }
        // The G_COUNTDOWN_TEXT_SIZE key serves as both the view height and the text size passed
        // below. The margins come from overridable getters, so subclasses can move the countdown.
        LayoutParams countdownLp = new LayoutParams(sizeProvider.getSize(AdSizeKey.G_COUNTDOWN_TEXT_WIDTH), sizeProvider.getSize(AdSizeKey.G_COUNTDOWN_TEXT_SIZE));
        countdownLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        countdownLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        countdownLp.leftMargin = getCountdownSideMargin();
        countdownLp.bottomMargin = getCountdownBottomMargin();
        // Assumes the VIDEO component is a VideoAsset; any other type throws
        // ClassCastException. The countdown starts from that ad's duration.
        CountdownTextView countdownView = new CountdownTextView(activity, ((VideoAsset) adConfig.getAsset(AssetSlot.VIDEO)).getDuration(), sizeProvider.getSize(AdSizeKey.G_COUNTDOWN_TEXT_SIZE));
        countdownView.setLayoutParams(countdownLp);
        return countdownView;
    }

    @Override
    protected OnClickListener createReplayListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onReplay();
                }
                // The display is set back to unmuted before the video view hears of the replay,
                // and restartPlayback runs last, once the listener and the view have been
                // notified.
                showUnmuted();
                if (videoView != null) {
                    videoView.onReplayed();
                }
                
                restartPlayback();
            }
        };
    }

    protected ImageButton createSkipButton() {
        // VIEW placements get no skip button, so callers must allow for a null result.
        if (adType == AdType.VIEW) {
            return null;
        }
        LayoutParams skipButtonLp = new LayoutParams(sizeProvider.getSize(AdSizeKey.G_SKIP_WIDTH), sizeProvider.getSize(AdSizeKey.G_SKIP_HEIGHT));
        skipButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        final ImageButton skipButton = new ImageButton(activity);
        skipButton.setScaleType(ScaleType.FIT_XY);
        skipButton.setLayoutParams(skipButtonLp);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    // Skipping goes through the activity's back handling rather than closing the
                    // overlay directly.
                    activity.onBackPressed();
                }
            }
        });
        skipButton.setBackgroundDrawable(deviceInfo.getDrawable("btn_skip_nm.png"));
        skipButton.setOnTouchListener(ImageLoader.createTouchListener(deviceInfo.getDrawable("btn_skip_at.png"), deviceInfo.getDrawable("btn_skip_nm.png")));
        
        return skipButton;
    }

    @Override
    protected LayoutParams createDefaultLayoutParams() {
        // No default params here; EngageOverlay and InstallOverlay override this to fill the
        // content size.
        return null;
    }
    
    protected int getCountdownSideMargin() {
        // Protected, so subclasses can reposition the countdown without rewriting
        // createCountdownView.
        return sizeProvider.getSize(AdSizeKey.G_COUNTDOWN_SIDE_MARGIN);
    }
    
    protected int getCountdownBottomMargin() {
        return sizeProvider.getSize(AdSizeKey.G_COUNTDOWN_BOTTOM_MARGIN);
    }

    @Override
    protected int getContentWidth() {
        // The content size also scales EngageOverlay's engage area and sizes the subclasses'
        // default params.
        return sizeProvider.getSize(AdSizeKey.CONTENT_WIDTH);
    }

    @Override
    protected int getContentHeight() {
        return sizeProvider.getSize(AdSizeKey.CONTENT_HEIGHT);
    }
}
