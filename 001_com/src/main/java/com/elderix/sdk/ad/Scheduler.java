/*
 * Coordinates the ad SDK around one background HandlerThread. It builds a shared thread pool, an
 * HTTP executor over that pool, a download queue sized from the SDK config, and six handler
 * objects, each mapped to event types in a SparseArray. Events reach onEvent, the
 * EventBus.EventListener callback, and become Messages that the scheduler thread runs one at a
 * time and dispatches to their handler by msg.what. Handlers and other components get this
 * Scheduler and reach the shared pieces through its getters, while SdkSettings queries are
 * answered mostly from AdContext. onProfileReady handles each campaign once: it sends a fetch
 * tracking event, marks the repository's profile READY and notifies listeners.
 */
package com.elderix.sdk.ad;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;

import com.elderix.sdk.callback.ResponseHandler;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.config.ServerEnvironment;
import com.elderix.sdk.contract.ConfigListener;
import com.elderix.sdk.debug.DebugClient;
import com.elderix.sdk.event.EventJson;
import com.elderix.sdk.event.EventKey;
import com.elderix.sdk.event.EventTracker;
import com.elderix.sdk.handler.AdHandler;
import com.elderix.sdk.handler.DataChangeHandler;
import com.elderix.sdk.handler.InitHandler;
import com.elderix.sdk.handler.MessageHandler;
import com.elderix.sdk.handler.NetworkHandler;
import com.elderix.sdk.handler.SdkSettings;
import com.elderix.sdk.handler.SessionHandler;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.network.DownloadQueue;
import com.elderix.sdk.network.HttpExecutor;
import com.elderix.sdk.provider.AdRepository;
import com.elderix.sdk.ad.EventBus.EventType;
import com.elderix.sdk.stats.StatsStore;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.triggerresponse.TrackingDispatcher;
import com.elderix.sdk.triggerresponse.TriggerContext;
import com.elderix.sdk.util.DeviceInfo;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ReadyNotifier;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Serves both as the event listener that feeds the scheduler thread and as the SdkSettings source
 * that components built in the constructor receive through "this".
 */
public class Scheduler implements EventBus.EventListener, SdkSettings {
    /**
     * Called from onProfileReady after the profile is set to READY, at most once per campaign id
     * until onProfileRemoved clears it.
     */
    public interface ProfileListener {
        void onProfileReady(Ad ad);
    }

    private ExecutorService executor = null;

    private Context context = null;
    private EventBus eventBus = null;
    private DownloadQueue downloadQueue = null;
    private AdContext config = null;
    private AdRepository adRepository = null;
    private AdServingManager dataHandler = null;
    private HttpExecutor taskQueue = null;
    private EventTracker eventTracker = null;
    private ResponseHandler adManager = null;
    private DownloadStrategy downloadStrategy = null;
    /**
     * Keyed by EventType ordinal, the same int onEvent uses as Message.what, so the bundle's
     * "type" value must be an ordinal to reach a handler; a message whose what has no entry is
     * dropped in handleMessage.
     */
    private SparseArray<MessageCallback> handlers = null;
    private Handler messageHandler = null;
    private HandlerThread handlerThread = null;
    private ProfileListener listener = null;
    private StatsStore statsStore = null;
    private DebugClient debugClient = null;

    private int networkType = 0;
    /**
     * 1 means single mode and 2 means dual mode for isSingleMode and isDualMode, so isDualMode is
     * true until setMode is called.
     */
    private int mode = 2;
    private String[] tags = null;

    public Scheduler(Context context, EventBus eventBus, AdContext config) {
        executor = createExecutor();

        this.context = context;
        this.eventBus = eventBus;
        this.config = config;
        taskQueue = new HttpExecutor(executor);
        statsStore = new StatsStore();

        {
            // Defaults of 300 MiB preserved space and 50 MiB maximum usage apply only when no
            // SdkConfig is loaded; otherwise both values come from the config.
            long preservedSpace = 300L * 1024L * 1024L;
            long maxUsage = 50L * 1024L * 1024L;
            if (config.getSdkConfig() != null) {
                preservedSpace = config.getSdkConfig().getPreservedSpaceBytes();
                maxUsage = config.getSdkConfig().getMaxStorageUsage();
            }
            downloadQueue = new DownloadQueue(this.context, preservedSpace, maxUsage);
        }
        dataHandler = new AdServingManager(this);
        downloadStrategy = new DownloadStrategy(this);

        // Every message and posted Runnable runs on this single looper thread, so handlers never
        // run at the same time as each other.
        handlerThread = new HandlerThread("SchedulerThread", Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        messageHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                MessageCallback callback = handlers.get(msg.what);
                if (callback != null)
                    callback.onMessage(msg);
            }
        };

        // The tracker receives the scheduler's Handler, so it has to be created after
        // messageHandler exists.
        eventTracker = new EventTracker(getHandler(), this, false);
        adRepository = new AdRepository(this, config, taskQueue, this.eventBus, eventTracker);
        this.eventBus.addListener(adRepository);

        // Posted instead of called directly, so getDir, which creates the directory when it is
        // absent, and the tracker start run on the scheduler thread; the looper is FIFO, so this
        // runs before any message queued after it.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                SdkConfig sdkCfg = Scheduler.this.config.getSdkConfig();
                File target = Scheduler.this.context.getDir("I2WEVENTS", Context.MODE_PRIVATE);

                eventTracker.start(sdkCfg, target);
            }
        });

        // Runs last; until it runs, handlers is still null.
        registerHandlers();
    }

    private ExecutorService createExecutor() {
        // With 4 processors: core = 4*2+1 = 9 threads and maximum = 9*2-1 = 17. The queue is
        // unbounded, so extra tasks wait in it rather than starting threads past the core count.
        int coreThreads = Runtime.getRuntime().availableProcessors() * 2 + 1;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                coreThreads,
                coreThreads * 2 - 1,
                60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // Lets idle core threads end after the 60-second keep-alive, so the pool can shrink to
        // zero when it is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    private InitHandler initHandler = null;
    private DataChangeHandler dataChangeHandler = null;
    private SessionHandler sessionHandler = null;
    private AdHandler adHandler = null;
    private NetworkHandler networkHandler = null;
    private MessageHandler trackingHandler = null;

    private void registerHandlers() {
        initHandler = new InitHandler(this);
        dataChangeHandler = new DataChangeHandler(this);
        sessionHandler = new SessionHandler(this);
        adHandler = new AdHandler(this);
        networkHandler = new NetworkHandler(this);
        trackingHandler = new MessageHandler(this);

        handlers = new SparseArray<>();
        // Several event types share one handler, which must tell them apart by msg.what.
        handlers.put(EventType.SDK_INIT.ordinal(), initHandler);
        handlers.put(EventType.SDK_FINI.ordinal(), initHandler);
        handlers.put(EventType.TASK_ADPREVIEW.ordinal(), initHandler);
        handlers.put(EventType.TASK_SNAPSHOT.ordinal(), initHandler);
        handlers.put(EventType.TASK_DOWNLOAD_PREVIEW_OK.ordinal(), initHandler);
        handlers.put(EventType.SESSION_START.ordinal(), sessionHandler);
        handlers.put(EventType.SESSION_END.ordinal(), sessionHandler);
        handlers.put(EventType.TASK_BACKGROUND_FETCH.ordinal(), sessionHandler);
        handlers.put(EventType.AUDIENCE_TARGETING_UPDATE.ordinal(), sessionHandler);
        handlers.put(EventType.LIMIT_AD_TRACKING_CHANGED.ordinal(), sessionHandler);
        handlers.put(EventType.DATA_ADLIST_CHANGED.ordinal(), dataChangeHandler);
        handlers.put(EventType.DATA_SERVING_CFG_CHANGED.ordinal(), dataChangeHandler);
        handlers.put(EventType.DATA_PH_CFG_CHANGED.ordinal(), dataChangeHandler);
        handlers.put(EventType.DATA_ASSET_READY.ordinal(), dataChangeHandler);
        handlers.put(EventType.ACTIVE_PLACEMENT.ordinal(), dataChangeHandler);
        handlers.put(EventType.AD_EVENT.ordinal(), adHandler);
        handlers.put(EventType.AD_REQUEST.ordinal(), adHandler);
        handlers.put(EventType.FLYING_AD_REQUEST.ordinal(), adHandler);
        handlers.put(EventType.AD_REMOVE.ordinal(), adHandler);
        handlers.put(EventType.VIDEO_VIEW.ordinal(), adHandler);
        handlers.put(EventType.NETWORK_CHANGED.ordinal(), networkHandler);
        handlers.put(EventType.DOWNLOAD_STRATEGY_CHANGED.ordinal(), networkHandler);
        handlers.put(EventType.EVENT_TRACKING.ordinal(), trackingHandler);
    }

    public void setListener(ProfileListener listener) {
        this.listener = listener;
    }

    // Component accessors
    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return messageHandler;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public AdContext getConfig() {
        return config;
    }

    public AdRepository getAdRepository() {
        return adRepository;
    }

    public HttpExecutor getTaskQueue() {
        return taskQueue;
    }

    public DownloadQueue getDownloadQueue() {
        return downloadQueue;
    }

    public DownloadStrategy getDownloadStrategy() {
        return downloadStrategy;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    @Override
    public int getGeoId() {
        return config.getGeoId();
    }

    public AdServingManager getDataHandler() {
        return dataHandler;
    }

    /**
     * Created lazily and only once; it also becomes the event tracker's listener.
     */
    public void initAdManager() {
        if (this.adManager == null) {
            this.adManager = new ResponseHandler(context, config, this);
            eventTracker.setListener(this.adManager);
        }
    }

    /**
     * Stops the response handler but keeps the reference, so a later initAdManager does not build
     * a new one.
     */
    public void releaseAdManager() {
        if (this.adManager != null)
            this.adManager.stop();
    }

    public ResponseHandler getAdManager() {
        return adManager;
    }

    public ExecutorService getExecutor() {
        return this.executor;
    }

    /**
     * Forwards the id to the response handler's onError, and does nothing when initAdManager has
     * not run.
     */
    public void setUserId(String userId) {
        if (adManager != null)
            adManager.onError(userId);
    }

    //MARK: - Event handling

    public void onProfileRemoved(Ad ad) {
        // Removing the campaign id lets a later onProfileReady for the same campaign go through
        // the full ready path again.
        this.pendingProfiles.remove(ad.getCampaignId());
    }

    public int getAdPriority(String group) {
        return adHandler.getAdPriority(group);
    }

    /**
     * Direct calls like these run on the caller's thread, not through the scheduler's message
     * queue.
     */
    public void startSdk() { initHandler.start(); }

    public void stopSdk() { initHandler.stop(); }

    public void startSession() { sessionHandler.start(); }

    public Map<String, Integer> getAdCounts() { return adHandler.getAdCounts(); }

    /**
     * Only a key's presence matters, since the value stored is always true.
     */
    private Map<String, Boolean> pendingProfiles = new HashMap<>();

    public void onProfileReady(Ad ad, boolean isCacheAd) {
        if (ServerEndpoints.developMode)
            Logger.warn("Profile Ready [%d] %s", ad.getId(), Arrays.toString(ad.getTags()));

        // Guards against duplicates: a second ready report for the same campaign does nothing.
        if (!pendingProfiles.containsKey(ad.getCampaignId())) {
            pendingProfiles.put(ad.getCampaignId(), true);

            long totalFileSize = 0;
            // An adListId of -1 takes the size from the ad itself and is tracked as a fetch-ad
            // event with an optional list ref. Any other value measures the stored files and is
            // tracked as a network fetch, with REUSE set to 1 for a cache hit and 0 otherwise.
            if (ad.getAdListId() == -1) {
                totalFileSize = ad.getFileSize();
                JSONObject object = EventJson.fromAd(ad);
                EventJson.put(object, EventKey.TOTAL_FILE_SIZE, totalFileSize);
                if (ad.getAdListRef() != null)
                    EventJson.put(object, EventKey.AD_LIST_REF, ad.getAdListRef());
                eventTracker.trackFetchAd(object);
            } else {
                totalFileSize = ad.getStoredSize(context);
                JSONObject object = EventJson.fromAd(ad);
                EventJson.put(object, EventKey.REUSE, isCacheAd ? 1:0);
                EventJson.put(object, EventKey.TOTAL_FILE_SIZE, totalFileSize);
                eventTracker.trackFetchNetwork(object);
            }

            // The tracking event is sent before the repository state changes and before listeners
            // are notified.
            // A download started before an ad-list refresh reports the campaign's replaced object;
            // the object the repository holds now takes the state and goes to the listener.
            Ad current = adRepository.getProfile(ad.getCampaignId());
            if (current != null) {
                ad = current;
            }
            // totalFileSize was computed from the reported ad, and it is kept even when ad has
            // been swapped for the repository's current object.
            adRepository.updateProfileState(ad, Ad.CampaignStatus.READY, isCacheAd, totalFileSize);
            // The ready notification goes out before the ProfileListener callback.
            ReadyNotifier.notifyReady(config, eventBus, ad);

            if (listener != null)
                listener.onProfileReady(ad);
        }

    }

    @Override
    public void onEvent(Bundle data) {
        // The bundle's "type" int becomes msg.what; Bundle.getInt returns 0 when the key is
        // missing, so such a bundle is dispatched as ordinal 0.
        Message msg = Message.obtain(messageHandler, data.getInt("type"));
        msg.setData(data);
        msg.sendToTarget();
    }

    //MARK: - EventListener

    private final EventType[] subscribedEvents = {
            EventType.SDK_INIT, EventType.SDK_FINI,
            EventType.SESSION_START, EventType.SESSION_END,
            EventType.DATA_ADLIST_CHANGED, EventType.DATA_SERVING_CFG_CHANGED, EventType.DATA_PH_CFG_CHANGED,
            EventType.DATA_ASSET_READY, EventType.ACTIVE_PLACEMENT,
            EventType.TASK_BACKGROUND_FETCH, EventType.TASK_ADPREVIEW, EventType.TASK_SNAPSHOT, EventType.TASK_DOWNLOAD_PREVIEW_OK,
            EventType.DOWNLOAD_STRATEGY_CHANGED,
            EventType.AD_EVENT, EventType.AD_REQUEST, EventType.FLYING_AD_REQUEST, EventType.AD_REMOVE,
            EventType.VIDEO_VIEW,
            EventType.NETWORK_CHANGED,
            EventType.EVENT_TRACKING,
            EventType.AUDIENCE_TARGETING_UPDATE,
            EventType.LIMIT_AD_TRACKING_CHANGED
    };

    /**
     * The subscribed list holds the same 23 types that registerHandlers maps, so every delivered
     * event has a receiver; a new type needs an entry in both places. Arrays.asList returns a
     * fixed-size view of the array.
     */
    @Override
    public List<EventType> getEventTypes() {
        return Arrays.asList(subscribedEvents);
    }

    // MARK: - Convenient methods

    public SdkConfig getAdConfig() {
        // Returns null both when config is null and when no SdkConfig is loaded.
        return config != null ? config.getSdkConfig() : null;
    }

    /**
     * Exposes the ad handler's lock and cache map so other components can synchronize with it.
     * Both rely on registerHandlers having run, which the constructor ensures.
     */
    public Object getAdHandlerLock() {
        return adHandler.getLock();
    }

    public ConcurrentHashMap<String, Boolean> getAdCacheMap() {
        return adHandler.getCacheMap();
    }

    public ConfigListener getStats() { return statsStore.getListener(); }

    public void startTriggerResponse() {
        try {
            // Any exception from submitting pending files is logged and swallowed, so callers
            // never see it.
            TrackingDispatcher.submitPendingFiles(new TriggerContext(this));
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Once a loaded serving config names a debug server (debug_config.server): the debug client
     * connects to it and streams the event tracker's events. Later calls do nothing.
     */
    public void startDebugClient() {
        SdkConfig cfg = config.getSdkConfig();
        if (debugClient != null || cfg == null || cfg.getDebugServer() == null) {
            return;
        }
        debugClient = new DebugClient(context, config, this);
        eventTracker.setRawMessageListener(debugClient);
        debugClient.connect();
    }

    public void startTracking() { eventTracker.resume(); }

    public void stopTracking() { eventTracker.pause(); }

    @Override
    public List<String> getUserTags() {
        return config.getTags();
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isSingleMode() {
        return this.mode == 1;
    }

    public boolean isDualMode() {
        return this.mode == 2;
    }

    public void setTags(String[] tags) { this.tags = tags; }

    public String[] getTags() { return this.tags; }

    //MARK: - SdkSettings

    @Override
    public long getCurrentTime() { return config.getCurrentTime(); }

    @Override
    public String getDeviceId() {
        return config.getDeviceId();
    }

    @Override
    public String getAppKey() {
        return config.getAppKey();
    }

    @Override
    public int getMode() { return mode; }

    @Override
    public int getNetworkType() { return networkType; }

    @Override
    public boolean isDnt() { return config.isDnt(); }

    @Override
    public String getAdvertisingId() { return config.getIdfa(); }

    private String appVersion = null;

    @Override
    public String getAppVersion() {
        // Cached on the first non-null result; if the lookup returns null, it is repeated on the
        // next call.
        if (appVersion == null)
            appVersion = DeviceInfo.getAppVersionName(context);
        return appVersion;
    }

    @Override
    public int getVersionCode() {
        // Taken from the static ServerEnvironment value, not from the app's package info.
        return ServerEnvironment.versionCode;
    }

    //MARK: MessageCallback
    public interface MessageCallback {
        /**
         * Receives, on the scheduler thread, each message whose what maps to it in handlers.
         */
        void onMessage(Message msg);
    }
}
