/*
 * Pairs an event name with the URL to call when that event happens.
 */
package com.elderix.sdk.vast;

public class Tracker {
    public String event;
    public String url;

    public Tracker(String event, String url) {
        this.event = event;
        this.url = url;
    }
}
