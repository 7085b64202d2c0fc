package com.elderix.sdk.handler;

import android.os.Bundle;
import android.os.Message;

import com.elderix.sdk.ad.EventBus.EventType;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.event.EventJson;
import com.elderix.sdk.event.EventKey;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.TriggerContext;
import com.elderix.sdk.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Ad events, and the requests made per placement group; a requested group is served with priority.
 */
public class AdHandler implements Scheduler.MessageCallback {
    private Scheduler host = null;
    private Object lock = new Object();
    private Map<String, Integer> adCounts = new ConcurrentHashMap<String, Integer>();
    private ConcurrentHashMap<String, Boolean> cacheMap = new ConcurrentHashMap<String, Boolean>();

    public AdHandler(Scheduler host) {
        this.host = host;
    }

    @Override
    public void onMessage(Message msg) {
        try {
            EventType type = EventType.values()[msg.what];
            String group = msg.getData().getString("group");
            if ((type == EventType.AD_REQUEST || type == EventType.FLYING_AD_REQUEST) && group != null) {
                Integer count = adCounts.get(group);
                adCounts.put(group, count == null ? 1 : count + 1);
                host.getConfig().getRequestStats().increment(group, (int) (host.getConfig().getCurrentTime() / 3600000), 1);
            } else if (type == EventType.AD_EVENT) {
                onAdEvent(msg.getData());
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * An impression or a click counts against the campaign's caps; the event goes to the event
     * tracker; then the trigger response runs (opens the URL, or sends its pixels).
     */
    private void onAdEvent(Bundle data) {
        String campaignId = data.getString("campaign_id");
        com.elderix.sdk.event.EventType event = com.elderix.sdk.event.EventType.fromString(data.getString("event_type"));
        if (event == com.elderix.sdk.event.EventType.IMPRESSION) {
            host.getAdRepository().recordImpression(campaignId);
        } else if (event == com.elderix.sdk.event.EventType.CLICK) {
            host.getAdRepository().recordClick(campaignId);
        }

        // A VIDEO_VIEW is tracked with its duration where the playback ends.
        if (event != com.elderix.sdk.event.EventType.VIDEO_VIEW) {
            JSONObject props = new JSONObject();
            EventJson.put(props, EventKey.ITEM_ID, campaignId);
            host.getEventTracker().trackAdEvent(event, props);
        }

        TriggerResponse response = data.getParcelable("response");
        if (response != null) {
            response.execute(new TriggerContext(host));
        }
    }

    /**
     * 1 for a group that has been requested, else 0.
     */
    public int getAdPriority(String group) {
        return adCounts.containsKey(group) ? 1 : 0;
    }

    public Map<String, Integer> getAdCounts() {
        return adCounts;
    }

    /**
     * The lock trigger responses take.
     */
    public Object getLock() {
        return lock;
    }

    public ConcurrentHashMap<String, Boolean> getCacheMap() {
        return cacheMap;
    }
}
