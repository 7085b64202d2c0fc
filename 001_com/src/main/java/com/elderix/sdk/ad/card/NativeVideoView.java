/*
 * Builds and drives an inline video ad card: attachLayout stacks a TextureView, a set of playback
 * controls and a cover poster in the host layout. Playback begins only once the card is shown and
 * the inline surface exists. The inherited cache receives the current Surface, a volume of 0 or 1
 * and the prepared, completion and error listeners. After preparation a 33 ms poll waits until the
 * position passes 100 ms, then hides the poster and starts a 100 ms poll that feeds the position
 * to every CardControl in adImages. Orientation strings from onMessage move the picture between
 * the inline surface and a full-screen copy built through a ViewTransition, switching which
 * Surface the cache draws on. The mute flag is shared by the tap handlers, the toggle buttons and
 * the equalizers, with onStart muting and onStop unmuting.
 */
package com.elderix.sdk.ad.card;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.VideoPlayer;
import com.elderix.sdk.media.VideoProgressTracker;
import com.elderix.sdk.media.VideoQuartileTracker;
import com.elderix.sdk.transition.ViewTransition;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.ad.card.CardDisplay.DisplayMode;
import com.elderix.sdk.ad.card.CardFactory.CardListener;
import com.elderix.sdk.ad.view.audio.AudioEqualizerView;
import com.elderix.sdk.overlay.text.CountdownTextView;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Streaming card with video content. Reports playback progress to its trackers,
 * reacts to orientation messages and video completion.
 */
public class NativeVideoView extends AdCard {
    /**
     * Registered in NativeViewFactories for the native video creative type; each create call
     * returns a new card that has no views until attachLayout runs.
     */
    public static class Factory implements CardFactory {
        @Override
        public AdCard create(final Context context, final AdFormat adFormat, final Ad ad, final CardListener listener) {
            return new NativeVideoView(context, adFormat, ad, listener);
        }
    }

    /**
     * Quartile tracker created in attachLayout and null before it; started in onPlaybackStart and
     * completed after each finished pass.
     */
    private VideoQuartileTracker timer = null;
    /**
     * Progress tracker; after each finished pass it is finished and, when canShowAudioControls is
     * true (always, in this class), started again.
     */
    private VideoProgressTracker progressTracker = null;

    /**
     * Prefetch hint read once in the constructor; when it is non-blank, addControls adds a tag
     * view to every control set it builds.
     */
    private String videoUrl = null;

    /**
     * surfaceReady is set while the inline TextureView has a surface, and videoShown is set by show
     * and cleared by hide. Playback starts only when both hold, whichever happens second.
     */
    private boolean surfaceReady = false;
    /**
     * Starts muted; playStarter maps it to a volume of 0.0 or 1.0, and isReady returns it
     * directly.
     */
    private boolean muted = true;
    /**
     * Set true by onPlaybackStart and false by onPlaybackStop; handleError schedules the stop
     * teardown only while it is true, so an error before the first frame leaves the poster as it
     * is.
     */
    private boolean ended = false;
    private boolean videoShown = false;

    /**
     * Inline TextureView; it is also the source view that the side animator expands to full
     * screen.
     */
    private TextureView videoView = null;
    /**
     * Surface wrapping the inline texture; it is null whenever surfaceReady is false, and
     * playStarter returns without playing while it is null.
     */
    private Surface videoSurface = null;

    /**
     * Cover image, added to the layout last so that it draws above the video and the controls
     * until hidePoster runs.
     */
    private ImageView posterView = null;

    /**
     * Full-screen container created by the side animator's view factory; null until the factory
     * first runs.
     */
    private RelativeLayout expandedLayout = null;
    /**
     * Every view that addControls creates, from both the inline and the full-screen sets; onStart
     * and onStop walk this list to update the audio visuals.
     */
    private List<View> controlViews = new ArrayList<View>();
    /**
     * Last orientation message, starting at "NONE". Any value other than the two side strings
     * means inline display, and it also decides which TextureView's taps toggle audio.
     */
    private String orientationState = "NONE";
    /**
     * True while the full-screen texture has a surface; canShow reports it, and animateExpand
     * switches the cache to expandedSurface only while it is set.
     */
    private boolean expandedSurfaceReady = false;

    private Surface expandedSurface = null;

    /**
     * Created in initSideAnimator once the inline surface exists; animateExpand and animateBack do
     * nothing while it is null, and release clears it.
     */
    private ViewTransition sideAnimator = null;
    /**
     * Expanding uses an accelerating curve and returning a decelerating one; both instances are
     * reused for every transition.
     */
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    // ---------------------------------------------------------------------------------
    // Constructor / Attachment

    private int lastWidth = 0;
    /**
     * Last seen size of the host layout; the layout-change listener resizes only when the width or
     * height differs, so relayouts at an unchanged size do not rescale the controls again.
     */
    private int lastHeight = 0;

    /**
     * adImages and adViews are created here, before attachLayout and addControls fill them.
     * adImages holds the CardControls that are started and fed the position, and adViews holds the
     * CardDisplays that are resized by mode.
     */
    public NativeVideoView(final Context context, final AdFormat adFormat, final Ad ad, final CardListener listener) {
        super(context, adFormat, ad, listener);

        this.adImages = new ArrayList<CardControl>();
        this.adViews = new ArrayList<CardDisplay>();

        // Read once at construction; addControls checks it each time it builds a control set.
        this.videoUrl = AdManager2.getInstance(this.context).getPrefetchHint();
    }

    /**
     * Card height in pixels, derived from the cover's aspect ratio, or -1 when it is not derived.
     * -1 equals MATCH_PARENT in the LayoutParams, and it also selects the bottom-aligned countdown
     * placement in addControls.
     */
    private int coverHeight = 0;

    @Override
    public void attachLayout(final RelativeLayout layout) {
        super.attachLayout(layout);

        // Container
        int width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // A real height is derived only when the host has a fixed positive width and a negative
        // (MATCH_PARENT or WRAP_CONTENT) height and the ad has a cover asset; otherwise the views
        // fill the parent.
        this.coverHeight = -1;
        if (layout.getLayoutParams() != null && layout.getLayoutParams().width > 0 && layout.getLayoutParams().height < 0) {
            final ImageAsset image = (ImageAsset) this.ad.getAsset(AssetSlot.COVER);
            if (image != null) {
                final int sourceWidth = image.getWidth();
                final int sourceHeight = image.getHeight();
                width = layout.getLayoutParams().width;

                // Keeps the cover's aspect ratio at the host width: a 600 px host with a 1200x628
                // cover gives 600 / 1200 * 628 = 314.
                this.coverHeight = (int) (((float) width / (float) sourceWidth) * sourceHeight);
            }
        }

        // One LayoutParams instance is shared by the TextureView and the poster, so both get the
        // same size, and getCardWidth and getCardHeight read that size back from the poster.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, this.coverHeight);

        // Video
        this.videoView = new TextureView(this.context);
        this.videoView.setLayoutParams(params);
        this.videoView.setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture arg0, final int arg1, final int arg2) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture arg0) {
                // The Surface is released here and the texture by the view (true); a new one comes
                // with the next onSurfaceTextureAvailable.
                NativeVideoView.this.surfaceReady = false;
                NativeVideoView.this.videoSurface.release();
                NativeVideoView.this.videoSurface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture arg0) {
            }

            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture arg0, final int arg1, final int arg2) {
                // Either this callback or show() can come first. The flag is set before the
                // videoShown check so that show(), which returns early without a surface, and this
                // branch together start playback exactly once.
                NativeVideoView.this.videoSurface = new Surface(arg0);
                NativeVideoView.this.surfaceReady = true;

                if (NativeVideoView.this.videoShown) {
                    NativeVideoView.this.startPlayback();
                }

                // animateExpand and animateBack use the animator created here, so it only exists
                // after the inline surface is available; a side mode set before that is applied
                // by initSideAnimator.
                NativeVideoView.this.initSideAnimator();
            }
        });

        // In auto-play mode, taps on the inline video toggle audio only while the card is inline;
        // the full-screen view has the opposite check, so only the view that is currently in use
        // responds. Returning false leaves the event to other handlers.
        this.videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (NativeVideoView.this.autoPlay && NativeVideoView.this.orientationState.equals("NONE")) {
                        NativeVideoView.this.muteToggleListener.onClick(v);
                    }
                }
                return false;
            }
        });

        // Poster
        this.posterView = new ImageView(context);
        // FIT_XY stretches the cover to the shared size; when coverHeight was derived, that size
        // already has the cover's aspect ratio.
        this.posterView.setScaleType(ScaleType.FIT_XY);
        this.posterView.setLayoutParams(params);

        this.loadImage(AssetSlot.COVER, this.posterView);

        // Ad Images
        this.timer = VideoQuartileTracker.create(this.ad, this.listener);
        // Looping follows the manager's isRepeatVastTracking setting, read through the application
        // context.
        this.timer.setLooping(AdManager2.getInstance(context.getApplicationContext()).isRepeatVastTracking());
        this.adImages.add(this.timer);

        this.progressTracker = VideoProgressTracker.create(this.ad, this.listener);
        this.adImages.add(this.progressTracker);

        // Attach
        layout.addView(this.videoView);
        this.addControls(layout, false);
        layout.addView(this.posterView);

        // Rescales only the NORMAL-mode controls, and only when the host's actual size changes.
        layout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, final int arg1, final int arg2, final int arg3, final int arg4, final int arg5,
                final int arg6, final int arg7, final int arg8) {
                if (view == null) { return; }

                if (NativeVideoView.this.lastWidth != view.getWidth() || NativeVideoView.this.lastHeight != view.getHeight()) {
                    NativeVideoView.this.lastWidth = view.getWidth();
                    NativeVideoView.this.lastHeight = view.getHeight();

                    // The scale is the width divided by the density and then by 680, and the same
                    // value is used for both axes: a 1360 px view at density 2.0 gives 1360 / 2.0
                    // / 680 = 1.0.
                    final double ratio = view.getWidth() / NativeVideoView.this.screenInfo.getDensity() / 680.0d;

                    NativeVideoView.this.resizeViews(ratio, ratio, DisplayMode.NORMAL);
                }
            }
        });
    }

    /**
     * Builds the ViewTransition around the inline TextureView and the screen size, passing the
     * context as the Activity or null if it is not one. It supplies a factory that creates the
     * full-screen copy with its own surface and controls. It runs from every inline
     * onSurfaceTextureAvailable, so each time the inline surface returns, a new animator replaces
     * the old one. At the end it applies any side orientation that arrived before the animator
     * existed.
     */
    private void initSideAnimator() {
        this.sideAnimator = new ViewTransition(this.context instanceof Activity ? (Activity) this.context : null, this.videoView, this.screenInfo.getSize(AdSizeKey.SCREEN_W),
            this.screenInfo.getSize(AdSizeKey.SCREEN_H));
        this.sideAnimator.setViewFactory(new ViewTransition.ViewFactory() {
            @Override
            public RelativeLayout createContainer(final ViewGroup container, final TextureView source, final ViewTransition.Offset offset) {
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
                final TextureView view = new TextureView(NativeVideoView.this.context);

                view.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Mirror of the inline check: taps here toggle audio only while a side
                            // orientation is active.
                            if (NativeVideoView.this.autoPlay && !NativeVideoView.this.orientationState.equals("NONE")) {
                                NativeVideoView.this.muteToggleListener.onClick(v);
                            }
                        }
                        return false;
                    }
                });

                view.setLayoutParams(params);

                view.setSurfaceTextureListener(new SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(final SurfaceTexture arg0, final int arg1, final int arg2) {
                        NativeVideoView.this.expandedSurface = new Surface(arg0);

                        NativeVideoView.this.expandedSurfaceReady = true;

                        if (NativeVideoView.this.orientationState.equals("NONE")) {
                            NativeVideoView.this.animateBack();
                        } else {
                            if (NativeVideoView.this.orientationState.equals("LEFT_SIDE_UP")) {
                                NativeVideoView.this.animateExpand(ViewTransition.minRotation);
                            } else if (NativeVideoView.this.orientationState.equals("RIGHT_SIDE_UP")) {
                                NativeVideoView.this.animateExpand(ViewTransition.maxRotation);
                            }
                        }
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(final SurfaceTexture arg0) {
                        // Clearing the flag before releasing makes canShow false and stops
                        // animateExpand from passing this Surface to the cache.
                        NativeVideoView.this.expandedSurfaceReady = false;
                        NativeVideoView.this.expandedSurface.release();
                        NativeVideoView.this.expandedSurface = null;
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(final SurfaceTexture arg0, final int arg1, final int arg2) {
                    }

                    @Override
                    public void onSurfaceTextureUpdated(final SurfaceTexture arg0) {
                    }

                });

                NativeVideoView.this.expandedLayout = new RelativeLayout(NativeVideoView.this.context);
                // The container starts at the inline view's current size and at the offset that
                // the animator supplies.
                final RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(source.getWidth(), source.getHeight());
                parentLayoutParams.topMargin = offset.offsetY;
                parentLayoutParams.leftMargin = offset.offsetX;

                NativeVideoView.this.expandedLayout.setLayoutParams(parentLayoutParams);
                NativeVideoView.this.expandedLayout.addView(view);
                // The immersive set uses FULL_SCREEN mode, so the resize below affects only these
                // controls and not the inline ones.
                NativeVideoView.this.addControls(NativeVideoView.this.expandedLayout, true);

                // The first argument is width over screen width and the second is height over
                // screen height: a 720x314 view on a 1440x2560 screen gives 0.5 and about 0.123.
                NativeVideoView.this.resizeViews(source.getWidth() / (double) NativeVideoView.this.screenInfo.getScreenWidth(),
                    source.getHeight() / (double) NativeVideoView.this.screenInfo.getScreenHeight(), DisplayMode.FULL_SCREEN);

                container.addView(NativeVideoView.this.expandedLayout);

                return NativeVideoView.this.expandedLayout;
            }

            @Override
            public boolean canShow() {
                // Readiness comes from expandedSurfaceReady, which this factory's texture listener
                // sets and clears.
                return NativeVideoView.this.expandedSurfaceReady;
            }
        });

        // Applies a side orientation received before the inline surface existed, when
        // animateExpand had no animator yet and returned early.
        if (this.orientationState.equals("LEFT_SIDE_UP")) {
            this.animateExpand(ViewTransition.minRotation);
        } else if (this.orientationState.equals("RIGHT_SIDE_UP")) {
            this.animateExpand(ViewTransition.maxRotation);
        }
    }

    /**
     * Moves the picture to the full-screen surface if it already exists, then runs the animator's
     * in-transition with minRotation for left side up or maxRotation for right side up. If that
     * surface is not ready yet, the full-screen texture listener calls this method again when the
     * surface appears.
     */
    private void animateExpand(final float direction) {
        if (this.sideAnimator == null) { return; }

        if (this.expandedSurfaceReady) {
            this.cache.setDisplaySurface(this.expandedSurface);
        }

        this.sideAnimator.animateIn(direction, this.accelerateInterpolator, new ViewTransition.AnimationCallback() {
            @Override
            public void onStart() {
                if (NativeVideoView.this.expandedLayout != null) {
                    // The expanded layer takes clicks only while expanded; animateBack makes it
                    // non-clickable again.
                    NativeVideoView.this.expandedLayout.setClickable(true);
                }
            }

            @Override
            public void onEnd() {
            }
        });
    }

    private void animateBack() {
        if (this.sideAnimator == null) { return; }

        // The cache is switched back to the inline surface before the out-transition starts, so
        // drawing does not wait for the animation to end.
        this.cache.setDisplaySurface(this.videoSurface);

        this.sideAnimator.animateOut(this.decelerateInterpolator, new ViewTransition.AnimationCallback() {
            @Override
            public void onStart() {
                if (NativeVideoView.this.expandedLayout != null) {
                    NativeVideoView.this.expandedLayout.setClickable(false);
                }
            }

            @Override
            public void onEnd() {
            }
        });
    }

    // ---------------------------------------------------------------------------------
    // Lifecycle

    @Override
    public boolean show() {
        // If the superclass refuses to show the card, no state changes here.
        if (!super.show()) { return false; }

        this.videoShown = true;

        // Without a surface nothing starts here; the surface callback starts playback because
        // videoShown is now set.
        if (!this.surfaceReady) { return true; }

        // Avoids restarting when the cache is already playing this cardId, for example when show
        // is called again.
        if (!this.cache.isPlaying(this.cardId)) {
            this.startPlayback();
        }

        return true;
    }

    @Override
    public boolean hide() {
        if (!super.hide()) { return false; }

        // Resets muted to true, stops the equalizers and resets the toggle button images before
        // tearing down playback.
        this.onStart();

        // Removes any queued playStarter and frameUpdater runs, so onPlaybackStart cannot fire
        // after the card is hidden.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.playStarter);
            this.handler.removeCallbacks(this.frameUpdater);
        }

        // Only a shown card has playback to stop; releasePlayback also brings the poster back.
        if (this.videoShown) {
            this.releasePlayback();
        }

        this.videoShown = false;

        return true;
    }

    /**
     * Starts this cardId on the inline surface, first stopping any playback the cache already has
     * for it. The volume is 0.0 when muted and 1.0 otherwise, and the string after the volume is
     * the device id joined to the video file name. Does nothing until both the cache and
     * videoSurface exist.
     */
    protected Runnable playStarter = new Runnable() {
        @Override
        public void run() {
            if (NativeVideoView.this.cache == null || NativeVideoView.this.videoSurface == null) { return; }

            if (NativeVideoView.this.cache.isPlaying(NativeVideoView.this.cardId)) {
                NativeVideoView.this.cache.stop(NativeVideoView.this.cardId);
            }

            // The VIDEO asset supplies the file name used in the string built below.
            final VideoAsset video = (VideoAsset) NativeVideoView.this.ad.getAsset(AssetSlot.VIDEO);

            NativeVideoView.this.cache.play(NativeVideoView.this.cardId, NativeVideoView.this.clickUrl, NativeVideoView.this.ad,
                NativeVideoView.this.trackingUrl, NativeVideoView.this.position, NativeVideoView.this.videoSurface,
                NativeVideoView.this.muted ? 0.0f : 1.0f, DeviceInfo2.getInstance(NativeVideoView.this.context).getDeviceId()
                + video.getFileName(), NativeVideoView.this.canShowAudioControls(), NativeVideoView.this.preparedListener,
                NativeVideoView.this.completionListener, NativeVideoView.this.errorListener, new VideoPlayer.PlayCallback() {
                    @Override
                    public void onFinished() {
                        if (NativeVideoView.this.handler != null) {
                            NativeVideoView.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (NativeVideoView.this.progressTracker != null) {
                                            NativeVideoView.this.progressTracker.onFinish();

                                            if (NativeVideoView.this.canShowAudioControls()) {
                                                NativeVideoView.this.progressTracker.onStart();
                                            }
                                        }

                                        if (NativeVideoView.this.timer != null) {
                                            NativeVideoView.this.timer.onComplete();
                                        }

                                    } catch (final Exception e) {
                                        Logger.logThrowable(e);
                                    }
                                }
                            });
                        }
                    }
                });
        }
    };

    @Override
    public void release() {
        // The side animator is released after the inherited cleanup. With errorListener set to
        // null, any later play call passes null as the error listener.
        super.release();

        if (this.sideAnimator != null) {
            this.sideAnimator.release();
            this.sideAnimator = null;
        }

        this.errorListener = null;
    }

    // ---------------------------------------------------------------------------------
    // Video Presentation

    private OnPreparedListener preparedListener = new OnPreparedListener() {
        // Preparation starts the 33 ms frame poll on the handler; the poster stays until
        // frameUpdater sees the position move.
        @Override
        public void onPrepared(final MediaPlayer player) {
            if (NativeVideoView.this.handler != null) {
                NativeVideoView.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NativeVideoView.this.scheduleFrame();
                        } catch (final Exception e) {
                            Logger.logThrowable(e);
                        }
                    }
                });
            }
        }
    };

    private OnCompletionListener completionListener = new OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer player) {
            if (NativeVideoView.this.handler != null) {
                NativeVideoView.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Completion runs the same teardown as a stop: trackers and controls
                            // are started, both polls are removed and the poster is shown again.
                            NativeVideoView.this.handleCompletion(player);
                        } catch (final Exception e) {
                            Logger.logThrowable(e);
                        }
                    }
                });
            }
        }
    };

    private OnErrorListener errorListener = new OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
            // handleError's result goes back to MediaPlayer; true marks the error as handled, so
            // MediaPlayer does not call the completion listener afterwards.
            return NativeVideoView.this.handleError(mediaPlayer, what, extra);
        }
    };

    /**
     * Queues one frameUpdater run 33 ms ahead, about 30 checks a second, but only while the card
     * is shown and a handler exists.
     */
    private void scheduleFrame() {
        if (this.handler == null || !this.videoShown) { return; }

        this.handler.postDelayed(this.frameUpdater, 33);
    }

    /**
     * Completion is routed to the same teardown that a stop uses.
     */
    private void handleCompletion(final MediaPlayer player) {
        this.onPlaybackStop();
    }

    /**
     * Hook for subclasses; here it is true, so it is passed to play and restarts the progress
     * tracker after every finished pass.
     */
    protected boolean canShowAudioControls() {
        return true;
    }

    /**
     * Called once frameUpdater sees the position past 100 ms. It sets ended, starts the 100 ms
     * progress poll, reveals the video by hiding the poster and starts both trackers.
     */
    protected void onPlaybackStart() {
        this.ended = true;

        if (this.handler != null) {
            this.handler.post(this.progressPoller);
        }

        this.hidePoster();

        if (this.progressTracker != null) {
            this.progressTracker.onStart();
        }

        if (this.timer != null) {
            this.timer.onStart();
        }
    }

    /**
     * Shared teardown for completion, errors and releasePlayback. It clears ended, calls start on
     * every CardControl, removes both polls and shows the poster again.
     */
    protected void onPlaybackStop() {
        this.ended = false;

        if (this.adImages != null) {
            for (final CardControl control : this.adImages) {
                control.start();
            }
        }

        if (this.handler != null) {
            this.handler.removeCallbacks(this.frameUpdater);
            this.handler.removeCallbacks(this.progressPoller);
        }

        // Show poster
        this.showPoster();
    }

    /**
     * Schedules the stop teardown only if playback had reached onPlaybackStart; an error before
     * that point leaves the poster showing. It returns true in every case.
     */
    protected boolean handleError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        if (this.ended) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NativeVideoView.this.onPlaybackStop();
                        } catch (final Exception e) {
                            Logger.logThrowable(e);
                        }
                    }
                });
            }
        }

        return true;
    }

    /**
     * Re-posts itself every 33 ms until the cache is playing this cardId and its position exceeds
     * 100 ms, then calls onPlaybackStart once and stops. For example, at 66 ms it re-posts and at
     * 132 ms it starts playback handling. It stops quietly if the card is hidden or the handler or
     * cache is null.
     */
    private Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            if (NativeVideoView.this.cache == null || NativeVideoView.this.handler == null || !NativeVideoView.this.videoShown) { return; }

            if (!NativeVideoView.this.cache.isPlaying(NativeVideoView.this.cardId) || NativeVideoView.this.cache.getPosition() <= 100) {
                NativeVideoView.this.handler.postDelayed(NativeVideoView.this.frameUpdater, 33);

                return;
            }

            NativeVideoView.this.onPlaybackStart();
        }
    };

    /**
     * Runs playStarter directly on the calling thread rather than posting it.
     */
    protected void startPlayback() {
        this.playStarter.run();
    }

    /**
     * With no cache, nothing happens, not even the poster being shown; otherwise the cache stops
     * this card and the stop teardown runs.
     */
    protected void releasePlayback() {
        if (this.cache == null) { return; }

        this.cache.stop(this.cardId);

        this.onPlaybackStop();
    }

    protected void showPoster() {
        if (this.posterView != null) {
            this.posterView.setVisibility(View.VISIBLE);
        }
    }

    protected void hidePoster() {
        if (this.posterView != null) {
            this.posterView.setVisibility(View.GONE);
        }
    }

    // ---------------------------------------------------------------------------------
    // Audio and Interaction

    @Override
    public boolean isReady() {
        // Reports the muted flag, which is true initially and again after hide.
        return this.muted;
    }

    @Override
    public void onStart() {
        this.muted = true;

        if (this.cache != null && this.cache.isPlaying(this.cardId)) {
            this.cache.setMuted(this.muted);
        }

        for (final View view : this.controlViews) {
            if (view instanceof AudioEqualizerView) {
                ((AudioEqualizerView) view).stopAnimation();
            } else if (view.getId() == 100 || view.getId() == 101) {
                view.setBackgroundDrawable(this.resourceLoader.getDrawable("stream_audio_off.png"));
            }
        }
    }

    @Override
    public void onStop() {
        this.muted = false;

        if (this.cache != null && this.cache.isPlaying(this.cardId)) {
            this.cache.setMuted(this.muted);
        }

        for (final View view : this.controlViews) {
            if (view instanceof AudioEqualizerView) {
                ((AudioEqualizerView) view).startAnimation();
            } else if (view.getId() == 100 || view.getId() == 101) {
                view.setBackgroundDrawable(this.resourceLoader.getDrawable("stream_audio_on.png"));
            }
        }
    }

    /**
     * We expect "LEFT_SIDE_UP", "RIGHT_SIDE_UP" and something else that will close the streaming view
     */
    @Override
    public void onMessage(final String message) {
        // Null and repeated messages are ignored, so a transition runs only when the state
        // changes; a change stored before the animator exists is applied later by
        // initSideAnimator.
        if (message != null && !this.orientationState.equals(message)) {
            this.orientationState = message;

            if (this.orientationState.equals("LEFT_SIDE_UP")) {
                this.animateExpand(ViewTransition.minRotation);

                return;
            } else if (this.orientationState.equals("RIGHT_SIDE_UP")) {
                this.animateExpand(ViewTransition.maxRotation);

                return;
            }

            // Any other message, "NONE" included, takes the picture back inline.
            this.animateBack();

            return;
        }

        return;
    }

    @Override
    public boolean isClickable() {
        // True only while a side orientation is active, that is, while the card is expanded.
        return !this.orientationState.equals("NONE");
    }

    /**
     * Every 100 ms, reads the cache position and passes it to each CardControl through setVolume,
     * then re-posts while the handler exists; onPlaybackStop removes it. It reads the cache
     * without a null check, so it must only start from onPlaybackStart, while playing.
     */
    protected Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            final int position = NativeVideoView.this.cache.getPosition();

            if (NativeVideoView.this.adImages != null) {
                for (final CardControl control : NativeVideoView.this.adImages) {
                    control.setVolume(position);
                }
            }

            if (NativeVideoView.this.handler != null) {
                NativeVideoView.this.handler.postDelayed(NativeVideoView.this.progressPoller, 100);
            }
        }
    };

    /**
     * Flips the mute flag only when there is no cache or this card is playing, so taps while this
     * card is not playing are ignored. It notifies the listener, then applies the new state
     * through onStart (mute) or onStop (unmute).
     */
    private OnClickListener muteToggleListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (NativeVideoView.this.cache == null || NativeVideoView.this.cache.isPlaying(NativeVideoView.this.cardId)) {
                NativeVideoView.this.muted = !NativeVideoView.this.muted;

                if (NativeVideoView.this.muted) {
                    if (NativeVideoView.this.listener != null) {
                        NativeVideoView.this.listener.onMuted();
                    }

                    NativeVideoView.this.onStart();
                } else {
                    if (NativeVideoView.this.listener != null) {
                        NativeVideoView.this.listener.onUnmuted();
                    }

                    NativeVideoView.this.onStop();
                }
            }
        }
    };

    /**
     * Builds one control set in the container. In auto-play mode it adds a countdown and an
     * equalizer; otherwise it adds a mute toggle button with the countdown to its right. In both
     * cases a tag is added when a prefetch hint exists. immersive gives the new views FULL_SCREEN
     * mode, so resizeViews can tell the inline and full-screen sets apart.
     */
    private void addControls(final RelativeLayout container, final boolean immersive) {
        // Create timer
        final CountdownTextView timer = new CountdownTextView(this.context, ((VideoAsset) this.ad.getAsset(AssetSlot.VIDEO)).getDuration(),
            this.screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE), immersive ? DisplayMode.FULL_SCREEN
                : DisplayMode.NORMAL);

        if (this.autoPlay) {
            // Create timer layout params
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                this.screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH), this.screenInfo
                    .getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
            // Bottom-left placement is used in full screen or when the height was not derived.
            // Otherwise the countdown is placed from the top so that it sits just above the
            // cover's bottom edge: coverHeight 314, text size 40 and margin 10 give a top margin
            // of 314 - 40 - 10 = 264.
            if (immersive || this.coverHeight < 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.bottomMargin = this.screenInfo.getSize(AdSizeKey.CARD_V_COUNTDOWN_T_MG);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.topMargin = this.coverHeight - params.height - this.screenInfo.getSize(AdSizeKey.CARD_V_COUNTDOWN_T_MG);
            }
            params.leftMargin = this.screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_LEFT_MARGIN);
            timer.setLayoutParams(params);

            // Track timer
            this.adImages.add(timer);
            this.adViews.add(timer);

            // Add to layout
            this.controlViews.add(timer);
            container.addView(timer);

            // Add equalizer
            final AudioEqualizerView.AudioEqualizerConfig waveConfig = this.createWaveConfig();

            final RelativeLayout.LayoutParams waveParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                waveConfig.getWaveHeight());

            waveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            waveParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            waveParams.topMargin = waveConfig.getWaveMarginTop();
            waveParams.leftMargin = waveConfig.getWaveMarginLeft();

            final AudioEqualizerView waveView = AudioEqualizerView.create(this.context, waveConfig, waveParams, immersive ? DisplayMode.FULL_SCREEN
                : DisplayMode.NORMAL);

            // Only the full-screen equalizer animates from creation; the inline one waits until
            // onStop starts it.
            if (immersive) {
                waveView.startAnimation();
            }

            // The equalizer goes into both adImages and adViews, so like the countdown it is
            // started, fed positions and resized.
            this.adImages.add(waveView);
            this.adViews.add(waveView);

            // Add to layout
            this.controlViews.add(waveView);
            container.addView(waveView);
        } else {
            final int buttonWidth = this.screenInfo.getSize(AdSizeKey.NATIVE_VIDEO_HORN_SIZE);

            // Create button layout params
            final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonWidth);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // Create horn button
            final AudioToggleButton button = new AudioToggleButton(this.context, buttonWidth, buttonWidth, immersive ? DisplayMode.FULL_SCREEN
                : DisplayMode.NORMAL);
            // Ids 100 (full-screen) and 101 (inline) let onStart and onStop find the buttons and
            // let the countdown sit RIGHT_OF the button in the same container.
            button.setId(immersive ? 100 : 101);
            button.setLayoutParams(buttonParams);
            // The first image follows the current mute state, so a full-screen set built after
            // unmuting starts with the on image.
            button.setBackgroundDrawable(this.resourceLoader.getDrawable(this.muted ? "stream_audio_off.png" : "stream_audio_on.png"));
            button.setOnClickListener(this.muteToggleListener);

            // Track button
            this.adViews.add(button);

            // Add to layout
            this.controlViews.add(button);
            container.addView(button);

            final RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(
                this.screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH), this.screenInfo
                    .getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
            timerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            timerParams.addRule(RelativeLayout.RIGHT_OF, immersive ? 100 : 101);
            timerParams.topMargin = this.screenInfo.getSize(AdSizeKey.NATIVE_VIDEO_HORN_COUNDOWN_TOP_MARGIN);
            // A negative left margin pulls the countdown back over the button's right side by the
            // horn margin size.
            timerParams.leftMargin = -this.screenInfo.getSize(AdSizeKey.NATIVE_VIDEO_HORN_MARGIN_RIGHT);
            timer.setLayoutParams(timerParams);

            // Track timer
            this.adImages.add(timer);
            this.adViews.add(timer);

            // Add to layout
            this.controlViews.add(timer);
            container.addView(timer);
        }

        // Create WiFi tag
        if (!StringUtils.isBlank(this.videoUrl)) {
            final int tagWidth = this.screenInfo.getSize(AdSizeKey.M_TAG_W);
            final int tagHeight = this.screenInfo.getSize(AdSizeKey.MQ_TAG_H);

            // Create tag layout params
            final RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(tagWidth, tagHeight);
            tagParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tagParams.topMargin = this.screenInfo.getSize(AdSizeKey.NATIVE_VIDEO_PREFETCH_HINT_TOP_MARGIN);
            tagParams.rightMargin = this.screenInfo.getSize(AdSizeKey.NATIVE_VIDEO_PREFETCH_HINT_RIGHT_MARGIN);

            // Create tag control
            final AudioToggleButton tag = this.createAudioButton(tagWidth, tagHeight, tagParams, immersive ? DisplayMode.FULL_SCREEN
                : DisplayMode.NORMAL);
            // The tag is an AudioToggleButton, but it has no id and no click listener, so the mute
            // handlers leave it alone.
            tag.setBackgroundDrawable(this.resourceLoader.getDrawable("wifi_tag.png"));

            ViewAnimator.setAlpha(tag, 0.8f);

            // Added only to adViews, so the tag is resized with its mode but never started or fed
            // positions.
            this.adViews.add(tag);

            // Add to layout
            this.controlViews.add(tag);
            container.addView(tag);
        }
    }

    /**
     * Resizes only the CardDisplays whose mode matches, so an inline layout change leaves the
     * full-screen set alone and the reverse; both ratios are passed through in the order given.
     */
    private void resizeViews(final double hRatio, final double wRatio, final DisplayMode mode) {
        for (final CardDisplay display : this.adViews) {
            if (display.getDisplayMode() != mode) {
                continue;
            }

            display.resize(hRatio, wRatio);
        }
    }

    /**
     * Each getter reads screenInfo or resourceLoader when it is called, so the equalizer gets the
     * size or drawable current at that moment.
     */
    private AudioEqualizerView.AudioEqualizerConfig createWaveConfig() {
        return new AudioEqualizerView.AudioEqualizerConfig() {
            @Override
            public int getWaveHeight() {
                return NativeVideoView.this.screenInfo.getSize(AdSizeKey.STREAM_AUDIO_WAVE_HEIGHT);
            }

            @Override
            public int getWaveMarginLeft() {
                return NativeVideoView.this.screenInfo.getSize(AdSizeKey.STREAM_AUDIO_WAVE_MARGIN_LEFT);
            }

            @Override
            public int getWaveMarginTop() {
                return NativeVideoView.this.screenInfo.getSize(AdSizeKey.STREAM_AUDIO_WAVE_MARGIN_TOP);
            }

            @Override
            public int getLongBarMinHeight() {
                return NativeVideoView.this.screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT);
            }

            @Override
            public int getLongBarMaxHeight() {
                return NativeVideoView.this.screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT);
            }

            @Override
            public int getLongBarWidth() {
                return NativeVideoView.this.screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_WIDTH);
            }

            @Override
            public int getLongBarShadowSize() {
                return NativeVideoView.this.screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE);
            }

            @Override
            public int getLongBarInnerMargin() {
                return NativeVideoView.this.screenInfo.getSize(AdSizeKey.STREAM_AUDIO_LONG_BAR_INNER_MARGIN);
            }

            @Override
            public Drawable getShadowTopDrawable() {
                return NativeVideoView.this.resourceLoader.getDrawable("stream_eq_shadow_top.png");
            }

            @Override
            public Drawable getShadowBottomDrawable() {
                return NativeVideoView.this.resourceLoader.getDrawable("stream_eq_shadow_bottom.png");
            }

            @Override
            public Drawable getOnDrawable() {
                return NativeVideoView.this.resourceLoader.getDrawable("stream_eq_on.png");
            }

            @Override
            public Drawable getOffDrawable() {
                return NativeVideoView.this.resourceLoader.getDrawable("stream_eq_off.png");
            }
        };
    }

    @Override
    public int getCardWidth() {
        // Reads the shared LayoutParams, so the result is the width set in attachLayout, either
        // MATCH_PARENT (-1) or a fixed pixel width, and not the measured width; it is 0 before
        // attachLayout.
        if (this.posterView != null && this.posterView.getLayoutParams() != null) { return this.posterView.getLayoutParams().width; }

        return 0;
    }

    @Override
    public int getCardHeight() {
        // The height set in attachLayout, either the derived coverHeight or -1; it is 0 before
        // attachLayout.
        if (this.posterView != null && this.posterView.getLayoutParams() != null) { return this.posterView.getLayoutParams().height; }

        return 0;
    }
}
