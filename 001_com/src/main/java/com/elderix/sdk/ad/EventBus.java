/*
 * Delivers Bundle messages to registered listeners according to the event types each listener
 * asked for. A listener's types are read once at registration and stored as a set of enum
 * ordinals. dispatch matches them against the integer under "type" in the message, visiting
 * listeners in registration order.
 */
package com.elderix.sdk.ad;

import android.os.Bundle;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class EventBus {
    public static enum EventType {
        UNKNOWN,
        SDK_INIT,
        SDK_FINI,
        SESSION_START,
        SESSION_END,
        DATA_SERVING_CFG_CHANGED,
        DATA_PROPERTY_CHANGED,
        DATA_PH_CFG_CHANGED,
        DATA_ADLIST_CHANGED,
        DATA_ASSET_READY,
        DATA_GEO_CHANGED,
        TASK_BACKGROUND_FETCH,
        TASK_ADPREVIEW,
        TASK_DOWNLOAD_PREVIEW_OK,
        TASK_SNAPSHOT,
        ACTIVE_PLACEMENT,
        DOWNLOAD_STRATEGY_CHANGED,
        AD_EVENT,
        AD_REQUEST,
        FLYING_AD_REQUEST,
        AD_REMOVE,
        VIDEO_VIEW,
        NETWORK_CHANGED,
        EVENT_TRACKING,
        AUDIENCE_TARGETING_UPDATE,
        LIMIT_AD_TRACKING_CHANGED
    }

    class ListenerEntry {
        public EventListener listener = null;
        public SparseBooleanArray types = null;
        
        public ListenerEntry(EventListener l) {
            this.listener = l;
            
            this.types = new SparseBooleanArray();
            
            List<EventType> ts = this.listener.getEventTypes();
            if(ts != null) {
                for(EventType t: ts) {
                    // Keys are ordinals, so senders put ordinal values in the message:
                    // SESSION_START, for example, is 3.
                    this.types.put(t.ordinal(), true);
                }
            }
        }
    }

    private List<ListenerEntry> listeners = null;

    public EventBus() {
        this.listeners = new ArrayList<ListenerEntry>();
    }

    public void addListener(EventListener listener) {
        if (listener == null) {
            return;
        }

        // A listener whose getEventTypes throws is left unregistered without notice, and the same
        // instance added twice is kept once.
        try {
            for (ListenerEntry l : this.listeners) {
                if (l.listener == listener) {
                    return;
                }
            }

            this.listeners.add(new ListenerEntry(listener));
        } catch (Exception e) {}
    }

    public void dispatch(Bundle msg) {
        if (msg == null) {
            return;
        }

        try {
            // A message without "type" reads as 0, which reaches only listeners subscribed to
            // UNKNOWN.
            int t = msg.getInt("type");
            for (ListenerEntry l : this.listeners) {
                if (!l.types.get(t)) {
                    continue;
                }
                if (l.listener != null) {
                    // Each listener's Error or Exception is swallowed so the remaining listeners
                    // still receive the message.
                    try {
                        l.listener.onEvent(msg);
                    } catch (Error e) {} catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    public interface EventListener {
        List<EventType> getEventTypes();

        void onEvent(Bundle msg);
    }
}
