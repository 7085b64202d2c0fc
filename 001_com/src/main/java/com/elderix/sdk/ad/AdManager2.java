package com.elderix.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elderix.sdk.config.AdServingConfig;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.config.ServerEnvironment;
import com.elderix.sdk.event.EventBundles;
import com.elderix.sdk.event.EventKey;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.media.ImageCache;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdGroup;
import com.elderix.sdk.model.ContentType;
import com.elderix.sdk.model.GroupCollection;
import com.elderix.sdk.model.Tag;
import com.elderix.sdk.model.TagSet;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.AdvertisingIdProvider;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ServerClock;
import com.elderix.sdk.transition.InstreamViewCache;
import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.ActivityType;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.StreamHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK instance, one per process. Both public facades (AdSdk, AdFacade) call into it.
 */
public class AdManager2 {
    public static class FetchOptions {
        public Set<Integer> excludedIds = new HashSet<Integer>();
    }

    private static AdManager2 instance = null;

    private Context context = null;
    private Activity activity = null;
    private AdContext adContext = null;
    private EventBus bus = null;
    private Scheduler scheduler = null;
    private AdManager adManager = null;
    private ImageCache imageCache = null;
    private VideoPlayer videoPlayer = null;
    private ImpressionTracker impressionTracker = null;
    private boolean debug = false;
    private boolean inSession = false;

    public static synchronized AdManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private AdManager2(Context context) {
        this.context = context;
        DeviceInfo2.getInstance(context);

        ServerClock clock = new ServerClock(0);
        adContext = new AdContext(context, clock, new AdvertisingIdProvider());
        // The Scheduler reads the stored config's storage limits as it is built.
        adContext.load();
        bus = new EventBus();
        scheduler = new Scheduler(context, bus, adContext);
        bus.addListener(scheduler);
        adContext.setRepository(scheduler.getAdRepository());

        imageCache = new ImageCache(Integer.MIN_VALUE);
        adManager = new AdManager(scheduler, adContext, imageCache);
        adManager.setScheduler(new DelayedTaskQueue(scheduler.getHandler(), clock));
        bus.addListener(adManager);

        videoPlayer = new VideoPlayer(context);
        impressionTracker = new ImpressionTracker(adContext, bus);
        scheduler.initAdManager();

        scheduler.startSdk();
        onResume();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        adContext.setTestMode(debug);
        ServerEndpoints.developMode = debug || ServerEnvironment.develop;
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * 1 is single mode, 2 dual mode (the default).
     */
    public void setMode(int mode) {
        scheduler.setMode(mode);
    }

    public synchronized void onResume() {
        if (!inSession) {
            inSession = true;
            scheduler.startSession();
        }
    }

    public synchronized void onPause() {
        if (inSession) {
            inSession = false;
            dispatch(EventBus.EventType.SESSION_END);
        }
    }

    /**
     * The instance stays; a later onResume starts a new session.
     */
    public void release() {
        onPause();
        scheduler.stopSdk();
        activity = null;
    }

    public void setTestDevices(List<String> deviceIds) {
        adContext.setTestMode(debug || (deviceIds != null && deviceIds.contains(adContext.getDeviceId())));
    }

    public boolean isReady() {
        return adContext.isInitialized() && adContext.getGroupCollection() != null;
    }

    public void setRefreshInterval(long interval) {
        adContext.setRefreshInterval(interval);
    }

    public long getCacheSize() {
        return DeviceInfo2.getDirectorySize(DeviceInfo2.getInstance(context).getCreativeDir());
    }

    public boolean hasCachedAds() {
        List<Ad> profiles = scheduler.getAdRepository().getProfiles();
        for (int i = 0; profiles != null && i < profiles.size(); i++) {
            if (profiles.get(i).getStatus() == Ad.CampaignStatus.READY) {
                return true;
            }
        }
        return false;
    }

    public void setEventListener(ADEventListener listener) {
        scheduler.getEventTracker().setListener(listener);
    }

    public void reportEvent(String name, JSONObject props) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", EventBus.EventType.EVENT_TRACKING.ordinal());
        bundle.putString("event_type", name);
        bundle.putString("event_props", props == null ? "{}" : props.toString());
        bus.dispatch(bundle);
    }

    /**
     * adId is not read, the campaign is passed itself.
     */
    public void sendEvent(int adId, int placementIndex, String format, String trackerTag, String key, String tag,
                          EventType action, Ad campaign) {
        impressionTracker.track(campaign, placementIndex, format, trackerTag, key, tag, action);
    }

    /**
     * True outside a session: a looping video then stops at its end.
     */
    public boolean shouldStopLoop() {
        return !inSession;
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public AdGroup getGroup(String placement) {
        return adContext.getGroup(placement);
    }

    public SdkConfig getSdkConfig() {
        return adContext.getSdkConfig();
    }

    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public ImageCache getBitmapCache() {
        return imageCache;
    }

    public AdContext getConfig() {
        return adContext;
    }

    /**
     * Adds the placement to the target tags, whose groups single mode serves first.
     */
    public synchronized void registerPlacement(String placement) {
        String[] tags = scheduler.getTags();
        if (tags != null && Arrays.asList(tags).contains(placement)) {
            return;
        }
        String[] newTags = tags == null ? new String[1] : Arrays.copyOf(tags, tags.length + 1);
        newTags[newTags.length - 1] = placement;
        scheduler.setTags(newTags);
    }

    /**
     * True while less than the pacing delay of the placement's group (the "delay" of its ad
     * serving entry) has passed since an ad was last shown on the placement.
     */
    public synchronized boolean isFrequencyCapped(String placement) {
        Long last = lastShownTimes.get(placement);
        SdkConfig config = getSdkConfig();
        if (last == null || config == null) {
            return false;
        }
        AdGroup group = adContext.getGroup(placement);
        return System.currentTimeMillis() - last < config.getAdServingDelay(group != null ? group.getName() : placement);
    }

    public String nextRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The outcome of a load (1 loaded, 3 capped, else the request manager's error code) goes into
     * the placement's batch of the AD_REQUEST event, under the request id.
     */
    public void sendEvent(String requestId, String placement, int adType, int code) {
        scheduler.getEventTracker().recordBatchEntry(placement, requestId, adType, code);
    }

    public void trackImpression(String placement, long time) {
        saveLastShown(placement, time);
    }

    /**
     * With repeat_vast_tracking on, a looping video tracks its start and quartiles on every loop.
     */
    public boolean isRepeatVastTracking() {
        SdkConfig config = getSdkConfig();
        return config != null && config.isRepeatVastTracking();
    }

    /**
     * The text of the prefetch hint (wifi tag and marquee) the video cards show instead of the
     * countdown when it is set. No config of this SDK carries one, so the cards show the countdown.
     */
    public String getPrefetchHint() {
        return null;
    }

    public void onVideoProgress(String tag, VideoPlayer.PlaybackState state, int timeMs, int percent) {
        try {
            JSONObject props = new JSONObject();
            props.put(EventKey.getName(EventKey.ITEM_ID), state.ad.getId());
            props.put(EventKey.getName(EventKey.DURATION), timeMs);
            scheduler.getEventTracker().trackVideoViewAd(props);

            if (state.trigger != null) {
                Bundle bundle = EventBundles.create(tag, state.ad, EventType.VIDEO_VIEW, state.index, null, state.trigger);
                bundle.putInt("duration", timeMs);
                bundle.putInt("percent", percent);
                bus.dispatch(bundle);
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    private InstreamViewCache instreamViews = new InstreamViewCache();
    private Map<String, Long> streamRequestTimes = new HashMap<String, Long>();

    /**
     * Makes the helper the current one, whose views may play; the others' views are reset.
     */
    public void setCurrentStreamHelper(StreamHelper helper) {
        instreamViews.setCurrentHelper(helper);
    }

    /**
     * Records the helper under its (new) key.
     */
    public void registerStreamHelper(StreamHelper helper) {
        instreamViews.registerHelper(helper);
    }

    /**
     * Drops the helper: its views are stopped and destroyed.
     */
    public void unregisterStreamHelper(StreamHelper helper) {
        instreamViews.unregisterHelper(helper);
    }

    public boolean removeStreamHelper(StreamHelper helper) {
        unregisterStreamHelper(helper);
        return true;
    }

    public boolean isCurrentStreamHelper(StreamHelper helper) {
        return instreamViews.isCurrentHelper(helper);
    }

    /**
     * A false answer starts a new guard time, as the request follows at once.
     */
    public synchronized boolean isRequestInGuardTime(String placement) {
        long now = System.currentTimeMillis();
        Long last = streamRequestTimes.get(placement);
        SdkConfig config = getSdkConfig();

        if (last != null && config != null && now - last < config.getTrackingGuardTime()) {
            return true;
        }

        streamRequestTimes.put(placement, now);
        return false;
    }

    public InstreamADView createInstreamAd(Activity activity, int place, String placement, String key, Object ad,
            StreamHelper.TransientProperties properties, int position, int width, boolean hasBackground) {
        return instreamViews.obtainView(activity, place, placement, key, (Ad) ad, properties, position, width, hasBackground);
    }

    public List<InstreamADView> getInstreamAds(String key, int first, int last) {
        return instreamViews.findVisibleViews(key, first, last);
    }

    public void prepareInstreamAds(String key, int first, int last) {
        instreamViews.hideInvisibleViews(key, first, last);
    }

    /**
     * -2 when the helper key has a view at the position, else -1.
     */
    public int findAdPosition(String key, int position) {
        return instreamViews.getViewStatus(key, position);
    }

    public void cancelAd(String key) {
        instreamViews.hideViewsForKey(key);
    }

    public void clearSlot(String key) {
        cancelAd(key);
    }

    public void removeAd(String key) {
        instreamViews.destroyViewsForKey(key);
    }

    private AdServingConfig getServingConfig() {
        SdkConfig config = getSdkConfig();
        return config == null ? null : config.getAdServingConfig();
    }

    /**
     * The first row a stream placement serves at (read in the serving config as max_retries).
     */
    public int getMinServingPosition(String slotId) {
        AdServingConfig config = getServingConfig();
        return config == null ? 2 : config.getMaxRetries();
    }

    /**
     * The last row a stream placement serves at (read in the serving config as max_cache_entries).
     */
    public int getMaxServingPosition(String slotId) {
        AdServingConfig config = getServingConfig();
        return config == null ? 1000000 : config.getMaxCacheEntries();
    }

    /**
     * The rows from one ad of a stream placement to the next (read there as max_age_days).
     */
    public int getServingFrequency(String slotId) {
        AdServingConfig config = getServingConfig();
        return config == null ? 7 : config.getMaxAgeDays();
    }

    public boolean isAdLoaded(String slot) {
        AdGroup group = adContext.getGroup(slot);
        return group != null && adContext.getCappedCount(group.getName()) > 0;
    }

    /**
     * Counts a request of the slot's group (AD_REQUEST: a requested group is served with
     * priority) and gives the request its token.
     */
    public String newRequestToken(String slot, int place) {
        AdGroup group = adContext.getGroup(slot);
        if (group != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", EventBus.EventType.AD_REQUEST.ordinal());
            bundle.putString("group", group.getName());
            bus.dispatch(bundle);
        }
        return nextRequestId();
    }

    public void loadAd(String slot) {
        registerPlacement(slot);
    }

    public void preloadSlots(String[] slots) {
        for (String slot : slots) {
            loadAd(slot);
        }
    }

    public void preloadAds(List<String> slotIds) {
        preloadSlots(slotIds.toArray(new String[0]));
    }

    public Object getAdObject(String requestId, String slot, int type) {
        return adManager.fetchCampaign(requestId, slot, type, null, new AdManager.ErrorHolder());
    }

    /**
     * The listener gets a campaign once one is ready, or CACHE_NOT_READY once timer ms pass.
     */
    public void requestAd(final String requestId, String slot, int size, final ADHelperListener listener,
            long timer, final RequestInfo info) {
        adManager.requestAdAsync(slot, size, new AdManager.AdCallback() {
            @Override
            public void onCampaignReady(Ad campaign) {
                listener.onADLoaded(requestId, campaign, info);
            }

            @Override
            public void onError(int errorCode) {
                listener.onFailed(null, errorCode);
            }
        }, null, timer);
    }

    /**
     * The placements of the group holding (or named) the given one.
     */
    public String[] getSlotIds(String placement) {
        AdGroup group = adContext.getGroup(placement);
        if (group == null) {
            return null;
        }
        String[] ids = new String[group.getPlacements().size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = group.getPlacements().get(i).getName();
        }
        return ids;
    }

    /**
     * The rows (1-based) a fixed stream placement serves at: the single values of the rules of
     * the placement's tag in the tag setting; null when it has no tag there.
     */
    public int[] getSlotPositions(String slotId) {
        TagSet tags = adContext.getTagSet();
        Tag tag = tags == null ? null : tags.getTag(slotId);
        if (tag == null || tag.getRules() == null) {
            return null;
        }
        List<Integer> rows = new ArrayList<Integer>();
        for (Tag.Rule rule : tag.getRules()) {
            if (rule != null) {
                rows.addAll(rule.getValues());
            }
        }
        int[] positions = new int[rows.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = rows.get(i);
        }
        return positions;
    }

    public RequestInfo buildRequestInfo(String placement, int positionIndex) {
        RequestInfo info = new RequestInfo();
        info.setPlacement(placement);
        info.setRequestPositionIndex(positionIndex);
        info.setPlacementServingFrequency(getServingFrequency(placement));
        return info;
    }

    /**
     * Nothing in the SDK follows an object further; it goes to the debug log.
     */
    public void trackObject(Object object) {
        Logger.debug("track %s", object);
    }

    private Object listener = null;
    private Map<String, Long> lastShownTimes = new HashMap<String, Long>();

    /**
     * A splash ad for the first placement of the splash group.
     */
    public SplashAD createSplashAd(Context context, boolean isForeground, boolean requestDelayed) {
        return createSplashAdForSlot(context, null, isForeground, requestDelayed);
    }

    public SplashAD createSplashAdForSlot(Context context, String slotId, boolean isForeground, boolean requestDelayed) {
        return loadSplashAd(new SplashAD(context, isForeground ? ActivityType.FOREGROUND : ActivityType.BACKGROUND), slotId, requestDelayed, 0);
    }

    public SplashAD createSplashAdWithDelay(Context context, String slotId, boolean requestDelayed, long minRequestTime) {
        return loadSplashAd(new SplashAD(context, ActivityType.FOREGROUND), slotId, requestDelayed, minRequestTime);
    }

    /**
     * One page per ready campaign of the slot; with requestDelayed, delay ms later on the main thread.
     */
    private SplashAD loadSplashAd(final SplashAD splash, final String slotId, boolean requestDelayed, long delay) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                String slot = slotId != null ? slotId : getSplashPlacement();
                // Each campaign fetched counts as shown, as a delivered one does, and the next fetch
                // passes it over: each page gets its own campaign.
                ArrayList<Object> ads = new ArrayList<Object>();
                FetchOptions options = new FetchOptions();
                Ad ad;
                while (slot != null && (ad = adManager.fetchCampaign(slot, slot, 1, options, null)) != null) {
                    ads.add(ad);
                    options.excludedIds.add(ad.getId());
                    Ad profile = adContext.getAdById(ad.getId());
                    if (profile != null) {
                        profile.setLastView(adContext.getCurrentTime());
                    }
                }
                if (ads.isEmpty()) {
                    splash.setLoadFailed();
                } else {
                    splash.setup(ads, slot, null);
                }
            }
        };
        if (requestDelayed) {
            new Handler(Looper.getMainLooper()).postDelayed(request, delay);
        } else {
            request.run();
        }
        return splash;
    }

    private String getSplashPlacement() {
        GroupCollection groups = adContext.getGroupCollection();
        for (int i = 0; groups != null && i < groups.getGroups().size(); i++) {
            AdGroup group = groups.getGroups().get(i);
            if (group.getGroupType() == ContentType.SPLASH && !group.getPlacements().isEmpty()) {
                return group.getPlacements().get(0).getName();
            }
        }
        return null;
    }

    public void saveLastShown(String placement, long time) {
        lastShownTimes.put(placement, time);
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    public Object getListener() {
        return listener;
    }

    private void dispatch(EventBus.EventType type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type.ordinal());
        bus.dispatch(bundle);
    }
}
