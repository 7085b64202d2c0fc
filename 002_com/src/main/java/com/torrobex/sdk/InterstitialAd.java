package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;

import com.elderix.sdk.InterstitialAdImpl;
import com.torrobex.sdk.log.LogUtil;

/**
 * The InterstitialAd can help you load your interstitial ad.
 * You can set your interstitial listener by {@link InterstitialAd#setAdListener(InterstitialAdListener)}.
 * The following is an example to show how to implements.<p/>
 *
 * <pre>
 * <code>InterstitialAd interstitialAd = new InterstitialAd(context, PLACEMENT_TEST);
 * interstitialAd.setAdListener(new InterstitialAd.InterstitialAdListener() {
 *
 *      // implements your own action here
 *
 *      ...
 *
 * });
 * interstitialAd.setAutoCloseWhenEngaged(autoClose);
 * interstitialAd.loadAd();</code>
 * </pre>
 */
public class InterstitialAd extends Ad {

    /**
     * Interaction events will be delivered to your InterstitialAdListener.
     */
    public interface InterstitialAdListener {

        /**
         * Called when {@link InterstitialAd#loadAd()} failed.
         *
         * @param ad    The InterstitialAd object which requested load.
         * @param error A {@link AdError} object providing a more detailed description of
         *              the error.
         */
        public void onError(final Ad ad, final AdError error);

        /**
         * Called when an ad is successfully loaded.
         *
         * @param ad The InterstitialAd object that was loaded.
         */
        public void onAdLoaded(final Ad ad);

        /**
         * Called on the first impression of this ad.
         *
         * @param ad The InterstitialAd object that was loaded.
         */
        public void onAdImpression(final Ad ad);

        /**
         * Called when an ad has been displayed to the user.
         *
         * @param ad The InterstitialAd object that was displayed.
         */
        public void onInterstitialDisplayed(final Ad ad);

        /**
         * Called when the interstitial is dismissed.
         *
         * @param ad InterstitialAd that was dismissed.
         */
        public void onInterstitialDismissed(final Ad ad);

        /**
         * Called when the user clicks on an ad.
         *
         * @param ad InterstitialAd that was clicked.
         */
        public void onAdClicked(final Ad ad);

        /**
         * Called when the video ad is muted.
         *
         * @param ad InterstitialAd that was muted.
         */
        public void onAdMute(final Ad ad);

        /**
         * Called when the video ad is unmuted.
         *
         * @param ad InterstitialAd that was unmuted.
         */
        public void onAdUnmute(final Ad ad);

        /**
         * Called when a video starts to play.
         *
         * @param ad InterstitialAd that started to play.
         */
        public void onVideoStart(final Ad ad);

        /**
         * Called after a video completed playing.
         *
         * @param ad InterstitialAd that completed to play.
         */
        public void onVideoEnd(final Ad ad);

        /**
         * Called on the change of progress during video playback.
         *
         * @param ad            Current InterstitialAd of this video which is playing.
         * @param progressInMS  Current progress of playing video.
         * @param durationInMS  Duration of this video.
         */
        public void onVideoProgress(final Ad ad, final int progressInMS, final int durationInMS);
    }

    /**
     * Bound to the main looper of the constructor's context. Events that are not delivered
     * directly are posted through it, and nothing here removes them, so events already queued
     * still run after destroy().
     */
    private Handler             mainHandler     = null;
    private InterstitialAdImpl  sdkImpl         = null;
    /**
     * Held so close() can hand it to sdkImpl. destroy() sets it to null.
     */
    private Context             context         = null;

    /**
     * Listener the SDK calls internally.
     * {@link InterstitialAd#setAdListener(InterstitialAdListener)} wraps an {@link InterstitialAdListener} in it.
     */
    public interface InternalInterstitialAdListener {

        /**
         * Called when {@link InterstitialAd#loadAd()} failed.
         *
         * @param error A {@link AdError} object providing a more detailed description of
         *              the error.
         */
        public void onError(final AdError error);

        /**
         * Called when an ad is successfully loaded.
         *
         */
        public void onAdLoaded();

        /**
         * Called on the first impression of this ad.
         *
         */
        public void onAdImpression();

        /**
         * Called when an ad has been displayed to the user.
         *
         */
        public void onInterstitialDisplayed();

        /**
         * Called when the interstitial is dismissed.
         *
         */
        public void onInterstitialDismissed();

        /**
         * Called when the user clicks on an ad.
         *
         */
        public void onAdClicked();

        /**
         * Called when the video ad is muted.
         *
         */
        public void onAdMute();

        /**
         * Called when the video ad is unmuted.
         *
         */
        public void onAdUnmute();

        /**
         * Called when a video starts to play.
         *
         */
        public void onVideoStart();

        /**
         * Called after a video completed playing.
         *
         */
        public void onVideoEnd();

        /**
         * Called on the change of progress during video playback.
         *
         * @param progressInMS  Current progress of playing video.
         * @param durationInMS  Duration of this video.
         */
        public void onVideoProgress(final int progressInMS, final int durationInMS);
    }

    /**
     * Constructor to instantiate new InterstitialAd
     *
     * @param context   Android context.
     * @param placement Specific placement used for identifying this ad.
     */
    public InterstitialAd(Context context, String placement) {
        // getMainLooper() is called on the argument, so a null context throws NullPointerException
        // before sdkImpl is created.
        this.mainHandler = new Handler(context.getMainLooper());

        sdkImpl = new InterstitialAdImpl(context, placement);

        this.context = context;
    }

    /**
     * Set listeners for different events occur on the Interstitial ad.
     * Events are delivered directly when there is no load delay and the caller is on the main thread,
     * otherwise they are posted to the main thread.
     *
     * @param listener  The listener implements {@link InterstitialAdListener}, or null to remove it.
     */
    public void setAdListener(final InterstitialAdListener listener) {

        // Null is handed to sdkImpl unwrapped. Events already posted to the main handler still
        // call the listener that was set before.
        if (listener == null) {
            sdkImpl.setAdListener(null);
        } else {
            // Adapts each argument-less SDK callback to the caller's listener, passing this
            // InterstitialAd as the ad argument. Every listener call is wrapped in try/catch, so
            // an Exception thrown by the listener is logged and does not reach the SDK code that
            // raised the event. An Error is not caught and still propagates.
            InternalInterstitialAdListener wrapper = new  InternalInterstitialAdListener() {

                /**
                 * Called when {@link InterstitialAd#loadAd()} failed.
                 *
                 * @param error A {@link AdError} object providing a more detailed description of
                 *              the error.
                 */
                @Override
                public void onError(final AdError error) {

                    // Delivery rule shared by every callback in this wrapper. The listener is
                    // called directly only when loadDelay is 0 and isMainThread() is true.
                    // Otherwise the call is posted to the main handler and runs later, even when
                    // the event was raised on the main thread. loadDelay is read when the event
                    // fires, so the most recent loadAd() call decides. Example: loadAd() stores 0,
                    // so an event raised on the main thread reaches the listener before this
                    // method returns. loadAd(5000) makes every event asynchronous.
                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onError(InterstitialAd.this, error);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        // A posted event can reach the listener after a later event that was
                        // delivered directly. For instance, loadAd(0) may be called between the
                        // two events.
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onError(InterstitialAd.this, error);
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
                            listener.onAdLoaded(InterstitialAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdLoaded(InterstitialAd.this);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }

                /**
                 * Called when an ad has been displayed to the user.
                 *
                 */
                @Override
                public void onInterstitialDisplayed() {

                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onInterstitialDisplayed(InterstitialAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onInterstitialDisplayed(InterstitialAd.this);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }

                /**
                 * Called when the interstitial is dismissed.
                 *
                 */
                @Override
                public void onInterstitialDismissed() {

                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onInterstitialDismissed(InterstitialAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onInterstitialDismissed(InterstitialAd.this);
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
                            listener.onAdClicked(InterstitialAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdClicked(InterstitialAd.this);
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
                            listener.onAdImpression(InterstitialAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdImpression(InterstitialAd.this);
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
                            listener.onAdMute(InterstitialAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdMute(InterstitialAd.this);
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
                            listener.onAdUnmute(InterstitialAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onAdUnmute(InterstitialAd.this);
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
                            listener.onVideoStart(InterstitialAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onVideoStart(InterstitialAd.this);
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
                            listener.onVideoEnd(InterstitialAd.this);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onVideoEnd(InterstitialAd.this);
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
                    // receives the position as it was when the event fired, not the playback
                    // position at the time the runnable runs.
                    if (loadDelay == 0 && isMainThread()) {
                        try {
                            listener.onVideoProgress(InterstitialAd.this, progressInMS, durationInMS);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    } else {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    listener.onVideoProgress(InterstitialAd.this, progressInMS, durationInMS);
                                } catch (Exception e) {
                                    LogUtil.logError(e);
                                }
                            }
                        });
                    }
                }
            };

            // A new wrapper is built on every call. Only the wrapper, not the caller's listener,
            // is registered with sdkImpl.
            sdkImpl.setAdListener(wrapper);
        }
    }

    /**
     * Load the specific ad.
     *
     */
    public void loadAd() {
        // A timeout of 0 also sets loadDelay to 0, which lets events raised on the main thread be
        // delivered directly. NativeAd.loadAd() uses 60000 instead.
        loadAd(0);
    }

    /**
     * Load the specific ad.
     *
     * @param adLoadTimeoutInMS load time of the ad request in milliseconds.
     */
    public void loadAd(long adLoadTimeoutInMS) {
        // Stored before sdkImpl.loadAd() so that any event fired during that call already sees the
        // new value. Negative values are stored as they are and count as nonzero, so events are
        // posted.
        loadDelay = adLoadTimeoutInMS;

        sdkImpl.loadAd(adLoadTimeoutInMS);
    }

    /**
     * Display it on device.
     *
     */
    public void show() {
        sdkImpl.show();
    }

    /**
     * Set the property whether close automatically when user clicks.
     *
     * @param autoClose Close the ad automatically if true.
     */
    public void setAutoCloseWhenEngaged(boolean autoClose) {
        sdkImpl.setAutoCloseWhenEngaged(autoClose);
    }

    /**
     * Display the ad at the x, y location.
     *
     * @param x The x location at screen.
     * @param y The y location at screen.
     */
    public void show(int x, int y) {
        sdkImpl.show(x, y);
    }

    /**
     * Destroy the instance.
     *
     */
    public void destroy() {
        // sdkImpl is released first, then the context reference is dropped. sdkImpl itself is
        // kept, so later calls still reach the destroyed impl.
        sdkImpl.destroy();
        context = null;
    }

    /**
     * Close the ad.
     *
     */
    public void close() {
        // Passes the context kept from the constructor, or null once destroy() has run.
        sdkImpl.close(context);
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

    /**
     * Checks if there are any video content.
     *
     * @return true if there are any video content, otherwise false.
     */
    @Override
    public boolean hasVideoContent() {
        return sdkImpl.hasVideoContent();
    }

    /**
     * The size is stored and read by sdkImpl. This class keeps no copy.
     */
    @Override
    public void setSize(Rect rect) {

        sdkImpl.setSize(rect);
    }

    @Override
    public Rect getSize() {

        return sdkImpl.getSize();
    }
}
