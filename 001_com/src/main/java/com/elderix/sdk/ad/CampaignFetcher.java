package com.elderix.sdk.ad;

import com.elderix.sdk.config.AdServingConfig;
import com.elderix.sdk.config.AdStore;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdGroup;
import com.elderix.sdk.model.GroupCollection;
import com.elderix.sdk.model.PricingModel;
import com.elderix.sdk.scheduler.rules.DeliveryRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The campaigns a placement can be given right now: the repository's campaigns, the placement
 * groups and the serving config, as last refreshed. It answers only between start() and stop()
 * (a session).
 */
public class CampaignFetcher {
    private List<Ad> ads = new ArrayList<Ad>();
    private GroupCollection groups = null;
    private AdServingConfig servingConfig = null;
    private boolean started = false;
    /**
     * Campaign id per stream key ("<request key>_<pricing>"): a CPD/CPH campaign already handed
     * to that requester in a stream group.
     */
    private Map<String, String> streamed = new HashMap<String, String>();

    public CampaignFetcher(String storage) {
    }

    public synchronized void refresh(List<Ad> ads, GroupCollection groups, AdServingConfig servingConfig) {
        this.ads = ads != null ? new ArrayList<Ad>(ads) : new ArrayList<Ad>();
        this.groups = groups;
        this.servingConfig = servingConfig;
    }

    public synchronized void start() {
        this.started = true;
    }

    public synchronized void stop() {
        this.started = false;
        this.streamed.clear();
    }

    public synchronized void track(long now, Ad ad, String key) {
        this.streamed.put(key, ad.getCampaignId());
    }

    public synchronized void evict(String key) {
        for (String k : new ArrayList<String>(this.streamed.keySet())) {
            if (k.startsWith(key + "_")) {
                this.streamed.remove(k);
            }
        }
    }

    /**
     * The best READY campaign of the placement's group (a placement or group name) that passes the
     * serving filters: higher priority wins, then higher cost, then the one shown least recently.
     * Null when there is none or outside a session.
     */
    public synchronized Ad fetch(long now, String pkg, String tag, int count, int deviceLevel, int loadCount,
                                 boolean paced, AdStore prefetch, AdManager2.FetchOptions options, List tags) {
        if (!this.started || this.groups == null) {
            return null;
        }
        AdGroup group = this.groups.getGroupByPlacement(tag);
        if (group == null) {
            group = this.groups.findGroup(tag);
        }
        if (group == null) {
            return null;
        }
        long delay = paced && this.servingConfig != null ? this.servingConfig.getDelay(group.getName()) : 0;
        Set<String> activeTags = new HashSet<String>();
        if (tags != null) {
            for (Object t : tags) {
                activeTags.add(String.valueOf(t));
            }
        }

        Ad best = null;
        for (Ad ad : this.ads) {
            PricingModel pricing = ad.getPricingModel();
            if (!hasTag(ad, group.getName())
                    || ad.getStatus() != Ad.CampaignStatus.READY
                    || !DeliveryRules.isInSchedule(ad, now)
                    || !DeliveryRules.isDeliverable(ad, deviceLevel)
                    || DeliveryRules.shouldSkip(ad, now, delay, deviceLevel)
                    || isCapped(ad, now)
                    || (options != null && options.excludedIds.contains(ad.getId()))
                    || !DeliveryRules.hasMatchingTag(ad, activeTags)) {
                continue;
            }
            if ((pricing == PricingModel.CPD || pricing == PricingModel.CPH)
                    && ad.getCampaignId().equals(this.streamed.get(pkg + "_" + count + "_" + pricing))) {
                continue;
            }
            if (best == null || ad.getPriority() > best.getPriority()
                    || (ad.getPriority() == best.getPriority() && (ad.getCost() > best.getCost()
                    || (ad.getCost() == best.getCost() && ad.getLastShownTime() < best.getLastShownTime())))) {
                best = ad;
            }
        }
        return best;
    }

    /**
     * Whether a frequency cap's count, as recordImpression keeps it, reached its cap_value inside
     * its sliding window; a window of length 0 never passes.
     */
    private static boolean isCapped(Ad ad, long now) {
        for (Ad.Limit.Entry entry : ad.getLimits().values()) {
            if (entry.getCount() >= entry.getCapValue()
                    && (entry.getWindowLength() == 0 || now <= entry.getWindowStart() + entry.getWindowLength())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTag(Ad ad, String name) {
        if (ad.getTags() != null) {
            for (String t : ad.getTags()) {
                if (t.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
