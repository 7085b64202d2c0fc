/*
 * Holds parsed ad groups with an update time, plus an index from placement name to the group that
 * owns it. fromJson requires updated_time and a groups array. It skips groups that
 * AdGroup.fromJson rejects and adds the rest through addGroup, which keeps both structures in
 * step.
 */
package com.elderix.sdk.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCollection {
    private List<AdGroup> groups = null;
    private Map<String, AdGroup> groupsByPlacement = null;

    private long updatedTime;

    public static GroupCollection fromJson(JSONObject json) {
        GroupCollection collection = null;

        try {
            collection = new GroupCollection();
            collection.updatedTime = json.getLong("updated_time");

            JSONArray groupArray = json.getJSONArray("groups");
            int size = groupArray.length();
            for (int i = 0; i < size; i++) {
                AdGroup group = AdGroup.fromJson(groupArray.getJSONObject(i));
                if (group != null) {
                    collection.addGroup(group);
                }
            }
        } catch (Exception exception) {
            collection = null;
        }

        return collection;
    }

    public GroupCollection() {
        this.groups = new ArrayList<AdGroup>();
        this.groupsByPlacement = new HashMap<String, AdGroup>();
        this.updatedTime = 0;
    }

    public long getUpdatedTime() {
        return this.updatedTime;
    }

    public List<AdGroup> getGroups() {
        return this.groups;
    }

    /**
     * Only placements already in the group are indexed, so ones added to it later are not found by
     * getGroupByPlacement. A placement name shared by two groups maps to the group added last.
     */
    public void addGroup(AdGroup group) {
        this.groups.add(group);

        List<Placement> placements = group.getPlacements();
        for (Placement placement : placements) {
            this.groupsByPlacement.put(placement.getName(), group);
        }
    }

    /**
     * Scans the list and returns the first group whose name matches. Returns null when none
     * matches or groupName is null.
     */
    public AdGroup findGroup(String groupName) {
        if (this.groups != null && groupName != null) {
            for (AdGroup adGroup : this.groups) {
                if (adGroup.getName().equals(groupName)) {
                    return adGroup;
                }
            }
        }
        return null;
    }

    public AdGroup getGroupByPlacement(String placement) {
        if (this.groupsByPlacement != null) {
            return this.groupsByPlacement.get(placement);
        } else {
            return null;
        }
    }
}
