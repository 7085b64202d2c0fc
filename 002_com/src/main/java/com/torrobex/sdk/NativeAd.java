package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.NativeAdController;
import com.torrobex.sdk.log.LogUtil;

import java.util.List;

/**
 * The NativeAd can help you load your native ad.
 * You can set your native ad listener by {@link NativeAd#setAdListener(com.torrobex.sdk.AdListener)}.
 * The following is an example to show how to implements.<p/>
 *
 * <pre>
 * <code>NativeAd nativeAd = new NativeAd(context, PLACEMENT_TEST);
 * nativeAd.setAdListener(new AdListener() {
 *
 *      // implements your own action here
 *
 *      ...
 *
 * });
 * nativeAd.loadAd();</code>
 * </pre>
 */
public class NativeAd extends Ad {

    /**
     * AdListener for receiving notification after the Ad has been loaded,
     * fails to load or is clicked.
     *
     */
    public static interface AdListener {

        /**
         * Called when {@link NativeAd#loadAd()} failed.
         *
         * @param ad    The NativeAd object which requested load.
         * @param error A {@link AdError} object providing a more detailed description of
         *              the error.
         */
        public void onError(NativeAd ad, AdError error);

        /**
         * Called when {@link NativeAd#loadAd()} is successfully.
         *
         * @param ad The NativeAd object that was loaded.
         */
        public void onAdLoaded(NativeAd ad);

        /**
         * Called when the user clicks on an ad.
         *
         * @param ad NativeAd that was clicked.
         */
        public void onAdClicked(NativeAd ad);
    }

    /**
     * Listener without the ad argument, counterpart of {@link AdListener}.
     *
     */
    public static interface __AdListener {

        /**
         * Called when {@link NativeAd#loadAd()} failed.
         *
         * @param error A {@link AdError} object providing a more detailed description of
         *              the error.
         */
        public void onError(AdError error);

        /**
         * Called when an ad is successfully loaded.
         */
        public void onAdLoaded();

        /**
         * Called when the user clicks on an ad.
         */
        public void onAdClicked();
    }

    /**
     * Error codes for {@link NativeAd#loadAd()}.
     * You can use {@link #getErrorCode()} and {@link #getErrorMessage()}
     * to get the error code and get a human readable error message.
     */
    public static class AdError {

        /**
         * Creates a new error with the given code and message.
         *
         * @param errorCode    The integer code identifying the error.
         * @param errorMessage An appropriate message to go along with the error
         */
        public AdError(int errorCode, String errorMessage) {
            // The fields are final and there are no setters, so one instance, such as the shared
            // constants, can be handed to any number of listeners. This nested type differs from
            // com.torrobex.sdk.AdError, which the listener wrapper passes.
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        /**
         * Get a human readable error message.
         */
        public String getErrorMessage() {
            return this.errorMessage;
        }

        /**
         * Get the error code.
         */
        public int getErrorCode() {
            return this.errorCode;
        }

        final String errorMessage;
        final int errorCode;

        /**
         * Displays the errorCode and the errorMessage associated with this AdError.
         */
        @Override
        public String toString() {
            // Example: NETWORK_ERROR prints as "[100] Network Error". A null message prints as
            // "null".
            return String.format("[%d] %s", getErrorCode(), getErrorMessage());
        }

        /**
         * Network error.
         */
        public static final AdError NETWORK_ERROR                   = new AdError(100, "Network Error");

        /**
         * Server error.
         */
        public static final AdError SERVER_ERROR                    = new AdError(101, "Server Error");

        /**
         * Internal error.
         */
        public static final AdError INTERNAL_ERROR                  = new AdError(102, "Internal Error");

        /**
         * No ad was filled.
         */
        public static final AdError NO_FILL_ERROR                   = new AdError(103, "No Fill Error");
    }

    /**
     * Represents an image with its url, width and height.
     *
     */
    public static class Image {

        /**
         * Plain value holder with no checks: url may be null, and width and height may be zero or
         * negative. The only constructor overwrites these defaults.
         */
        private String url      = null;
        private int    width    = 0;
        private int    height   = 0;

        /**
         * @param url    Image link url.
         * @param width  Image width.
         * @param height Image height.
         */
        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        /**
         * Get the link url of this image.
         */
        public String getUrl() {
            return this.url;
        }

        /**
         * Get the width of this image.
         */
        public int getWidth() {
            return this.width;
        }

        /**
         * Get the height of this image.
         */
        public int getHeight() {
            return this.height;
        }
    }

    /**
     * The MediaView binds to a NativeAd object and shows its media.
     */
    public static class MediaView extends RelativeLayout {

        /**
         * Every MediaView method forwards to this controller. It is created in the constructor
         * with this view and is never replaced.
         */
        private NativeAdController.NativeAdViewBinder controller = null;

        /**
         * Constructor to instantiate new MediaView.
         */
        public MediaView(Context context) {
            super(context);

            controller = new NativeAdController.NativeAdViewBinder(this);
        }

        /**
         * Release this MediaView.
         */
        public void destroy() {
            controller.release();
        }

        /**
         * Set touching effect on the MediaView.
         *
         * @param id  The resource id of your drawable.
         */
        public void setTouchEffect(int id) {
            controller.setTouchEffect(id);
        }

        /**
         * Bind this MediaView with the native ad.
         *
         * @param nativeAd  The native ad will bind with.
         */
        public void setNativeAd(NativeAd nativeAd) {
            // Reads nativeAd.sdkImpl directly, so a null nativeAd throws NullPointerException
            // here. The controller binds to the impl, not to the NativeAd wrapper.
            controller.bind(nativeAd.sdkImpl);
        }

        /**
         * Play the video of the ad bind to this MediaView.
         */
        public void play() {
            controller.start();
        }

        /**
         * Stop playing video of this MediaView.
         */
        public void stop() {
            controller.stop();
        }

        /**
         * Mute the video of this MediaView.
         */
        public void mute() {
            controller.mute();
        }

        /**
         * Unmute the video of this MediaView.
         */
        public void unmute() {
            controller.unmute();
        }

        /**
         * Get status of video player.
         *
         * @return Whether the video player is muted.
         */
        public boolean isMute() {
            return controller.isMuted();
        }

        /**
         * Get status of video player.
         *
         * @return Whether the video player is fullscreen.
         */
        public boolean isFullScreen() {
            return controller.isFullScreen();
        }

        /**
         * Set the full screen mode of the video.
         *
         * @param mode The mode of full screen to play.
         */
        public void setFullScreenMode(NativeAd.FullScreenMode mode) {
            controller.setFullScreenMode(mode);
        }

        /**
         * Enable / disable autoplay.
         *
         * @param enable The boolean flags to enable / disable autoplay.
         */
        public void setAutoplay(boolean enable) {
            controller.setAutoPlay(enable);
        }

        /**
         * Setup listener for touch events happened on this MediaView.
         *
         * @param listener The listener for touch event.
         */
        public void setTouchListener(final View.OnTouchListener listener) {
            controller.setTouchListener(listener);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            // The controller is told about every visibility change after the view has handled it.
            super.onWindowVisibilityChanged(visibility);

            controller.onVisibilityChanged(visibility);
        }

    }

    /**
     * Fetches an image and displays it in the given view.
     *
     * @param image     The image object contain the link url of image.
     * @param imageView The image view will bind with this image.
     */
    public static void downloadAndDisplayImage(final Image image, final ImageView imageView) {
        // Static and tied to no NativeAd instance. The download and display are done by
        // NativeAdController.
        NativeAdController.loadImage(image, imageView);
    }

    /**
     * Bound to the main looper of the constructor's context. Unlike InterstitialAd, no context is
     * kept.
     */
    private Handler mainHandler = null;
    private NativeAdController sdkImpl = null;

    /**
     * Constructor to instantiate new NativeAd.
     *
     * @param context   Android context.
     * @param placement Specific placement used for identifying this ad.
     */
    public NativeAd(Context context, String placement) {
        // getMainLooper() is called on the argument, so a null context throws NullPointerException
        // before sdkImpl is created.
        this.mainHandler = new Handler(context.getMainLooper());

        sdkImpl = new NativeAdController(context, placement);
    }

    /**
     * Set listeners for different events occur on the native ad.
     * Events are delivered directly when there is no load delay and the caller is on the main thread,
     * otherwise they are posted to the main thread. A null listener is ignored.
     *
     * @param listener  The listener implements {@link com.torrobex.sdk.AdListener}.
     */
    public void setAdListener(final com.torrobex.sdk.AdListener listener) {

        // Takes com.torrobex.sdk.AdListener, which is a separate type from the nested
        // NativeAd.AdListener. A null listener is ignored, so any wrapper set earlier stays
        // registered with sdkImpl. InterstitialAd instead passes the null on.
        if (listener != null) {
            // The wrapper implements com.torrobex.sdk.InternalAdListener, which also has impression, mute
            // and video callbacks beyond those of the nested __AdListener. Each callback is
            // forwarded with this NativeAd as the ad argument. An Exception thrown by the listener
            // is logged, not rethrown.
            com.torrobex.sdk.InternalAdListener wrapper = new  com.torrobex.sdk.InternalAdListener() {

                /**
                 * Called when {@link NativeAd#loadAd()} failed.
                 *
                 * @param error A {@link com.torrobex.sdk.AdError} object providing a more detailed description of
                 *              the error.
                 */
                @Override
                public void onError(final com.torrobex.sdk.AdError error) {

                    // Delivery rule shared by every callback in this wrapper. The listener is
                    // called directly only when loadDelay is 0 and isMainThread() is true;
                    // otherwise the call is posted to the main handler. loadAd() stores 60000, so
                    // after it every event is posted, even one raised on the main thread. Only
                    // loadAd(0) allows direct calls.
                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onError(NativeAd.this, error);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        // A posted event can reach the listener after a later event that was
                        // delivered directly, if loadDelay changes between the two.
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onError(NativeAd.this, error);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }

                /**
                 * Called when an ad is successfully loaded.
                 *
                 */
                @Override
                public void onAdLoaded() {

                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onAdLoaded(NativeAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdLoaded(NativeAd.this);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }

                /**
                 * Called when the user clicks on an ad.
                 *
                 */
                @Override
                public void onAdClicked() {

                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onAdClicked(NativeAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdClicked(NativeAd.this);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }

                /**
                 * Called on the first impression of this ad.
                 *
                 */
                @Override
                public void onAdImpression() {

                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onAdImpression(NativeAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdImpression(NativeAd.this);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }

                }

                /**
                 * Called when the video ad is muted.
                 *
                 */
                @Override
                public void onAdMute() {

                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onAdMute(NativeAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdMute(NativeAd.this);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }

                /**
                 * Called when the video ad is unmuted.
                 *
                 */
                @Override
                public void onAdUnmute() {

                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onAdUnmute(NativeAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdUnmute(NativeAd.this);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }

                /**
                 * Called when a video starts to play.
                 *
                 */
                @Override
                public void onVideoStart() {

                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onVideoStart(NativeAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onVideoStart(NativeAd.this);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }

                /**
                 * Called after a video completed playing.
                 *
                 */
                @Override
                public void onVideoEnd() {

                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onVideoEnd(NativeAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onVideoEnd(NativeAd.this);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }

                /**
                 * Called on the change of progress during video playback.
                 *
                 * @param progressInMS  Current progress of playing video.
                 * @param durationInMS  Duration of this video.
                 */
                @Override
                public void onVideoProgress(final int progressInMS, final int durationInMS) {

                    // The values are final so the posted runnable can capture them. The listener
                    // receives the position as it was when the event fired.
                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onVideoProgress(NativeAd.this, progressInMS, durationInMS);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onVideoProgress(NativeAd.this, progressInMS, durationInMS);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }
            };

            // Only a non-null listener reaches this line. Each call registers a new wrapper.
            sdkImpl.setAdListener(wrapper);
        }
    }

    /**
     * Start to load native ad.
     */
    public void loadAd() {
        // 60 * 1000 = 60000 ms, a 60 second timeout. Because this value is nonzero, every listener
        // event is posted and never delivered directly.
        loadAd(60 * 1000);
    }

    /**
     * Start to load native ad.
     *
     * @param adLoadTimeoutInMS load time of the ad request in milliseconds.
     */
    public void loadAd(long adLoadTimeoutInMS) {
        // Stored before sdkImpl.loadAd() so that events fired during that call already see it. The
        // value is kept until the next loadAd() call.
        loadDelay = adLoadTimeoutInMS;

        sdkImpl.loadAd(adLoadTimeoutInMS);
    }

    /**
     * Register the view with native ad to display, so the ad object is clickable.
     *
     * @param view The view to register for the interaction.
     */
    public void registerViewForInteraction(View view) {
        sdkImpl.registerView(view);
    }

    /**
     * Register the view and a list of views with native ad to display, so the ad object
     * is clickable.
     *
     * @param view  The view to register for the interaction.
     * @param views A list of views to register for the interaction.
     */
    public void registerViewForInteraction(View view, List views) {
        // views is a raw List passed on as it is. Its element type is not checked here.
        sdkImpl.bindClickViews(view, views);
    }

    /**
     * Set listener for touch events on the view of native ad.
     *
     * @param listener  The listener implements {@link View.OnTouchListener}.
     */
    public void setOnTouchListener(final View.OnTouchListener listener) {

        // Handed to sdkImpl unwrapped. Unlike the ad listener, it is not moved to the main thread,
        // and its exceptions are not caught here.
        sdkImpl.setTouchListener(listener);
    }

    /**
     * Unregister the view of this native ad.
     */
    public void unregisterView() {
        sdkImpl.clearRegisteredView();
    }

    /**
     * Get the title of ad.
     *
     * @return The title of ad.
     */
    public String getAdTitle() {
        return sdkImpl.getTitle();
    }

    /**
     * Get the icon of ad.
     *
     * @return The icon of ad.
     */
    public Image getAdIcon() {
        return sdkImpl.getIcon();
    }

    /**
     * Get the text of the call to action related to the ad.
     *
     * @return The text of call to action.
     */
    public String getAdCallToAction() {
        return sdkImpl.getCallToAction();
    }

    /**
     * Get the cover path of the video of the ad.
     *
     * @param context   The context used to get the path.
     * @return          The path of cover frame.
     */
    public String getVideoCoverPath(Context context) {
        // This context is used only for this call and may differ from the one given to the
        // constructor.
        return sdkImpl.getVideoCoverPath(context);
    }

    /**
     * Get the description of ad.
     *
     * @return The body of ad.
     */
    public String getAdBody() {
        return sdkImpl.getDescription();
    }

    /**
     * Checks if there are any video content.
     *
     * @return true if there are any video content, otherwise false.
     */
    @Override
    public boolean hasVideoContent() {
        return sdkImpl.hasVideoContent();
    }

    @Override
    public void setSize(Rect rect) {

        sdkImpl.setBounds(rect);
    }

    @Override
    public Rect getSize() {

        return sdkImpl.getBounds();
    }

    /**
     * Set whether ad will control the volume.
     *
     * @param isAutoControllVolume   Whether ad will control volume.
     */
    public void setIsAutoControllVolume(final boolean isAutoControllVolume) {
        sdkImpl.setTouchEnabled(isAutoControllVolume);
    }

    /**
     * The enum constant to control full screen mode.
     * @see MediaView#setFullScreenMode(com.torrobex.sdk.NativeAd.FullScreenMode)
     */
    public enum FullScreenMode {

        /** No full screen. */
        NONE,

        RIGHT_SIDE_UP,

        LEFT_SIDE_UP;
    }

    /**
     * Get the identity of this ad.
     *
     */
    @Override
    public int getAdId() {
        return sdkImpl.getAdId();
    }

    /**
     * Get the url of engaged window.
     *
     */
    @Override
    public String getEngageUrl() {
        return sdkImpl.getEngageUrl();
    }
}
