/*
 * Holds the SDK's remote settings, built in one pass by parse from a JSON document. Each nested
 * section of that document (ad serving, prefetch, assets, placement hierarchy, device levels,
 * tracking, geographic, blocked formats, debug, preview, storage, tag setting, DMP) fills its own
 * group of fields. Every field starts at a built-in default, and a section overrides its fields
 * only when its key holds a JSON object. A missing or non-object section therefore leaves those
 * defaults in place. Outside parse no method writes a field. The serving getters delegate to the
 * nested AdServingConfig and fall back to fixed values when it is null.
 */
package com.elderix.sdk.config;

import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.model.Placement;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote SDK configuration unified model.
 */
public class RemoteConfig {

    // Top-level
    private long updatedTime = 0;
    private long checkInterval = 3600000;  // 1 hour

    // Debug
    private String previewEndpoint = null;
    private String debugServer = null;

    // Blocked formats
    private Set<CreativeType> blockedFormats = new HashSet<>();

    // Device level config
    static class DeviceLevelRange {
        public int level;
        public int minDpi;
        public int maxDpi;

        public DeviceLevelRange(int level, int minDpi, int maxDpi) {
            this.level = level;
            this.minDpi = minDpi;
            this.maxDpi = maxDpi;
        }
    }
    /**
     * Kept in JSON array order. getDeviceLevel takes the first range that contains the DPI, so
     * when bands overlap the earlier entry wins.
     */
    private List<DeviceLevelRange> deviceLevels = new LinkedList<>();
    /**
     * Overwritten only by tablet_level inside device_level_config.
     */
    private int tabletLevel = 3;

    // Asset config
    private String assetUrl = null;
    private long assetUpdatedTime = 0;

    // Placement hierarchy
    private String placementHierarchyUrl = null;
    private long placementHierarchyUpdatedTime = 0;

    // Tracking config
    private String trackingEndpoint = null;
    private long flushInterval = 60000;     // 60 seconds
    private long trackingGuardTime = 15000;  // 15 seconds
    private long effectiveViewTime = 3000;   // 3 seconds
    private String geoEndpoint = null;
    private long geoCheckInterval = 3600000; // 1 hour

    // Storage config
    private long preservedSpaceBytes = 300L << 20;  // 300 MB
    /**
     * Shifting by 20 multiplies by 1,048,576. So 50L << 20 is 52,428,800 bytes, and the 300L << 20
     * above is 314,572,800 bytes.
     */
    private long maxUsageBytes = 50L << 20;          // 50 MB
    /**
     * 6 * 3600 * 1000 = 21,600,000. The L suffix makes the whole product a long.
     */
    private long minimumTtl = 6L * 3600 * 1000;      // 6 hours in ms

    // Tag setting
    private String tagSettingUrl = null;
    private long tagSettingUpdatedTime = 0;

    // Ad serving config
    private AdServingConfig adServingConfig = null;
    private AdStore prefetchConfig = null;

    // Third-party tracking config
    private int thirdPartyRetryCount = 1;
    private int thirdPartyTimeout = 3000;

    // DMP config
    private String dmpEndpoint = null;
    private long dmpCheckInterval = 600 * 1000;

    /**
     * Builds a fresh config and fills it section by section, starting from the field defaults. The
     * only null return written here is for an unreadable device level entry. An empty JSON object
     * still yields a config, with defaults for every section this method reads directly.
     */
    public static RemoteConfig parse(JSONObject json) {
        RemoteConfig cfg = new RemoteConfig();

        cfg.updatedTime = json.optLong("updated_time", 0);
        cfg.checkInterval = json.optLong("check_interval", 3600000);

        // Ad serving config (nested)
        JSONObject servingJson = json.optJSONObject("ad_serving_config");
        // servingJson is null when the key is absent or holds a non-object, and that null is
        // passed to fromJson as it is.
        cfg.adServingConfig = AdServingConfig.fromJson(servingJson);

        // Prefetch config (nested)
        JSONObject prefetchJson = json.optJSONObject("prefetch_config");
        cfg.prefetchConfig = AdStore.fromJson(prefetchJson);

        // Asset config (nested)
        JSONObject assetJson = json.optJSONObject("asset_config");
        if (assetJson != null) {
            // The null fallback keeps assetUrl null when url is missing, so callers can test for
            // absence.
            cfg.assetUrl = assetJson.optString("url", null);
            cfg.assetUpdatedTime = assetJson.optLong("updated_time", 0);
        }

        // Placement hierarchy (nested)
        JSONObject placementJson = json.optJSONObject("placement_hierarchy");
        if (placementJson != null) {
            cfg.placementHierarchyUrl = placementJson.optString("url", null);
            cfg.placementHierarchyUpdatedTime = placementJson.optLong("updated_time", 0);
        }

        // Device level config (nested)
        JSONObject devJson = json.optJSONObject("device_level_config");
        if (devJson != null) {
            cfg.tabletLevel = devJson.optInt("tablet_level", 3);
            JSONArray levels = devJson.optJSONArray("levels");
            if (levels != null) {
                // Entries are appended in array order, which is also the order getDeviceLevel
                // searches.
                for (int i = 0; i < levels.length(); ++i) {
                    try {
                        JSONObject obj = levels.optJSONObject(i);
                        // level is required: getInt throws when it is missing or not numeric. A
                        // non-object element makes optJSONObject return null, so the getInt call
                        // throws there too. min_dpi defaults to 0 and max_dpi to 10000.
                        cfg.deviceLevels.add(new DeviceLevelRange(obj.getInt("level"), obj.optInt("min_dpi", 0), obj.optInt("max_dpi", 10000)));
                    } catch (Exception e) {
                        // One bad level entry discards the whole config rather than skipping that
                        // entry, so the caller gets null instead of a partly filled result.
                        return null;
                    }
                }
            }
        }
        // Tracking config (nested)
        JSONObject trackingJson = json.optJSONObject("tracking_config");
        if (trackingJson != null) {
            cfg.trackingEndpoint = trackingJson.optString("endpoint", null);
            cfg.flushInterval = trackingJson.optLong("flush_interval", 60000);
            cfg.trackingGuardTime = trackingJson.optLong("tracking_guard_time", 1500);
            cfg.effectiveViewTime = trackingJson.optLong("effective_view_time", 3000);
            cfg.thirdPartyRetryCount = trackingJson.optInt("third_party_tracking_retry_count", 1);
            cfg.thirdPartyTimeout = trackingJson.optInt("third_party_tracking_timeout", 3000);
        }

        // Geographic config (nested)
        JSONObject geoJson = json.optJSONObject("geographic_config");
        if (geoJson != null) {
            cfg.geoCheckInterval = geoJson.optLong("check_interval", 3600000);
            cfg.geoEndpoint = geoJson.optString("endpoint", null);
        }

        //format
        JSONArray blockedFormats = json.optJSONArray("blocked_formats");
        if (blockedFormats != null) {
            for (int i = 0; i < blockedFormats.length(); ++i) {
                try {
                    // optString(i) gives an empty string for a missing or null element.
                    // Upper-casing lets lowercase names match the enum constant names.
                    String format = blockedFormats.optString(i).toUpperCase();
                    // valueOf throws for any name that is not a CreativeType constant, and the
                    // empty catch skips that entry silently. Duplicate names collapse into one set
                    // member.
                    cfg.blockedFormats.add(CreativeType.parse(CreativeType.valueOf(format).toString()));
                } catch (Exception e) {
                }
            }
        }

        JSONObject debugConfig = json.optJSONObject("debug_config");
        if (debugConfig != null) {
            cfg.debugServer = debugConfig.optString("server", null);
        }

        JSONObject previewConfig = json.optJSONObject("ad_preview_config");
        if (previewConfig != null) {
            cfg.previewEndpoint = previewConfig.optString("endpoint", null);
        }

        JSONObject storageConfig = json.optJSONObject("storage_config");
        if (storageConfig != null) {
            cfg.preservedSpaceBytes = storageConfig.optLong("preserved_space_bytes", 300L << 20);
            cfg.maxUsageBytes = storageConfig.optLong("max_usage", 50L << 20);
            cfg.minimumTtl = storageConfig.optLong("minimum_ttl", 6L * 3600 * 1000);
        }

        JSONObject tagSettingJson = json.optJSONObject("tag_setting");
        if (tagSettingJson != null) {
            // Unlike the url reads above, this optString has no null fallback. A key that holds an
            // object but lacks url therefore gives an empty string, not null.
            cfg.tagSettingUrl = tagSettingJson.optString("url");
            cfg.tagSettingUpdatedTime = tagSettingJson.optLong("updated_time", 0);
        }

        // Only read when the key holds an object; otherwise the field default of 600000 stays.
        JSONObject dmpJson = json.optJSONObject("dmp_config");
        if (dmpJson != null) {
            // Likewise, an object without endpoint yields an empty string here rather than null.
            cfg.dmpEndpoint = dmpJson.optString("endpoint");
            cfg.dmpCheckInterval = dmpJson.optLong("check_interval", 600000);
        }

        return cfg;
    }

    public String getDmpEndpoint() {
        return dmpEndpoint;
    }

    public long getDmpCheckInterval() {
        return dmpCheckInterval;
    }

    /**
     * The name lookup comes first, and the placement name is tried only when the name finds nothing.
     * Returns null without a serving config or when neither lookup matches.
     */
    public AdServingConfig.AdServingEntry resolveFormat(Placement placement, String formatName) {
        if (adServingConfig == null) return null;
        AdServingConfig.AdServingEntry src = adServingConfig.getEntry(formatName);
        if (src == null && placement != null) {
            src = adServingConfig.getEntry(placement.getName());
        }
        return src;
    }

    public boolean isFormatBlocked(CreativeType type) {
        return blockedFormats.contains(type);
    }


    public String getPreviewEndpoint() {
        return previewEndpoint;
    }

    // --- Accessors ---

    public long getUpdatedTime() {
        return updatedTime;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public AdServingConfig getAdServingConfig() {
        return adServingConfig;
    }

    public long getFlushInterval() {
        return flushInterval;
    }

    public String getTrackingEndpoint() {
        return trackingEndpoint;
    }

    public long getTrackingGuardTime() {
        return trackingGuardTime;
    }

    public long getEffectiveViewTime() {
        return effectiveViewTime;
    }

    public int getTabletLevel() {
        return tabletLevel;
    }

    /**
     * Scans the ranges in order, with minDpi inclusive and maxDpi exclusive, and returns level 1
     * when none match. Example: for ranges (1, 0–160) and (2, 160–320), a DPI of 160 fails the
     * first because 160 < 160 is false, and matches the second, giving 2. A DPI of 320 matches
     * nothing and gives 1.
     */
    public int getDeviceLevel(int screenDpi) {
        int level = 1;
        for (DeviceLevelRange range : deviceLevels) {
            if (range.minDpi <= screenDpi && screenDpi < range.maxDpi) {
                level = range.level;
                break;
            }
        }
        return level;
    }

    public AdStore getPrefetchConfig() {
        return prefetchConfig;
    }

    // --- Delegation to the ad serving config, with defaults when it is absent ---

    public boolean isServingEnabled() {
        // Serving counts as disabled whenever no serving config was parsed.
        return adServingConfig != null && adServingConfig.isEnabled();
    }

    public String getServingEndpoint() {
        return adServingConfig == null ? null : adServingConfig.getEndpoint();
    }

    public String getServingToken() {
        return adServingConfig == null ? null : adServingConfig.getServingToken();
    }

    /**
     * When adServingConfig is null, these delegating getters return fixed fallbacks: 600000 here,
     * 2 retries, 1000000 cache entries, 7 days, 15000 for every group, 0 for format limit and
     * delay, 3600000 for refresh and 300000 for retry.
     */
    public long getServingTtl() {
        return adServingConfig == null ? 600000 : adServingConfig.getServingTtl();
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public long getAssetUpdatedTime() {
        return assetUpdatedTime;
    }

    public int getMaxRetries() {
        return adServingConfig == null ? 2 : adServingConfig.getMaxRetries();
    }

    public int getMaxCacheEntries() {
        return adServingConfig == null ? 1000000 : adServingConfig.getMaxCacheEntries();
    }

    public int getMaxAgeDays() {
        return adServingConfig == null ? 7 : adServingConfig.getMaxAgeDays();
    }

    public long getTtlFor(String group) {
        // group is passed to getDuration unchanged; the 15000 fallback applies to every group
        // alike.
        return adServingConfig == null ? 15000 : adServingConfig.getDuration(group);
    }

    /**
     * Unlike resolveFormat, this looks up by format name only, with no fallback to a placement
     * name.
     */
    public AdServingConfig.AdServingEntry getFormatInfo(String formatName) {
        return adServingConfig == null ? null : adServingConfig.getEntry(formatName);
    }

    public long getFormatLimit(String formatName) {
        // A format that is not configured cannot be told apart here from a limit of 0 when the
        // serving config is null.
        return adServingConfig == null ? 0 : adServingConfig.getLimit(formatName);
    }

    public long getFormatDelay(String formatName) {
        return adServingConfig == null ? 0 : adServingConfig.getDelay(formatName);
    }

    public long getRefreshInterval() {
        return adServingConfig == null ? 3600000 : adServingConfig.getRefreshInterval();
    }

    public long getRetryInterval() {
        return adServingConfig == null ? 300000 : adServingConfig.getRetryInterval();
    }

    public long getPlacementUpdatedTime() {
        return placementHierarchyUpdatedTime;
    }

    public String getPlacementHierarchyUrl() {
        return placementHierarchyUrl;
    }

    public long getPreservedSpaceBytes() {
        return preservedSpaceBytes;
    }

    public long getMaxUsageBytes() {
        return maxUsageBytes;
    }

    public long getMinimumTtl() {
        return minimumTtl;
    }

    public long getGeoCheckInterval() {
        return geoCheckInterval;
    }

    public String getGeoEndpoint() {
        return geoEndpoint;
    }

    public String getDebugServer() {
        return debugServer;
    }

    public String getTagSettingUrl() {
        return tagSettingUrl;
    }

    public long getTagSettingUpdatedTime() {
        return tagSettingUpdatedTime;
    }

    public int getThirdPartyRetryCount() {
        return thirdPartyRetryCount;
    }

    public int getThirdPartyTimeout() {
        return thirdPartyTimeout;
    }

}
