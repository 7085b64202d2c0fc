/*
 * Adapts a VideoAd from another SDK to this package's Ad type. Most public methods forward
 * one-to-one to the wrapped instance, renaming where the APIs differ: setPlace goes to setAdType,
 * setAutoplay to setLoopEnabled, destroy to release, and setSize and getSize to bounds.
 * setAdListener installs a translating listener that prepends this wrapper to every callback and
 * decides, per event, whether to call the caller directly or post to the main looper. loadAd
 * writes its timeout into the inherited loadDelay, which that listener reads at each event, so the
 * dispatch mode depends on which load call came last.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.elderix.sdk.VideoAd;
import com.torrobex.sdk.log.LogUtil;

/**
 * Wraps a VideoAd and relays its events to the caller's listener on the main thread. loadDelay,
 * isMainThread and the Ad contract come from the parent class.
 */
public class DisplayAd extends Ad {

    /**
     * Bound to the context's main looper rather than the current thread's, so posted callbacks
     * land on the main thread whichever thread built this object.
     */
    private Handler     mainHandler = null;
    /**
     * Holds all ad state such as content, bounds and mute; besides the handler, this class keeps
     * only the inherited loadDelay.
     */
    private VideoAd     adImpl      = null;

    /**
     * Both fields are set here and never reassigned or null-checked afterwards, so every other
     * method relies on this constructor having run.
     */
    public DisplayAd(final Context context, final String placementId) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.adImpl = new VideoAd(context, placementId);
    }

    public void setAdListener(final AdListener _l) {

        // A null listener skips building a wrapper and clears the listener on the wrapped ad
        // instead.
        if (null == _l) {
            this.adImpl.setAdListener(null);
        } else {
            // Callbacks run directly when no timeout was given and we are already on the main thread;
            // otherwise they are posted to the main looper.
            InternalAdListener l = new InternalAdListener() {
                @Override
                public void onError(final AdError error) {
                    // The condition is evaluated when each event arrives, not at registration, so
                    // it sees the current loadDelay. For example, after loadAd(0), an event raised
                    // on the main thread is delivered inline; after loadAd(5000), the same event
                    // is posted.
                    if (0 == loadDelay && isMainThread()) {
                        // Only Exception is caught, so an exception from the caller's listener is
                        // logged instead of propagating back into the wrapped ad's event code;
                        // Errors still propagate.
                        try {
                            _l.onError(DisplayAd.this, error);
                        } catch (Exception exception) {
                            LogUtil.logError(exception);
                        }
                    } else {
                        // Posts from one thread run in the order they were posted, so a load
                        // followed by an impression from the same thread reaches the caller in
                        // that order.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The catch sits inside run because post has already returned
                                    // by the time this executes; without it, a listener exception
                                    // would escape on the main looper.
                                    _l.onError(DisplayAd.this, error);
                                } catch (Exception exception) {
                                    LogUtil.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdLoaded() {
                    if (0 == loadDelay && isMainThread()) {
                        try {
                            _l.onAdLoaded(DisplayAd.this);
                        } catch (Exception exception) {
                            LogUtil.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdLoaded(DisplayAd.this);
                                } catch (Exception exception) {
                                    LogUtil.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdClicked() {
                    if (0 == loadDelay && isMainThread()) {
                        try {
                            _l.onAdClicked(DisplayAd.this);
                        } catch (Exception exception) {
                            LogUtil.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdClicked(DisplayAd.this);
                                } catch (Exception exception) {
                                    LogUtil.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdImpression() {
                    if (0 == loadDelay && isMainThread()) {
                        try {
                            _l.onAdImpression(DisplayAd.this);
                        } catch (Exception exception) {
                            LogUtil.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdImpression(DisplayAd.this);
                                } catch (Exception exception) {
                                    LogUtil.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdMute() {
                    if (0 == loadDelay && isMainThread()) {
                        try {
                            _l.onAdMute(DisplayAd.this);
                        } catch (Exception exception) {
                            LogUtil.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdMute(DisplayAd.this);
                                } catch (Exception exception) {
                                    LogUtil.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onAdUnmute() {
                    if (0 == loadDelay && isMainThread()) {
                        try {
                            _l.onAdUnmute(DisplayAd.this);
                        } catch (Exception exception) {
                            LogUtil.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onAdUnmute(DisplayAd.this);
                                } catch (Exception exception) {
                                    LogUtil.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onVideoStart() {
                    if (0 == loadDelay && isMainThread()) {
                        try {
                            _l.onVideoStart(DisplayAd.this);
                        } catch (Exception exception) {
                            LogUtil.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onVideoStart(DisplayAd.this);
                                } catch (Exception exception) {
                                    LogUtil.logError(exception);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onVideoEnd() {
                    if (0 == loadDelay && isMainThread()) {
                        try {
                            _l.onVideoEnd(DisplayAd.this);
                        } catch (Exception exception) {
                            LogUtil.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onVideoEnd(DisplayAd.this);
                                } catch (Exception exception) {
                                    LogUtil.logError(exception);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onVideoProgress(final int current, final int duration) {
                    // current and duration are final so the Runnable below can capture them, and
                    // they are passed on unchanged with no scaling or range check.
                    if (0 == loadDelay && isMainThread()) {
                        try {
                            _l.onVideoProgress(DisplayAd.this, current, duration);
                        } catch (Exception exception) {
                            LogUtil.logError(exception);
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _l.onVideoProgress(DisplayAd.this, current, duration);
                                } catch (Exception exception) {
                                    LogUtil.logError(exception);
                                }
                            }
                        });
                    }
                }
            };

            // Each call builds a fresh wrapper around the given listener, capturing both it and
            // this DisplayAd as the source passed to every callback.
            this.adImpl.setAdListener(l);
        }
    }

    /**
     * The place value goes to setAdType unchanged; this class does no range check.
     */
    public void setPlace(final int place) {
        this.adImpl.setAdType(place);
    }

    /**
     * The width is passed through as given; any unit or limit is up to the wrapped ad.
     */
    public void setWidth(final int width) {
        this.adImpl.setWidth(width);
    }

    /**
     * Returns the wrapped ad's own view, so attaching it to a layout is left to the caller.
     */
    public View getView() {
        return this.adImpl.getView();
    }

    public void loadAd() {
        // Default timeout of 60 * 1000 = 60 000 ms (one minute). Going through loadAd(long) also
        // stores it in loadDelay, so callbacks after this call are always posted.
        this.loadAd(60 * 1000);
    }

    public void loadAd(final long millisecond) {
        // loadDelay is written before loading starts, so any callback the load fires, even
        // synchronously inside this call, already sees the new value.
        this.loadDelay = millisecond;
        this.adImpl.loadAd(millisecond);
    }

    /**
     * Autoplay here means enabling looping on the wrapped ad; there is no separate autoplay
     * setting.
     */
    public void setAutoplay(final boolean enable) {
        this.adImpl.setLoopEnabled(enable);
    }

    public void play() {
        this.adImpl.play();
    }

    public void stop() {
        this.adImpl.stop();
    }

    public void mute() {
        this.adImpl.mute();
    }

    public void unmute() {
        this.adImpl.unmute();
    }

    /**
     * Mute state is read from the wrapped ad each time, so it reflects mute and unmute calls as
     * the wrapped ad records them.
     */
    public boolean isMute() {
        return this.adImpl.isMuted();
    }

    /**
     * Only the wrapped ad is released; runnables already queued on mainHandler stay queued and may
     * still reach the listener afterwards.
     */
    public void destroy() {
        this.adImpl.release();
    }

    @Override
    public int getAdId() {
        // The id comes straight from the wrapped ad, so its value before a load has finished
        // depends on that class.
        return this.adImpl.getAdId();
    }

    @Override
    public String getEngageUrl() {
        return this.adImpl.getEngageUrl();
    }

    /**
     * This delegates to the wrapped ad rather than assuming video, so it reports whatever content
     * was actually loaded.
     */
    @Override
    public boolean hasVideoContent() {
        return this.adImpl.hasVideoContent();
    }

    /**
     * The size Rect is handed to setBounds as given; this class keeps no copy, so getSize reads it
     * back from the wrapped ad.
     */
    @Override
    public void setSize(final Rect size) {
        this.adImpl.setBounds(size);
    }

    @Override
    public Rect getSize() {
        return this.adImpl.getBounds();
    }
}
