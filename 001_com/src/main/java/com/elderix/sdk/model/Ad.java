/*
 * Parses one campaign object from the server JSON into typed fields. Nested parsers read the
 * frequency caps, tag rule, schedule and pacing rule, and each converts seconds to milliseconds.
 * The JSON fields have no setters apart from allowedImpression; the delivery fields (status,
 * response id, counts, last view, asset readiness) are set from outside through their setters.
 * toString gives back the source JSON, so an ad can be stored as text and parsed again with
 * fromJson.
 */
package com.elderix.sdk.model;

import android.content.Context;

import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.actions.ActionMap;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.AssetMap;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.model.param.ParamMap;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.MediaCacheUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One campaign as the server describes it, plus the delivery state the repository restores onto
 * it. Times in the JSON are in seconds and are kept in milliseconds.
 */
public class Ad {
    /**
     * Stored as its ordinal in CAMPAIGN.status, so the order must not change.
     */
    public enum CampaignStatus {
        /**
         * A new Ad starts at NEED_CREATIVE; isActive is false only for MARK_DELETED.
         */
        NEED_CREATIVE, READY, MARK_DELETED
    }

    public enum SlotType {
        IMAGE, WEBVIEW
    }

    public enum ResultAction {
        DISMISS
    }

    public static class Limit {
        /**
         * One frequency cap: at most cap_value impressions per sliding window of hours.
         */
        public static class Entry {
            /**
             * windowHours and capValue come from the JSON; windowStart and count hold the running
             * window state and stay 0 until set.
             */
            private int windowHours = 0;
            private int capValue = 0;
            private long windowStart = 0;
            private int count = 0;

            public long getWindowStart() {
                return this.windowStart;
            }

            public void setWindowStart(long windowStart) {
                this.windowStart = windowStart;
            }

            public long getWindowLength() {
                // The multiply is done in long. For example, 1000 hours gives 3,600,000,000 ms,
                // which an int could not hold; 24 hours gives 86,400,000.
                return this.windowHours * 3600000L;
            }

            public int getWindowHours() {
                return this.windowHours;
            }

            public int getCount() {
                return this.count;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public int getCapValue() {
                return this.capValue;
            }
        }

        /**
         * Keyed by sliding window, so a later entry with the same window replaces an earlier one.
         */
        public static Map<Integer, Entry> fromJson(JSONArray array) throws Exception {
            Map<Integer, Entry> limits = new HashMap<Integer, Entry>();
            // A null array gives an empty map.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Entry entry = new Entry();
                entry.windowHours = o.getInt("sliding_window");
                entry.capValue = o.getInt("cap_value");
                // For example, [{24 h, cap 3}, {24 h, cap 5}] leaves one 24-hour entry with cap 5.
                // A missing sliding_window or cap_value throws, which makes the whole ad null.
                limits.put(entry.windowHours, entry);
            }
            return limits;
        }
    }

    /**
     * Groups of tags: groups are ORed, the tags within a group are ANDed.
     */
    public static class TagRule {
        /**
         * An absent tag_rule keeps this empty array, so the rule has no groups.
         */
        private TagGroup[] groups = new TagGroup[0];

        public static class TagGroup implements Iterable<String> {
            private List<String> tags = new ArrayList<String>();

            @Override
            public Iterator<String> iterator() {
                return this.tags.iterator();
            }
        }

        public static TagRule fromJson(JSONArray array) throws Exception {
            TagRule rule = new TagRule();
            if (array != null) {
                rule.groups = new TagGroup[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    // Each element must itself be an array, else this throws. For example,
                    // [["a","b"],["c"]] means (a and b) or c.
                    JSONArray tags = array.getJSONArray(i);
                    rule.groups[i] = new TagGroup();
                    for (int j = 0; j < tags.length(); j++) {
                        rule.groups[i].tags.add(tags.getString(j));
                    }
                }
            }
            return rule;
        }

        public TagGroup[] getGroups() {
            return this.groups;
        }
    }

    public static class Schedule {
        /**
         * -1 means no deadline; otherwise an absolute time in ms.
         */
        private long deadline = -1;
        private boolean localTime = true;
        private int timeOffset = 0;
        /**
         * Both day sets stay null when absent, which is not the same as an empty set.
         */
        private Set<Integer> allowedDays = null;
        private Set<Integer> blockedDays = null;
        /**
         * Allowed hours per day of week, Sunday first; null allows every hour.
         */
        private List<Set<Integer>> hours = null;

        /**
         * Every field is optional: no deadline, local time, every day and hour allowed.
         */
        public static Schedule fromJson(JSONObject o) throws Exception {
            Schedule schedule = new Schedule();
            if (o != null) {
                schedule.deadline = o.has("deadline") ? o.getLong("deadline") * 1000 : -1;
                schedule.localTime = o.optBoolean("local_time", true);
                schedule.timeOffset = o.optInt("time_offset", 0);
                schedule.allowedDays = toSet(o.optJSONArray("allowed_days"));
                schedule.blockedDays = toSet(o.optJSONArray("blocked_days"));
                JSONArray hours = o.optJSONArray("hours");
                if (hours != null) {
                    schedule.hours = new ArrayList<Set<Integer>>();
                    for (int i = 0; i < hours.length(); i++) {
                        // Element i holds the allowed hours for day i, counted from Sunday.
                        schedule.hours.add(toSet(hours.getJSONArray(i)));
                    }
                }
            }
            return schedule;
        }

        public long getDeadline() {
            return this.deadline;
        }

        public boolean isLocalTime() {
            return this.localTime;
        }

        public int getTimeOffset() {
            return this.timeOffset;
        }

        public Set<Integer> getAllowedDays() {
            return this.allowedDays;
        }

        public Set<Integer> getBlockedDays() {
            return this.blockedDays;
        }
    }

    public static class PacingRule {
        private double targetRatio = 0;
        private List<long[]> blockedTimes = new ArrayList<long[]>();

        /**
         * target_ratio is the least (clicks + 1) / (impressions + 1) an ad keeps serving at;
         * blocked_times are [from, to) ranges in which it is held back.
         */
        public static PacingRule fromJson(JSONObject o) throws Exception {
            PacingRule rule = new PacingRule();
            if (o != null) {
                rule.targetRatio = o.optDouble("target_ratio", 0);
                JSONArray times = o.optJSONArray("blocked_times");
                for (int i = 0; times != null && i < times.length(); i++) {
                    JSONArray range = times.getJSONArray(i);
                    // Each range needs two numbers, else this throws. For example, [100, 200] is
                    // stored as 100000 to 200000 ms.
                    rule.blockedTimes.add(new long[] {range.getLong(0) * 1000, range.getLong(1) * 1000});
                }
            }
            return rule;
        }

        public double getTargetRatio() {
            return this.targetRatio;
        }

        /**
         * The end is exclusive: with the range above, 199999 is blocked and 200000 is not. No
         * ranges means never blocked.
         */
        public boolean isBlockedAt(long time) {
            for (long[] range : this.blockedTimes) {
                if (time >= range[0] && time < range[1]) {
                    return true;
                }
            }
            return false;
        }
    }

    // From the JSON
    private JSONObject json = null;
    private int id = 0;
    private CreativeType creativeType = CreativeType.UNKNOWN;
    private PricingModel pricingModel = PricingModel.UNKNOWN;
    private String[] tags = null;
    private long startTime = 0;
    private long endTime = 0;
    private long expiryTime = 0;
    private int priority = 0;
    private int cost = 0;
    private int index = 0;
    /**
     * -1 marks an id absent from the JSON.
     */
    private int networkId = -1;
    private int unitId = -1;
    private int adListId = -1;
    private String adListRef = null;
    private int adCount = 0;
    private int impressionCap = -1;
    private boolean enabled = true;
    private boolean excluded = false;
    private int totalMs = 0;
    private int positionMs = 0;
    private AssetMap assets = null;
    private ParamMap params = null;
    private ActionMap actions = null;
    private JSONObject extras = null;
    private Map<Integer, Limit.Entry> limits = null;
    private Schedule schedule = null;
    private PacingRule pacingRule = null;
    private TagRule tagRule = null;

    // Delivery state
    private CampaignStatus status = CampaignStatus.NEED_CREATIVE;
    private int responseId = -1;
    private int allowedImpression = -1;
    private long lastView = 0;
    private int impressions = 0;
    private int clicks = 0;
    /**
     * True by default, so a new ad has no pending creative until setAssetReady(false).
     */
    private boolean assetReady = true;

    /**
     * id, creative_type, start_time and end_time are required, else null. Unknown creative types
     * and pricing models give UNKNOWN; a part that fails to parse makes the whole ad null.
     */
    public static Ad fromJson(JSONObject json) {
        Ad ad = null;

        try {
            ad = new Ad();
            ad.json = json;
            // Any required key that is missing throws here; the catch below turns that into a null
            // ad.
            ad.id = json.getInt("id");
            ad.creativeType = CreativeType.parse(json.getString("creative_type"));
            ad.startTime = json.getLong("start_time") * 1000;
            ad.endTime = json.getLong("end_time") * 1000;
            // Without expiry_time, the ad expires at its end time.
            ad.expiryTime = json.has("expiry_time") ? json.getLong("expiry_time") * 1000 : ad.endTime;
            ad.pricingModel = PricingModel.parse(json.optString("pricing_model", null));

            JSONArray tags = json.optJSONArray("tags");
            // Absent tags give an empty array, never null.
            ad.tags = new String[tags != null ? tags.length() : 0];
            for (int i = 0; i < ad.tags.length; i++) {
                ad.tags[i] = tags.getString(i);
            }

            ad.priority = json.optInt("priority", 0);
            ad.cost = json.optInt("cost", 0);
            ad.index = json.optInt("index", 0);
            ad.networkId = json.optInt("network_id", -1);
            ad.unitId = json.optInt("unit_id", -1);
            ad.adListId = json.optInt("ad_list_id", -1);
            ad.adListRef = json.optString("ad_list_ref", null);
            ad.adCount = json.optInt("ad_count", 0);
            // Seeds the delivery counter from the JSON; setAllowedImpression changes it later.
            ad.allowedImpression = json.optInt("allowed_impression", -1);
            ad.impressionCap = json.optInt("impression_cap", -1);
            ad.enabled = json.optBoolean("enabled", true);
            ad.excluded = json.optBoolean("excluded", false);
            ad.totalMs = json.optInt("total_ms", 0);
            ad.positionMs = json.optInt("position_ms", 0);
            ad.extras = json.optJSONObject("extras");

            JSONObject assets = json.optJSONObject("assets");
            ad.assets = assets != null ? AssetMap.fromJson(ad.id, assets) : new AssetMap();
            JSONObject params = json.optJSONObject("effect_setting");
            // A missing object is replaced by an empty one, so each parser always receives an
            // object.
            ad.params = ParamMap.fromJson(params != null ? params : new JSONObject());
            JSONObject actions = json.optJSONObject("actions");
            ad.actions = ActionMap.parse(actions != null ? actions : new JSONObject());
            if (ad.assets == null || ad.params == null || ad.actions == null) {
                return null;
            }

            // These parsers take null for an absent key and return their defaults, so the four
            // fields are never null on a parsed ad.
            ad.limits = Limit.fromJson(json.optJSONArray("limits"));
            ad.schedule = Schedule.fromJson(json.optJSONObject("schedule"));
            ad.pacingRule = PacingRule.fromJson(json.optJSONObject("pacing_rule"));
            ad.tagRule = TagRule.fromJson(json.optJSONArray("tag_rule"));
        } catch (Exception exception) {
            Logger.logThrowable(exception);
            ad = null;
        }

        return ad;
    }

    /**
     * Null stays null; repeated values collapse into one.
     */
    private static Set<Integer> toSet(JSONArray array) throws Exception {
        if (array == null) {
            return null;
        }
        Set<Integer> set = new HashSet<Integer>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getInt(i));
        }
        return set;
    }

    /**
     * The JSON the ad was parsed from, which fromJson reads again.
     */
    @Override
    public String toString() {
        return this.json.toString();
    }

    public JSONObject getJson() {
        return this.json;
    }

    public int getId() {
        return this.id;
    }

    /**
     * The id as the repository keys campaigns.
     */
    public String getCampaignId() {
        return String.valueOf(this.id);
    }

    public CreativeType getCreativeType() {
        return this.creativeType;
    }

    public PricingModel getPricingModel() {
        return this.pricingModel;
    }

    public String[] getTags() {
        return this.tags;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public long getExpiryTime() {
        return this.expiryTime;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getCost() {
        return this.cost;
    }

    public int getIndex() {
        return this.index;
    }

    public int getNetworkId() {
        return this.networkId;
    }

    /**
     * The ad unit the ad came from; -1 when none.
     */
    public int getUnitId() {
        return this.unitId;
    }

    /**
     * The same unit id, under the name the serving code uses.
     */
    public int getSlotId() {
        return this.unitId;
    }

    public int getAdListId() {
        return this.adListId;
    }

    public String getAdListRef() {
        return this.adListRef;
    }

    public int getAdCount() {
        return this.adCount;
    }

    public int getImpressionCap() {
        return this.impressionCap;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isExcluded() {
        return this.excluded;
    }

    public boolean isActive() {
        return this.status != CampaignStatus.MARK_DELETED;
    }

    public int getTotalMs() {
        return this.totalMs;
    }

    public int getPositionMs() {
        return this.positionMs;
    }

    public JSONObject getExtras() {
        return this.extras;
    }

    public AssetMap getAssets() {
        return this.assets;
    }

    public Asset getAsset(AssetSlot slot) {
        return this.assets.getSlot(slot);
    }

    public boolean hasAsset(AssetSlot slot) {
        return this.assets.hasSlot(slot);
    }

    /**
     * The sum of the sizes expected from the asset descriptions. Set against getStoredSize, it
     * shows how much of the creative is still missing.
     */
    public long getFileSize() {
        long size = 0;
        for (Asset asset : this.assets.values()) {
            size += MediaCacheUtil.getExpectedSize(asset);
        }
        return size;
    }

    /**
     * Bytes of the assets' files now in the creative cache.
     */
    public long getStoredSize(Context context) {
        long size = 0;
        for (Asset asset : this.assets.values()) {
            size += MediaCacheUtil.getFileLength(context, asset);
        }
        return size;
    }

    public ParamMap getEngageParams() {
        return this.params;
    }

    public boolean hasParam(ParamType type) {
        return this.params.has(type);
    }

    public double getParam(ParamType type) {
        return this.params.getDouble(type);
    }

    public ActionMap getActions() {
        return this.actions;
    }

    public TriggerResponse getTrigger(String target, EventType type) {
        return this.actions.getResponse(target, type);
    }

    /**
     * Keyed by sliding window in hours.
     */
    public Map<Integer, Limit.Entry> getLimits() {
        return this.limits;
    }

    public Schedule getSchedule() {
        return this.schedule;
    }

    public PacingRule getPacingRule() {
        return this.pacingRule;
    }

    public TagRule getTagRule() {
        return this.tagRule;
    }

    /**
     * day 0 is Sunday. Days the schedule leaves out allow every hour.
     */
    public boolean isAllowedAt(int day, int hour) {
        // For example, with three day entries (Sunday to Tuesday), day 5 allows every hour. If day
        // 1 lists {9, 10}, hour 11 is refused. An empty set for a day refuses every hour.
        List<Set<Integer>> hours = this.schedule.hours;
        if (hours == null || day >= hours.size() || hours.get(day) == null) {
            return true;
        }
        return hours.get(day).contains(hour);
    }

    public CampaignStatus getStatus() {
        return this.status;
    }

    public void setStatus(CampaignStatus status) {
        this.status = status;
    }

    public int getResponseId() {
        return this.responseId;
    }

    public void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    /**
     * Impressions still allowed; -1 is unlimited.
     */
    public int getAllowedImpression() {
        return this.allowedImpression;
    }

    public void setAllowedImpression(int allowedImpression) {
        this.allowedImpression = allowedImpression;
    }

    public long getLastShownTime() {
        return this.lastView;
    }

    public void setLastView(long lastView) {
        this.lastView = lastView;
    }

    public int getImpressionCount() {
        return this.impressions;
    }

    public void setImpressions(int impressions) {
        this.impressions = impressions;
    }

    public int getClickCount() {
        return this.clicks;
    }

    public void setTotalClicks(int clicks) {
        this.clicks = clicks;
    }

    /**
     * Cleared when a downloaded creative turns out unusable, which holds the ad back.
     */
    public void setAssetReady(boolean assetReady) {
        this.assetReady = assetReady;
    }

    /**
     * True only after setAssetReady(false).
     */
    public boolean hasPendingCreative() {
        return !this.assetReady;
    }
}
