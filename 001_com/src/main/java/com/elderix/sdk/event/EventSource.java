package com.elderix.sdk.event;

/**
 * The category of an event, written under the CAT key by its name.
 */
public enum EventSource {
    APP, AD, NETWORK, ADREQ, CUSTOM
}
