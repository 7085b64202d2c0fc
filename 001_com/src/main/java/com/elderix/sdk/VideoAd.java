package com.elderix.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.AdManager;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.ad.card.AdCard;
import com.elderix.sdk.ad.card.CardFactory;
import com.elderix.sdk.ad.card.NativeViewFactories;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.InternalAdListener;

import java.lang.reflect.Method;

/**
 * {@code VideoAd} hosts a video ad card in a {@link View} of your own.
 * <p>
 * Call {@link #loadAd(long)} to load the ad, {@link #stop()} when the view is removed and
 * {@link #release()} when the instance is no longer needed.
 * <pre>{@code
 * VideoAd videoAd = new VideoAd(yourActivity.this, yourPlacementId);
 * videoAd.setLoopEnabled(true);
 * videoAd.setAdListener(yourAdListener);
 * videoAd.loadAd(3000L);
 * ...
 * videoAd.stop();
 * videoAd.release();
 * videoAd = null;
 * }</pre>
 */
public class VideoAd extends BaseAdTracker {

    private Context context = null;
    private AdCard player = null;
    private InternalAdListener listener = null;

    private boolean loopEnabled = false;
    private boolean played = false;
    private boolean hasVideoCallbacks = false;
    private int width = -1;
    private Handler handler = null;

    /**
     * Constructor of VideoAd.
     *
     * @param context the context, usually an activity.
     * @param placementId the placement id.
     */
    public VideoAd(Context context, String placementId) {
        super();

        this.context = context;
        this.deviceId = DeviceInfo2.getInstance(this.context).getDeviceId();
        this.tracker = AdManager2.getInstance(this.context);
        this.placementId = placementId;
        this.adType = 1;

        // The handler is bound to the main looper, so card preparation and listener calls from an
        // asynchronous load run on the UI thread.
        this.tracker.registerPlacement(this.placementId);
        this.handler = new Handler(this.context.getMainLooper());
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public View getView() {
        return (this.player != null) ? this.player.getView() : null;
    }

    /**
     * Builds the card for the current adModel, which must already be set. Any failure, including a
     * card view that is not a RelativeLayout, is logged and reported as false.
     */
    private boolean preparePlayer() {
        try {
            // Children of the previous card's view are removed before the new card replaces it.
            if (this.player != null) {
                if (this.player.getView() != null) {
                    ((RelativeLayout)this.player.getView()).removeAllViews();
                }
            }

            // Each callback below catches its own exceptions, so a throwing listener or tracker
            // does not propagate back into the card.
            this.player = NativeViewFactories.getFactory(this.adModel.getCreativeType()).create(
                this.context, AdFormat.STREAM, this.adModel,
                new CardFactory.CardListener() {

                    @Override
                    public void onShown() {
                        try {
                            // Tracking is sent before the listener is told.
                            VideoAd.this.trackImpression();

                            if (VideoAd.this.listener != null) {
                                VideoAd.this.listener.onAdImpression();
                            }
                        } catch (Exception e) {
                            Logger.logThrowable(e);
                        }
                    }

                    @Override
                    public void onHidden() {
                        try {
                            VideoAd.this.onAdEvent();

                            if (VideoAd.this.listener != null) {
                                if (CreativeType.isVideo(VideoAd.this.adModel.getCreativeType())) {
                                    VideoAd.this.listener.onAdMute();
                                }
                            }
                        } catch (Exception e) { }
                    }

                    @Override
                    public void onClicked() {
                        try {
                            VideoAd.this.trackClick();

                            if (VideoAd.this.listener != null) {
                                VideoAd.this.listener.onAdClicked();
                            }
                        } catch (Exception e) { }
                    }

                    @Override
                    public void onMuted() {
                        try {
                            VideoAd.this.trackMute();

                            if (VideoAd.this.listener != null) {
                                VideoAd.this.listener.onAdMute();
                            }
                        } catch (Exception e) { }
                    }

                    @Override
                    public void onUnmuted() {
                        try {
                            VideoAd.this.trackUnmute();

                            if (VideoAd.this.listener != null) {
                                VideoAd.this.listener.onAdUnmute();
                            }
                        } catch (Exception e) { }
                    }

                    @Override
                    public void onImpressionStart() { }

                    @Override
                    public void onImpressionEnd() { }

                    @Override
                    public void onQuartileStart() {
                        try {
                            VideoAd.this.trackStart();
                        } catch (Exception e) { }
                    }

                    @Override
                    public void onFirstQuartile() {
                        try {
                            VideoAd.this.trackFirstQuartile();
                        } catch (Exception e) { }
                    }

                    @Override
                    public void onMidpoint() {
                        try {
                            VideoAd.this.trackMidpoint();
                        } catch (Exception e) { }
                    }

                    @Override
                    public void onThirdQuartile() {
                        try {
                            VideoAd.this.trackThirdQuartile();
                        } catch (Exception e) { }
                    }

                    @Override
                    public void onComplete() {
                        try {
                            VideoAd.this.trackComplete();
                        } catch (Exception e) { }
                    }

                    @Override
                    public void onVideoStart() {
                        // Video callbacks are dropped unless detectVideoCallbacks found
                        // onVideoStart on the listener.
                        if (VideoAd.this.hasVideoCallbacks) {
                            try {
                                if (VideoAd.this.listener != null) {
                                    VideoAd.this.listener.onVideoStart();
                                }
                            } catch (Exception e) { }
                        }
                    }

                    @Override
                    public void onVideoEnd() {
                        if (VideoAd.this.hasVideoCallbacks) {
                            try {
                                if (VideoAd.this.listener != null) {
                                    VideoAd.this.listener.onVideoEnd();
                                }
                            } catch (Exception e) { }
                        }
                    }

                    @Override

                    public void onVideoProgress(int playedDuration, int totalDuration) {
                        if (VideoAd.this.hasVideoCallbacks) {
                            try {
                                if (VideoAd.this.listener != null) {
                                    VideoAd.this.listener.onVideoProgress(playedDuration, totalDuration);
                                }
                            } catch (Exception e) { }
                        }
                    }
                }
            );

            this.player.setTrackingUrl(this.placementId);
            this.player.setClickUrl(this.requestId);
            this.player.setPosition(this.adType);

            // The index listener is installed only if looping was enabled before the card was
            // built; enabling it later affects only the next card.
            if (this.loopEnabled) {
                this.player.setIndexListener(new AdCard.IndexListener() {
                    @Override
                    public void onIndexChanged(final int index) {
                        if (index == 0) {
                            // played is only ever set to true in this class, so only the first
                            // return to index 0 calls play.
                            if (!VideoAd.this.played) {
                                VideoAd.this.play();
                            }
                        }
                    }
                });
            }

            this.player.markSized(this.width);

            // Bounds become the card's size at the origin, and only when the card has a view.
            if (this.getView() != null) {
                this.setBounds(new Rect(0, 0, this.player.getCardWidth(), this.player.getCardHeight()));
            }

            return true;
        } catch (Exception e) {
            Logger.logThrowable(e);

            return false;
        }
    }

    /**
     * Load the ad content using the placement id given during instantiation; the result is
     * reported to the {@link InternalAdListener}.
     *
     * @param timeout milliseconds to wait for an ad response; 0 loads synchronously.
     */
    public void loadAd(long timeout) {
        // All failures in loading, including listener exceptions, are swallowed without logging.
        try {
            // A placement with no fill is reported at once, tracked with code 3, and no request id
            // is created.
            if (this.tracker.isFrequencyCapped(this.placementId)) {
                if (this.listener != null) {
                    this.listener.onError(AdError.NO_FILL_ERROR);
                }

                this.trackEvent(3);

                return;
            }

            // Each load gets a fresh request id, used for tracking and handed to the card.
            this.requestId = tracker.nextRequestId();

            // Any nonzero timeout, negative included, takes the asynchronous path; 0 reads a
            // campaign synchronously.
            if (timeout != 0) {
                this.tracker.getAdManager().requestAdAsync(placementId, adType, new AdManager.AdCallback() {
                    @Override
                    public void onCampaignReady(Ad adModel) {
                        // Code 1 is tracked for a ready campaign before the model is stored.
                        VideoAd.this.trackEvent(1);
                        VideoAd.this.adModel = adModel;
                        // Without a listener the model is kept but no card is prepared.
                        if (VideoAd.this.listener != null && handler != null) {
                            // A null context means release() was called, so the ad is dropped and
                            // INTERNAL_ERROR reported.
                            if (VideoAd.this.context != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A listener removed meanwhile leaves the model for the
                                        // next one, which prepares the card.
                                        if (VideoAd.this.listener == null) { return; }

                                        if (preparePlayer()) {
                                            VideoAd.this.listener.onAdLoaded();
                                        } else {
                                            VideoAd.this.listener.onError(AdError.INTERNAL_ERROR);
                                        }
                                    }
                                });
                            } else {
                                VideoAd.this.adModel = null;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (VideoAd.this.listener == null) { return; }

                                        VideoAd.this.listener.onError(AdError.INTERNAL_ERROR);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(int error) {
                        // The raw error code goes to tracking, but the listener always receives
                        // NO_FILL_ERROR.
                        VideoAd.this.trackEvent(error);
                        VideoAd.this.adModel = null;
                        if (VideoAd.this.listener != null && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (VideoAd.this.listener == null) { return; }

                                    VideoAd.this.listener.onError(AdError.NO_FILL_ERROR);
                                }
                            });
                        }
                    }
                }, null, timeout);
            } else {
                this.adModel = this.tracker.getAdManager().fetchCampaign(this.placementId, this.placementId, this.adType, null, null);
                // Without a listener the campaign is kept but no card is prepared.
                if (this.listener == null) { return; }

                if (this.context != null) {
                    if (this.adModel == null || !this.preparePlayer()) {
                        this.listener.onError(AdError.NO_FILL_ERROR);
                    } else {
                        this.listener.onAdLoaded();
                    }
                } else {
                    this.adModel = null;
                    this.listener.onError(AdError.INTERNAL_ERROR);
                }
            }

        } catch (Exception e) { }
    }

    /**
     * To receive {@link InternalAdListener} callbacks after ad requests are called.
     *
     * @param listener callback which would be fired during the video ad lifecycle
     *                 <p>
     *                 Following events might be triggered:
     *                 <ul>
     *                 <li> {@link InternalAdListener#onAdLoaded} is fired when the ad is loaded, or at
     *                 once if it was already loaded.
     *                 <li> {@link InternalAdListener#onError} when there's an error with the ad request.
     *                 </ul>
     */
    public void setAdListener(InternalAdListener listener) {
        try {
            this.listener = listener;

            // Detection runs before onAdLoaded, so the flag is already set if the listener starts
            // playback from that callback.
            this.detectVideoCallbacks();

            // A listener set after an ad was stored is told at once, once the card exists; an ad
            // stored without a card gets it prepared here.
            if (this.adModel != null) {
                if (this.listener != null) {
                    if (this.player != null || this.preparePlayer()) {
                        this.listener.onAdLoaded();
                    } else {
                        this.listener.onError(AdError.INTERNAL_ERROR);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Sets the loop flag; when enabled, play runs once the card's index returns to 0.
     */
    public void setLoopEnabled(boolean enabled) {
        this.loopEnabled = enabled;
    }

    /**
     * Plays the ad: shows the card and starts its impression (DisplayAd.play).
     */
    public void play() {
        if (this.player != null) {
            this.played = true;
            this.player.show();
            this.player.onImpression();
        }
    }

    /**
     * Hides the card and ends its impression.
     */
    public void stop() {
        if (this.player != null) {
            this.player.hide();
            this.player.onImpressionEnd();
        }
    }

    /**
     * Mutes the card: the card's onStart turns its sound off when it is on
     * (isReady false) (DisplayAd.mute).
     */
    public void mute() {
        if (this.player != null && !this.player.isReady()) {
            this.player.onStart();
        }
    }

    /**
     * Unmutes the card: the card's onStop turns its sound on when it is off
     * (DisplayAd.unmute).
     */
    public void unmute() {
        if (this.player != null && this.player.isReady()) {
            this.player.onStop();
        }
    }

    /**
     * Whether the card's sound is off (its isReady), or {@code true} when no card
     * is loaded (DisplayAd.isMute).
     */
    public boolean isMuted() {
        return (this.player != null) ? this.player.isReady() : true;
    }

    /**
     * To release a hosted video to free the resources it holds.
     */
    public void release() {
        // Release errors are swallowed, so the context is still cleared.
        try {
            if (this.player != null) {
                this.player.hide();

                if (this.player.getView() != null) {
                    ((RelativeLayout)this.player.getView()).removeAllViews();
                }

                this.player.release();
            }
        } catch (Exception e) {
        }

        // A null context marks this instance released; later loads report INTERNAL_ERROR instead
        // of preparing a card.
        this.context = null;
    }

    public boolean hasVideoContent() {
        return this.isVideoAd();
    }

    public int getAdId() {
        return this.getLoadedAdId();
    }

    public String getEngageUrl() {
        return this.getClickUrl();
    }

    // Video callbacks are only forwarded when the listener declares onVideoStart
    private void detectVideoCallbacks() {
        // hasVideoCallbacks is only ever set, never cleared, so it stays on after switching
        // listeners. getMethods also lists inherited public methods.
        if (this.listener != null) {
            Method[] methods = this.listener.getClass().getMethods();
            for (Method method : methods) {
                String methodName = method.getName();
                if (methodName.equals("onVideoStart")) {
                    this.hasVideoCallbacks = true;
                    break;
                }
            }
        }
    }

    public void setBounds(final Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return this.bounds;
    }
}
