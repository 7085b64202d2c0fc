/*
 * Provides an alternative video overlay base with the same skip button and centered replay params
 * as VideoOverlay, but with a top-right countdown and a separate, horizontally centered replay
 * button. Mute clicks call toggleMute, which applies an optional muteGuard check, flips the muted
 * flag, notifies the listener, updates the mute display and refreshes the video view. The
 * countdown's right inset adds a side margin that depends on the ad type. The replay button starts
 * hidden and uses the replay listener.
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
 * Variant that takes its countdown, replay and side margin sizes from the splash (SP_*) and
 * multi-offer keys instead of the landscape content keys.
 */
public class VideoOverlayAlt extends OverlayBase {
    protected ImageButton replayButton = null;
    
    public VideoOverlayAlt(Activity activity, AdType adType, Ad adConfig, OverlayListener overlayListener) {
        super(activity, adType, adConfig, overlayListener);
    }

    @Override
    protected LayoutParams createDefaultLayoutParams() {
        // Returns no default params, as VideoOverlay does.
        return null;
    }

    protected ImageButton createSkipButton() {
        // VIEW placements get no skip button, so callers receive null.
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
                    // Back handling in the activity performs the skip.
                    activity.onBackPressed();
                }
            }
        });
        skipButton.setBackgroundDrawable(deviceInfo.getDrawable("btn_skip_nm.png"));
        skipButton.setOnTouchListener(ImageLoader.createTouchListener(deviceInfo.getDrawable("btn_skip_at.png"), deviceInfo.getDrawable("btn_skip_nm.png")));
        
        return skipButton;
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
                // Delegates to toggleMute, which is protected, so the same toggle can run without
                // a click.
                toggleMute();
            }
        };
    }

    protected void addCountdown(ViewGroup videoLayout) {
        // Only with countdownEnabled; after adding the view straight to the layout, it also runs
        // addOverlayViews.
        if (countdownEnabled) {
            countdownView = createCountdownView();
            videoLayout.addView(countdownView);
            addOverlayViews();
        }
    }

    protected CountdownTextView createCountdownView() {
        if (!countdownEnabled) {
            return null;
        }
        
        // The height uses the SP_V_COUNTDOWN_TX_SZ key, the same value that is passed as the text
        // size below.
        LayoutParams countdownLp = new LayoutParams(sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_TX_W), sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_TX_SZ));
        countdownLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        countdownLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        countdownLp.topMargin = sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_T_MG);
        // Example: with SP_V_COUNTDOWN_R_MG at 10, a SPLASH ad gets a right margin of 10, while
        // another ad type with MO_BD_SIDE_MG at 24 gets 34.
        countdownLp.rightMargin = sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_R_MG) + getSideMargin();
        countdownLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        // Assumes the VIDEO component is a VideoAsset, otherwise ClassCastException. The
        // countdown starts from its duration.
        CountdownTextView countdownView = new CountdownTextView(activity, ((VideoAsset) adConfig.getAsset(AssetSlot.VIDEO)).getDuration(), sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_TX_SZ));
        countdownView.setLayoutParams(countdownLp);
        
        return countdownView;
    }
    
    // Splash and view placements get no side margin.
    protected int getSideMargin() {
        switch (adType) {
        case SPLASH:
        case VIEW:
            return 0;
        default:
            return sizeProvider.getSize(AdSizeKey.MO_BD_SIDE_MG);
        }
    }
    
    protected void toggleMute() {
        // When muteGuard is present and refuses this instanceId, the whole toggle is skipped,
        // leaving the flag, listener and display untouched.
        if (muteGuard == null || muteGuard.canMute(instanceId)) {
            muted = !muted;
            // The listener is told first, then the mute display changes; videoView is refreshed
            // after both, once the flag already holds its new value.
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

    @Override
    protected OnClickListener createReplayListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike VideoOverlay's replay listener, this one does not call showUnmuted, so
                // the mute display keeps its current state; restartPlayback runs after the
                // listener and the video view are notified.
                if (listener != null) {
                    listener.onReplay();
                }
                if (videoView != null) {
                    videoView.onReplayed();
                }
                
                restartPlayback();
            }
        };
    }

    protected ImageButton createReplayButton() {
        // Square button, SP_REPLAY_SZ on both sides, placed SP_REPLAY_MG_T from the top and
        // centered horizontally; createReplayLayoutParams gives a different, parent-centered size.
        LayoutParams replayButtonLp = new LayoutParams(sizeProvider.getSize(AdSizeKey.SP_REPLAY_SZ), sizeProvider.getSize(AdSizeKey.SP_REPLAY_SZ));
        replayButtonLp.topMargin = sizeProvider.getSize(AdSizeKey.SP_REPLAY_MG_T);
        replayButtonLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        ImageButton replayButton = new ImageButton(activity);
        replayButton.setScaleType(ScaleType.FIT_XY);
        replayButton.setLayoutParams(replayButtonLp);
        // Starts GONE, so it stays hidden until other code makes it visible; its clicks go to a
        // new listener from createReplayListener.
        replayButton.setVisibility(View.GONE);
        replayButton.setOnClickListener(createReplayListener());
        
        replayButton.setBackgroundDrawable(deviceInfo.getDrawable("btn_play_nm.png"));
        replayButton.setOnTouchListener(ImageLoader.createTouchListener(deviceInfo.getDrawable("btn_play_at.png"), deviceInfo.getDrawable("btn_play_nm.png")));
        
        return replayButton;
    }
}
