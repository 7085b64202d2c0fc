/*
 * Keeps the pool of ad profiles, ad units, campaign records and daily unit stats, both in memory
 * and in RepoDatabaseHelper, and feeds it from one ScriptAdNetwork handler per configured network.
 * Bus events queue work on a single background HandlerThread: a refresh either loads the cached ad
 * source and database state on first run or downloads the ad source JSON, while a session start
 * asks the handlers for ads. Handlers report back through onNetworkEvent, which merges ad lists
 * and units, answers served units and counts requests, writing each change to the database.
 * Callers reserve a unit with markUnitServed and get the answer through a ProfileListener stored
 * under the unit id. Lists that other threads read are replaced whole under the object lock rather
 * than edited in place.
 */
package com.elderix.sdk.provider;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;

import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.event.EventJson;
import com.elderix.sdk.event.EventKey;
import com.elderix.sdk.event.EventTracker;
import com.elderix.sdk.event.NetworkTypes;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdList;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.model.FrequencyCapUpdate;
import com.elderix.sdk.model.GroupCollection;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.network.HttpExecutor;
import com.elderix.sdk.provider.info.AdNetworkInfo;
import com.elderix.sdk.provider.source.AdSourceConfig;
import com.elderix.sdk.storage.NetworkDatabaseHelper;
import com.elderix.sdk.storage.RepoDatabaseHelper;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.ad.card.NativeViewFactories;
import com.elderix.sdk.card.view.RendererFactory;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.DeviceMetrics;
import com.elderix.sdk.util.FileUtil2;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.MediaCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers for the events in subscribedEvents; onEvent turns each one into a refresh, a handler
 * wake-up or a network type update.
 */
public class AdRepository implements EventBus.EventListener {

    /**
     * One-shot answer for a served unit. onProfileChanged gets the new profile. onProfileRemoved
     * means no usable profile came, or the pending request was dropped when the ad source was
     * reapplied. Each listener is taken out of pendingCallbacks before it is called.
     */
    public static interface ProfileListener {
         public void onProfileChanged(Ad profile);
         public void onProfileRemoved();
    }

    /**
     * A unit parsed from an UPDATE_AD_UNIT event. impressions and clicks are filled from the
     * request and response counts in dailyStats, and lastShown carries over from the earlier unit
     * with the same id.
     */
    public static class AdUnit {
        public int unitId;
        public int providerId;
        public String[] placementGroups;
        public double weight;
        public String type;
        public String pkey;
        public JSONObject props;

        /**
         * Defaults to true when the JSON has no has_video key, so on a non-tablet device
         * isUnitAllowed refuses such units.
         */
        public boolean hasVideo;

        public int impressions;
        public int clicks;

        /**
         * Milliseconds, checked against currentTimeMillis minus lastShown in isInGuardTime. With
         * the default 0 the check is false for any lastShown that is not in the future.
         */
        public long guardTime;
        public long lastShown;
    }

    /**
     * Flat view of one held profile, built by getAdSummaries. unitId and adCount are strings, and
     * state is the CampaignStatus ordinal.
     */
    public static class AdSummary {
        public int networkId;
        public String unitId;
        public String adCount;
        public int responseId;
        public int state; // campaign state
    }

    /**
     * Supplies the context, config and event tracker, and receives onProfileRemoved notices when a
     * profile must stop being served.
     */
    public Scheduler host;

    // network status
    public int networkType = 0;

    // ad source fetch in progress
    public boolean adSourceFetching;

    // the configuration repository
    public boolean loaded;
    /**
     * Holds campaigns, stored responses, frequency caps and unit stats. Every campaign change here
     * rewrites the full row through insertCampaign.
     */
    public RepoDatabaseHelper store;
    public NetworkDatabaseHelper cacheStore;
    /**
     * True for the span of loadFromDatabase, so refreshTask does not start a second load; the
     * finally block clears it even when loading throws.
     */
    public boolean loadingFromDb;

    // occurs in repo thread
    public SparseArray<ScriptAdNetwork> networkHandlers;
    /**
     * Keyed by campaign id and built in loadFromDatabase, so it is null until that runs. Every
     * campaign update looks the id up here first and does nothing when it is absent.
     */
    public Map<String, RepoDatabaseHelper.CampaignRecord> campaignStates;

    // accessed async
    public synchronized List<Ad> getProfiles() {
        // Returns the live reference. setProfiles swaps in a new list instead of editing this one,
        // although status and count fields of its elements are still changed in place.
        return profiles;
    }

    /**
     * Returns the first profile whose campaign id matches, or null when none does.
     */
    public synchronized Ad getProfile(String campaignId) {
        for (Ad profile : profiles) {
            if (profile.getCampaignId().equals(campaignId)) {
                return profile;
            }
        }

        return null;
    }

    public synchronized List<AdUnit> getUnits()  {
        // updateAdUnits replaces this list whole under the same lock; onAdRequest still bumps
        // counters on its elements.
        return units;
    }

    /**
     * True while markUnitServed has stored a listener for this unit id and none of onNewAdProfile,
     * onNoAdProfile or applyAdSource has consumed it yet.
     */
    public boolean hasPendingCallback(AdUnit unit) {
        if (pendingCallbacks.get(unit.unitId) != null) {
            return true;
        }

        return false;
    }

    public boolean isInGuardTime(AdUnit unit) {
        // Example: with guardTime 60000 and lastShown 30000 ms ago, 30000 < 60000, so the unit is
        // still guarded.
        return (System.currentTimeMillis() - unit.lastShown < unit.guardTime);
    }

    /**
     * The callback and lastShown are recorded only when the provider's handler asked its script,
     * so guard time starts only for units actually resolved. SparseArray.put keeps one callback per
     * unit id and replaces any earlier one.
     */
    public void markUnitServed(AdUnit unit, ProfileListener callback) {
        // When no handler exists for the unit's provider id, no listener is stored and lastShown
        // stays as it was.
        ScriptAdNetwork handler = networkHandlers.get(unit.providerId);

        if (handler != null && handler.resolveUnit(unit)) {
            pendingCallbacks.put(unit.unitId, callback);

            unit.lastShown = System.currentTimeMillis();
        }
    }

    public void reportError(String error) {
        // The message is forwarded only when the host has an ad manager; otherwise it is dropped.
        if (host.getAdManager() != null) {
            host.getAdManager().log(error);
        }
    }

    // for all data access
    private Handler workHandler;
    private HandlerThread workThread;
    /**
     * Runs inline when already on the repository thread, so nested calls such as refresh from
     * inside a worker task run at once and in order. From any other thread the task is queued
     * behind earlier posts.
     */
    public void runOnWorker(Runnable runnable) {
        if (workThread.getThreadId() == Thread.currentThread().getId()) {
            runnable.run();
        }
        else {
            workHandler.post(runnable);
        }
    }

    public void runDelayed(Runnable runnable, long delay) {
        // Always posts, even from the worker thread; delay is in milliseconds.
        workHandler.postDelayed(runnable, delay);
    }

    // event callback
    public void onNetworkEvent(int providerId, JSONObject evt) {
        // Dispatches a handler event by its type string. A missing required key makes the JSON
        // getter throw, which is logged and drops the whole event. Unknown types are only logged.
        try{
            String type  = evt.getString("type");

            if (type.equals("UPDATE_SERVER_TIME")) {
                updateServerTime(evt.getLong("server_time"));
            }
            else if (type.equals("UPDATE_AD_LIST")) {
                updateAdList(providerId, evt.getJSONObject("adlist"));
            }
            else if (type.equals("UPDATE_AD_UNIT")) {
                updateAdUnits(providerId, evt.getJSONArray("units"));
            }
            else if (type.equals("NEW_AD_PROFILE")) {
                onNewAdProfile(providerId, evt.getInt("unit_id"), evt.getJSONObject("profile"));
            }
            else if (type.equals("NO_AD_PROFILE")) {
                onNoAdProfile(providerId, evt.getInt("unit_id"));
            }
            else if (type.equals("ADREQ")) {
                onAdRequest(providerId, evt.getJSONObject("props"));
            }
            else {
                Logger.warn("Receive unknown event(%s) from network(%d) : %s",
                        type,
                        providerId,
                        evt.toString());
            }
        }
        catch(Exception e) {
            Logger.logThrowable(e);
        }
    }

    private void updateServerTime(long serverTime) {
        Logger.warn("OnUpdateServerTime : %d", serverTime);

        // Stores server time minus local time. Example: server 1000500 and local 1000000 give an
        // offset of 500.
        long offset = serverTime - System.currentTimeMillis();
        params.setTimeOffset(offset);
    }

    private void addCampaignState(String campaignId,
                                  int status,
                                  int allowedImpression,
                                  Set<Integer> slidingWindows) {
        // Creates a zeroed record only for a campaign id that is not yet held, so a repeated id
        // keeps its counts. The sliding window keys reach the database only on this first insert.
        RepoDatabaseHelper.CampaignRecord state = campaignStates.get(campaignId);

        if (state != null) {
            //campaign record already created
            return;
        }

        state = new RepoDatabaseHelper.CampaignRecord();
        state.campaignId = campaignId;

        state.lastView = 0;
        state.reused = 0;
        state.totalFileSize = 0;
        state.status = status;
        state.totalImpression = 0;
        state.totalClick = 0;
        state.allowedImpression = allowedImpression;
        campaignStates.put(campaignId, state);
        store.insertCampaign(campaignId,
                state.status,
                state.reused,
                state.totalFileSize,
                state.lastView,
                state.totalImpression,
                state.totalClick,
                state.allowedImpression,
                slidingWindows);
    }

    private void updateCampaignState(String campaignId,
                                     int status,
                                     boolean reused,
                                     long totalFileSize) {
        // Overwrites status, reuse flag and total file size but keeps the view, impression and
        // click counts, then rewrites the whole row. Unknown campaign ids are ignored.
        RepoDatabaseHelper.CampaignRecord state = campaignStates.get(campaignId);

        if (state == null) {
            return;
        }

        state.status = status;
        state.reused = (reused) ? 1 : 0;
        state.totalFileSize = totalFileSize;

        store.insertCampaign(campaignId,
                state.status,
                state.reused,
                state.totalFileSize,
                state.lastView,
                state.totalImpression,
                state.totalClick,
                state.allowedImpression,
                null);
    }

    private void updateCampaignStatus(String campaignId,
                                      int status) {

        // Status-only variant; the rest of the stored row is rewritten from the in-memory record.
        RepoDatabaseHelper.CampaignRecord state = campaignStates.get(campaignId);

        if (state == null) {
            return;
        }

        state.status = status;
        store.insertCampaign(campaignId,
                state.status,
                state.reused,
                state.totalFileSize,
                state.lastView,
                state.totalImpression,
                state.totalClick,
                state.allowedImpression,
                null);
    }

    /**
     * Synchronized with the getters because it edits campaign state and held profiles from the
     * caller's thread. Counts one view and uses up one allowed impression when the quota is
     * positive; when the quota is 0 the campaign is marked deleted. Example: allowedImpression 1
     * becomes 0 and the status becomes MARK_DELETED, while -1 is never decremented.
     */
    public synchronized void recordImpression(String campaignId) {
        RepoDatabaseHelper.CampaignRecord state = campaignStates.get(campaignId);

        if (state == null) {
            return;
        }

        state.lastView = params.getCurrentTime();
        state.totalImpression++;
        if (state.allowedImpression != -1 && state.allowedImpression > 0) {
            state.allowedImpression--;
        }

        if (state.allowedImpression == 0)
            state.status = Ad.CampaignStatus.MARK_DELETED.ordinal();

        // update the in-memory campaign state
        for (Ad profile : profiles) {
            if (profile.getCampaignId().equals(campaignId)) {
                long currentTime = System.currentTimeMillis();

                // A window whose length has passed since its start is reset before counting.
                // Example: start 0, length 3600000 and now 4000000 set the count to 0 and the
                // start to now. A window of length 0 never resets.
                for (int window : profile.getLimits().keySet()) {

                    Ad.Limit.Entry entry = profile.getLimits().get(window);

                    long windowStart = entry.getWindowStart();
                    long windowDuration = entry.getWindowLength();

                    if (windowDuration != 0 &&
                        windowStart + windowDuration < currentTime) {
                        entry.setCount(0);
                        entry.setWindowStart(currentTime);
                    }
                }

                // update the sliding windows into database
                List<FrequencyCapUpdate> capList = new ArrayList<FrequencyCapUpdate>();

                // Each window then counts this impression and is queued as unit id, window hours,
                // start and count, for one batch write per campaign.
                for (int window : profile.getLimits().keySet()) {
                    Ad.Limit.Entry entry = profile.getLimits().get(window);
                    entry.setCount(entry.getCount() + 1);
                    capList.add(new FrequencyCapUpdate(
                            profile.getUnitId(),
                            entry.getWindowHours(),
                            entry.getWindowStart(),
                            entry.getCount()));
                }

                store.updateFrequencyCaps(campaignId, capList);

                // Copies the updated record back onto the profile, so serving decisions see the
                // new status and the remaining quota.
                profile.setStatus(Ad.CampaignStatus.values()[state.status]);
                profile.setLastView(state.lastView);
                profile.setImpressions(state.totalImpression);
                profile.setAllowedImpression(state.allowedImpression);

                break;
            }
        }

        // The campaign row is written even when no held profile matched the campaign id.
        store.insertCampaign(campaignId,
                state.status,
                state.reused,
                state.totalFileSize,
                state.lastView,
                state.totalImpression,
                state.totalClick,
                state.allowedImpression,
                null);
    }

    public synchronized void recordClick(String campaignId) {
        // Counts a click on the record and mirrors the total onto the first matching profile;
        // unknown campaign ids are ignored.
        RepoDatabaseHelper.CampaignRecord state = campaignStates.get(campaignId);

        if (state == null) {
            return;
        }

        state.totalClick++;

        for (Ad profile : profiles) {
            if (profile.getCampaignId().equals(campaignId)) {
                profile.setTotalClicks(state.totalClick);
                break;
            }
        }

        store.insertCampaign(campaignId,
                state.status,
                state.reused,
                state.totalFileSize,
                state.lastView,
                state.totalImpression,
                state.totalClick,
                state.allowedImpression,
                null);
    }

    private boolean isUnitAllowed(AdUnit unit) {
        // Refuses video units on phones. It also refuses a unit of any type while the
        // CARD_VIDEO_VAST registration bit is not set.
        if (!DeviceMetrics.isTablet() && unit.hasVideo) {
            return false;
        }

        // check whether native view factory is registered
        if (!NativeViewFactories.getRegisteredTypes().get(CreativeType.CARD_VIDEO_VAST.ordinal()))
            return false;

        return true;
    }

    private boolean isProfileAllowed(Ad profile) {
        // A profile passes only when it is not video on a phone, its format is not blocked by
        // SdkConfig (this check is skipped when no config is loaded), and either a native view
        // factory or a renderer exists for its creative type.
        if (!DeviceMetrics.isTablet() && CreativeType.isVideo(profile.getCreativeType())) {
            return false;
        }

        if (params.getSdkConfig() != null &&
                params.getSdkConfig().isFormatBlocked(profile.getCreativeType())) {
            return false;
        }

        // check whether a native view factory or a card view (splash, card, stream) is registered
        if (!NativeViewFactories.getRegisteredTypes().get(profile.getCreativeType().ordinal())
                && RendererFactory.forKind(profile.getCreativeType()) == null)
            return false;

        return true;
    }

    private void updateAdList(int providerId, JSONObject adlist) {
        // Merges one provider's full ad list into the pool, matching old and new profiles by
        // network id and unit id. New entries get a NEED_CREATIVE campaign record. Matched entries
        // replace the old object but keep its window counts and stored counters. Held entries of
        // this provider that are missing from the new list are marked deleted. The raw JSON is
        // cached to the network's .ad_list file before the merged list is published.
        AdList list = AdList.fromJson(adlist);

        // firstly keep only the profiles that are allowed
        List<Ad> allowedProfiles = new LinkedList<Ad>();

        for (Ad profile : list.getAds()) {
            if (isProfileAllowed(profile)) {
                allowedProfiles.add(profile);
            }
        }

        // A copy is changed and then set, so a list already handed out by getProfiles is not
        // changed underneath its reader.
        List<Ad> profiles = new LinkedList<Ad>(this.profiles);

        // process new profiles
        for (Ad newProfile : allowedProfiles) {
            Ad existedProfile = null;
            for (Ad profile : profiles) {
                if (profile.getNetworkId() == providerId &&
                        newProfile.getUnitId() == profile.getUnitId()) {
                    existedProfile = profile;
                    break;
                }
            }

            if (existedProfile == null) {
                // addCampaignState keeps any record already held for this campaign id, so a
                // campaign that returns under a new unit keeps its counts, although the profile
                // object itself is set to NEED_CREATIVE.
                addCampaignState(newProfile.getCampaignId(),
                        Ad.CampaignStatus.NEED_CREATIVE.ordinal(),
                        newProfile.getAllowedImpression(),
                        newProfile.getLimits().keySet());

                newProfile.setStatus(Ad.CampaignStatus.NEED_CREATIVE);
                profiles.add(newProfile);

                // notify the host, this ad is not ready for serving yet
                this.host.onProfileRemoved(newProfile);
            }
            else{
                // for existed profile, just update assets
                if (MediaCacheUtil.isAllCached(host.getContext(), newProfile.getAssets())) {
                    // When every asset is already cached the record moves to READY. Otherwise a
                    // profile that is not already NEED_CREATIVE is withdrawn from the host and its
                    // record set back to NEED_CREATIVE.
                    if (existedProfile.getStatus() != Ad.CampaignStatus.READY) {
                        updateCampaignStatus(newProfile.getCampaignId(), Ad.CampaignStatus.READY.ordinal());
                    }
                }
                else {
                    if (existedProfile.getStatus() != Ad.CampaignStatus.NEED_CREATIVE) {
                        // remove the existed profile because it may be serve now
                        this.host.onProfileRemoved(existedProfile);

                        updateCampaignStatus(newProfile.getCampaignId(), Ad.CampaignStatus.NEED_CREATIVE.ordinal());
                    }
                }

                // update limit info
                for (Map.Entry<Integer, Ad.Limit.Entry> entry : newProfile.getLimits().entrySet()) {
                    // Window counts carry over only for window keys found in both profiles; a
                    // window that is new to this list keeps the values it was parsed with.
                    Ad.Limit.Entry existedEntry = existedProfile.getLimits().get(entry.getKey());
                    if (existedEntry != null) {
                        entry.getValue().setWindowStart(existedEntry.getWindowStart());
                        entry.getValue().setCount(existedEntry.getCount());
                    }
                }

                // The record written just above now decides the new profile's status. Example: an
                // old READY profile whose assets are no longer all cached comes out as
                // NEED_CREATIVE here.
                RepoDatabaseHelper.CampaignRecord state = campaignStates.get(newProfile.getCampaignId());
                if (state != null) {
                    newProfile.setStatus(Ad.CampaignStatus.values()[state.status]);
                    newProfile.setLastView(state.lastView);
                    newProfile.setImpressions(state.totalImpression);
                    newProfile.setTotalClicks(state.totalClick);

                    // A quota other than -1 that differs from the stored remaining count replaces
                    // it and is persisted; -1 leaves the stored count as it is.
                    if (newProfile.getAllowedImpression() != -1 &&
                            newProfile.getAllowedImpression() != state.allowedImpression) {
                        state.allowedImpression = newProfile.getAllowedImpression();
                        updateCampaignStatus(newProfile.getCampaignId(), newProfile.getStatus().ordinal());
                    }
                }

                // Remove then add moves the replacing profile to the end of the list.
                profiles.remove(existedProfile);
                profiles.add(newProfile);
            }
        }

        // remove profiles that are not found in the new list
        for (Ad profile: profiles) {
            // Only this provider's profiles are checked. One is kept when any allowed new profile
            // has its unit id. Dropped ones stay in the list with MARK_DELETED status instead of
            // being removed.
            if (profile.getNetworkId() != providerId)
                continue;

            boolean found = false;
            for (Ad newProfile : allowedProfiles) {
                if ((profile.getNetworkId() == providerId &&
                        profile.getUnitId() == newProfile.getUnitId()))
                {
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (profile.getStatus() != Ad.CampaignStatus.MARK_DELETED) {
                    updateCampaignStatus(profile.getCampaignId(), Ad.CampaignStatus.MARK_DELETED.ordinal());
                    profile.setStatus(Ad.CampaignStatus.MARK_DELETED);
                    this.host.onProfileRemoved(profile);
                }
            }
        }

        // The unfiltered JSON is cached, so loadCachedProfiles on the next start reads profiles
        // that isProfileAllowed has not checked.
        FileUtil2.writeFile(getNetworkFilePath(providerId, ".ad_list"), adlist.toString());

        setProfiles(profiles);
    }

    private void updateAdUnits(int providerId, JSONArray units) {
        // Rebuilds the unit list. Other providers' units are copied with zeroed counters, and the
        // units in the array are parsed last to first. All counters are then summed from
        // dailyStats. A unit with a missing required key is logged and skipped without affecting
        // the rest.
        List<AdUnit> newUnits = new LinkedList<AdUnit>();

        // keep units from other providers
        for (AdUnit unit : this.units) {
            if (unit.providerId != providerId) {
                AdUnit newUnit = new AdUnit();
                newUnit.unitId = unit.unitId;
                newUnit.providerId = unit.providerId;
                // Placement groups are copied into a fresh array, but props stays shared with the
                // old unit object.
                newUnit.placementGroups = new String[unit.placementGroups.length];

                for (int j = unit.placementGroups.length - 1; j >= 0; j--) {
                    newUnit.placementGroups[j] = unit.placementGroups[j];
                }

                newUnit.weight = unit.weight;
                newUnit.pkey = unit.pkey;
                newUnit.type = unit.type;
                newUnit.props = unit.props;
                newUnit.hasVideo = unit.hasVideo;

                // Counters restart at 0 because the dailyStats loop below adds them back for every
                // unit, these copies included.
                newUnit.impressions = 0;
                newUnit.clicks = 0;

                newUnit.guardTime = unit.guardTime;
                newUnit.lastShown = unit.lastShown;

                newUnits.add(newUnit);
            }
        }

        for (int i = units.length() - 1; i >= 0; i--) {
            JSONObject unitInfo = units.optJSONObject(i);
            if (unitInfo == null) continue;

            try {
                AdUnit unit = new AdUnit();
                unit.unitId = unitInfo.getInt("unit_id");
                // The provider id comes from each unit's JSON, not from the providerId argument.
                unit.providerId = unitInfo.getInt("provider_id");

                JSONArray placementGroups = unitInfo.getJSONArray("placement_groups");
                unit.placementGroups = new String[placementGroups.length()];
                for (int j = placementGroups.length() - 1; j >= 0; j--) {
                    unit.placementGroups[j] = placementGroups.getString(j);
                }
                unit.weight = unitInfo.getDouble("weight");
                unit.type = unitInfo.getString("type");
                unit.pkey = unitInfo.getString("pkey");
                unit.props = unitInfo.getJSONObject("props");
                unit.hasVideo = unitInfo.optBoolean("has_video", true);

                unit.impressions = 0;
                unit.clicks = 0;

                unit.guardTime = unitInfo.optLong("guard_time", 0);

                // last shown
                long lastShown = 0;
                // lastShown is taken from any old unit with the same id, whatever its provider, so
                // a running guard time survives the rebuild.
                for (AdUnit exist : this.units) {
                    if (exist.unitId == unit.unitId) {
                        lastShown = exist.lastShown;
                        break;
                    }
                }
                unit.lastShown = lastShown;

                // Units refused by isUnitAllowed are left out of the new list.
                if (isUnitAllowed(unit)) {
                    newUnits.add(unit);
                }
            }
            catch (Exception e) {
                Logger.logThrowable(e);
            }
        }

        // Every retained day's row for a unit is added in. Example: days with 5 and 3 requests
        // give impressions 8, and clicks likewise sum the responses.
        for (RepoDatabaseHelper.AdUnitStat unitStat : dailyStats) {
            for (AdUnit unit : newUnits) {
                if (unit.unitId == unitStat.adUnitId) {
                    unit.impressions += unitStat.requests;
                    unit.clicks += unitStat.responses;
                    break;
                }
            }
        }

        // async access : need to guard
        synchronized (this) {
            this.units = newUnits;
        }
    }

    /**
     * Sets the status on the profile object and persists it; for a campaign without a record only
     * the profile changes.
     */
    public void setProfileState(Ad profile, Ad.CampaignStatus status) {
        profile.setStatus(status);
        updateCampaignStatus(profile.getCampaignId(), status.ordinal());
    }

    /**
     * Like setProfileState, and also stores the reuse flag and total creative file size.
     */
    public void updateProfileState(Ad profile,
                                   Ad.CampaignStatus status,
                                   boolean reused,
                                   long totalFileSize) {
        profile.setStatus(status);
        updateCampaignState(profile.getCampaignId(),
                status.ordinal(),
                reused,
                totalFileSize);
    }

    /**
     * Publishes the list under the lock; the DATA_ADLIST_CHANGED event is dispatched after the
     * lock is released, and only when an event bus was given.
     */
    private void setProfiles(List<Ad> profiles) {
        // async access : need to guard
        synchronized (this) {
            this.profiles = profiles;
        }

        if (eventBus != null) {
            Bundle model = new Bundle();
            model.putInt("type", EventBus.EventType.DATA_ADLIST_CHANGED.ordinal());
            this.eventBus.dispatch(model);
        }
    }

    /**
     * Handles a handler's answer for one unit. The response is parsed and stored. If the profile
     * is allowed, a list is published with it added and with any held profile of the same campaign
     * replaced. The pending listener for the unit id gets the profile. When parsing fails, the
     * profile is refused or anything throws before delivery, the listener gets onProfileRemoved
     * instead.
     */
    private void onNewAdProfile(int providerId, int unitId, JSONObject profileJson) {
        boolean delivered = false;
        try {
            Ad profile = Ad.fromJson(profileJson);
            if (profile != null) {
                // The response is stored before the allow check. A refused profile's row is
                // dropped by the next loadFromDatabase when no campaign record exists for it.
                final int responseId = store.insertResponse(profileJson.toString());
                profile.setResponseId(responseId);

                if (isProfileAllowed(profile)) {
                    List<Ad> newList = new LinkedList<Ad>();
                    for (Ad heldProfile : profiles) {
                        // A unit resolved again, e.g. by a serving pass that read the list before
                        // the unit's first answer came, answers with a campaign already held: the
                        // new one takes its place and its caps, and its stored response goes.
                        if (heldProfile.getCampaignId().equals(profile.getCampaignId())) {
                            for (Map.Entry<Integer, Ad.Limit.Entry> entry : profile.getLimits().entrySet()) {
                                Ad.Limit.Entry existedEntry = heldProfile.getLimits().get(entry.getKey());
                                if (existedEntry != null) {
                                    entry.getValue().setWindowStart(existedEntry.getWindowStart());
                                    entry.getValue().setCount(existedEntry.getCount());
                                }
                            }
                            store.deleteResponse(heldProfile.getResponseId());
                            this.host.onProfileRemoved(heldProfile);
                            continue;
                        }
                        newList.add(heldProfile);
                    }

                    newList.add(profile);

                    // The status comes from the parsed profile, and an existing record for the
                    // campaign is kept as it is.
                    addCampaignState(profile.getCampaignId(),
                            profile.getStatus().ordinal(),
                            profile.getAllowedImpression(),
                            profile.getLimits().keySet());
                    setProfiles(newList);

                    // The listener is removed before it is called, so it fires at most once.
                    if (pendingCallbacks.get(unitId) != null) {
                        ProfileListener callback = pendingCallbacks.get(unitId);
                        pendingCallbacks.remove(unitId);
                        callback.onProfileChanged(profile);
                    }

                    delivered = true;
                }
            }
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }

        // Also reached when parsing or storing threw; the listener is looked up again because the
        // delivery branch may not have run.
        if (!delivered) {
            if(pendingCallbacks.get(unitId) != null) {
                ProfileListener callback = pendingCallbacks.get(unitId);
                pendingCallbacks.remove(unitId);
                callback.onProfileRemoved();
            }
        }
    }

    private void onNoAdProfile(int providerId, int unitId) {
        // Only answers and clears the pending listener; the profile pool is not changed.
        Logger.warn("onNoAdProfile for provider (%d) : \n%d", providerId, unitId);
        try {
            ProfileListener callback = pendingCallbacks.get(unitId);
            if (callback != null) {
                pendingCallbacks.remove(unitId);
                callback.onProfileRemoved();
            }
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    private void onAdRequest(int providerId, JSONObject props) {
        // Tracks the request with its provider id, then counts it in today's stat row for the
        // unit: every call adds a request, and result 1 also adds a response. The same counts go
        // to the live unit as impressions and clicks.
        try {
            EventJson.put(props, EventKey.PROVIDER_ID, providerId);
            tracker.trackAdRequest(props);

            long currentTime = System.currentTimeMillis();
            long millisInterval = 24 * 3600 * 1000;
            // Start of the UTC day in epoch milliseconds. Example: 90000000 ms minus 90000000 %
            // 86400000 (3600000) gives 86400000.
            long currentDay = currentTime - currentTime % millisInterval;

            int unitId = props.getInt("unit_id");
            int result = props.getInt("result");

            // update unit requests
            RepoDatabaseHelper.AdUnitStat targetStat = null;
            // dailyStats is one flat list over all days and units, so today's row is found by a
            // linear search. If none exists it is created in memory, and insertAdUnitStat writes
            // the updated row either way.
            for (RepoDatabaseHelper.AdUnitStat stat : dailyStats) {
                if (stat.adUnitId == unitId && stat.date == currentDay) {
                    targetStat = stat;
                    break;
                }
            }

            if (targetStat == null) {
                targetStat = new RepoDatabaseHelper.AdUnitStat();
                targetStat.adUnitId = unitId;
                targetStat.date = currentDay;
                targetStat.requests = 0;
                targetStat.responses = 0;

                dailyStats.add(targetStat);
            }

            targetStat.requests++;
            if (result == 1) {
                targetStat.responses++;
            }

            store.insertAdUnitStat(targetStat.adUnitId,
                    targetStat.date,
                    targetStat.requests,
                    targetStat.responses);

            for (AdUnit unit : units) {
                if (unit.unitId == targetStat.adUnitId) {
                    unit.impressions++;
                    if (result == 1) {
                        unit.clicks++;
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    public List<AdSummary> getAdSummaries(int networkId) {
        // One summary per held profile of the network, MARK_DELETED ones included.
        List<AdSummary> summaries = new LinkedList<AdSummary>();

        for (Ad profile : profiles) {
            if (profile.getNetworkId() == networkId) {
                AdSummary summary = new AdSummary();
                summary.networkId = networkId;
                summary.unitId = String.valueOf(profile.getUnitId());
                summary.adCount = String.valueOf(profile.getAdCount());
                summary.responseId = profile.getResponseId();
                summary.state = profile.getStatus().ordinal();
                summaries.add(summary);
            }
        }

        return summaries;
    }


    private void loadCachedProfiles(AdNetworkInfo network, List<Ad> list) {
        // Adds profiles from the network's cached .ad_list file to the given list, only for ADLIST
        // networks. A missing file adds nothing, and a parse error is logged.
        if (!network.type.equals("ADLIST"))
            return;

        try {
            String adList = FileUtil2.readFile(getNetworkFilePath(network.id, ".ad_list"));
            if (adList != null) {
                AdList profileInfo = AdList.fromJson(new JSONObject(adList));
                if (profileInfo != null) {
                    for (Ad profile : profileInfo.getAds()) {
                        list.add(profile);
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    public synchronized List<RepoDatabaseHelper.AdUnitStat> getDailyStats() {
        // These three getters read the database on each call rather than the in-memory copies.
        return store.getAdUnitStats();
    }

    public synchronized List<RepoDatabaseHelper.CampaignRecord> getCampaignStates() {
        return store.getCampaigns();
    }

    public synchronized List<RepoDatabaseHelper.FrequencyCap> getFreqStates() {
        return store.getFrequencyCaps();
    }

    public synchronized SparseArray<JSONObject> getCachedAdLists() {
        // Reads every ADLIST network's cached file into a map keyed by network id. An unreadable
        // file is logged and skipped, and the map stays empty before any ad source is loaded.
        SparseArray<JSONObject> lists = new SparseArray<JSONObject>();

        if (adSourceConfig != null) {
            for (int i = 0; i < adSourceConfig.networks.size(); i++) {
                AdNetworkInfo network = adSourceConfig.networks.valueAt(i);
                if (network.type.equals("ADLIST")) {
                    try {
                        String adList = FileUtil2.readFile(getNetworkFilePath(network.id, ".ad_list"));
                        if (adList != null) {
                            lists.put(network.id, new JSONObject(adList));
                        }
                    }
                    catch (Exception e) {
                        Logger.logThrowable(e);
                    }
                }
            }
        }

        return lists;
    }

    public synchronized String getAdSourceJson() {
        // Returns the cached ad source text, or an empty JSON object literal when no file exists.
        if (FileUtil2.exists(getAdSourcePath(".ad_source"))) {
            return FileUtil2.readFile(getAdSourcePath(".ad_source"));
        }

        return "{}";
    }

    private void refresh() {
        runOnWorker(refreshTask);
    }

    /**
     * Needs every context value to be ready: config, app key, a network type other than -1, the
     * group collection and the screen dpi. If any is missing it returns, and a later event
     * retries. After a first load it only checks for a newer ad source. Before that, it loads from
     * the database when an ad source file is cached, or downloads one first.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if(params == null ||
                    params.getSdkConfig() == null ||
                    params.getAppKey() == null ||
                    params.getNetworkType() == -1 ||
                    params.getGroupCollection() == null ||
                    DeviceMetrics.getDpi() == -1) {
                return;
            }

            if (loaded) {
                // already loaded: check for a newer ad source
                fetchAdSource();
            }
            else if (!loadingFromDb) {
                // attempt 1 : use cached config to start
                String path = getAdSourcePath(".ad_source");
                if (FileUtil2.exists(path)) {
                    loadFromDatabase();
                }
                // attempt 2 : start to download ad source first
                else {
                    fetchAdSource();
                }
            }
        }
    };

    private void fetchAdSource() {
        // Returns early when the network type is unknown, a fetch is running, no base URL is set,
        // or the cached file's age is under the check interval. Example: with an interval of
        // 3600000 and a file written 600000 ms ago, no request is made. Math.abs makes a timestamp
        // in the future count too.
        if (!NetworkTypes.isKnownNetworkType(networkType) ||
                adSourceFetching) {
            return;
        }

        long millis = System.currentTimeMillis();
        final String path = getAdSourcePath(".ad_source");

        long interval = params.getSdkConfig().getAdSourceCheckInterval();
        String url = params.getSdkConfig().getAdSourceBaseUrl();

        long lastModifiedAt = FileUtil2.lastModified(path);
        if (url == null || Math.abs(millis - lastModifiedAt) < interval) {
            return;
        }
        // The request URL is base URL, platform id and app key joined by slashes.
        url = String.format(
                "%s/%s/%s",
                url,
                params.getPlatformId(),
                params.getAppKey());

        // Set before the request so overlapping refreshes return early; each callback path clears
        // it.
        adSourceFetching = true;
        httpClient.get(url, null, new HttpExecutor.JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsConfig) {
                if (!FileUtil2.writeFile(path, jsConfig.toString())) {
                    adSourceFetching = false;
                    return;
                }

                // Before the first load this goes back through refreshTask, which now finds the
                // file and loads from the database. After it, the new source replaces the
                // handlers.
                if (!loaded) {
                    refresh();
                }
                else {
                    applyAdSource();
                }
                adSourceFetching = false;
            }

            @Override
            public void onFailure(int statusCode) {
                Logger.debug("Failed to update ad source configure : %d", statusCode);
                adSourceFetching = false;
            }
        });
    }

    /**
     * Builds and starts a full new handler set from the cached file before the old set is stopped.
     * Every pending listener then gets onProfileRemoved and the map is cleared.
     */
    private void applyAdSource() {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    adSourceConfig = AdSourceConfig.fromJson(new JSONObject(
                            FileUtil2.readFile(getAdSourcePath(".ad_source"))));
                    SparseArray<ScriptAdNetwork> handlers = new SparseArray<ScriptAdNetwork>();
                    // A null parse result leaves the new set empty, so the old handlers are still
                    // stopped and replaced by none.
                    if (adSourceConfig != null) {
                        host.getConfig().setSourceId(adSourceConfig.appProperties);
                        for (int i = 0; i < adSourceConfig.networks.size(); i++) {
                            AdNetworkInfo networkInfo = adSourceConfig.networks.valueAt(i);
                            ScriptAdNetwork handler = new ScriptAdNetwork(
                                    AdRepository.this,
                                    adSourceConfig.appProperties,
                                    adSourceConfig.segments,
                                    networkInfo,
                                    adSourceConfig.units.get(networkInfo.id));
                            handlers.put(networkInfo.id, handler);
                        }
                    }

                    for (int i = 0; i < handlers.size(); i++) {
                        handlers.valueAt(i).start();
                    }

                    for (int i = 0; i < pendingCallbacks.size(); i++) {
                        ProfileListener callback = pendingCallbacks.valueAt(i);
                        callback.onProfileRemoved();
                    }

                    pendingCallbacks.clear();

                    SparseArray<ScriptAdNetwork> oldHandlers = networkHandlers;
                    networkHandlers = handlers;

                    for (int i = 0; i < oldHandlers.size(); i++) {
                        oldHandlers.valueAt(i).stop();
                    }
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }
        });
    }

    // start up all ad networks and restore the existing campaigns
    private void loadFromDatabase() {
        // Restores state in a fixed order: campaign records, unit stats, stored responses,
        // handlers with cached ad lists, frequency caps, then expiry and file cleanup. Handlers
        // start and the list is published only at the end.
        loadingFromDb = true;

        try {
            campaignStates = new HashMap<String, RepoDatabaseHelper.CampaignRecord>();

            // campaign state & ad history
            List<RepoDatabaseHelper.CampaignRecord> records = store.getCampaigns();

            // Records are mapped before deleteMarkedCampaigns runs, so marked campaigns are still
            // in memory for this pass and their profiles are treated as removed further down.
            for (RepoDatabaseHelper.CampaignRecord record : records) {
                campaignStates.put(record.campaignId, record);
            }

            store.deleteMarkedCampaigns();

            // ad stat, will load into memory for all advertisement
            long millis = System.currentTimeMillis();
            long millisInterval = 24 * 3600 * 1000;

            // The stat cutoff is the configured duration before the start of today's UTC day.
            // Example: a duration of 604800000 ms puts the cutoff seven days before today's start.
            long currentDay = millis - millis % millisInterval;
            long expiryDuration = params.getSdkConfig().getUnitStatDuration();

            store.deleteAdUnitStatsBefore(currentDay - expiryDuration);

            dailyStats = store.getAdUnitStats();

            // profiles
            SparseArray<String> responses = store.getResponses();
            List<Ad> profileList = new LinkedList<Ad>();

            // Stored responses without a campaign record, and those that no longer parse, are
            // deleted from the database.
            for (int i = 0; i < responses.size(); i++) {
                Ad profile = Ad.fromJson(new JSONObject(responses.valueAt(i)));
                if (profile != null) {
                    profile.setResponseId(responses.keyAt(i));

                    if (!campaignStates.containsKey(profile.getCampaignId())) {
                        store.deleteResponse(profile.getResponseId());
                    } else {
                        profileList.add(profile);
                    }
                } else {
                    Logger.warn("Get response from DB that is not a valid profile : %s", responses.valueAt(i));
                    store.deleteResponse(responses.keyAt(i));
                }
            }

            networkHandlers = new SparseArray<ScriptAdNetwork>();

            // create the ad network handlers and load their cached ad lists
            adSourceConfig = AdSourceConfig.fromJson(
                    new JSONObject(FileUtil2.readFile(getAdSourcePath(".ad_source"))));
            if (adSourceConfig != null) {
                host.getConfig().setSourceId(adSourceConfig.appProperties);
                for (int i = 0; i < adSourceConfig.networks.size(); i++) {
                    AdNetworkInfo networkInfo = adSourceConfig.networks.valueAt(i);
                    // Cached ad list profiles join the same list as the stored responses, without
                    // an allow check.
                    loadCachedProfiles(networkInfo, profileList);
                    ScriptAdNetwork networkHandler = new ScriptAdNetwork(
                            AdRepository.this,
                            adSourceConfig.appProperties,
                            adSourceConfig.segments,
                            networkInfo,
                            adSourceConfig.units.get(networkInfo.id));
                    networkHandlers.put(networkInfo.id, networkHandler);
                }
            }

            // setup states for campaigns
            Map<String, Ad> profileLut = new HashMap<String, Ad>();
            // Maps campaign id to profile. With duplicates the later entry wins, so cached ad list
            // entries override stored responses of the same campaign.
            for (Ad profile : profileList) {
                profileLut.put(profile.getCampaignId(), profile);
            }

            // A saved window start and count are applied to the window with matching hours. Caps
            // for campaigns that no held profile has are deleted.
            for (RepoDatabaseHelper.FrequencyCap cap : store.getFrequencyCaps()) {
                Logger.debug("FreqState [%s] :", cap.campaignId);

                Ad profile = profileLut.get(cap.campaignId);
                if (profile != null) {
                    for (int window : profile.getLimits().keySet()) {
                        Ad.Limit.Entry entry = profile.getLimits().get(window);
                        if (cap.slidingWindow == entry.getWindowHours()) {
                            entry.setWindowStart(cap.firstView);
                            entry.setCount(cap.impressions);
                        }
                    }
                } else {
                    store.deleteFrequencyCaps(cap.campaignId);
                }
            }

            // Expiry uses the context clock, unlike the wall clock used for day starts and file
            // ages.
            long currentTime = params.getClock().getCurrentTime();

            HashMap<String, Boolean> validFiles = new HashMap<String, Boolean>();

            Iterator<Ad> iterator = profileList.iterator();
            while (iterator.hasNext()) {
                Ad profile = iterator.next();

                String campaignId = profile.getCampaignId();
                RepoDatabaseHelper.CampaignRecord state = campaignStates.get(campaignId);

                if (state != null) {
                    profile.setStatus(Ad.CampaignStatus.values()[state.status]);
                    profile.setLastView(state.lastView);
                    profile.setImpressions(state.totalImpression);
                    profile.setTotalClicks(state.totalClick);
                    profile.setAllowedImpression(state.allowedImpression);
                } else {
                    Logger.warn("Something wrong with campaign status!");
                    // Without a record the profile is dropped below, but nothing is reported for
                    // it.
                    profile.setStatus(Ad.CampaignStatus.MARK_DELETED);
                }

                // A profile survives when it is not marked deleted and not past its expiry; its
                // image and video file names are collected so their files are kept.
                if (profile.getStatus() != Ad.CampaignStatus.MARK_DELETED &&
                        profile.getExpiryTime() >= currentTime) {
                    for (Map.Entry<AssetSlot, Asset> entry : profile.getAssets().entrySet()) {
                        Asset asset = entry.getValue();
                        switch (asset.getType()) {
                            case IMAGE:
                                ImageAsset imageAsset = (ImageAsset) asset;
                                validFiles.put(imageAsset.getFileName(), true);
                                break;
                            case VIDEO:
                                VideoAsset videoAsset = (VideoAsset) asset;
                                validFiles.put(videoAsset.getFileName(), true);
                                break;
                        }
                    }
                    continue;
                }

                // remove expired ads
                if (state != null) {
                    // Profiles with a response id are reported with full event JSON, and their
                    // response row is deleted; others are reported by unit id. Either way the
                    // record leaves campaignStates.
                    if (profile.getResponseId() != -1) {
                        store.deleteResponse(profile.getResponseId());
                        JSONObject json = EventJson.fromAd(profile);
                        EventJson.put(json, EventKey.TOTAL_FILE_SIZE, state.totalFileSize);
                        EventJson.put(json, EventKey.REUSE, state.reused);
                        EventJson.put(json, EventKey.IMPRESSIONS, state.totalImpression);
                        host.getEventTracker().trackRemoveNetwork(json);
                    } else {
                        host.getEventTracker().trackRemove(
                                profile.getUnitId(),
                                state.totalImpression,
                                state.totalFileSize);
                    }

                    campaignStates.remove(profile.getCampaignId());
                }

                // Every profile that reaches this point leaves the list.
                iterator.remove();
            }

            try {
                // Creative files whose name splits into exactly two parts on an underscore are
                // deleted when no kept profile uses them and their age exceeds the cache time.
                // Example: with a cache time of 86400000, an unused file two days old is deleted.
                long validTime = params.getSdkConfig().getCreativeCacheTime();
                long current = System.currentTimeMillis();

                if (DeviceInfo2.isStorageAvailable()) {
                    File root = new File(DeviceInfo2.getInstance(params.getAndroidContext()).getCreativeDir());
                    if (root.exists()) {
                        for (File child : root.listFiles()) {
                            String filename = child.getName();
                            String[] parts = filename.split("_");

                            if (parts.length == 2) {
                                try {
                                    long lastModified = child.lastModified();
                                    if (!validFiles.containsKey(filename) &&
                                            Math.abs(current - lastModified) > validTime) {
                                        child.delete();
                                    }
                                } catch (Exception e) {
                                    Logger.logThrowable(e);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logThrowable(e);
            }

            // Handlers start only after the pool is cleaned. loaded is set before setProfiles, so
            // DATA_ADLIST_CHANGED listeners and later refreshes already see the repository as
            // loaded.
            for (int i = 0; i < networkHandlers.size(); i++) {
                networkHandlers.valueAt(i).start();
            }

            loaded = true;
            setProfiles(profileList);

            // Right after loading, checks whether the cached ad source is due for renewal.
            fetchAdSource();
        }
        catch(Exception e) {
            Logger.logThrowable(e);
        }
        finally {
            loadingFromDb = false;
        }
    }

    public GroupCollection getAdConfig() {
        return params.getGroupCollection();
    }

    public SdkConfig getNetworkConfig() {
        return params.getSdkConfig();
    }

    // will activate the handlers start fetch ads after config is load from sdk cached config or network
    private void resumeHandlers() {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    // Before the first load there are no handlers to wake, so the call is dropped
                    // and not retried.
                    if (!loaded) {
                        return;
                    }

                    for (int i = 0; i < networkHandlers.size(); i++) {
                        ScriptAdNetwork handler = networkHandlers.valueAt(i);
                        handler.requestAds();
                    }
                }
                catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }
        });
    }

    private String getAdSourcePath(String suffix) {
        // The ad source file name is the base directory string with the suffix appended, e.g.
        // <base>.ad_source.
        return DeviceInfo2.getInstance(params.getAndroidContext()).getBaseDir() + suffix;
    }

    public String getNetworkFilePath(int networkId, String suffix) {
        // Creates the network directory if needed. Example: network 7 with suffix .ad_list gives
        // <base>network_7/.ad_list.
        String dir = DeviceInfo2.getInstance(params.getAndroidContext()).getBaseDir() + "network_" + networkId;

        FileUtil2.makeDirs(dir);

        return dir + "/" + suffix;
    }

    /**
     * Returned by getEventTypes. onEvent acts on TASK_BACKGROUND_FETCH only when the host is in
     * dual mode.
     */
    private final EventBus.EventType[] subscribedEvents = new EventBus.EventType[] {
            EventBus.EventType.SDK_INIT,
            EventBus.EventType.SESSION_START,
            EventBus.EventType.SESSION_END,
            EventBus.EventType.DATA_SERVING_CFG_CHANGED,
            EventBus.EventType.DATA_PH_CFG_CHANGED,
            EventBus.EventType.DATA_GEO_CHANGED,
            EventBus.EventType.TASK_BACKGROUND_FETCH,
            EventBus.EventType.NETWORK_CHANGED
    };

    @Override
    public void onEvent(Bundle model) {
        // The event type travels in the bundle as the enum ordinal.
        EventBus.EventType eventType = EventBus.EventType.values()[model.getInt("type")];
        if (eventType == EventBus.EventType.SDK_INIT) {
            refresh();
        }
        else if (eventType == EventBus.EventType.SESSION_START) {
            // A session start only asks handlers for ads; it does not reload the ad source.
            resumeHandlers();
        }
        else if (eventType == EventBus.EventType.TASK_BACKGROUND_FETCH &&
                this.host.isDualMode()) {
            resumeHandlers();
        }
        else if (eventType == EventBus.EventType.SESSION_END) {
            refresh();
        }
        else if (eventType == EventBus.EventType.DATA_SERVING_CFG_CHANGED ||
                eventType == EventBus.EventType.DATA_GEO_CHANGED ||
                eventType == EventBus.EventType.DATA_PH_CFG_CHANGED) {
            refresh();
        }
        else if (eventType == EventBus.EventType.NETWORK_CHANGED) {
            // Stored before refresh because fetchAdSource checks it; a bundle without network_type
            // gives 0.
            networkType = model.getInt("network_type");
            refresh();
        }
    }

    @Override
    public List<EventBus.EventType> getEventTypes() {
        return Arrays.asList(subscribedEvents);
    }


    // central ad profile pool
    public List<Ad> profiles;
    public List<AdUnit> units;
    /**
     * One row per unit and UTC day, loaded in loadFromDatabase and extended by onAdRequest.
     */
    public List<RepoDatabaseHelper.AdUnitStat> dailyStats;

    // content broker data
    public AdSourceConfig adSourceConfig;
    public AdContext params;
    public MacroValues macroValues;

    // internal facility
    public HttpExecutor httpClient;
    public EventBus eventBus;
    public EventTracker tracker;

    /**
     * At most one listener per unit id. markUnitServed fills it; onNewAdProfile, onNoAdProfile and
     * applyAdSource drain it.
     */
    public SparseArray<ProfileListener> pendingCallbacks;

    public AdRepository(
            Scheduler host,
            AdContext params,
            HttpExecutor httpClient,
            EventBus eventBus,
            EventTracker tracker) {
        this.host = host;
        this.params = params;
        this.eventBus = eventBus;

        this.store = new RepoDatabaseHelper(this.params.getAndroidContext());
        this.cacheStore = new NetworkDatabaseHelper(this.params.getAndroidContext());

        this.macroValues = params.getMacroValues();
        this.httpClient = httpClient;
        this.tracker = tracker;

        // background job
        workThread = new HandlerThread("RepositoryThread", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before its looper is read for the handler.
        workThread.start();
        // Work arrives as posted Runnables, so handleMessage has nothing to do.
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

            }
        };

        // The collections are created before refreshTask runs, so merges and readers start from
        // empty lists instead of null.
        profiles = new LinkedList<Ad>();
        units = new LinkedList<AdUnit>();
        pendingCallbacks = new SparseArray<ProfileListener>();
        dailyStats = new LinkedList<RepoDatabaseHelper.AdUnitStat>();

        // Runs on the constructing thread, not the worker. If context values are not ready yet it
        // returns, and SDK_INIT or a later event retries through refresh.
        refreshTask.run();
    }
}
