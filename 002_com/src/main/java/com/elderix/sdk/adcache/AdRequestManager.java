/*
 * Serves ads for placement requests, either at once from a local campaign cache or later when the
 * scheduler reports an ad ready. Each request asks cacheStore.fetch for an ad. A READY ad is
 * returned, passed straight to a ReadyCallback, or handed to PendingAd, which reports it once its
 * images load. Otherwise the caller is parked in a RequestQueue, and if a timeout scheduler is
 * set, an expiry task fails it when time runs out. onProfileReady drains these queues, and the
 * ad-timeout tasks it schedules offer the ad again through onProfileReady. Session and data events
 * from EventBus start and stop the cache and refresh its contents.
 */
package com.elderix.sdk.adcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.CampaignFetcher;
import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.config.AdServingConfig.AdServingEntry;
import com.elderix.sdk.config.AdStore;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.contract.CacheManager;
import com.elderix.sdk.contract.Expirable;
import com.elderix.sdk.media.ImageCache;
import com.elderix.sdk.model.GroupCollection;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.PricingModel;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.Ad.CampaignStatus;
import com.elderix.sdk.model.asset.AssetMap;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.model.AdGroup;
import com.elderix.sdk.model.ContentType;
import com.elderix.sdk.scheduler.rules.DeliveryRules;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.MediaCacheUtil;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.RequestInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Registers itself with the scheduler in the constructor so that onProfileReady is called. Its
 * EventBus side receives only the event types listed in eventTypes.
 */
public class AdRequestManager implements EventBus.EventListener, Scheduler.ProfileListener {
    /**
     * Callback form used by requestAdWithCallback. onReady gets the ad with the slot's dismiss
     * time applied, and onFailed carries no reason.
     */
    public interface ReadyCallback {
        public void onReady(final Ad p_Ad);

        public void onFailed();
    }

    /**
     * Holds one served ad until each of its image assets has loaded through assetLoader. The
     * constructor itself starts the loads and may call the listener before it returns. The
     * instance is reachable only through the image requests it creates.
     */
    class PendingAd {
        public Ad ad = null;
        public ADHelperListener listener = null;
        public String adId = null;
        /**
         * Count of image requests not yet loaded. onADLoaded fires when it reaches zero.
         */
        public int remaining = 0;
        public RequestInfo requestInfo;

        public PendingAd(final String p_AdId, final Ad p_Ad, final ADHelperListener p_Listener,
                         final RequestInfo p_RequestInfo) {
            adId = p_AdId;
            ad = p_Ad;
            listener = p_Listener;
            requestInfo = p_RequestInfo;

            // Each IMAGE asset gets a cache key of "adId_fileName", for example ad 42 with
            // "bg.png" gives "42_bg.png". It is read from the creative directory when a context
            // exists, and the path is null otherwise.
            final AssetMap layout = p_Ad.getAssets();
            ArrayList<ImageCache.ImageRequest> t_ImageCallbacks = new ArrayList<ImageCache.ImageRequest>();
            for (AssetSlot component : layout.keySet()) {
                final Asset element = layout.getSlot(component);
                if (element.getType() == Asset.AssetType.IMAGE) {
                    final String name = ((ImageAsset) element).getFileName();
                    final String key = p_Ad.getId() + "_" + name;
                    final String path = (getContext() != null) ?
                            (DeviceInfo2.getInstance(getContext())
                                    .getCreativeDir() + name) :
                            (null);

                    t_ImageCallbacks.add(new ImageCache.ImageRequest() {
                        @Override
                        public void onLoadStarted() {
                        }

                        @Override
                        public String getUrl() {
                            return key;
                        }

                        @Override
                        public String getFilePath() {
                            return path;
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap p_Res) {
                            onImageLoaded();
                        }

                        @Override
                        public void onMissingFile(int p_ErrorCode, String p_ErrorMsg) {
                            // A missing file marks the ad NEED_CREATIVE and fails the listener
                            // with -1. remaining is not decremented here, so this request never
                            // leads to onADLoaded.
                            markNeedCreative(p_Ad.getId(), p_ErrorMsg);
                            notifyFailed(p_Ad);
                        }
                    });
                }
            }

            // remaining is set before any load is issued. A bitmap reported synchronously inside
            // requestBitmap therefore decrements a count that already includes every image.
            remaining = t_ImageCallbacks.size();
            for (ImageCache.ImageRequest callback : t_ImageCallbacks) {
                assetLoader.requestBitmap(callback);
            }
            // An ad with no image has nothing to wait for.
            if (remaining == 0) {
                listener.onADLoaded(adId, ad, requestInfo);
            }
        }

        public void notifyFailed(final Ad p_Ad) {
            listener.onFailed(p_Ad, -1);
        }

        /**
         * Called once per loaded image. For example, with 3 images the third load takes remaining
         * from 1 to 0 and onADLoaded fires exactly once.
         */
        public void onImageLoaded() {
            remaining--;
            if (remaining == 0) {
                listener.onADLoaded(adId, ad, requestInfo);
            }
        }
    }

    /**
     * One waiting request. payload is either a ReadyCallback or an ADHelperListener, and
     * instanceof decides which way it is served or failed. timestamp is filled in by addItem.
     */
    class PendingRequest {
        public String key = null;
        public Object payload = null;
        public long timestamp = 0;
        public RequestInfo requestInfo;
    }

    /**
     * Requests waiting under one queue key, kept in arrival order.
     */
    class RequestQueue {
        public String name = null;
        public List<PendingRequest> items = null;

        public RequestQueue(final String p_Name) {
            name = p_Name;
            items = new ArrayList<PendingRequest>();
        }

        /**
         * A second request with a key already queued is dropped, and the first keeps its
         * timestamp. Items are only ever appended, so items.get(0) is the oldest request, which
         * onProfileReady relies on.
         */
        public void addItem(final PendingRequest p_Item) {
            for (PendingRequest t_Item : items) {
                if (t_Item.key.equals(p_Item.key)) {
                    return;
                }
            }

            p_Item.timestamp = System.currentTimeMillis();
            items.add(p_Item);
        }

        /**
         * Removes only the first item whose key equals p_Key; an unknown key leaves the list
         * unchanged. Every queued key must be non-null, since equals is called on it.
         */
        public void removeByKey(final String p_Key) {
            PendingRequest t_Removed = null;
            for (PendingRequest t_Item : items) {
                if (t_Item.key.equals(p_Key)) {
                    t_Removed = t_Item;
                    break;
                }
            }
            if (null != t_Removed) {
                items.remove(t_Removed);
            }
        }

        /**
         * Matches by key rather than by identity, so the first item sharing p_Item's key is the
         * one removed.
         */
        public void removeItem(final PendingRequest p_Item) {
            PendingRequest t_Removed = null;
            for (PendingRequest t_Item : items) {
                if (t_Item.key.equals(p_Item.key)) {
                    t_Removed = t_Item;
                    break;
                }
            }
            if (null != t_Removed) {
                items.remove(t_Removed);
            }
        }
    }

    /**
     * Supplies current time, device level, groups, ads and initialization state. It stays null
     * when the manager is disabled, which onProfileReady and the timeout tasks check.
     */
    private AdContext sdk = null;
    /**
     * Campaign cache built on the sdk storage. It is used for fetch, track, evict, refresh and
     * session start and stop.
     */
    private CampaignFetcher cacheStore = null;
    private Scheduler host = null;
    private ImageCache assetLoader = null;
    /**
     * Set only through setTimeoutScheduler. Until then no request or ad timeout tasks are added,
     * so a queued request waits until onProfileReady serves it.
     */
    private CacheManager timeoutScheduler = null;
    /**
     * Ids of ads whose assets have already been checked this session by getReadyAd or
     * requestAdWithCallback.
     */
    private Set<Integer> checkedIds = new HashSet<Integer>();

    /**
     * Maps a queue key to its waiting requests. The key is a group name, or the first tag of a CPH
     * ad. It stays null when the manager is disabled.
     */
    private Map<String, RequestQueue> queues = null;

    private boolean enabled = true;

    /**
     * When disabled, it returns before any other field is set. host, sdk, cacheStore and queues
     * stay null, and every public entry point checks enabled first. reloadConfig needs host, sdk
     * and cacheStore, and setListener comes last, so profile callbacks arrive only after queues
     * exists.
     */
    public AdRequestManager(Scheduler p_Host, AdContext p_Sdk, ImageCache p_AssetLoader, boolean p_Enabled) {
        enabled = p_Enabled;

        if (!enabled) {
            return;
        }

        host = p_Host;
        sdk = p_Sdk;
        cacheStore = new CampaignFetcher(sdk.getStorage());
        assetLoader = p_AssetLoader;

        queues = new HashMap<String, AdRequestManager.RequestQueue>();

        reloadConfig();

        host.setListener(this);
    }

    /**
     * Called by the scheduler and by ad-timeout tasks. Ads outside their schedule, or not
     * deliverable at the current device level, are ignored and leave the queues untouched.
     */
    @Override
    public void onProfileReady(final Ad p_Ad) {
        if (null == sdk || null == assetLoader || null == queues || null == p_Ad ||
                null == p_Ad.getTags()) {
            return;
        }

        final long now = sdk.getCurrentTime();

        final boolean t_Active = DeliveryRules.isInSchedule(p_Ad, now);
        final boolean t_Allowed = DeliveryRules.isDeliverable(p_Ad, sdk.getDeviceLevel());
        if (!t_Active || !t_Allowed) {
            return;
        }

        // Queues are also touched from timeout tasks and from onProfileReady outside the instance
        // lock, so every access to them holds the queues monitor.
        synchronized (queues) {
            final PricingModel t_Billing = p_Ad.getPricingModel();
            final String[] t_Slots = p_Ad.getTags();

            // CPD/CPH - serve every pending request in all matching slot queues
            if (t_Billing == PricingModel.CPD ||
                    t_Billing == PricingModel.CPH) {
                for (String t_SlotId : t_Slots) {
                    RequestQueue t_Queue = queues.get(t_SlotId);
                    if (null == t_Queue) {
                        continue;
                    }

                    AdGroup t_Slot = sdk.getGroupByPlacement(t_SlotId);
                    ContentType t_Kind = (null != t_Slot) ? (t_Slot.getGroupType()) : (null);

                    // Each slot gets its own copy carrying that slot's dismiss time, while
                    // prefetch and tracking still use the original ad.
                    Ad t_ReadyAd = applyDismissTime(t_Slot, p_Ad);

                    for (PendingRequest t_Elem : t_Queue.items) {
                        if (t_Elem.payload instanceof ReadyCallback) {
                            notifyReady((ReadyCallback) t_Elem.payload, p_Ad, t_ReadyAd, now, 0);
                        } else {
                            notifyListener((ADHelperListener) t_Elem.payload, p_Ad, t_ReadyAd, now,
                                    0, t_Elem.key, t_Elem.requestInfo);
                        }

                        // For STREAM groups, each served request records a tracking entry keyed
                        // "requestKey_PRICING", for example "home_CPD".
                        if (null != t_Kind && t_Kind == ContentType.STREAM) {
                            cacheStore.track(sdk.getCurrentTime(), p_Ad,
                                    t_Elem.key + "_" + t_Billing);
                        }
                    }
                    // The queue is emptied after serving. This path sets no last-view time and
                    // adds no timeout task.
                    t_Queue.items.clear();
                }

                return;
            }

            // Otherwise serve the queue with the oldest pending request; the others in it fail
            String t_KeyOfMaxDelay = null;
            RequestQueue t_Queue = null;

            // Picks the non-empty queue whose head is oldest. For example, slot A's head at 1000
            // ms and slot B's head at 900 ms selects B. On equal times the strict comparison keeps
            // the queue found first in tag order.
            for (String t_SlotId : t_Slots) {
                RequestQueue t_CheckQueue = queues.get(t_SlotId);

                if (null == t_CheckQueue || 0 == t_CheckQueue.items.size()) {
                    continue;
                }

                if (null == t_Queue) {
                    t_Queue = t_CheckQueue;
                    t_KeyOfMaxDelay = t_SlotId;
                    continue;
                }

                if (t_Queue.items.get(0).timestamp > t_CheckQueue.items.get(0).timestamp) {
                    t_Queue = t_CheckQueue;
                    t_KeyOfMaxDelay = t_SlotId;
                }
            }

            if (null == t_Queue) {
                return;
            }

            // The serving duration configured for the chosen slot, or 0 when host or its ad config
            // is missing.
            long t_SlotTimeout = getSlotTimeout(t_KeyOfMaxDelay);
            Ad readyAd = applyDismissTime(sdk.getGroupByPlacement(t_KeyOfMaxDelay), p_Ad);

            // Only the head request gets the ad. Its shown time is set and a timeout at now plus
            // the slot TTL is scheduled, which offers the same ad again through onProfileReady when
            // it fires. The other requests in that queue fail with null and -1 instead of waiting.
            for (int i = 0; i < t_Queue.items.size(); i++) {
                PendingRequest t_Elem = t_Queue.items.get(i);
                if (0 == i) {
                    p_Ad.setLastView(now);
                    if (null != timeoutScheduler) {
                        timeoutScheduler.add(createAdTimeoutTask(p_Ad.getId(),
                                now + t_SlotTimeout));
                    }
                    if (t_Elem.payload instanceof ReadyCallback) {
                        notifyReady((ReadyCallback) t_Elem.payload, p_Ad, readyAd, now,
                                t_SlotTimeout);
                    } else {
                        notifyListener((ADHelperListener) t_Elem.payload, p_Ad, readyAd, now,
                                t_SlotTimeout, t_Elem.key, t_Elem.requestInfo);
                    }
                } else {
                    if (t_Elem.payload instanceof ReadyCallback) {
                        ((ReadyCallback) t_Elem.payload).onFailed();
                    } else {
                        ((ADHelperListener) t_Elem.payload).onFailed(null, -1);
                    }
                }
            }
            t_Queue.items.clear();
        }
    }

    /**
     * Runs only when host.getMode() is 1 and the ad is a video. It starts loading the ad's image
     * assets into assetLoader without waiting for them. A missing file only marks the ad
     * NEED_CREATIVE.
     */
    private void prefetchImages(final Ad p_Ad) {
        if (host.getMode() != 1) {
            return;
        }
        if (CreativeType.isVideo(p_Ad.getCreativeType())) {
            // preload the image assets of video ads while in the foreground
            final AssetMap layout = p_Ad.getAssets();
            // Iterates over a copy of the slot set rather than the map's live key view.
            List<AssetSlot> listComponent = new ArrayList<AssetSlot>(layout.keySet());
            for(AssetSlot component: listComponent) {
                final Asset element = layout.getSlot(component);
                if (element.getType() == Asset.AssetType.IMAGE) {
                    final String name = ((ImageAsset) element).getFileName();
                    final String key = p_Ad.getId() + "_" + name;
                    final String path = (getContext() != null)
                            ? (DeviceInfo2.getInstance(getContext()).getCreativeDir() + name)
                            : (null);
                    assetLoader.requestBitmap(new ImageCache.ImageRequest() {

                        @Override
                        public void onLoadStarted() {
                        }

                        @Override
                        public String getUrl() {
                            return key;
                        }

                        @Override
                        public String getFilePath() {
                            return path;
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap p_Res) {
                        }

                        @Override
                        public void onMissingFile(int p_ErrorCode, String p_ErrorMsg) {
                            markNeedCreative(p_Ad.getId(), p_ErrorMsg);
                        }
                    });
                }
            }
        }
    }

    /**
     * Prefetch is started before the callback, so image loading is already under way when the
     * caller receives the ad.
     */
    private void notifyReady(final ReadyCallback p_Listener, final Ad p_Ad, final Ad p_ReadyAd,
                             final long now, final long t_Timeout) {
        prefetchImages(p_Ad);
        p_Listener.onReady(p_ReadyAd);
    }

    /**
     * key is the request key stored when the request was queued, and it is passed back to
     * onADLoaded unchanged.
     */
    private void notifyListener(final ADHelperListener p_Listener, final Ad p_Ad, final Ad p_ReadyAd,
                                final long now, final long t_Timeout, final String key, final RequestInfo requestInfo) {
        prefetchImages(p_Ad);
        p_Listener.onADLoaded(key, p_ReadyAd, requestInfo);
    }

    private long getSlotTimeout(final String p_Key) {
        return null != host && null != host.getAdConfig() ?
                (host.getAdConfig().getAdServingDuration(p_Key))
                : (0);
    }

    /**
     * Synchronous lookup that returns null when disabled or uninitialized, or when no cached ad is
     * found. It also returns null when the ad is not READY or fails its first asset check. On
     * success it schedules an ad timeout for non-CPD/CPH ads and returns the copy with the dismiss
     * time applied.
     */
    public synchronized Ad getReadyAd(final String p_Key, final String p_Slot, final int p_Scene, final AdManager2.FetchOptions p_Filter) {
        if (!enabled) {
            return null;
        }
        if (!sdk.isInitialized()) {
            Logger.warn("[%s] Assets Not Ready", p_Slot);
            return null;
        }

        final AdStore t_Prefetch = (null != sdk.getSdkConfig()) ?
                (sdk.getSdkConfig().getPrefetchConfig()) :
                (null);

        // Network type from the host, or 0 without one. It is passed to fetch along with device
        // level and tags.
        int depth = 0;
        if (host != null) {
            depth = host.getNetworkType();
        }

        Ad p_Ad = cacheStore.fetch(sdk.getCurrentTime(), p_Key, p_Slot, p_Scene, sdk.getDeviceLevel(), depth, true,
                t_Prefetch, p_Filter, sdk.getTags());
        if (null == p_Ad) {
            return null;
        }
        if (p_Ad.getStatus() != CampaignStatus.READY) {
            return null;
        }

        // The layout is validated only the first time an ad id is seen. checkedIds is cleared at
        // session end, so each session checks again. An invalid layout marks the ad NEED_CREATIVE
        // and nothing is returned.
        if (!checkedIds.contains(p_Ad.getId())) {
            checkedIds.add(p_Ad.getId());

            if (!MediaCacheUtil.isAllCached(host.getContext(), p_Ad.getAssets())) {
                markNeedCreative(p_Ad.getId(), null);
                return null;
            }
        }

        scheduleTimeout(p_Slot, p_Ad);

        return resolveReadyAd(p_Slot, p_Ad);
    }

    /**
     * Any precondition failure answers at once through onFailed(null, -1). A READY cached ad goes
     * to PendingAd, which reports it only after its images load. Otherwise the request is queued
     * until onProfileReady serves it or its timeout fails it.
     */
    public synchronized void requestAd(final String p_Key, final String p_Slot, final int p_Scene,
                                       final ADHelperListener p_Listener,
                                       final AdManager2.FetchOptions p_Filter, final long p_Timeout, RequestInfo requestInfo) {
        if (!enabled) {
            p_Listener.onFailed(null, -1);
            return;
        }
        if (!sdk.isInitialized()) {
            p_Listener.onFailed(null, -1);
            return;
        }

        // The group's name, not p_Slot, is the queue key. cancelRequest and requestAdWithCallback
        // use the same key, so all three reach one queue per group.
        final AdGroup t_Slot = sdk.getGroup(p_Slot);
        if (null == t_Slot) {
            p_Listener.onFailed(null, -1);
            return;
        }

        final String t_Key = t_Slot.getName();
        if (null == t_Key) {
            p_Listener.onFailed(null, -1);
            return;
        }

        final AdStore t_Prefetch = (null != sdk.getSdkConfig()) ?
                (sdk.getSdkConfig().getPrefetchConfig()) :
                (null);

        int depth = 0;
        if (host != null) {
            depth = host.getNetworkType();
        }

        Ad p_Ad = cacheStore.fetch(sdk.getCurrentTime(), p_Key, p_Slot, p_Scene, sdk.getDeviceLevel(), depth, true,
                t_Prefetch, p_Filter, sdk.getTags());
        if (null != p_Ad && p_Ad.getStatus() == CampaignStatus.READY) {
            scheduleTimeout(p_Slot, p_Ad);

            final Ad t_ReadyAd = resolveReadyAd(p_Slot, p_Ad);

            // Unlike getReadyAd, this path does not consult checkedIds. A missing image is instead
            // caught when PendingAd loads it.
            new PendingAd(p_Key, t_ReadyAd, p_Listener, requestInfo);

            return;
        }

        synchronized (queues) {
            // A CPH ad that is not ready queues the request under its first slot id, which is a
            // key onProfileReady looks up for that ad.
            final String queueKey = (null != p_Ad && p_Ad.getPricingModel() == PricingModel.CPH) ?
                    (p_Ad.getTags()[0]) :
                    (t_Key);

            if (!queues.containsKey(queueKey)) {
                queues.put(queueKey, new RequestQueue(queueKey));
            }

            RequestQueue queue = queues.get(queueKey);
            PendingRequest req = new PendingRequest();
            // The request key is p_Key as given. A second request with the same p_Key in this
            // queue is dropped by addItem.
            req.key = p_Key;
            req.payload = p_Listener;
            req.requestInfo = requestInfo;

            queue.addItem(req);

            // When it expires at now plus p_Timeout, removeListeners fails every request still
            // queued under this key with onFailed(null, -1).
            if (null != timeoutScheduler) {
                timeoutScheduler.add(createTimeoutTask(queueKey, req.key, sdk
                        .getCurrentTime() + p_Timeout));
            }
        }
    }

    /**
     * Removes the request keyed "slot_scene", for example "home_3", from the group's queue without
     * calling its listener. An empty queue is created if none exists.
     */
    public synchronized void cancelRequest(final String p_Slot, final int p_Scene) {
        if (!enabled) {
            return;
        }
        final AdGroup t_Slot = sdk.getGroup(p_Slot);
        if (null == t_Slot) {
            return;
        }
        final String t_Key = t_Slot.getName();
        if (null == t_Key) {
            return;
        }

        synchronized (queues) {
            if (!queues.containsKey(t_Key)) {
                queues.put(t_Key, new RequestQueue(t_Key));
            }

            RequestQueue queue = queues.get(t_Key);
            queue.removeByKey(String.format("%s_%d", p_Slot, p_Scene));
        }
    }

    /**
     * Works like requestAd, but uses p_Slot as the fetch key and checks assets the first time an
     * ad id is seen. A READY ad is answered at once through onReady, without waiting for images.
     */
    public synchronized void requestAdWithCallback(final String p_Slot, final int p_Scene, final ReadyCallback p_Listener,
                                                   final AdManager2.FetchOptions p_Filter, final long p_Timeout) {
        if (!enabled) {
            p_Listener.onFailed();
            return;
        }
        if (!sdk.isInitialized()) {
            p_Listener.onFailed();
            return;
        }

        final AdGroup t_Slot = sdk.getGroup(p_Slot);
        if (null == t_Slot) {
            p_Listener.onFailed();
            return;
        }

        final String t_Key = t_Slot.getName();
        if (null == t_Key) {
            p_Listener.onFailed();
            return;
        }

        final AdStore t_Prefetch = (null != sdk.getSdkConfig()) ?
                (sdk.getSdkConfig().getPrefetchConfig()) :
                (null);

        int depth = 0;
        if (host != null) {
            depth = host.getNetworkType();
        }

        Ad p_Ad = cacheStore.fetch(sdk.getCurrentTime(), p_Slot, p_Slot, p_Scene, sdk.getDeviceLevel(), depth,
                true, t_Prefetch, p_Filter, sdk.getTags());
        if (null != p_Ad && p_Ad.getStatus() == CampaignStatus.READY) {
            if (!checkedIds.contains(p_Ad.getId())) {
                checkedIds.add(p_Ad.getId());

                if (!MediaCacheUtil.isAllCached(host.getContext(), p_Ad.getAssets())) {
                    markNeedCreative(p_Ad.getId(), null);
                    p_Listener.onFailed();
                    return;
                }
            }

            scheduleTimeout(p_Slot, p_Ad);

            final Ad t_ReadyAd = resolveReadyAd(p_Slot, p_Ad);

            p_Listener.onReady(t_ReadyAd);
            return;
        }

        synchronized (queues) {
            if (!queues.containsKey(t_Key)) {
                queues.put(t_Key, new RequestQueue(t_Key));
            }

            RequestQueue queue = queues.get(t_Key);
            PendingRequest req = new PendingRequest();
            // Builds the key as slot and scene joined by "_", for example slot "home" and scene 3
            // give "home_3". This is the format cancelRequest removes.
            req.key = String.format("%s_%d", p_Slot, p_Scene);
            req.payload = p_Listener;

            queue.addItem(req);

            if (null != timeoutScheduler) {
                timeoutScheduler.add(createTimeoutTask(t_Key, req.key, sdk.getCurrentTime() +
                        p_Timeout));
            }
        }
    }

    /**
     * Expires once the current time reaches p_Time. For example, with p_Time 5000, a time of 5000
     * gives 0 >= 0, so it is expired. clear fails every request in queue p_Slot with this key and
     * removes it.
     */
    private Expirable createTimeoutTask(final String p_Slot, final String p_Key, final long p_Time) {
        return new Expirable() {
            @Override
            public void clear() {
                removeListeners(p_Slot, this.getKey());
            }

            @Override
            public long getTimestamp() {
                return p_Time;
            }

            @Override
            public String getKey() {
                return p_Key;
            }

            @Override
            public boolean isExpired(final long p_CurrentTime) {
                return (p_CurrentTime - getTimestamp() >= 0);
            }
        };
    }

    /**
     * Keyed by the ad id as a string. clear reloads the ad by id and marks it NEED_CREATIVE if its
     * assets are not all cached. Otherwise it offers the ad again through onProfileReady, so
     * requests queued meanwhile can be served.
     */
    private Expirable createAdTimeoutTask(final int p_AdId, final long p_Time) {
        return new Expirable() {
            @Override
            public void clear() {
                if (null == sdk) {
                    return;
                }

                Ad t_Ad = sdk.getAdById(p_AdId);
                if (null == t_Ad) {
                    return;
                }

                if (!MediaCacheUtil.isAllCached(getContext(), t_Ad.getAssets())) {
                    markNeedCreative(p_AdId, null);
                    return;
                }

                onProfileReady(t_Ad);
            }

            @Override
            public long getTimestamp() {
                return p_Time;
            }

            @Override
            public String getKey() {
                return p_AdId + "";
            }

            @Override
            public boolean isExpired(final long p_CurrentTime) {
                return (p_CurrentTime - getTimestamp() >= 0);
            }
        };
    }

    /**
     * In develop mode, logs the ad id and any file name through the ad manager. It then sets the
     * ad's profile state to NEED_CREATIVE through the host's repository.
     */
    private void markNeedCreative(final int p_AdId, final String p_Name) {
        if (ServerEndpoints.developMode) {
            if (null != host.getAdManager()) {
                host.getAdManager().log(String.format("adid(%d) Asses not Vaild mark NEED_CREATIVE %s",
                        p_AdId, ((null != p_Name) ? ("name(" + p_Name + ")") : (""))));
            }
        }

        if (null == sdk) {
            return;
        }

        Ad ad = sdk.getAdById(p_AdId);
        host.getAdRepository().setProfileState(ad, CampaignStatus.NEED_CREATIVE);
    }

    public void removeCache(final String p_Key) {
        if (null != cacheStore) {
            cacheStore.evict(p_Key);
        }
    }

    /**
     * Ignored when the manager is disabled, so no timeout tasks are ever created in that case.
     */
    public void setTimeoutScheduler(final CacheManager p_Scheduler) {
        if (!enabled) {
            return;
        }
        timeoutScheduler = p_Scheduler;
    }

    /**
     * Matches are collected first and removed afterwards, because removing from t_Queue.items
     * while iterating it would throw ConcurrentModificationException.
     */
    private void removeListeners(final String p_Slot, final String p_Key) {
        if (null == queues) {
            return;
        }

        synchronized (queues) {
            final RequestQueue t_Queue = queues.get(p_Slot);
            if (null == t_Queue) {
                return;
            }

            List<PendingRequest> t_Removed = new ArrayList<PendingRequest>();
            for (PendingRequest q : t_Queue.items) {
                if (q.key.equals(p_Key)) {
                    t_Removed.add(q);
                }
            }

            for (PendingRequest q : t_Removed) {
                if (q.payload instanceof ReadyCallback) {
                    ((ReadyCallback) q.payload).onFailed();
                } else {
                    ((ADHelperListener) q.payload).onFailed(null, -1);
                }
                t_Queue.removeItem(q);
            }
        }
    }

    /**
     * CPD/CPH ads get no timeout here. The delay defaults to 15000 ms when the group or config is
     * missing, and a configured 0 disables it. For example, a 30000 ms duration at time 100000
     * schedules a task for 130000.
     */
    private void scheduleTimeout(final String p_Slot, final Ad p_Ad) {
        final AdGroup t_Slot = AdManager2.getInstance(getContext()).getGroup(p_Slot);

        if (null == timeoutScheduler || null == sdk) {
            return;
        }
        final PricingModel t_Billing = p_Ad.getPricingModel();
        if (t_Billing == PricingModel.CPD ||
                t_Billing == PricingModel.CPH) {
            return;
        }

        long delayMs = 15000;

        if (null != t_Slot && null != host && null != host.getAdConfig()) {
            delayMs = host.getAdConfig().getAdServingDuration(t_Slot.getName());
        }

        if (delayMs == 0) {
            return;
        }

        timeoutScheduler.add(createAdTimeoutTask(p_Ad.getId(), sdk.getCurrentTime() + delayMs));
    }

    private Ad resolveReadyAd(final String p_Slot, final Ad p_Ad) {
        AdGroup slot = AdManager2.getInstance(getContext()).getGroup(p_Slot);
        return applyDismissTime(slot, p_Ad);
    }

    /**
     * Returns a new Ad built from a copy of the JSON when the serving entry's types include
     * "VIDEO" for a video creative, or "IMAGE" for any other. The copy's effect_setting gets its
     * dismiss-time field set to the entry duration. Otherwise the original ad is returned.
     */
    private Ad applyDismissTime(final AdGroup p_Slot, final Ad p_Ad) {
        if (null == p_Slot) {
            return p_Ad;
        }

        SdkConfig remoteConfig = AdManager2.getInstance(getContext()).getSdkConfig();
        if (null == remoteConfig) {
            return p_Ad;
        }

        AdServingEntry fmtInfo = remoteConfig.getAdServingEntry(p_Slot.getName());
        if (null == fmtInfo) {
            return p_Ad;
        }

        long dismissTime = fmtInfo.getDuration();
        String[] allowedTypes = fmtInfo.getTypes();
        boolean isVideo = CreativeType.isVideo(p_Ad.getCreativeType());

        JSONObject rawJson = null;

        for (String type : allowedTypes) {
            if ((type.equals("VIDEO") && isVideo) || (type.equals("IMAGE") && !isVideo)) {
                // The copy goes through toString, so the source ad's JSON is not modified. If
                // setting the field throws after the copy exists, the unchanged copy is still used
                // to build the returned Ad.
                try {
                    rawJson = new JSONObject(p_Ad.getJson().toString());
                    rawJson.optJSONObject("effect_setting").put(ParamType.DISMISS_TIME.
                            toString().toLowerCase(), dismissTime);
                } catch (Exception e) {
                    // ignore malformed settings
                }
                break;
            }
        }

        return (null != rawJson) ?
                (Ad.fromJson(rawJson)) :
                (p_Ad);
    }

    /**
     * Started on SESSION_START and stopped in onSessionEnd; the timeout scheduler is included only
     * once it has been set.
     */
    private void onSessionStart() {
        cacheStore.start();
        if (null != timeoutScheduler) {
            timeoutScheduler.start();
        }
    }

    /**
     * Clearing checkedIds makes ads be validated again next session.
     */
    private void onSessionEnd() {
        cacheStore.stop();
        checkedIds.clear();
        if (null != timeoutScheduler) {
            timeoutScheduler.stop();
        }
        ImageCache.clearLoadingIds();
    }

    /**
     * Skips the refresh while the group collection, SDK config or serving config is missing. The
     * cache then keeps its previous contents.
     */
    private void reloadConfig() {
        List<Ad> t_AdList = host.getAdRepository().getProfiles();
        GroupCollection t_AdIndex = sdk.getGroupCollection();
        SdkConfig t_Cfg = sdk.getSdkConfig();
        if (null == t_AdIndex || null == t_Cfg || null == t_Cfg.getAdServingConfig()) {
            return;
        }
        cacheStore.refresh(t_AdList, t_AdIndex, t_Cfg.getAdServingConfig());
    }

    // Event Dispatcher Listener Implementation

    @Override
    public void onEvent(final Bundle p_Data) {
        if (!enabled) {
            return;
        }

        EventBus.EventType type = EventBus.EventType.values()[p_Data
                .getInt("type")];

        if (type == EventBus.EventType.SESSION_START) {
            onSessionStart();
        } else if (type == EventBus.EventType.SESSION_END) {
            onSessionEnd();
        } else if (type == EventBus.EventType.DATA_PH_CFG_CHANGED ||
                type == EventBus.EventType.DATA_ADLIST_CHANGED ||
                type == EventBus.EventType.DATA_SERVING_CFG_CHANGED) {
            reloadConfig();
        }
    }

    /**
     * The five event types onEvent handles. getEventTypes returns them as a fixed-size list view.
     */
    private final EventBus.EventType[] eventTypes = new EventBus.EventType[] {
            EventBus.EventType.SESSION_START, EventBus.EventType.SESSION_END,
            EventBus.EventType.DATA_PH_CFG_CHANGED, EventBus.EventType.DATA_ADLIST_CHANGED,
            EventBus.EventType.DATA_SERVING_CFG_CHANGED
    };

    @Override
    public List<EventBus.EventType> getEventTypes() {
        return Arrays.asList(eventTypes);
    }

    /**
     * Null before the constructor sets host, or when the manager is disabled. Image paths then
     * become null.
     */
    private Context getContext() {
        return (null != host) ? (host.getContext()) : (null);
    }
}
