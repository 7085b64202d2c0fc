/*
 * Dispatches an ad's trigger responses through EventBus while dropping repeats that come too
 * quickly. fireTrigger keeps one TriggerThrottle per key, created with the ad looked up by id on
 * first use. Each throttle remembers a last-fired time per zone and event type, and drops a call
 * made within throttleMs of it. A dispatched response marked repeatable records no time.
 */
package com.elderix.sdk.adcache;

import android.os.Bundle;

import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.event.EventBundles;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.actions.TriggerResponse;

import java.util.HashMap;
import java.util.Map;

public class TriggerThrottler {
    // Data Members

    private AdContext sdk = null;
    private EventBus eventDispatcher = null;
    private Map<String, TriggerThrottle> throttles = null;
    /**
     * Minimum gap in milliseconds between two recorded firings of one zone and event type. It
     * defaults to 15000 and can be changed with setThrottleMs.
     */
    private long throttleMs = 15000L;

    // Inner Class

    class TriggerThrottle {
        private Ad ad;
        /**
         * Last recorded firing time, keyed by zone and then by event type.
         */
        private Map<String, Map<EventType, Long>> lastFired;

        public TriggerThrottle(final Ad ad) {
            this.ad = ad;
            this.lastFired = new HashMap<>();
        }

        public void fire(int p_LayoutScene, String p_InvokedBy,
                         final String p_Tzone, final String p_Requester,
                         final EventType p_EvType, final String p_SzCode,
                         final String p_Data0, final String p_Data1, final String p_Data2, final String p_Data3) {
            if (null == lastFired.get(p_Tzone)) {
                lastFired.put(p_Tzone, new HashMap<EventType, Long>());
            }

            Map<EventType, Long> slotmap = lastFired.get(p_Tzone);
            long now = System.currentTimeMillis();

            // skip events repeated within the throttle time
            if (slotmap.containsKey(p_EvType)) {
                // For example, with throttleMs 15000 and a last firing at 10000, a call at 20000
                // gives 10000 < 15000 and is dropped. A call at 25000 passes.
                long last = slotmap.get(p_EvType);
                boolean throttled = (now - last) < throttleMs;
                if (throttled) {
                    return;
                }
            }

            boolean isHandled = false;

            if (null != ad) {
                TriggerResponse rsp = ad.getActions().getResponse(p_Tzone, p_EvType);
                if (null != rsp) {
                    Bundle data = EventBundles.create(p_Requester, ad, p_EvType, p_LayoutScene, p_InvokedBy, rsp);
                    eventDispatcher.dispatch(data);
                    isHandled = rsp.isRepeatable();
                }
            }

            // A time is also recorded when there is no ad or no response, so unhandled events are
            // throttled as well.
            if (!isHandled) {
                slotmap.put(p_EvType, now);
            }
        }
    }

    // Operations

    public TriggerThrottler(AdContext p_Sdk, EventBus p_Dispatcher) {
        sdk = p_Sdk;
        eventDispatcher = p_Dispatcher;
        throttles = new HashMap<>();
    }

    public void setThrottleMs(long p_Time) {
        throttleMs = p_Time;
    }

    public void fireTrigger(int p_AdId, int p_LayoutScene, String p_InvokedBy, final String p_Key,
                            final String p_Tzone, final String p_Requester,
                            final EventType p_EvType, final String p_SzCode, final String p_Data0,
                            final String p_Data1, final String p_Data2, final String p_Data3) {
        // The throttle is bound to the ad found on the first call for p_Key, and p_AdId is ignored
        // on later calls with that key.
        if (null == throttles.get(p_Key)) {
            throttles.put(p_Key, new TriggerThrottle(sdk.getAdById(p_AdId)));
        }

        throttles.get(p_Key).fire(p_LayoutScene, p_InvokedBy, p_Tzone, p_Requester, p_EvType, p_SzCode,
                p_Data0, p_Data1, p_Data2, p_Data3);
    }
}
