package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.NativeAdImpl;
import com.torrobex.sdk.util.ErrorLogger;

import java.util.List;

/**
 * Native-format counterpart of DisplayAd. It wraps a NativeAdImpl, exposes its title, body, icon
 * and call-to-action, and relays events to the main thread the same way.
 */
public class NativeAd extends Ad {

    public static enum FullScreenMode {
        NONE,
        RIGHT_SIDE_UP,
        LEFT_SIDE_UP
    }

    /**
     * Fixed error constants use codes 100 to 103. toString renders code 103 as "[103] No Fill
     * Error". Both fields are final, so instances never change. Inside NativeAd this nested type
     * shadows com.torrobex.sdk.AdError.
     */
    public static class AdError {

        final int    errorCode;
        final String errorMessage;

        public static final AdError NETWORK_ERROR        = new AdError(100, "Network Error");
        public static final AdError SERVER_ERROR         = new AdError(101, "Server Error");
        public static final AdError INTERNAL_ERROR       = new AdError(102, "Internal Error");
        public static final AdError NO_FILL_ERROR        = new AdError(103, "No Fill Error");

        public AdError(final int _code, final String _msg) {
            this.errorCode = _code;
            this.errorMessage = _msg;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public String toString() {
            return String.format("[%d] %s", this.errorCode, this.errorMessage);
        }
    }

    /**
     * Plain value holder for an image reference. url, width and height are stored as given, with
     * no null or range checks.
     */
    public static class Image {
        private String url;
        private int width;
        private int height;

        public Image(final String url, final int width, final int height) {
            super();
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return this.url;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }
    }

    private Handler      mainHandler = null;
    private NativeAdImpl adImpl      = null;

    public NativeAd(final Context context, final String placementId) {
        // Bound to the context's main looper, so posted callbacks land on the UI thread.
        this.mainHandler = new Handler(context.getMainLooper());
        this.adImpl = new NativeAdImpl(context, placementId);
    }

    /**
     * Names are fully qualified because the nested AdListener, __AdListener and AdError shadow the
     * package-level types inside this class. Dropping the prefix would bind to the nested
     * three-method interfaces instead.
     */
    public void setAdListener(final com.torrobex.sdk.AdListener _l) {
        // A null listener is ignored, so a previously set listener stays attached to adImpl. There
        // is no way to detach one through this method.
        if (null != _l) {
            // Callbacks run directly when no timeout was given and we are already on the main thread;
            // otherwise they are posted to the main looper.
            com.torrobex.sdk.__AdListener l = new com.torrobex.sdk.__AdListener() {
                @Override
                public void onError(final com.torrobex.sdk.AdError error) {
                    // A non-zero timeout always defers through the handler, even on the main
                    // thread. Listener exceptions are logged and never reach adImpl.
                    if (0 == timeout && isOnMainThread()) {
                        try {
                            _l.onError(NativeAd.this, error);
                        } catch (Exception exception) {
                            ErrorLogger.logError(exception);
                        }
                    } else {
                        // The queued Runnable holds _l and this NativeAd until it runs. Nothing
                        // here removes it, so it still runs after unregisterView().
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onError(NativeAd.this, error);
                                } catch (Exception exception) {
                                    ErrorLogger.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdLoaded() {
                    if (0 == timeout && isOnMainThread()) {
                        try {
                            _l.onAdLoaded(NativeAd.this);
                        } catch (Exception exception) {
                            ErrorLogger.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdLoaded(NativeAd.this);
                                } catch (Exception exception) {
                                    ErrorLogger.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdClicked() {
                    if (0 == timeout && isOnMainThread()) {
                        try {
                            _l.onAdClicked(NativeAd.this);
                        } catch (Exception exception) {
                            ErrorLogger.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdClicked(NativeAd.this);
                                } catch (Exception exception) {
                                    ErrorLogger.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdImpression() {
                    if (0 == timeout && isOnMainThread()) {
                        try {
                            _l.onAdImpression(NativeAd.this);
                        } catch (Exception exception) {
                            ErrorLogger.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdImpression(NativeAd.this);
                                } catch (Exception exception) {
                                    ErrorLogger.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdMute() {
                    if (0 == timeout && isOnMainThread()) {
                        try {
                            _l.onAdMute(NativeAd.this);
                        } catch (Exception exception) {
                            ErrorLogger.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdMute(NativeAd.this);
                                } catch (Exception exception) {
                                    ErrorLogger.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdUnmute() {
                    if (0 == timeout && isOnMainThread()) {
                        try {
                            _l.onAdUnmute(NativeAd.this);
                        } catch (Exception exception) {
                            ErrorLogger.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdUnmute(NativeAd.this);
                                } catch (Exception exception) {
                                    ErrorLogger.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onVideoStart() {
                    if (0 == timeout && isOnMainThread()) {
                        try {
                            _l.onVideoStart(NativeAd.this);
                        } catch (Exception exception) {
                            ErrorLogger.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onVideoStart(NativeAd.this);
                                } catch (Exception exception) {
                                    ErrorLogger.logError(exception);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onVideoEnd() {
                    if (0 == timeout && isOnMainThread()) {
                        try {
                            _l.onVideoEnd(NativeAd.this);
                        } catch (Exception exception) {
                            ErrorLogger.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onVideoEnd(NativeAd.this);
                                } catch (Exception exception) {
                                    ErrorLogger.logError(exception);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onVideoProgress(final int current, final int total) {
                    if (0 == timeout && isOnMainThread()) {
                        try {
                            _l.onVideoProgress(NativeAd.this, current, total);
                        } catch (Exception exception) {
                            ErrorLogger.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onVideoProgress(NativeAd.this, current, total);
                                } catch (Exception exception) {
                                    ErrorLogger.logError(exception);
                                }
                            }
                        });
                    }
                }
            };

            this.adImpl.setAdListener(l);
        }
    }

    public void loadAd() {
        // Unlike loadAd(long), this passes 60 * 1000 = 60 000 ms straight to adImpl without
        // storing it in timeout. Callback dispatch therefore keeps whatever timeout was set
        // before.
        this.adImpl.loadAd(60 * 1000);
    }

    public void loadAd(final long millisecond) {
        // Set before loading so callbacks raised during adImpl.loadAd already use the new dispatch
        // rule.
        this.timeout = millisecond;
        this.adImpl.loadAd(millisecond);
    }

    public void registerViewForInteraction(final View view) {
        this.adImpl.registerView(view);
    }

    /**
     * The raw List is passed on unchanged. Its element type is not checked here.
     */
    public void registerViewForInteraction(final View view, final List list) {
        this.adImpl.bindClickViews(view, list);
    }

    public void setOnTouchListener(final View.OnTouchListener touchListener) {
        this.adImpl.setTouchListener(touchListener);
    }

    public void unregisterView() {
        this.adImpl.clearRegisteredView();
    }

    public String getAdTitle() {
        return this.adImpl.getTitle();
    }

    public Image getAdIcon() {
        return this.adImpl.getIcon();
    }

    public String getAdCallToAction() {
        return this.adImpl.getCallToAction();
    }

    public String getAdBody() {
        return this.adImpl.getDescription();
    }

    @Override
    public boolean hasVideoContent() {
        return this.adImpl.isReady();
    }

    public void setIsAutoControllVolume(final boolean autoControl) {
        this.adImpl.setTouchEnabled(autoControl);
    }

    @Override
    public int getAdId() {
        return this.adImpl.getFormat();
    }

    @Override
    public String getEngageUrl() {
        return this.adImpl.getPlacementId();
    }

    @Override
    public void setSize(final Rect size) {
        this.adImpl.setBounds(size);
    }

    @Override
    public Rect getSize() {
        return this.adImpl.getBounds();
    }

    /**
     * Static, so it needs no NativeAd instance. The work is left to NativeAdImpl.
     */
    public static void downloadAndDisplayImage(final Image image, final ImageView imageView) {
        NativeAdImpl.loadImage(image, imageView);
    }

    /**
     * View that plays a NativeAd's media. Every control call goes through the single
     * MediaViewController built around this view.
     */
    public static class MediaView extends RelativeLayout {
        private NativeAdImpl.MediaViewController mediaController = null;

        public MediaView(final Context context) {
            super(context);
            this.mediaController = new NativeAdImpl.MediaViewController(this);
        }

        public void destroy() {
            this.mediaController.destroy();
        }

        public void setNativeAd(final NativeAd ad) {
            // Reads the private adImpl directly, which a nested class may do. A null ad throws
            // NullPointerException here.
            this.mediaController.setNativeAd(ad.adImpl);
        }

        public void play() {
            this.mediaController.play();
        }

        public void stop() {
            this.mediaController.stop();
        }

        public void mute() {
            this.mediaController.mute();
        }

        public void unmute() {
            this.mediaController.unmute();
        }

        public boolean isMute() {
            return this.mediaController.isMute();
        }

        public boolean isFullScreen() {
            return this.mediaController.isFullScreen();
        }

        public void setFullScreenMode(final NativeAd.FullScreenMode mode) {
            this.mediaController.setFullScreenMode(mode);
        }

        public void setAutoplay(final boolean autoPlay) {
            this.mediaController.setAutoplay(autoPlay);
        }

        public void setTouchListener(OnTouchListener l) {
            this.mediaController.setTouchListener(l);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            // super runs first, and then the controller learns the new visibility.
            super.onWindowVisibilityChanged(visibility);
            this.mediaController.onWindowVisibilityChanged(visibility);
        }
    }

    /**
     * Three-callback interface scoped to NativeAd. It is distinct from com.torrobex.sdk.AdListener,
     * which setAdListener takes, and its onError receives the nested AdError.
     */
    public interface AdListener {

        void onError(NativeAd ad, AdError error);

        void onAdLoaded(NativeAd ad);

        void onAdClicked(NativeAd ad);
    }

    /**
     * Internal counterpart without the ad argument. The outer setAdListener uses the package-level
     * __AdListener, not this one.
     */
    public interface __AdListener {

        void onError(AdError error);

        void onAdLoaded();

        void onAdClicked();
    }
}
