/*
 * Places ads inside a scrolling list and tracks which list positions hold them. It also serves as
 * the list's scroll listener and as the callback for ads loaded later. A getAdView call goes
 * through requestAd. That returns a view already placed at that position, fetches an ad at once
 * and places it, or asks AdFacade for one and later posts placeAd to the main thread from
 * onADLoaded. placeAd asks the app's listener where the ad goes, records it in holders and
 * advances the ad place. showVisibleAds then starts or stops the ad views inside the visible range
 * that the scroll callbacks keep in positionManager. The processing flag allows only one ad
 * request at a time, and release clears the context, after which most calls return early.
 */
package com.elderix.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;

import com.elderix.sdk.card.view.AdView;
import com.elderix.sdk.card.view.OverlayFactory;
import com.elderix.sdk.card.view.RendererFactory;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.ContentView;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.StreamHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StreamAdManager implements AbsListView.OnScrollListener, ADHelperListener {

    /**
     * Null until initialize completes and again after release; most public methods check it before
     * touching AdFacade.
     */
    private Context context = null;
    private Handler handler = null;
    /**
     * Ads placed so far, keyed by the final list position the listener chose. SparseArray keeps
     * keys in ascending order.
     */
    private SparseArray<StreamHelper.ADHolder> holders = null;
    private StreamHelper.ADListener adListener = null;
    private StreamHelper.StreamHelperListener streamHelperListener = null;

    /**
     * Last state passed to onScrollStateChanged; ads are started only while it is idle.
     */
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * True while an ad request is in flight, so a second request returns null. It is cleared after
     * a blocking request, by onFailed, and by onADLoaded (mismatched key or after placement).
     */
    private boolean processing = false;
    private boolean loggable = false;
    /**
     * Set once createAdView has handled the first place-1 ad, so that auto-start happens at most
     * once per reset.
     */
    private boolean videoStarted = false;
    private boolean paused = false;
    /**
     * Identifies this stream's slot in AdFacade; onADLoaded ignores callbacks carrying a different
     * key.
     */
    private String helperKey = null;
    /**
     * Readiness of AdFacade captured at reset; while false, requests and getItemViewType return
     * early.
     */
    private boolean serving = false;

    private StreamHelper.IStreamPlacementConverter placementConverter = null;
    private StreamHelper.IStreamPositionManager positionManager = null;

    private StreamHelper streamHelper = null;

    /**
     * Cached result of the reflective check in detectWidthSupport; it is computed on the first
     * blocking or frequency-allowed request.
     */
    private boolean requestInfoChecked = false;
    private boolean widthSupported = false;

    /**
     * Null until reset reads it from the converter; isNotReady and activate treat null as not
     * ready.
     */
    private String[] allPlacements = null;

    /**
     * holders is created before initialize, so it is non-null even when initialize returns early
     * without a placement.
     */
    public StreamAdManager(StreamHelper helper, final Context context, String placement, String placementID) {
        this.holders = new SparseArray<StreamHelper.ADHolder>();
        this.initialize(helper, context, placement, placementID);
    }

    /**
     * A placement key takes precedence over a placement ID. With neither, nothing else is set,
     * context stays null and every request is refused.
     */
    private void initialize(StreamHelper helper, final Context context, final String placement, final String placementID) {
        if (placement != null) {
            this.placementConverter = new KeyPlacementConverter(context, placement);
        } else if (placementID != null) {
            this.placementConverter = new IdPlacementConverter(context, placementID);
        } else {
            return;
        }

        this.loggable = ServerEndpoints.developMode;
        this.context = context;
        // Main-looper handler used by onADLoaded so that placement and listener callbacks run on
        // the UI thread.
        this.handler = new Handler(this.context.getMainLooper());
        this.positionManager = new DefaultPositionManager();
        this.streamHelper = helper;
        this.reset();
    }

    /**
     * Returns the manager to a fresh state: it forgets placed ads, reloads serving bounds, resets
     * positions and re-reads AdFacade readiness.
     */
    private void reset() {
        videoStarted = false;

        if (holders != null) {
            holders.clear();
        }

        // Fallback bounds, used only when no converter exists.
        int minServing = 2;
        int maxServing = 1000000;
        if (placementConverter != null) {
            helperKey = placementConverter.createHelperKey();
            allPlacements = placementConverter.getAllPlacements();
            minServing = placementConverter.getStreamMinimumServingPosition();
            maxServing = placementConverter.getStreamMaximumServingPosition();
        }

        if (positionManager != null) {
            positionManager.setStreamMinimumServingPosition(minServing);
            positionManager.setStreamMaximumServingPosition(maxServing);
            positionManager.resetPosition();
        }

        serving = AdFacade.isReady(context);
        AdFacade.unregisterStreamHelper(context, streamHelper);
        processing = false;
    }

    /**
     * Calls AdFacade before clearing context, because the call needs it. Afterwards pause, resume
     * and requests return early.
     */
    public void release() {
        AdFacade.attachStreamHelper(context, streamHelper);
        context = null;
        adListener = null;
        streamHelperListener = null;
    }

    public String getHelperKey() {
        return helperKey;
    }

    /**
     * Returns positions in ascending order, because SparseArray iterates keys sorted.
     */
    public List<Integer> getAddedPositions() {
        List<Integer> positions = new ArrayList<Integer>();

        for (int i = 0; i < holders.size(); i++) {
            positions.add(holders.keyAt(i));
        }

        return positions;
    }

    /**
     * The pending ad is cancelled only when this stream is AdFacade's current helper; the paused
     * flag is set regardless.
     */
    public void pause() {
        if (context == null) {
            return;
        }

        paused = true;

        if (AdFacade.isCurrentStreamHelper(context, streamHelper)) {
            AdFacade.cancelAd(context, helperKey);
        }
    }

    /**
     * Refreshes visible ads only if this stream is still the current helper.
     */
    public void resume() {
        if (context == null) {
            return;
        }


        paused = false;

        if (AdFacade.isCurrentStreamHelper(context, streamHelper)) {
            refreshAds();
        }
    }

    public boolean hasAdAt(int position) {
        StreamHelper.ADHolder holder = holders.get(position);
        if (holder != null)
            return true;

        return false;
    }

    /**
     * Type check that lets an adapter tell ad views from its own item views.
     */
    public boolean isAdView(View view) {
        if (view != null && (view instanceof InstreamADView || view instanceof ContentView))
            return true;

        return false;
    }

    /**
     * Defaults: 5000 ms timeout, width -1 (none given) and a background.
     */
    public View getAdView(int position, boolean blocking) {
        return requestAd(position, -1, true, 5000, blocking);
    }

    public View getAdViewTimed(int position, boolean blocking, long timeoutMS) {
        return requestAd(position, -1, true, timeoutMS, blocking);
    }

    public View getAdViewAt(int position) {
        return requestAd(position, -1, true, 5000, false);
    }

    public View getAdViewWithTimeout(int position, long timeoutMS) {
        return requestAd(position, -1, true, timeoutMS, false);
    }

    public View getAdViewWithWidth(int position, int width) {
        return requestAd(position, width, true, 5000, false);
    }

    public View getAdViewWithWidthTimed(int position, int width, long timeoutMS) {
        return requestAd(position, width, true, timeoutMS, false);
    }

    /**
     * Returns a view only when an ad already sits at this position or a blocking request places
     * one there; a deferred request always returns null and the view appears on a later call.
     */
    private InstreamADView requestAd(int position, int width, boolean hasBackground, long timeoutMS, boolean blocking) {
        if (this.isNotReady() == true) {
            return null;
        }

        // Positions outside the converter's min/max serving range never get ads.
        if (this.positionManager.isInStreamServingRange(position) == false) {
            if (this.loggable)
                Logger.debug(this + " not in serving range position[" + position + "]");
            return null;
        }

        InstreamADView adView = null;

        // A position that already holds an ad is rebuilt from its holder without a new request.
        // Example: holder at 3, getAdView(3) returns a view immediately.
        if ((adView = createAdView(position, width, hasBackground)) != null) {
            return adView;
        }

        RequestInfo requestInfo = this.placementConverter.getRequestInfo(position);

        if (requestInfo == null) {
            if (this.loggable) {
                Logger.debug(this + " return by null requestInfo[" + position + "]");
            }
            return null;
        }

        String placement = requestInfo.getPlacement();
        if (placement == null) {
            if (this.loggable) {
                Logger.debug(this + " return by null placement[" + position + "]");
            }
            return null;
        }

        // Raises the visible end to the requested position, e.g. last visible 5 and a request for
        // 8 gives 8, so createAdView's start check covers it.
        if (this.positionManager.getLastVisiblePosition() < position) {
            this.positionManager.setLastVisiblePosition(position);
        }

        // Checked after the visible range update, so a refused request still advances
        // lastVisiblePosition.
        if (processing) {
            if (this.loggable) {
                Logger.debug(this + " return by IsProcess position[" + position + "]");
            }
            return null;
        }

        // A blocking getAD, and the first request for a placement, block, so the first ad is placed
        // synchronously.
        if (blocking || this.positionManager.isFirstRequest(placement)) {
            requestInfo.setBlocking(true);
        }

        // Non-blocking requests go ahead only when isOverLastAddPosition allows them for the
        // placement's serving frequency; otherwise null is returned with no request.
        blocking = requestInfo.isBlocking();
        if (blocking == true || this.positionManager.isOverLastAddPosition(placement, position, requestInfo.getPlacementServingFrequency()) == true) {
            // After the first request for a placement goes out, later ones for that placement are
            // no longer forced to block.
            this.positionManager.setFirstRequest(placement, false);

            // flood request control
            if (AdFacade.isRequestInGuardTime(context, placement)) {
                if (this.loggable) {
                    Logger.debug(this + " return by isRequestInGuardTime[" + placement + "][" + position + "]");
                }
                return null;
            }

            // The token is stored in the holder's properties when the ad is placed.
            requestInfo.setToken(AdFacade.getAdValue(context, placement, this.positionManager.getAdPlace()));
            // Width and background are passed only if this RequestInfo class exposes setWidth.
            detectWidthSupport(requestInfo);
            if (widthSupported) {
                requestInfo.setWidth(width);
                requestInfo.setHasBackground(hasBackground);
            }

            // Set before the request; the deferred branch leaves it true until onADLoaded or
            // onFailed.
            this.processing = true;

            if (blocking) {
                int finalPosition = -1;
                // Synchronous fetch; null means no ad ready, and -1 is kept.
                Ad profile = (Ad) AdFacade.getAdObject(this.context, this.helperKey, placement, this.positionManager.getAdPlace());

                if (this.loggable) {
                    Logger.debug(this + requestInfo.toString() + " request block ad, is get it[" + (profile != null) + "]");
                }

                if (profile != null) {
                    finalPosition = placeAd(requestInfo, profile);
                }

                this.processing = false;

                // The listener may move the ad. createAdView looks up the requested position, so
                // the result is null when the ad landed elsewhere.
                if (finalPosition != -1) {
                    return createAdView(position, width, hasBackground);
                }
            } else {
                if (this.loggable) {
                    Logger.debug(this + requestInfo.toString() + " request defer ad position[" + position + "]");
                }
                AdFacade.requestAd(this.context, this.helperKey, placement, this.positionManager.getAdPlace(), this, timeoutMS, requestInfo);
            }
        }
        return null;
    }

    /**
     * Context is cast to Activity, so this manager must be built with an Activity context.
     */
    private InstreamADView createAdView(int position, int width, boolean hasBackground) {
        Activity activity = (Activity) context;
        StreamHelper.ADHolder holder = holders.get(position);
        if (holder == null) {
            return null;
        }

        InstreamADView adView = AdFacade.createInstreamAd(activity, holder.mProps.getPlace(), holder.mProps.getPlacement(),
                helperKey, holder.mProfile, holder.mProps, position, width, hasBackground);

        // Auto-start applies only to the first place-1 ad while this stream is current.
        // videoStarted becomes true even when the view is not started, e.g. position 6 with last
        // visible 4.
        if (AdFacade.isCurrentStreamHelper(context, streamHelper) && videoStarted == false && holder.mProps.getPlace() == 1) {
            if (paused == false && scrollState == SCROLL_STATE_IDLE &&
                    (positionManager.getLastVisiblePosition() == -1 || position <= positionManager.getLastVisiblePosition())) {
                adView.start();
            }
            videoStarted = true;
        }

        return adView;
    }

    /**
     * Returns the position the listener accepted, or -1 when there is no context or listener, no
     * valid target, no renderer or a refusal.
     */
    private int placeAd(RequestInfo requestInfo, Ad profile) {
        if (this.context == null || (adListener == null && streamHelperListener == null)) {
            if (this.loggable) {
                Logger.debug(this + " null context or listener, ID[" + profile.getId() + "]");
            }
            return -1;
        }

        int finalPosition = -1;

        // The position manager proposes the target index; the listener may return a different one.
        int targetPosition = positionManager.getTargetIndex(requestInfo);

        if (targetPosition == -1) {
            if (this.loggable) {
                Logger.debug(this + " targetPosition non valid, ID[" + profile.getId() + "]" + requestInfo.toString());
            }
            return -1;
        }

        AdView view = null;
        StreamAdImpl streamAd = null;
        // The renderer is chosen by creative type.
        OverlayFactory cardFactory = RendererFactory.forKind(profile.getCreativeType());

        // A kind no card view renders is no fill for either listener.
        if (cardFactory == null) {
            if (this.loggable) {
                Logger.debug(this + " format not support, ID[" + profile.getId() + "]");
            }
            return -1;
        }

        // When both listeners are set, streamHelperListener wins.
        if (streamHelperListener != null) {
            // The card view exists only to size the StreamAdImpl and is released right after the
            // listener returns.
            if ((view = cardFactory.create((Activity) context, AdType.STREAM, profile, null)) == null) {
                if (this.loggable) {
                    Logger.debug(this + " format not support, ID[" + profile.getId() + "]");
                }
                return -1;
            }
            view.onStateChanged(requestInfo.getWidth(), requestInfo.hasBackground());
            streamAd = StreamAdImpl.create(profile, view);
            finalPosition = streamHelperListener.onADLoaded(targetPosition, streamAd);
            view.release();
            view = null;
            streamAd = null;
        } else if (adListener != null) {
            finalPosition = adListener.onADLoaded(targetPosition);
        } else {
            if (this.loggable) {
                Logger.debug(this + " null listener, ID[" + profile.getId() + "]");
            }
            return -1;
        }

        // The placement's last-added position is updated, and the holder stores the current ad
        // place before increaseAdPlace advances it.
        if (finalPosition != -1) {
            String placement = requestInfo.getPlacement();
            positionManager.setLastAddedPosition(placement, finalPosition);

            holders.put(finalPosition, new StreamHelper.ADHolder(profile, new StreamHelper.TransientProperties(placement, helperKey, requestInfo.getToken(), finalPosition, positionManager.getAdPlace())));

            positionManager.increaseAdPlace();
            showVisibleAds();
        }

        if (this.loggable)
            Logger.debug(this + " target[" + targetPosition + "]final[" + finalPosition + "] ID[" + profile.getId() + "] request:" + requestInfo.toString());

        return finalPosition;
    }

    /**
     * Does nothing while scrolling or when another helper is current. prepareInstreamAds runs even
     * when paused, but starting views does not.
     */
    private void showVisibleAds() {
        if (scrollState != SCROLL_STATE_IDLE ||
                AdFacade.isCurrentStreamHelper(context, streamHelper) == false) {
            return;
        }

        int firstVisibleItem = positionManager.getFirstVisiblePosition();
        int lastVisibleItem = positionManager.getLastVisiblePosition();

        AdFacade.prepareInstreamAds(context, helperKey, firstVisibleItem, lastVisibleItem);
        List<InstreamADView> adViews = AdFacade.getInstreamAds(context, helperKey, firstVisibleItem, lastVisibleItem);

        if (adViews == null || paused) {
            return;
        }

        // Only the first visible video ad plays; the others are stopped.
        boolean videoPlaying = false;

        // Example: visible ads video, image, video gives start, start, stop. Every view gets
        // onShow.
        for (InstreamADView adView : adViews) {
            if (adView.hasVideoContent()) {
                if (videoPlaying == false) {
                    videoPlaying = true;
                    adView.start();
                } else {
                    adView.stop();
                }
            } else {
                adView.start();
            }

            adView.onShow();
        }
    }

    /**
     * May be called off the main thread. Both keys must be non-null and equal, or the result is
     * dropped and processing cleared.
     */
    @Override
    public void onADLoaded(final String helperKey, final Object ad, final RequestInfo requestInfo) {
        if (this.handler == null || this.helperKey == null || helperKey == null) {
            this.processing = false;
            return;
        }

        if (this.helperKey.equals(helperKey) == false) {
            this.processing = false;
            if (this.loggable) {
                Logger.debug(this + " mHelperKey[" + this.helperKey + "] not equals[" + helperKey + "]");
            }
            return;
        }

        // Place the ad on the main thread.
        this.handler.post(new Runnable() {
            // processing is cleared only after placeAd, so no new request starts while placement
            // is pending.
            @Override
            public void run() {
                placeAd(requestInfo, (Ad) ad);
                processing = false;
            }
        });
    }

    @Override
    public void onFailed(Object ad, int errCode) {
        this.processing = false;
        if (this.loggable)
            Logger.debug(this + " onFailed");
    }

    /**
     * Returns -1 when not serving or released, otherwise AdFacade's answer for this stream's slot.
     */
    public int getItemViewType(int position) {
        if (this.serving == false || this.context == null) {
            return -1;
        }

        return AdFacade.findAdPosition(context, helperKey, position);
    }

    /**
     * Preloads every placement's slot before registering; it needs both context and placements.
     */
    public void activate() {
        if (this.context == null || this.allPlacements == null) {
            return;
        }

        AdFacade.preloadSlots(context, allPlacements);
        AdFacade.registerStreamHelper(context, streamHelper);
    }

    /**
     * Setting either listener also registers this stream's helper with AdFacade.
     */
    public void setAdListener(StreamHelper.ADListener listener) {
        this.adListener = listener;
        AdFacade.registerStreamHelper(context, streamHelper);
    }

    public void setStreamHelperListener(StreamHelper.StreamHelperListener listener) {
        this.streamHelperListener = listener;
        AdFacade.registerStreamHelper(context, streamHelper);
    }

    public void refreshAds() {
        if (isNotReady() == true) {
            return;
        }

        showVisibleAds();
    }

    /**
     * Example: first 10 and count 5 set the range to 10–14. With no visible items, only the first
     * position moves, to last visible minus one.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this.isNotReady() == true) {
            return;
        }

        if (visibleItemCount > 0) {
            positionManager.setFirstVisiblePosition(firstVisibleItem);
            positionManager.setLastVisiblePosition(firstVisibleItem + visibleItemCount - 1);
        } else {
            positionManager.setFirstVisiblePosition(positionManager.getLastVisiblePosition() - 1);
        }
        // When idle, ads are started and shown; while scrolling they only get onShow, with no
        // start or stop.
        if (this.scrollState == SCROLL_STATE_IDLE) {
            showVisibleAds();
        } else {
            if (paused) {
                return;
            } else {
                List<InstreamADView> adViews = AdFacade.getInstreamAds(context, helperKey, positionManager.getFirstVisiblePosition(), positionManager.getLastVisiblePosition());

                if (adViews != null) {
                    for (InstreamADView adView : adViews) {
                        if (adView != null) {
                            adView.onShow();
                        }
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Every state change refreshes, so moving to idle starts the visible ads.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        refreshAds();
    }

    /**
     * Clears AdFacade's slot only; holders and positions stay as they are.
     */
    public void resetAds() {
        if (this.loggable) {
            Logger.info(this + " onRecreate");
        }

        AdFacade.clearSlot(context, helperKey);
    }

    /**
     * Removes this stream's ads from AdFacade, then reset clears holders, restores serving bounds
     * and re-reads readiness.
     */
    public void clearAddedAds() {
        if (this.loggable) {
            Logger.debug(this + " clearAddedAd");
        }

        if (context == null) {
            return;
        }

        AdFacade.attachStreamHelper(context, streamHelper);
        AdFacade.removeAd(context, helperKey);

        reset();
    }

    /**
     * Drops only the local holder cache, so hasAdAt turns false and cached views are no longer
     * rebuilt.
     */
    public void clearHolders() {
        if (holders != null) {
            holders.clear();
        }
    }

    /**
     * Checks in order: serving and context, then placements, then position manager. The first
     * failure logs and returns true.
     */
    private boolean isNotReady() {
        if (this.serving == false || this.context == null) {
            if (this.loggable)
                Logger.debug(this + " !mServing || mContext == null");
            return true;
        }

        if (this.allPlacements == null) {
            if (this.loggable)
                Logger.debug(this + " allPlacements == null");
            return true;
        }

        if (this.positionManager == null) {
            if (this.loggable)
                Logger.debug(this + " positionManager == null");
            return true;
        }

        return false;
    }

    /**
     * Wraps an ad profile as the Ad object handed to streamHelperListener.
     */
    static public class StreamAdImpl extends com.torrobex.sdk.Ad {
        /**
         * The size is captured from the view at creation as Rect(0, 0, width, height); without a
         * view it stays an empty Rect.
         */
        public static StreamAdImpl create(Ad profile, AdView view) {
            StreamAdImpl ad = new StreamAdImpl(profile);
            if (view != null) {
                ad.setSize(new Rect(0, 0, view.getWidth(), view.getHeight()));
            }
            return ad;
        }

        private Ad profile = null;
        private Rect size = new Rect();

        private StreamAdImpl(Ad profile) {
            this.profile = profile;
        }

        /**
         * Returns 0 when there is no profile.
         */
        @Override
        public int getAdId() {
            if (profile != null) {
                return profile.getId();
            }
            return 0;
        }

        /**
         * The click trigger for the "*" target supplies the URL; null when there is none.
         */
        @Override
        public String getEngageUrl() {
            if (profile != null) {
                TriggerResponse response = profile.getTrigger("*", EventType.CLICK);
                if (response != null) {
                    return response.getTargetName();
                }
            }
            return null;
        }

        @Override
        public boolean hasVideoContent() {
            if (profile == null) {
                return false;
            }

            return CreativeType.isVideo(profile.getCreativeType());
        }

        @Override
        public void setSize(Rect size) {
            this.size = size;
        }

        @Override
        public Rect getSize() {
            return size;
        }
    }

    // Checks once, by reflection, whether RequestInfo offers setWidth.
    private void detectWidthSupport(RequestInfo requestInfo) {
        // Checks public methods, inherited ones included, of the first RequestInfo seen; later
        // calls reuse the cached answer.
        if (!requestInfoChecked) {
            Method[] methods = requestInfo.getClass().getMethods();
            for (Method m : methods) {
                if (m.getName().equals("setWidth")) {
                    widthSupported = true;
                    break;
                }
            }
            requestInfoChecked = true;
        }
    }

    /**
     * Prefixes every debug log line with key, lock state, position manager and converter.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("[").append(helperKey).append("]");
        builder.append("lock[").append(processing).append("]");

        if (this.positionManager != null) {
            builder.append(this.positionManager.toString());
        }

        if (this.placementConverter != null) {
            builder.append(this.placementConverter.toString());
        }

        return builder.toString();
    }
}
