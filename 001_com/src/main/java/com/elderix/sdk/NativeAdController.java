/*
 * Loads one native ad for a placement through the shared AdManager2 tracker, exposes its text and
 * image assets, and wires both the app's own views and a generated card view to click, impression,
 * mute and video tracking. loadAd fills the inherited adModel either synchronously or through an
 * async callback whose results are posted to the main thread, and setAdListener wraps the app's
 * InternalAdListener so its exceptions are logged instead of propagating. registerView and
 * bindClickViews attach one shared ClickTouchHandler to every collected view. NativeAdViewBinder
 * builds an AdCard from the loaded model inside a RelativeLayout and routes the card's events back
 * to the controller and the listener. The asset getters, registerView, bindClickViews and bind all
 * return null or do nothing until an ad has loaded, so loading must come first.
 */
package com.elderix.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.AdManager;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.card.AdCard;
import com.elderix.sdk.ad.card.CardFactory;
import com.elderix.sdk.ad.card.NativeViewFactories;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.TextAsset;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.ImageLoader;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.NativeAd.Image;
import com.torrobex.sdk.InternalAdListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NativeAdController extends BaseAdTracker {
    /**
     * A single instance, made in the constructor, serves as both click and touch listener on every
     * registered view. All of them therefore route clicks to the same listener and trackClick.
     */
    private class ClickTouchHandler implements OnClickListener, OnTouchListener {
        private boolean pressed = false;

        @Override
        public void onClick(View v) {
            // A failed reload clears adModel while views stay registered; such clicks are ignored.
            if (adModel == null)
                return;

            // adListener is read at click time, so a listener set after registration still hears
            // about clicks; the app is told before the click is tracked.
            if (adListener != null)
                adListener.onAdClicked();

            trackClick();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (viewRef != null && viewRef.get() != null) {
                    pressed = true;
                }
            }

            // Only a weak reference is kept, so forwarding stops once nothing else holds the app's
            // listener. Its return value is passed through: true consumes the event, and Android
            // then skips the view's own touch handling, so onClick above is not reached.
            if (touchListener != null && touchListener.get() != null) {
                return touchListener.get().onTouch(v, event);
            }

            // Returning false lets the view process the touch itself, which is what produces the
            // onClick call.
            return false;
        }
    }

    /**
     * Made on the main looper in the constructor; async load results are posted through it so
     * listener callbacks run on the UI thread.
     */
    private Handler mainHandler = null;
    private ClickTouchHandler clickHandler = null;
    /**
     * Every view that received clickHandler, kept so clearRegisteredView can remove the listeners;
     * it grows across repeated registrations until cleared.
     */
    private List<View> clickableViews = null;
    private NativeAdEventListener adListener = null;

    /**
     * Weak, so this controller does not keep the app's listener alive.
     */
    private WeakReference<OnTouchListener> touchListener = null;
    /**
     * Read by NativeAdViewBinder.bind when a card is created and passed to it then; changing it
     * later does not reach a card that is already bound.
     */
    private boolean touchEnabled = true;

    protected NativeAdEventListener getListener() {
        return adListener;
    }

    /**
     * Returns at once when either argument is null; otherwise hands the image URL to ImageLoader
     * with a Handler on the view context's main looper, created anew on each call.
     */
    public static void loadImage(final Image image, final ImageView imageView) {
        if (image == null || imageView == null)
            return;

        Context context = imageView.getContext();

        ImageLoader.load(
                context,
                new Handler(context.getMainLooper()),
                image.getUrl(),
                imageView,
                image.getUrl(),
                false);
    }

    /**
     * Shows a loaded ad inside an app-supplied RelativeLayout: bind creates an AdCard for the
     * controller's creative type, and start, stop, mute, unmute and setFullScreenMode then drive
     * that card. Those methods do nothing until bind has produced a card.
     */
    public static class NativeAdViewBinder {
        private NativeAdController adController = null;
        private AdCard adView = null;
        /**
         * Only consulted by onVisibilityChanged.
         */
        private Boolean autoPlay = false;
        private RelativeLayout container = null;
        private OnTouchListener touchListener = null;
        /**
         * Captured from the controller at bind time and used by the card callbacks; a listener set
         * on the controller afterwards is not seen here until the next bind.
         */
        private NativeAdEventListener listener = null;

        public NativeAdViewBinder(RelativeLayout layout) {
            container = layout;
        }

        /**
         * Any exception is swallowed, so a failure in hide also skips release and removeAllViews.
         */
        public void release() {
            try {
                if (adView != null) {
                    adView.hide();
                    adView.release();
                }

                container.removeAllViews();
            } catch (Exception e) {
            }
        }

        /**
         * Returns without change when there is no controller or no loaded ad, leaving any earlier
         * card in the container.
         */
        public void bind(final NativeAdController controller) {
            if (controller == null || controller.adModel == null)
                return;

            adController = controller;
            listener = adController.getListener();

            try {
                // Clears the previous card's views from the container so only the new card
                // occupies it.
                container.removeAllViews();
                
                // The factory is chosen by creative type. The listener below maps card events onto
                // the controller's tracking calls and the app listener, each inside try/catch so a
                // throwing tracker or listener does not propagate back into the card.
                adView = NativeViewFactories.getFactory(controller.adModel.getCreativeType()).create(
                        container.getContext(), AdFormat.NATIVE, controller.adModel, new CardFactory.CardListener() {
                    @Override
                    public void onShown() {
                        try {
                            if (controller != null)
                                controller.trackImpression();

                            if (listener != null)
                                listener.onAdImpression();
                        } catch (Exception e) {
                            // Only onShown logs its exception; the other callbacks below drop
                            // theirs silently.
                            Logger.logThrowable(e);
                        }
                    }

                    // Card impression start and end are neither tracked nor reported; the
                    // impression is counted only through onShown.
                    @Override
                    public void onImpressionStart() {
                    }

                    @Override
                    public void onImpressionEnd() {
                    }

                    @Override
                    public void onQuartileStart() {
                        try {
                            if (controller != null)
                                controller.trackStart();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFirstQuartile() {
                        try {
                            if (controller != null)
                                controller.trackFirstQuartile();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onMidpoint() {
                        try {
                            if (controller != null)
                                controller.trackMidpoint();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onThirdQuartile() {
                        try {
                            if (controller != null)
                                controller.trackThirdQuartile();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onComplete() {
                        try {
                            if (controller != null)
                                controller.trackComplete();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onHidden() {
                        try {
                            if (controller != null) {
                                // Hiding reports onAdEvent to the controller and, for video
                                // creatives only, also tells the app listener the ad is muted.
                                controller.onAdEvent();

                                if (listener != null && CreativeType.isVideo(controller.adModel.getCreativeType()))
                                    listener.onAdMute();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onClicked() {
                        try {
                            if (controller != null)
                                controller.trackClick();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onMuted() {
                        try {
                            if (controller != null)
                                controller.trackMute();

                            if (listener != null)
                                listener.onAdMute();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onUnmuted() {
                        try {
                            if (controller != null)
                                controller.trackUnmute();

                            if (listener != null)
                                listener.onAdUnmute();
                        } catch (Exception e) {
                        }
                    }

                    // Video start, end and progress go only to the app listener, with no tracking
                    // call; the setAdListener wrapper may drop them as well.
                    @Override
                    public void onVideoStart() {
                        try {
                            if (listener != null)
                                listener.onVideoStart();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onVideoEnd() {
                        try {
                            if (listener != null)
                                listener.onVideoEnd();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onVideoProgress(int playedDuration, int totalDuration) {
                        try {
                            if (listener != null)
                                listener.onVideoProgress(playedDuration, totalDuration);
                        } catch (Exception e) {
                        }
                    }
                });

                // The card is configured before attachLayout puts it into the container.
                if (adView != null) {
                    adView.setTrackingUrl(controller.placementId);
                    adView.setClickUrl(controller.requestId);
                    adView.setTouchListener(touchListener);
                    adView.setAutoPlay(adController.isTouchEnabled());
                    adView.attachLayout(container);

                    // For example, a 300 by 250 card gives Rect(0, 0, 300, 250), which getBounds
                    // then returns.
                    adController.setBounds(new Rect(0, 0, adView.getCardWidth(), adView.getCardHeight()));
                }
            } catch (Exception e) {
                // Failures are logged and not rethrown; if create itself threw, adView keeps
                // whatever it held before.
                Logger.logThrowable(e);
            }
        }

        /**
         * The drawable (usually a selector with a pressed state) is drawn over the media view.
         */
        public void setTouchEffect(int drawableId) {
            container.setForeground(container.getContext().getDrawable(drawableId));
        }

        public void setTouchListener(OnTouchListener listener) {
            // Applied to the current card at once and stored so bind passes it to any later card,
            // so this works whether called before or after bind.
            touchListener = listener;
            if (adView != null)
                adView.setTouchListener(touchListener);
        }

        /**
         * Shows the card and starts its impression; a no-op before a card exists.
         */
        public void start() {
            if (adView == null)
                return;

            adView.show();
            adView.onImpression();
        }

        /**
         * Mirror of start: hides the card and ends its impression.
         */
        public void stop() {
            if (adView == null)
                return;

            adView.hide();
            adView.onImpressionEnd();
        }

        /**
         * onStart and trackMute run only while isReady() is false; unmute mirrors this and acts
         * only while it is true.
         */
        public void mute() {
            if (adView != null) {
                if (!adView.isReady()) {
                    adView.onStart();

                    if (adController != null)
                        adController.trackMute();
                }
            }
        }

        public void unmute() {
            if (adView != null) {
                if (adView.isReady()) {
                    adView.onStop();

                    if (adController != null)
                        adController.trackUnmute();
                }
            }
        }

        /**
         * Reports the card's isReady value; true when no card exists.
         */
        public boolean isMuted() {
            if (adView != null)
                return adView.isReady();

            return true;
        }

        public void setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        public void setFullScreenMode(NativeAd.FullScreenMode mode) {
            // Sends the mode's name in upper case to the card as a message; a null mode or a
            // missing card is ignored.
            if (adView != null && mode != null)
                adView.onMessage(mode.toString().toUpperCase());
        }

        public boolean isFullScreen() {
            if (adView != null)
                return adView.isClickable();

            return false;
        }

        /**
         * Starts the card only on a change to VISIBLE with autoPlay on; other visibility values do
         * not stop it.
         */
        public void onVisibilityChanged(int visibility) {
            if (visibility == View.VISIBLE && autoPlay)
                start();
        }
    }

    /**
     * Resolves the device id and the shared AdManager2 instance from the context and registers the
     * placement with it. It also creates the single click handler and the main-looper Handler the
     * rest of the class relies on.
     */
    public NativeAdController(Context context, String placementId) {
        deviceId = DeviceInfo2.getInstance(context).getDeviceId();

        this.tracker = AdManager2.getInstance(context);

        this.placementId = placementId;
        this.clickableViews = new ArrayList<View>();
        this.clickHandler = new ClickTouchHandler();

        adType = 1;

        tracker.registerPlacement(this.placementId);

        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Internal callback shape: setAdListener adapts an InternalAdListener to it, and the click
     * handler and the binder call it.
     */
    interface NativeAdEventListener {
        void onError(AdError error);
        void onAdLoaded();
        void onAdClicked();
        void onAdImpression();
        void onAdMute();
        void onAdUnmute();
        void onVideoStart();
        void onVideoEnd();
        void onVideoProgress(int playedDuration, int totalDuration);
    }

    /*
     * Ad loading implementation
     */

    private boolean hasVideoCallbacks = false;

    public void setAdListener(final InternalAdListener listener) {
        // A null listener clears the current one; any other listener is wrapped so that every
        // callback is guarded and failures are logged.
        if(listener == null){
            this.adListener = null;
            return;
        }

        // Video callbacks are only forwarded when the listener declares onVideoStart
        if (listener != null) {
            // getMethods includes inherited public methods, so any public method named
            // onVideoStart sets the flag. Only this loop writes it, so once true it stays true for
            // later listeners.
            Method[] methods = listener.getClass().getMethods();

            for (Method method: methods) {
                if (method.getName().equals("onVideoStart")) {
                    this.hasVideoCallbacks = true;
                    break;
                }
            }
        }

        this.adListener = new NativeAdEventListener() {
            @Override
            public void onError(AdError error) {
                try {
                    listener.onError(error);
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

            @Override
            public void onAdLoaded() {
                try {
                    listener.onAdLoaded();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

            @Override
            public void onAdClicked() {
                try {
                    listener.onAdClicked();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

            @Override
            public void onAdImpression() {
                try {
                    listener.onAdImpression();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

            @Override
            public void onAdMute() {
                try {
                    listener.onAdMute();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

            @Override
            public void onAdUnmute() {
                try {
                    listener.onAdUnmute();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

            @Override
            public void onVideoStart() {
                // Skipped entirely, not just guarded, when no onVideoStart method was found.
                if (!hasVideoCallbacks)
                    return;

                try {
                    listener.onVideoStart();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

            @Override
            public void onVideoEnd() {
                if (!hasVideoCallbacks)
                    return;

                try {
                    listener.onVideoEnd();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

            @Override
            public void onVideoProgress(int playedDuration, int totalDuration) {
                if (!hasVideoCallbacks)
                    return;

                try {
                    listener.onVideoProgress(playedDuration, totalDuration);
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }

        };

        // A listener set after an ad finished loading gets onAdLoaded right away on the calling
        // thread, so it does not miss a load that already happened.
        if (adModel != null && this.adListener != null)
            this.adListener.onAdLoaded();
    }

    /**
     * A timeout of zero fetches synchronously on the calling thread and calls the listener there;
     * any other value requests asynchronously and posts results to the main thread. Exceptions are
     * logged rather than thrown, in which case the listener may hear nothing.
     */
    public void loadAd(long timeoutInMill) {
        try {
            boolean isFrequencyCapping = tracker.isFrequencyCapped(placementId);

            // A capped placement reports no fill without making a request: trackEvent gets the
            // fixed code 3 and requestId is not advanced.
            if (isFrequencyCapping) {
                if (adListener != null)
                    adListener.onError(AdError.NO_FILL_ERROR);

                trackEvent(3);
                return;
            }

            // A new request id is taken for each attempt that passes the cap check.
            requestId = tracker.nextRequestId();

            if (timeoutInMill == 0) {
                AdManager.ErrorHolder errorHolder = new AdManager.ErrorHolder();
                adModel = tracker.getAdManager().fetchCampaign(placementId, placementId, adType, null, errorHolder);

                // Records 1 for a fill, otherwise the error code the fetch left in errorHolder.
                trackEvent(adModel == null ? errorHolder.code : 1);

                if (adListener != null) {
                    if (adModel != null)
                        adListener.onAdLoaded();
                    else
                        adListener.onError(AdError.NO_FILL_ERROR);
                }
            } else {
                AdManager.AdCallback callback = new AdManager.AdCallback() {
                    @Override
                    public void onCampaignReady(Ad ad) {
                        trackEvent(1);
                        // adModel is set before the post, so code run from onAdLoaded already sees
                        // the ad through the getters.
                        adModel = ad;

                        if (adListener != null && mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again inside the runnable because
                                    // setAdListener(null) may run between posting and running.
                                    if (adListener != null)
                                        adListener.onAdLoaded();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        trackEvent(errorCode);
                        // Drops any ad from an earlier load, so the getters return null after a
                        // failed reload.
                        adModel = null;

                        if (adListener != null && mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (adListener != null)
                                        adListener.onError(AdError.NO_FILL_ERROR);
                                }
                            });
                        }
                    }
                };

                tracker.getAdManager().requestAdAsync(placementId, adType, callback, null, timeoutInMill);
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }


    /*
     * Click events implementation
     */

    private void addClickable(View view) {
        // Replaces whatever click and touch listeners the app had on this view.
        clickableViews.add(view);
        view.setOnClickListener(clickHandler);
        view.setOnTouchListener(clickHandler);
    }

    /**
     * Walks depth-first, parent before children, and includes a MediaView itself but none of its
     * children. For example, a root holding a TextView and a MediaView with one child yields
     * [root, TextView, MediaView].
     */
    private void collectViews(List<View> flatViewList, View view) {
        flatViewList.add(view);

        if (view instanceof ViewGroup && !(view instanceof NativeAd.MediaView)) {
            ViewGroup group = (ViewGroup) view;

            for (int i=0; i<group.getChildCount(); i++) {
                collectViews(flatViewList, group.getChildAt(i));
            }
        }
    }

    /**
     * Makes the whole subtree of the given view clickable; ignored until an ad is loaded.
     */
    public void registerView(View view) {
        if (view == null || adModel == null)
            return;

        List<View> flatViewList = new ArrayList<View>();
        collectViews(flatViewList, view);

        bindClickViews(view, flatViewList);
    }

    /**
     * Takes a raw List, skipping any element that is not a View. Views from an earlier call keep
     * their listeners and stay in clickableViews, so repeated calls add to the set rather than
     * replace it.
     */
    public void bindClickViews(View adView, List viewList) {
        if (adView == null || adModel == null || viewList == null || viewList.size() == 0)
            return;

        if (viewRef != null && viewRef.get() != null)
            viewRef = null;

        // Weak, so the controller does not keep the app's view hierarchy alive.
        viewRef = new WeakReference<View>(adView);

        for (Object o: viewList) {
            if (o instanceof View)
                addClickable((View) o);
        }
    }

    public void setTouchListener(OnTouchListener listener) {
        // A null listener is wrapped as well; onTouch then treats it as no listener.
        touchListener = new WeakReference<OnTouchListener>(listener);
    }

    /**
     * Drops the weak reference to the ad view and the listeners set on its views, so a click on
     * them afterwards does nothing.
     */
    public void clearRegisteredView() {
        if (viewRef != null && viewRef.get() != null)
            viewRef = null;

        // Setting null removes whatever listener each recorded view has now, including one the app
        // set after registration.
        for (View view : clickableViews) {
            view.setOnClickListener(null);
            view.setOnTouchListener(null);
        }
        clickableViews.clear();
    }

    /**
     * Null without an ad or without a TITLE1 asset; the slot's asset is cast to TextAsset, so
     * another asset type there throws ClassCastException.
     */
    public String getTitle() {
        if (adModel == null)
            return null;

        Asset asset = adModel.getAsset(AssetSlot.TITLE1);
        if (asset != null)
            return ((TextAsset)asset).getText();

        return null;
    }

    /**
     * The image URL is the deviceId string joined directly to the asset's file name with no
     * separator, and its size comes from the asset; loadImage can display the result.
     */
    public Image getIcon() {
        if (adModel == null)
            return null;

        Asset asset = adModel.getAsset(AssetSlot.ICON1);
        if (asset != null) {
            ImageAsset imageAsset = (ImageAsset)asset;

            return new Image(deviceId+imageAsset.getFileName(), imageAsset.getWidth(), imageAsset.getHeight());
        }

        return null;
    }

    /**
     * Same lookup and TextAsset cast as getTitle, for the CALL_TO_ACTION slot.
     */
    public String getCallToAction() {
        if (adModel == null)
            return null;

        Asset asset = adModel.getAsset(AssetSlot.CALL_TO_ACTION);
        if (asset != null)
            return ((TextAsset)asset).getText();

        return null;
    }

    /**
     * Path of the cached COVER image, the device directory followed by its file name as for the
     * icon; null without an ad or a cover.
     */
    public String getVideoCoverPath(Context context) {
        if (adModel == null || !adModel.hasAsset(AssetSlot.COVER))
            return null;

        // Reads the device id fresh from the given context instead of using the cached deviceId
        // field.
        return DeviceInfo2.getInstance(context).getDeviceId() + ((ImageAsset) adModel.getAsset(AssetSlot.COVER)).getFileName();
    }

    /**
     * Same lookup and cast as getTitle, for the DESC1 slot.
     */
    public String getDescription() {
        if (adModel == null)
            return null;

        Asset asset = adModel.getAsset(AssetSlot.DESC1);
        if (asset != null)
            return ((TextAsset)asset).getText();

        return null;
    }

    public void setTouchEnabled(boolean enable) {
        touchEnabled = enable;
    }

    protected boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * hasVideoContent, getAdId and getEngageUrl are public names for the inherited isVideoAd,
     * getLoadedAdId and getClickUrl.
     */
    public boolean hasVideoContent() {
        return isVideoAd();
    }

    public int getAdId() {
        return getLoadedAdId();
    }

    public String getEngageUrl() {
        return getClickUrl();
    }

    /**
     * The binder overwrites whatever is set here with the card's size each time it binds a card.
     */
    public void setBounds(Rect r) {
        bounds = r;
    }

    public Rect getBounds() {
        return bounds;
    }
}
