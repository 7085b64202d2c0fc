package com.elderix.sdk.ad;

import android.media.MediaMetadataRetriever;
import android.util.SparseBooleanArray;

import com.elderix.sdk.scheduler.rules.DeliveryRules;
import com.elderix.sdk.config.AdServingConfig;
import com.elderix.sdk.config.AdStore;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.Ad.CampaignStatus;
import com.elderix.sdk.model.AdGroup;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.model.ContentType;
import com.elderix.sdk.model.PricingModel;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.network.DownloadQueue;
import com.elderix.sdk.network.QueuedRequest;
import com.elderix.sdk.provider.AdRepository;
import com.elderix.sdk.provider.AdRepository.AdUnit;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.tracking.EventTracker;
import com.elderix.sdk.util.AdHelper;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.MediaCacheUtil;
import com.elderix.sdk.util.StringUtils;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class AdServingManager {
    private boolean serving = false;
    private AdServingConfig pacingRules = null;
    private Scheduler context = null;
    private boolean assetReady = false;

    private Ad pendingAd = null;

    private EventTracker eventTracker = null;

    static class QueueItem {
        static class ItemComparator implements Comparator {
            /**
             * Any profile-backed item sorts ahead of any ad unit; after that, higher priority
             * comes first. The method returns negative when lhs should be polled first.
             */
            public int compareQueueItems(QueueItem lhs, QueueItem rhs) {
                if (lhs.profile == null && rhs.profile != null) {
                    return 1;
                } else if (lhs.profile != null && rhs.profile == null) {
                    return -1;
                } else {
                    if (rhs.getPriority() != lhs.getPriority()) {
                        return rhs.getPriority() - lhs.getPriority();
                    } else if (lhs.profile == null) {
                        // Both items are ad units here, because the mixed cases returned above.
                        // The score is unit weight times the smoothed click ratio, e.g. weight 2,
                        // prior 1, clicks 1, impressions 3 gives 2 * 2 / 4 = 1.0.
                        double lhsWeight =  lhs.adUnit.weight * (lhs.weight + lhs.adUnit.clicks) / (lhs.weight + lhs.adUnit.impressions);
                        double rhsWeight =  rhs.adUnit.weight * (rhs.weight + rhs.adUnit.clicks) / (rhs.weight + rhs.adUnit.impressions);

                        // Scores within 1e-4 count as a tie. The tie is broken by larger unit
                        // weight, then fewer impressions, then lower unitId, so the order stays
                        // total and deterministic.
                        if (Math.abs(lhsWeight - rhsWeight) < 1e-4) {
                            if (Math.abs(lhs.adUnit.weight - rhs.adUnit.weight) > 1e-4) {
                                return lhs.adUnit.weight > rhs.adUnit.weight ? -1 : 1;
                            } else if (lhs.adUnit.impressions != rhs.adUnit.impressions) {
                                return lhs.adUnit.impressions > rhs.adUnit.impressions ? 1 : -1;
                            } else {
                                return lhs.adUnit.unitId - rhs.adUnit.unitId;
                            }
                        } else {
                            // The higher score is polled first.
                            return rhsWeight > lhsWeight ? 1 : -1;
                        }
                    } else if (rhs.getCost() != lhs.getCost()) {
                        // Between profiles, higher cost comes first, then the earlier start time,
                        // then the higher index.
                        return rhs.getCost() - lhs.getCost();
                    } else if (rhs.getTimestamp() != lhs.getTimestamp()) {
                        return (rhs.getTimestamp() - lhs.getTimestamp() > 0) ? -1 : 1;
                    } else {
                        return rhs.getIndex() - lhs.getIndex();
                    }
                }
            }

            @Override
            public int compare(Object object1, Object object2) {
                return compareQueueItems((QueueItem)object1, (QueueItem)object2);
            }
        }

        private AdRepository.AdUnit adUnit = null;
        private Ad profile = null;
        /**
         * Only the ad-unit constructor sets this prior weight. Profile items keep 1.0 and never
         * read it.
         */
        private double weight = 1.0f;

        public QueueItem(Ad ad) {
            this.profile = ad;
        }

        public QueueItem(AdRepository.AdUnit adUnit, double weight) {
            this.adUnit = adUnit;
            this.weight = weight;
        }

        /**
         * Always 0, so rank never separates download requests built from these items.
         */
        public int getRank() {
            return 0;
        }

        public int getPriority() {
            if (this.profile != null) {
                return this.profile.getPriority();
            } else {
                // Every ad unit gets the fixed priority 2 when compared against profiles.
                return 2;
            }
        }

        public int getCost() {
            if (this.profile != null) {
                return this.profile.getCost();
            } else {
                // The unit weight is truncated to an int here, e.g. 2.9 becomes 2.
                return (int)this.adUnit.weight;
            }
        }

        public int getIndex() {
            if (this.profile != null) {
                return this.profile.getIndex();
            } else {
                return adUnit.unitId;
            }
        }

        public long getTimestamp() {
            if (this.profile != null) {
                return this.profile.getStartTime();
            } else {
                return 0;
            }
        }
    }

    public AdServingManager(Scheduler context) {
        eventTracker = new EventTracker();
        this.context = context;

        refreshConfig();

        // Serving stays off until assetReady is true. Outside dual mode, setAssetReady must be
        // called first.
        assetReady = this.context.isDualMode();
    }

    /**
     * When the context or its SdkConfig is missing, the previous serving flag and pacing rules are kept
     * unchanged.
     */
    public void refreshConfig() {
        AdContext config = this.context.getConfig();
        if (config == null || config.getSdkConfig() == null) {
            return;
        }
        this.serving = config.getSdkConfig().isAdServingEnabled();
        this.pacingRules = config.getSdkConfig().getAdServingConfig();
    }

    public void setAssetReady(boolean ready) {
        assetReady = ready;
    }

    /**
     * Outside single mode this returns null, so no group counts as targeted.
     */
    private String[] getTargetTags() {
        if (this.context.isSingleMode()) {
            return this.context.getTags();
        } else {
            return null;
        }
    }

    private boolean containsString(String string, String[] strings) {
        if (string == null || strings == null) {
            return false;
        }
        for(String s : strings) {
            if (s.equals(string)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serves one placement group. It picks its profiles and ad units, then spends the group quota
     * on them in comparator order.
     */
    public synchronized void serveAd(String tag) {
        AdContext config = this.context.getConfig();
        DownloadQueue manager = this.context.getDownloadQueue();
        DownloadStrategy downloadStrategy = this.context.getDownloadStrategy();
        AdStore adStore = config.getAdStore();
        List<Ad> profiles = this.context.getAdRepository().getProfiles();
        List<AdUnit> adUnits = this.context.getAdRepository().getUnits();
        List<String> userTags = config.getTags();

        if (!this.serving || !this.assetReady || manager == null || downloadStrategy == null || adStore == null) {
            Logger.warn("Sanity checks : serving[%s] assetReady[%s]", this.serving, this.assetReady);
            return;
        }

        // With no download strategy, everything already queued is cancelled and nothing is served.
        if (downloadStrategy.getStrategy() == DownloadStrategy.STRATEGY_NONE) {
            manager.cancelAll();
            return;
        }

        int cacheMode = this.context.getMode();

        if (AdHelper.isServingBlocked(cacheMode, this.context, adStore)) {
            manager.cancelAll();
            return;
        }

        // With no creative kind to fetch on this network, all queued downloads are cancelled as well.
        List<Asset.AssetType> preferredAds = AdHelper.getPreferredAds(adStore, this.context.getNetworkType());
        if (preferredAds == null || preferredAds.size() == 0) {
            manager.cancelAll();
            return;
        }

        manager.beginBatch();

        int deviceLevel = config.getDeviceLevel();
        long startTime = config.getClock().now();
        long endTime = startTime + adStore.getWindowMs();

        AdGroup group = config.getGroup(tag);
        if (group == null) {
            return;
        }

        boolean groupTargeted = containsString(tag, this.getTargetTags());

        AdStore.AdGroup adGroup = adStore.getAdGroup(tag);

        boolean isStream = group.getGroupType() == ContentType.STREAM;
        PriorityQueue<QueueItem> profileQueue = new PriorityQueue<QueueItem>(5, new QueueItem.ItemComparator());

        int groupPriority = 0;

        boolean isForceDelivery = config.isForceDelivery();

        SparseBooleanArray profileUnitSet = new SparseBooleanArray();
        Set<String> userTagSet = new HashSet<>();
        for (String t : userTags) {
            userTagSet.add(t);
        }

        // This set holds campaign IDs already queued for download, plus the one being downloaded
        // right now. These are not enqueued again further down.
        Set<String> candidateProfileSet = manager.getPendingKeys();
        // The monitor is reentrant, so this nests inside the synchronized method. It also pairs
        // with the listener callbacks that set and clear pendingAd.
        synchronized (this) {
            if (pendingAd != null) {
                candidateProfileSet.add(pendingAd.getCampaignId());
                // Reserving the pending ad's slot keeps the ad unit with the same id from being
                // served at the same time.
                if (pendingAd.getSlotId() != -1) {
                    profileUnitSet.put(pendingAd.getSlotId(), true);
                }
            }
        }
        for (Ad profile : profiles) {
            if (!profile.isEnabled()) {
                continue;
            }
            // Forced delivery queues the first enabled profile alone. It skips every other filter
            // and ends the scan.
            if (isForceDelivery) {
                profileQueue.add(new QueueItem(profile));
                break;
            }
            PricingModel pricingModel = profile.getPricingModel();
            if (profile.getStatus() == CampaignStatus.MARK_DELETED) {
                continue;
            }
            // A profile still waiting on a creative is not queued. Its slot stays reserved so the
            // matching ad unit is held back.
            if (profile.getStatus() == CampaignStatus.NEED_CREATIVE && profile.hasPendingCreative()) {
                if (profile.getSlotId() != -1) {
                    profileUnitSet.put(profile.getSlotId(), true);
                }
                continue;
            }
            // Only profiles whose flight overlaps [now, now + store window] are kept.
            if (profile.getStartTime() > endTime || profile.getEndTime() < startTime) {
                continue;
            }

            // CPH profiles in a stream group skip the tag match; every other profile must list
            // this tag.
            if (!isStream || pricingModel != PricingModel.CPH) {
                boolean matching = false;
                for (String t : profile.getTags()) {
                    if (t.equals(tag)) {
                        matching = true;
                        break;
                    }
                }
                if (!matching) {
                    continue;
                }
            }

            // CPD and CPH profiles that are already READY are dropped before the queue.
            if (pricingModel == PricingModel.CPD ||
                pricingModel == PricingModel.CPH) {
                if (profile.getStatus() == CampaignStatus.READY) {
                    continue;
                }
            }

            // Slot-bound profiles get no pacing delay. Others use the group's delay.
            long interval = this.pacingRules.getDelay(tag);
            if (profile.getSlotId() != -1) {
                interval = 0L;
            }

            if (DeliveryRules.shouldSkip(profile, startTime, interval, deviceLevel)) {
                continue;
            }
            // In cache mode 1, profiles whose creatives are all of the preferred kinds are left out.
            if (cacheMode == 1 && AdHelper.containsAd(preferredAds, profile)) {
                continue;
            }
            // Profiles for which hasMatchingTag returns false against the user tags are
            // dropped.
            if (!DeliveryRules.hasMatchingTag(profile, userTagSet)) {
                continue;
            }
            // Reserving the slot here keeps the unit loop below from queuing the same unit id.
            if (profile.getSlotId() != -1) {
                profileUnitSet.put(profile.getSlotId(), true);
            }

            profileQueue.add(new QueueItem(profile));
        }


        double minRatio = config.getMinRatio();
        double priorWeight = config.getPriorWeight();
        for (AdUnit adUnit : adUnits) {
            if (profileUnitSet.get(adUnit.unitId)) {
                continue;
            }
            // A unit with a pending callback bypasses the guard-time check.
            if (this.context.getAdRepository().hasPendingCallback(adUnit)) {
                ;
            } else if (this.context.getAdRepository().isInGuardTime(adUnit)) {
                continue;
            }
            // Units whose smoothed click ratio is below minRatio are dropped. For example, prior
            // 1, clicks 0, impressions 9 gives 1 / 10 = 0.1.
            if (((double)(priorWeight + adUnit.clicks) / (priorWeight + adUnit.impressions)) < minRatio) {
                continue;
            }
            if (cacheMode == 1 &&
                MediaCacheUtil.isAllowedForNetwork(adUnit.hasVideo, preferredAds)) {
                continue;
            }
            // A unit is queued once per matching entry in its placement groups. The served set
            // below still lets it be served only once.
            for (String t : adUnit.placementGroups) {
                if (t.equals(tag)) {
                    profileQueue.add(new QueueItem(adUnit, priorWeight));
                }
            }

        }

        // The quota is looked up by capped count plus ad priority. Its priority then replaces
        // groupPriority for the download requests.
        AdStore.Quota quota = adGroup.getQuota(config.getCappedCount(tag) + this.context.getAdPriority(tag));
        double totalCount = (quota != null) ? quota.getLimit() : 0;
        groupPriority = (quota != null) ? quota.getPriority() : 0;

        // With no quota, or a zero limit, exactly one profile is served.
        if (totalCount == 0) {
            totalCount = 1;
        }

        QueueItem top = profileQueue.poll();
        // Each profile uses one unit of the quota, even when it is skipped as READY or already
        // pending. An ad unit uses only its click ratio. With limit 2 and ratio 0.25, four units
        // fit in one slot.
        while (totalCount > 0 && top != null) {
            if (top.profile != null) {
                Ad profile = top.profile;

                if (profile.getStatus() == CampaignStatus.READY) {
                    // do nothing
                } else if (candidateProfileSet.contains(profile.getCampaignId())) {

                } else {
                    AdServingManager.this.eventTracker.getTracker().recordRequest(this.context.getContext(), profile);

                    DownloadQueue.DownloadRequest result = new DownloadQueue.DownloadRequest(
                        groupTargeted,
                        groupPriority,
                        top.getPriority(),
                        top.getRank(),
                        profile.getCost(),
                        0
                    );

                    boolean needDownload = false;
                    for (Map.Entry<AssetSlot, Asset> item : profile.getAssets().entrySet()) {
                        Asset asset = item.getValue();
                        // Assets whose cache status is 4 are not downloaded again.
                        if (asset.isDownloadable() && MediaCacheUtil.getCacheStatus(this.context.getContext(), asset) != 4) {
                            QueuedRequest downloadTask = createDownloader(profile, asset);
                            if (downloadTask != null) {
                                downloadTask.setState(result);
                                manager.enqueue(downloadTask);
                                needDownload = true;
                            }
                        }
                    }
                    // With nothing to download the profile is ready at once (true). Otherwise
                    // onCompleted reports it later with false.
                    if (!needDownload) {
                        this.context.onProfileReady(profile, true);
                    } else {
                        Logger.warn("Add dynamic downloader enqueue [%s][%d][%s]", tag, profile.getIndex(), profile.getCampaignId());
                    }
                }
                totalCount--;
            } else {
                AdUnit adUnit = top.adUnit;
                double ratio = (double)(priorWeight + adUnit.clicks) / (priorWeight + adUnit.impressions);
                // A unit is marked served at most once per pass, and marking reserves its id.
                if (!profileUnitSet.get(adUnit.unitId)) {
                    profileUnitSet.put(adUnit.unitId, true);

                    // A unit that still has a pending callback is not requested again.
                    if (!this.context.getAdRepository().hasPendingCallback(adUnit)) {
                        this.context.getAdRepository().markUnitServed(
                            top.adUnit,
                            new AdRepository.ProfileListener() {
                                @Override
                                public void onProfileChanged(final Ad ad) {

                                }

                                @Override
                                public void onProfileRemoved() {
                                    Logger.warn("Fail to fetch ad unit");
                                }
                            }
                        );
                    }
                }
                totalCount -= ratio;
            }

            top = profileQueue.poll();
        }
    }

    /**
     * Serves all groups in one pass, with a separate queue for each tag. Downloads from every
     * group are gathered and enqueued together.
     */
    public synchronized void serveGrouped() {
        AdContext config = this.context.getConfig();
        DownloadQueue manager = this.context.getDownloadQueue();
        DownloadStrategy downloadStrategy = this.context.getDownloadStrategy();
        AdStore adStore = config.getAdStore();
        List<Ad> profiles = this.context.getAdRepository().getProfiles();
        List<AdUnit> adUnits = this.context.getAdRepository().getUnits();
        List<String> userTags = config.getTags();

        if (!this.serving || !this.assetReady || manager == null || downloadStrategy == null || adStore == null) {
            Logger.warn("Sanity checks : serving[%s] assetReady[%s]", this.serving, this.assetReady);
            return;
        }

        if (downloadStrategy.getStrategy() == DownloadStrategy.STRATEGY_NONE) {
            manager.cancelAll();
            return;
        }

        int cacheMode = this.context.getMode();

        if (AdHelper.isServingBlocked(cacheMode, this.context, adStore)) {
            manager.cancelAll();
            return;
        }

        List<Asset.AssetType> preferredAds = AdHelper.getPreferredAds(adStore, this.context.getNetworkType());
        if (preferredAds == null || preferredAds.size() == 0) {
            manager.cancelAll();
            return;
        }

        manager.beginBatch();

        int deviceLevel = config.getDeviceLevel();
        long startTime = config.getClock().now();
        long endTime = startTime + adStore.getWindowMs();

        Map<String, PriorityQueue<QueueItem>> tagQueueMap = new HashMap<>();

        SparseBooleanArray profileUnitSet = new SparseBooleanArray();
        Set<String> userTagSet = new HashSet<>();
        for (String t : userTags) {
            userTagSet.add(t);
        }

        // Unlike serveAd, the pending ad is excluded only when it has a slot, and other pending
        // downloads are not filtered out here.
        String excludePendingId = null;
        synchronized (this) {
            if (pendingAd != null && pendingAd.getSlotId() != -1) {
                excludePendingId = pendingAd.getCampaignId();

                profileUnitSet.put(pendingAd.getSlotId(), true);
            }
        }


        for (Ad profile : profiles) {
            if (!profile.isEnabled()) {
                continue;
            }
            if (excludePendingId != null && profile.getCampaignId().equals(excludePendingId)) {
                continue;
            }
            if (profile.getStatus() == CampaignStatus.MARK_DELETED) {
                continue;
            }

            if (profile.getStatus() == CampaignStatus.NEED_CREATIVE && profile.hasPendingCreative()) {
                if (profile.getSlotId() != -1) {
                    profileUnitSet.put(profile.getSlotId(), true);
                }
                continue;
            }
            if (profile.getStartTime() > endTime || profile.getEndTime() < startTime) {
                continue;
            }

            if (cacheMode == 1 && AdHelper.containsAd(preferredAds, profile)) {
                continue;
            }
            if (!DeliveryRules.hasMatchingTag(profile, userTagSet)) {
                continue;
            }
            if (profile.getSlotId() != -1) {
                profileUnitSet.put(profile.getSlotId(), true);
            }

            // Pacing is checked per tag, so the same profile can join several tag queues. It is
            // then handled once per tag.
            for (String tag : profile.getTags()) {
                long interval = this.pacingRules.getDelay(tag);
                if (profile.getSlotId() != -1) {
                    interval = 0L;
                }
                if (DeliveryRules.shouldSkip(profile, startTime, interval, deviceLevel)) {
                    continue;
                }
                if (!tagQueueMap.containsKey(tag)) {
                    tagQueueMap.put(tag, new PriorityQueue<>(5, new QueueItem.ItemComparator()));
                }
                tagQueueMap.get(tag).add(new QueueItem(profile));
            }
        }

        double minRatio = config.getMinRatio();
        double priorWeight = config.getPriorWeight();
        for (AdUnit adUnit : adUnits) {
            if (profileUnitSet.get(adUnit.unitId)) {
                continue;
            }
            if (this.context.getAdRepository().hasPendingCallback(adUnit)) {
                ;
            } else if (this.context.getAdRepository().isInGuardTime(adUnit)) {
                continue;
            }
            if (((double)(priorWeight + adUnit.clicks) / (priorWeight + adUnit.impressions)) < minRatio) {
                continue;
            }
            if (cacheMode == 1 &&
                MediaCacheUtil.isAllowedForNetwork(adUnit.hasVideo, preferredAds)) {
                continue;
            }
            for (String tag : adUnit.placementGroups) {
                if (!tagQueueMap.containsKey(tag)) {
                    tagQueueMap.put(tag, new PriorityQueue<>(5, new QueueItem.ItemComparator()));
                }
                tagQueueMap.get(tag).add(new QueueItem(adUnit, priorWeight));
            }
        }

        PriorityQueue<QueuedRequest> downloadTasks = new PriorityQueue<QueuedRequest>(10, new QueuedRequest.PriorityComparator());
        final String[] tags = this.getTargetTags();
        // HashMap order is unspecified. The priority queue below, not this loop, sets the order in
        // which downloads run.
        for (String tag : tagQueueMap.keySet()) {

            int cappedCount = config.getCappedCount(tag);

            // The ad priority serves only as part of the quota key. It is replaced by the quota's
            // priority on the next lines.
            int groupPriority = this.context.getAdPriority(tag);

            boolean groupTargeted = containsString(tag, tags);

            AdStore.AdGroup adGroup = adStore.getAdGroup(tag);
            AdStore.Quota quota = adGroup.getQuota(cappedCount + groupPriority);
            // A non-targeted group with no quota serves nothing unless delivery is forced.
            double totalCount = (quota != null) ? quota.getLimit() : 0;
            groupPriority = (quota != null) ? quota.getPriority() : 0;

            // forced delivery, or a targeted group without quota, downloads one item
            if (config.isForceDelivery() || (groupTargeted && totalCount == 0)) {
                totalCount = 1;
            }

            PriorityQueue<QueueItem> queue = tagQueueMap.get(tag);
            QueueItem top = queue.poll();
            while (totalCount > 0 && top != null) {
                if (top.profile != null) {
                    Ad profile = top.profile;
                    // Unlike serveAd, already-queued campaigns are not skipped here.
                    if (profile.getStatus() != CampaignStatus.READY) {
                        AdServingManager.this.eventTracker.getTracker().recordRequest(this.context.getContext(), profile);

                        DownloadQueue.DownloadRequest result = new DownloadQueue.DownloadRequest(
                            groupTargeted,
                            groupPriority,
                            top.getPriority(),
                            top.getRank(),
                            profile.getCost(),
                            0
                        );

                        boolean needDownload = false;
                        for (Map.Entry<AssetSlot, Asset> item : profile.getAssets().entrySet()) {
                            Asset asset = item.getValue();
                            if (!asset.isDownloadable() || MediaCacheUtil.getCacheStatus(this.context.getContext(), asset) == 4) {
                                continue;
                            }
                            QueuedRequest downloadTask = createDownloader(profile, asset);
                            if (downloadTask != null) {
                                downloadTask.setState(result);
                                downloadTasks.add(downloadTask);
                                needDownload = true;
                            }
                        }
                        if (!needDownload) {
                            this.context.onProfileReady(profile, true);
                        } else {
                            Logger.warn("Add profile [%s] to downloader enqueue for group [%s]", String.valueOf(profile.getIndex()), tag);
                        }
                    }
                    totalCount--;
                } else {
                    AdUnit adUnit = top.adUnit;
                    double ratio = (double)(priorWeight + adUnit.clicks) / (priorWeight + adUnit.impressions);
                    if (!profileUnitSet.get(adUnit.unitId)) {
                        profileUnitSet.put(adUnit.unitId, true);

                        if (!this.context.getAdRepository().hasPendingCallback(adUnit)) {
                            this.context.getAdRepository().markUnitServed(
                                top.adUnit,
                                new AdRepository.ProfileListener() {
                                    @Override
                                    public void onProfileChanged(final Ad ad) {
                                        // do nothing
                                    }

                                    @Override
                                    public void onProfileRemoved() {
                                        Logger.warn("Fail to fetch ad unit");
                                    }
                                }
                            );
                        }
                    }
                    totalCount -= ratio;
                }
                top = queue.poll();
            }
        }
        // All tasks are enqueued at once, ordered by QueuedRequest.PriorityComparator across every
        // group.
        manager.enqueueAll(downloadTasks);
    }

    /**
     * Only image and video assets give a task. Null is returned when the url or file name is
     * missing, or the size is 0.
     */
    private QueuedRequest createDownloader(final Ad ad, Asset asset) {
        String url = null;
        String fileName = null;
        String hash = null;
        long size = 0;
        switch (asset.getType()) {
            case IMAGE:
                ImageAsset imageAsset = (ImageAsset)asset;
                size = imageAsset.getSize();
                url = imageAsset.getUrl();
                fileName = imageAsset.getFileName();
                hash = imageAsset.getMd5();
                break;
            case VIDEO:
                VideoAsset videoAsset = (VideoAsset)asset;
                size = videoAsset.getSize();
                url = videoAsset.getUrl();
                fileName = videoAsset.getFileName();
                hash = videoAsset.getMd5();
                break;
            default:
                break;
        }
        if (url == null || fileName == null || size == 0) {
            return null;
        }

        final boolean isCardVideo = ad.getCreativeType() == CreativeType.CARD_VIDEO_VAST;

        QueuedRequest task = new QueuedRequest();

        task.setContentLength(size);
        task.setUrl(url);
        task.setName(DeviceInfo2.getInstance(this.context.getContext()).getCreativeDir() + fileName);
        // The campaign id is the task key that getPendingKeys reports. The asset MD5 goes into the
        // tag.
        task.setKey(ad.getCampaignId());
        task.setTag(hash);
        task.setTimestamp(System.currentTimeMillis());
        task.setListener(new DownloadQueue.DownloadListener() {
            @Override
            public boolean onStart(QueuedRequest task) {
                // Recording the ad being downloaded lets later passes skip it and reserve its
                // slot.
                synchronized (AdServingManager.this) {
                    AdServingManager.this.pendingAd = ad;
                }
                if (AdServingManager.this.context.getAdManager() != null) {
                    AdServingManager.this.context.getAdManager().log(String.format("Start to download [%s]", task.getUrl()));
                }
                // Returning true lets the download proceed.
                return true;
            }

            @Override
            public void onProgress(QueuedRequest task) {

            }

            @Override
            public void onCompleted(QueuedRequest task) {
                synchronized (AdServingManager.this) {
                    AdServingManager.this.pendingAd = null;
                }
                try {
                    if (AdServingManager.this.context.getAdManager() != null) {
                        AdServingManager.this.context.getAdManager().log(String.format("download onCompleted [%s]", task.getUrl()));
                    }
                    // The ad becomes ready only when its last asset finishes, and earlier
                    // completions return here.
                    if (!MediaCacheUtil.isAllCached(AdServingManager.this.context.getContext(), ad.getAssets())) {
                        return;
                    }

                    if (isCardVideo) {
                        File file = new File(task.getName());
                        MediaMetadataRetriever retr = null;
                        long length = file.length();
                        try {
                            retr = new MediaMetadataRetriever();
                            // Card videos under 50 KiB (51200 bytes) are deleted and the ad is
                            // marked not ready.
                            if (length < 50 * 1024) {
                                file.delete();
                                ad.setAssetReady(false);
                                Logger.warn("delete " + task.getUrl());
                                return;
                            }
                            retr.setDataSource(task.getName());
                            String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                            Logger.warn("get duration = " + duration);

                            // A missing or zero duration means the file is not treated as playable
                            // video.
                            if (StringUtils.isEmpty(duration) || Long.parseLong(duration) == 0) {
                                file.delete();
                                ad.setAssetReady(false);
                                Logger.warn("delete " + task.getUrl());
                                return;
                            }
                        } catch (Exception e) {
                            Logger.logThrowable(e);
                            file.delete();
                            ad.setAssetReady(false);
                            return;
                        } catch (Error e) {
                            Logger.logThrowable(e);
                            file.delete();
                            ad.setAssetReady(false);
                            return;
                        } finally {
                            // The retriever is released on every path, including the early returns
                            // above.
                            if(retr != null) {
                                retr.release();
                                retr = null;
                            }
                        }
                    }

                    // Ads that are already READY are not reported a second time.
                    if (ad.getStatus() != CampaignStatus.READY) {
                        AdServingManager.this.context.onProfileReady(ad, false);
                    }
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }

            }

            @Override
            public void onFailed(QueuedRequest task, int reason) {
                synchronized (AdServingManager.this) {
                    AdServingManager.this.pendingAd = null;
                }

                if (AdServingManager.this.context.getAdManager() != null) {
                    AdServingManager.this.context.getAdManager().log(String.format("Failed to download asset[%s] for error[%s]", task.getName(), DownloadQueue.getErrorMessage(reason)));
                }
                // For card videos the partly written file is removed so a later pass downloads it
                // again.
                if (isCardVideo) {
                    File file = new File(task.getName());
                    if (file.exists()) {
                        try {
                            file.delete();
                            Logger.warn("delete " + task.getUrl());
                        }catch (Exception e) {
                            Logger.logThrowable(e);
                        }
                    }
                }
            }
        });
        return task;
    }

}
