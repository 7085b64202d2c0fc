package com.elderix.sdk.model;

/**
 * One placement name of a group. The group's ad type and content type are given by AdGroup and
 * not kept here.
 */
public class Placement {
    private String name = null;

    public Placement(AdType type, ContentType groupType, String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
