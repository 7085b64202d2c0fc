/*
 * Builds an ad group from a JSON object: a name, an ad type, a content type, a blocking flag and a
 * list of placements that each carry the group's two types. fromJson parses the type strings and
 * falls back to a content type derived from the ad type when group_type gives UNKNOWN. It then
 * wraps every placement name in a Placement and adds it through addPlacement.
 */
package com.elderix.sdk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdGroup {
    private String name = null;
    private AdType type = null;
    private ContentType groupType = null;

    private List<Placement> placements = null;

    private boolean blocking = false;

    public static AdGroup fromJson(JSONObject json) {
        AdGroup group = null;

        try {
            String name = json.getString("name");
            String strType = json.getString("type");
            String strGroupType = json.has("group_type") ? json
                    .getString("group_type") : null;

            AdType adType = AdType.parse(strType);
            // optBoolean yields false when "blocking" is absent.
            boolean blocking = json.optBoolean("blocking");
            ContentType groupType = ContentType.parse(strGroupType);

            // Only an UNKNOWN content type is replaced. CARD maps to UNKNOWN, and VIEW and
            // MULTIOFFER have no case, so they keep UNKNOWN. E.g. type "stream" without group_type
            // gives ContentType.STREAM.
            if (groupType == ContentType.UNKNOWN && adType != null) {
                switch (adType) {
                case STREAM:
                    groupType = ContentType.STREAM;
                    break;
                case CARD:
                    groupType = ContentType.UNKNOWN;
                    break;
                case SPLASH:
                    groupType = ContentType.SPLASH;
                    break;
                case CONTENT:
                    groupType = ContentType.CONTENT;
                    break;
                case BANNER:
                    groupType = ContentType.BANNER;
                    break;
                case UNKNOWN:
                    groupType = ContentType.UNKNOWN;
                    break;
                }
            }

            group = new AdGroup(adType, groupType, name, blocking);

            // "placements" is required. If it is missing or an entry is not a string, the catch
            // below discards the partly built group and returns null.
            JSONArray placementNames = json.getJSONArray("placements");
            int size = placementNames.length();
            for (int i = 0; i < size; i++) {
                Placement placement = new Placement(adType, groupType,
                        placementNames.getString(i));
                group.addPlacement(placement);
            }
        } catch (Exception exception) {
            group = null;
        }

        return group;
    }

    public AdGroup(AdType type, ContentType groupType, String groupName,
            boolean blocking) {
        this.placements = new ArrayList<Placement>();
        this.type = type;
        this.groupType = groupType;
        this.name = groupName;
        this.blocking = blocking;
    }

    public String getName() {
        return this.name;
    }

    public AdType getType() {
        return this.type;
    }

    public ContentType getGroupType() {
        return this.groupType;
    }

    /**
     * Returns the live list, so changes made through it reach this group.
     */
    public List<Placement> getPlacements() {
        return this.placements;
    }

    public void addPlacement(Placement placement) {
        this.placements.add(placement);
    }
}
