/*
 * Base card that plays the ad's video asset on a TextureView through the player object cache2,
 * keyed by cardId. Playback starts through progressUpdater once show() has run and the texture's
 * surface exists, whichever comes second. The prepared callback then starts playbackPoller, which
 * calls onPlaybackStarted once the player's position passes 100. onPlaybackStarted starts
 * timeUpdater and the trackers and hides the cover. Completion, an error after start, hide() and
 * stopVideo() lead to onPlaybackStopped, which cancels the polling and shows the cover. Player
 * callbacks are re-posted to handler, and the controls in adImages receive start, pause, release
 * and position calls.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.VideoPlayer;
import com.elderix.sdk.media.VideoProgressTracker;
import com.elderix.sdk.media.VideoQuartileTracker;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.ad.view.audio.AudioEqualizerView;
import com.elderix.sdk.overlay.text.CountdownTextView;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;

import java.util.ArrayList;

public abstract class VideoCard extends BorderedCard {
    protected CardControl controller = null;
    protected CountdownTextView endCountdownView = null;
    protected AudioToggleButton wifiTagView = null;
    /**
     * Prefetch hint read once in the constructor; when it is non-empty no countdown is created and
     * addWifiTag shows the tag instead.
     */
    protected String configKey = null;

    /**
     * Created in onLayoutCreated, so they are null before it runs; the playback paths null-check
     * them.
     */
    protected VideoQuartileTracker quartileTracker = null;
    protected VideoProgressTracker progressTracker = null;

    /**
     * Set true once the texture's Surface exists; show() defers playback until then.
     */
    protected boolean surfaceReady = false;
    // true while the sound is off
    protected boolean muted = true;
    protected boolean playing = false;
    /**
     * True from onPlaybackStarted until onPlaybackStopped; onPlaybackError schedules a stop only
     * while it is set.
     */
    protected boolean videoStarted = false;
    /**
     * True between a successful show() and hide(); the prepared callback and playbackPoller
     * schedule nothing while it is false.
     */
    protected boolean videoShown = false;

    /**
     * Given id 100, which the cover's ALIGN_TOP rule refers to.
     */
    protected RelativeLayout videoContainer = null;

    protected boolean hasConfigKey() {

        return !StringUtils.isEmpty(configKey);
    }

    public VideoCard(Context context, AdFormat format, Ad ad, CardFactory.CardListener listener) {
        super(context, format, ad, listener);
        // The list must exist before onLayoutCreated, which fills it through addControllers.
        this.adImages = new ArrayList<CardControl>();
        this.configKey = AdManager2.getInstance(this.context).getPrefetchHint();
    }

    @Override
    protected void onLayoutCreated(RelativeLayout body) {
        super.onLayoutCreated(body);

        this.body = body;

        videoContainer = createVideoContainer(this.textureView);
        imageView = createCoverView();
        equalizerView = createAudioView();

        // With no config key a countdown is made; addWifiTag later adds either the tag or this
        // countdown, never both.
        if (!hasConfigKey()) {
            endCountdownView = createCountdownView();
        }

        quartileTracker = VideoQuartileTracker.create(ad, listener);
        // The looping flag comes from AdManager2's isRepeatVastTracking setting, read through the
        // application context.
        quartileTracker.setLooping(AdManager2.getInstance(context.getApplicationContext()).isRepeatVastTracking());

        progressTracker = VideoProgressTracker.create(ad, listener);


        // addControllers skips null entries, such as endCountdownView when a config key is set;
        // the array order is the order in which the controls are called.
        addControllers(new CardControl[]{equalizerView, endCountdownView, quartileTracker,progressTracker});
    }

    /**
     * Does nothing until onLayoutCreated has built videoContainer, so it must be called
     * afterwards. The tag takes the countdown's top and right margins and is drawn at 0.8 alpha.
     */
    protected void addWifiTag() {
        if(videoContainer != null) {
            if (!StringUtils.isEmpty(this.configKey)) {

                int tag_w = screenInfo.getSize(AdSizeKey.M_TAG_W);
                int tag_h = screenInfo.getSize(AdSizeKey.MQ_TAG_H);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tag_w, tag_h);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.topMargin = screenInfo.getSize(AdSizeKey.CARD_V_COUNTDOWN_T_MG);
                params.rightMargin = screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
                wifiTagView = createAudioButton(tag_w, tag_h, params);
                wifiTagView.setBackgroundDrawable(resourceLoader.getDrawable("wifi_tag.png"));
                ViewAnimator.setAlpha(wifiTagView, 0.8f);
                videoContainer.addView(wifiTagView);

            } else if(endCountdownView != null){
                videoContainer.addView(endCountdownView);
            }

        }
    }


    @Override
    public boolean show() {
        // A false from the base show() is passed on, and nothing else changes.
        if(!super.show())
            return false;

        videoShown = true;

        // Without a surface the card only records that it is shown; onSurfaceTextureAvailable
        // starts playback later.
        if(!this.surfaceReady)
            return true;

        // Skipped when this card is already playing, so a repeated show() does not restart the
        // video.
        if(!cache2.isPlaying(cardId))
            startPolling();

        return true;
    }

    @Override
    public boolean hide() {
        if(!super.hide())
            return false;

        // onStart() sets muted back to true and stops the equalizer before playback is torn down.
        onStart();
        if(handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler.removeCallbacks(playbackPoller);
        }

        // stopVideo also runs onPlaybackStopped, which removes timeUpdater; if the card was never
        // shown, nothing is stopped.
        if(videoShown)
            stopVideo();

        videoShown = false;

        return true;
    }

    /**
     * Starts playback from position. Any play already running for cardId is stopped first. Volume
     * is 0 while muted is true (sound off), otherwise 1. uniqueId is the device id followed
     * by the asset file name.
     */
    protected Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a player or a surface nothing is played and no retry is scheduled.
            if(cache2 == null || surface == null)
                return;

            if(cache2.isPlaying(cardId))
                cache2.stop(cardId);

            VideoAsset asset = (VideoAsset)ad.getAsset(AssetSlot.VIDEO);
            String uniqueId = DeviceInfo2.getInstance(context).getDeviceId() + asset.getFileName();

            // Passes the listeners declared below, so prepare, completion and error events all
            // come back to this card.
            cache2.play(cardId, clickUrl, VideoCard.this.ad, trackingUrl, position, surface, muted ? 0.0f : 1.0f, uniqueId, shouldAutoMute(), preparedListener, completionListener, errorListener,
                            new VideoPlayer.PlayCallback() {
                                @Override
                                public void onFinished() {
                                    // onFinished is re-posted to handler. With shouldAutoMute
                                    // true, as it is in this class, progress tracking restarts
                                    // right after it finishes. Both trackers share one try, so an
                                    // exception from progressTracker skips
                                    // quartileTracker.onComplete for that event.
                                    if(handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (progressTracker != null) {

                                                        progressTracker.onFinish();
                                                        if(VideoCard.this.shouldAutoMute())
                                                            progressTracker.onStart();
                                                    }
                                                    if(quartileTracker != null)
                                                        quartileTracker.onComplete();

                                                } catch (Exception e) {
                                                    Logger.logThrowable(e);
                                                }
                                            }
                                        });

                                }
                            });



        }
    };

    @Override
    public void release() {
        super.release();

        errorListener = null;
    }

    /**
     * Re-posts to handler so onVideoPrepared runs on the handler's thread; with no handler the
     * event is dropped.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (handler != null)

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            onVideoPrepared();
                        } catch (Exception e) {
                            Logger.logThrowable(e);
                        }
                    }
                });
        }
    };

    /**
     * Same re-posting as preparedListener; exceptions from onPlaybackCompleted are logged, not
     * rethrown.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {

            if(handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            onPlaybackCompleted(mediaPlayer);

                        } catch (Exception e) {
                            Logger.logThrowable(e);
                        }

                    }
                });
        }
    };

    /**
     * Always returns true through onPlaybackError. Under MediaPlayer's contract, a true result
     * means the error is handled and the completion listener is not called for it.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            return onPlaybackError(mediaPlayer, what, extra);
        }
    };


    /**
     * The first poll runs 33 ms later, and only if the card is still shown.
     */
    private void onVideoPrepared() {

        if (handler != null && videoShown)
            handler.postDelayed(playbackPoller, 33L);
    }

    /**
     * The MediaPlayer argument is not used; completion ends in the same stop path as hide().
     */
    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {

        onPlaybackStopped();
    }

    /**
     * Passed to cache2.play and checked in onFinished, so overriding it changes both.
     */
    protected boolean shouldAutoMute() {
        return true;
    }

    /**
     * Called once playbackPoller sees progress. timeUpdater is posted at once and then reposts
     * itself every 15 ms until onPlaybackStopped removes it.
     */
    protected void onPlaybackStarted() {
        videoStarted = true;

        if(handler != null)
            handler.post(timeUpdater);

        if(endCountdownView != null)
            endCountdownView.setVisibility(View.VISIBLE);

        if(progressTracker != null)
            progressTracker.onStart();

        if(quartileTracker != null)
            quartileTracker.onStart();

        hideCover();
    }

    protected void onPlaybackStopped() {


        videoStarted = false;
        // Each control gets start() here, on stop, in adImages order.
        if(adImages != null) {
            for(CardControl image: adImages){
                image.start();
            }
        }
        if(handler != null) {
            // Removing both callbacks ends the poller and position loops; a second stop removes
            // nothing further.
            handler.removeCallbacks(playbackPoller);
            handler.removeCallbacks(timeUpdater);
        }


        if(endCountdownView != null)
            endCountdownView.setVisibility(View.GONE);

        showCover();
    }

    protected boolean onPlaybackError(MediaPlayer mediaPlayer, int what, int extra) {

        // An error before playback was detected changes no state; the return value is true either
        // way.
        if (videoStarted && handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onPlaybackStopped();
                    } catch (Exception e) {
                        Logger.logThrowable(e);
                    }
                }
            });
        }

        return true;
    }

    // Polls until the player has actually rendered some of the video.
    private Runnable playbackPoller = new Runnable() {

        @Override
        public void run() {
            if (cache2 == null || handler == null || !videoShown)
                return;

            // A position above 100 shows that playback has actually advanced. Until then it
            // rechecks every 33 ms, about 30 times a second, and it quits once the card is hidden
            // or the player or handler is gone.
            if (cache2.isPlaying(cardId) && cache2.getPosition() > 100) {

                onPlaybackStarted();

            } else {

                handler.postDelayed(playbackPoller, 33L);
            }

        }
    };

    /**
     * Runs progressUpdater directly on the calling thread; the poll loop itself starts only from
     * the prepared callback.
     */
    protected void startPolling() {
        progressUpdater.run();
    }

    protected void stopVideo() {
        // With no player nothing happens, including onPlaybackStopped, so the cover is not shown
        // again.
        if (cache2 != null) {
            cache2.stop(cardId);
            onPlaybackStopped();
        }
    }

    protected void showCover() {
        if (imageView != null)
            imageView.setVisibility(View.VISIBLE);
    }

    protected void hideCover() {
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {

        // muted also sets the volume for the next play and is the value isReady returns; the
        // player is updated only while it is playing this card.
        muted = true;
        if (equalizerView != null)
            equalizerView.stopAnimation();


        if(cache2 != null && cache2.isPlaying(cardId)) {
            cache2.setMuted(muted);

        }


    }

    @Override
    public void onStop() {

        // The opposite of onStart: sound on, equalizer animating, and the player unmuted if it is
        // playing this card.
        muted = false;
        if (equalizerView != null)
            equalizerView.startAnimation();


        if(cache2 != null && cache2.isPlaying(cardId)) {
            cache2.setMuted(muted);
        }

    }

    @Override
    public boolean isReady() {

        return muted;
    }

    protected Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            // Each control's setVolume receives the current player position, every 15 ms while the
            // loop runs.
            int pos = cache2.getPosition();

            for(CardControl image: adImages){
                image.setVolume(pos);
            }

            if(handler != null)
                handler.postDelayed(timeUpdater, 15L);
        }
    };








    protected View.OnClickListener muteClickListener = new View.OnClickListener() {

        // Clicks are ignored while a player exists but is not playing this card. onVideoClicked
        // runs before the toggle. Turning sound off calls listener.onMuted, and turning it on calls
        // listener.onUnmuted.
        @Override
        public void onClick(View v) {
            if (cache2 != null && !cache2.isPlaying(cardId))
                return;



            onVideoClicked();

            muted = !muted;



            if (muted) {
                if(listener != null)
                    listener.onMuted();

                onStart();
            } else {
                if(listener != null)
                    listener.onUnmuted();

                onStop();
            }

        }
    };

    protected void onVideoClicked() {

    }

    /**
     * Full card width, height from calcImageHeight for the video asset, and moved down by
     * borderSize just as ImageCard's image is.
     */
    protected RelativeLayout.LayoutParams createVideoLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, calcImageHeight(AssetSlot.VIDEO));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = borderSize;

        return params;
    }

    /**
     * Same size as the container but centered in it, so the texture fills the container.
     */
    protected RelativeLayout.LayoutParams createCenteredLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, calcImageHeight(AssetSlot.VIDEO));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    protected RelativeLayout createVideoContainer(TextureView textureView) {

        RelativeLayout.LayoutParams parentParams = createVideoLayoutParams();

        RelativeLayout videoContainer;
        videoContainer = new RelativeLayout(context);
        videoContainer.setLayoutParams(parentParams);
        // Id 100 anchors the cover's ALIGN_TOP rule; the texture takes id 200.
        videoContainer.setId(100);

        RelativeLayout.LayoutParams params = createCenteredLayoutParams();
        textureView = new TextureView(context);
        textureView.setId(200);
        textureView.setLayoutParams(params);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            // Returning false tells TextureView not to release the SurfaceTexture itself; surface
            // keeps wrapping it.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                // If show() already ran, it returned early for lack of a surface, so playback
                // starts here instead.
                VideoCard.this.surface = new Surface(surface);
                VideoCard.this.surfaceReady = true;
                if (videoShown) {

                    startPolling();
                }
            }
        });

        // Taps on the video toggle sound through muteClickListener rather than the card's click
        // listener.
        textureView.setOnClickListener(muteClickListener);

        videoContainer.addView(textureView);

        return videoContainer;
    }

    protected RelativeLayout.LayoutParams createCoverLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, calcImageHeight(AssetSlot.COVER));
        // Aligns the cover's top with the container (id 100) so it lies over the video; its height
        // comes from the cover asset.
        params.addRule(RelativeLayout.ALIGN_TOP, 100);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return params;
    }

    protected ImageView createCoverView() {

        // Without a cover asset imageView is null, and showCover and hideCover then do nothing.
        if(!ad.hasAsset(AssetSlot.COVER))
            return null;

        RelativeLayout.LayoutParams params = createCoverLayoutParams();
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.WHITE);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(params);
        loadImage(AssetSlot.COVER, imageView);
        return imageView;
    }





    protected AudioEqualizerView createAudioView() {
        AudioEqualizerView.AudioEqualizerConfig config = createAudioViewConfig();
        // Wraps its width and takes its height and its top and left margins from the config below,
        // placing it at the top left of its parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, config.getWaveHeight());
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        params.topMargin = config.getWaveMarginTop();
        params.leftMargin = config.getWaveMarginLeft();

        AudioEqualizerView view = AudioEqualizerView.create(context, config, params, CardDisplay.DisplayMode.NORMAL);

        // Tapping the equalizer toggles sound just as tapping the video does.
        view.setOnClickListener(muteClickListener);


        return view;
    }

    protected CountdownTextView createCountdownView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH),
                screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        params.topMargin = screenInfo.getSize(AdSizeKey.CARD_V_COUNTDOWN_T_MG);
        params.rightMargin = screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The countdown gets the video asset's duration and a text size from the screen sizes.
        CountdownTextView countdownView = new CountdownTextView(context,
                ((VideoAsset)ad.getAsset(AssetSlot.VIDEO)).getDuration(),screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
        countdownView.setLayoutParams(params);
        return countdownView;
    }




    @Override
    public boolean onImpression() {
        if (!super.onImpression()) {
            return false;
        }

        // Each control is paused once the base accepts the impression; a false from the base skips
        // this.
        if (adImages != null && adImages.size() > 0) {
            for (CardControl control : adImages) {
                control.pause();
            }
        }

        return true;
    }

    @Override
    public boolean onImpressionEnd() {
        if (!super.onImpressionEnd()) {
            return false;
        }

        // Each control is released when the base accepts the impression end.
        if (adImages != null && adImages.size() > 0) {
            for (CardControl control : adImages) {
                control.release();
            }
        }

        return true;
    }


    private AudioEqualizerView.AudioEqualizerConfig createAudioViewConfig() {
        // Each getter reads screenInfo or resourceLoader on every call, so the view gets current
        // sizes and a fresh drawable lookup each time.
        AudioEqualizerView.AudioEqualizerConfig config = new AudioEqualizerView.AudioEqualizerConfig() {

            @Override
            public int getWaveHeight() {
                return screenInfo.getSize(AdSizeKey.STREAM_AUDIO_WAVE_HEIGHT);
            }
            @Override
            public int getWaveMarginLeft() {
                return screenInfo.getSize(AdSizeKey.STREAM_AUDIO_WAVE_MARGIN_LEFT);
            }
            @Override
            public int getWaveMarginTop() {
                return screenInfo.getSize(AdSizeKey.STREAM_AUDIO_WAVE_MARGIN_TOP);
            }
            @Override
            public int getLongBarMinHeight() {
                return screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT);
            }
            @Override
            public int getLongBarMaxHeight() {
                return screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT);
            }
            @Override
            public int getLongBarWidth() {
                return screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_WIDTH);
            }
            @Override
            public int getLongBarShadowSize() {
                return screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE);
            }
            @Override
            public int getLongBarInnerMargin() {
                return screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_INNER_MARGIN);
            }
            @Override
            public Drawable getShadowTopDrawable() {
                return resourceLoader.getDrawable("stream_eq_shadow_top.png");
            }
            @Override
            public Drawable getShadowBottomDrawable() {
                return resourceLoader.getDrawable("stream_eq_shadow_bottom.png");
            }
            @Override
            public Drawable getOnDrawable() {
                return resourceLoader.getDrawable("stream_eq_on.png");
            }
            @Override
            public Drawable getOffDrawable() {
                return resourceLoader.getDrawable("stream_eq_off.png");
            }
        };

        return config;
    }

    protected void addControllers(CardControl[] controls) {
        // Skips null entries and appends in array order, so a later call adds its controls after
        // those from earlier calls.
        for(CardControl control: controls) {
            if(control != null)
                adImages.add(control);
        }
    }
}
