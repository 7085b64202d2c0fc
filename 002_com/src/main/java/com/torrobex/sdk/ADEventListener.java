package com.torrobex.sdk;

import com.elderix.sdk.callback.EventListener;

/**
 * The app's listener given to AdFacade.setEventListener: it receives the server's JSON answer to
 * each uploaded batch of SDK events.
 */
public interface ADEventListener extends EventListener {
}
