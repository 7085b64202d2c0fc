/*
 * Builds analytics events as JSON, stores them in a file-backed queue and uploads that queue on a
 * timer. Each track method fills an EventBuilder from newEvent or newCustomEvent and passes it
 * through submit to write. Before start creates the queue, write holds events in memory; after
 * that, it appends them to the queue. Ad-request entries are grouped per batch in memory and
 * become one AD_REQUEST event when the timer fires. scheduleFlush posts flushTask to the handler
 * once per interval, and flushTask writes the batches and hands uploadTask to a single background
 * thread that clears the scheduled flag and uploads unless paused.
 */
package com.elderix.sdk.event;

import android.os.Handler;
import android.util.SparseIntArray;

import com.elderix.sdk.callback.EventListener;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.debug.RawMessageListener;
import com.elderix.sdk.handler.SdkSettings;
import com.elderix.sdk.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

    private int eventVersion = 10;
    private String deviceId = null;
    private String crystalId = null;
    private String appVersion = null;
    private int sdkVersion = 0;

    /**
     * True while a flushTask post is outstanding; scheduleFlush checks it so at most one task is
     * pending, and uploadTask clears it.
     */
    private boolean flushScheduled = false;
    private boolean started = false;
    /**
     * Delay in milliseconds between a write and the upload it triggers; start replaces the
     * 60-second default, and a negative value turns off scheduled flushing.
     */
    private long flushIntervalMs = 60 * 1000;
    /**
     * Video-view events whose DURATION prop is below this value are dropped; start replaces the
     * 3000 default.
     */
    private long minVideoViewMs = 3000;

    private FileQueue queue = null;
    private ExecutorService uploadExecutor = null;
    /**
     * Events written before start, in arrival order; flushPending moves them into the queue.
     */
    private List<String> pendingEvents = null;
    private List<String> userTags = null;
    private Handler handler = null;
    private SdkSettings settings = null;
    private boolean disabled = false;
    private EventListener listener = null;
    private RawMessageListener rawListener = null;
    /**
     * Set by pause; while true, uploadTask skips the upload, but events still collect in the
     * queue.
     */
    private boolean paused = false;

    /**
     * Ad-request entries keyed by batch id, filled by recordBatchEntry and emptied by
     * flushBatches.
     */
    private Map<String, Batch> batches = null;

    /**
     * Device id, app key, app version, version code and user tags are read once here and reused
     * for every event, unlike the per-event values newEvent reads. Nothing reaches a queue until
     * start is called.
     */
    public EventTracker(
            Handler handler,
            SdkSettings settings,
            boolean disabled) {
        this.handler = handler;
        this.settings = settings;
        this.deviceId = settings.getDeviceId();
        this.crystalId = settings.getAppKey();
        this.appVersion = settings.getAppVersion();
        this.sdkVersion = settings.getVersionCode();
        this.userTags = settings.getUserTags();
        this.disabled = disabled;

        pendingEvents = new LinkedList<String>();
        batches = new HashMap<String, Batch>();
    }

    public synchronized void start(
            SdkConfig config,
            File endpointDir) {
        // Only the first call with a non-null config takes effect; later calls return because the
        // queue already exists.
        if(queue != null || config == null) return;

        flushIntervalMs = config.getFlushInterval();
        minVideoViewMs = config.getEffectiveViewTime();

        // The queue gets the listener set so far; setListener forwards later changes to it.
        queue = new FileQueue(
                endpointDir,
                config.getTrackingEndpoint(),
                listener);

        uploadExecutor = Executors.newSingleThreadExecutor();

        // started must be true before flushPending runs, or its scheduleFlush call would post
        // nothing.
        started = true;

        flushPending();
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
        if(queue != null) {
            queue.setListener(listener);
        }
    }

    /**
     * Gets each event line as it is written (the debug client).
     */
    public void setRawMessageListener(RawMessageListener rawListener) {
        this.rawListener = rawListener;
    }

    private void submit(EventBuilder builder) {
        // A null result from toJson drops the event silently.
        JSONObject event = builder.toJson();
        if(event == null) return;
        write(event.toString());
    }

    /**
     * Synchronized with start and flushPending so an event cannot be added to pendingEvents after
     * they have been moved into the queue. While not disabled, the raw listener sees every
     * non-null event, even before start.
     */
    private synchronized void write(String data) {
        if(data == null) return;
        if(disabled) return;
        if(rawListener != null) rawListener.onRawMessage(data);

        // Before start there is no queue, so events wait in memory; after it, each append also
        // arms the flush timer.
        if(queue == null) {
            pendingEvents.add(data);
        }
        else {
            try {
                queue.append(data);
                scheduleFlush();
            }
            catch (Exception e) {
                // An append failure is logged and that event is lost.
                Logger.logThrowable(e);
            }
        }
    }

    /**
     * Called from start once the queue exists. A failed append is logged and the loop goes on; the
     * list is cleared afterwards either way, so failed events are not retried.
     */
    private synchronized void flushPending() {
        if(pendingEvents.size() == 0) return;

        for(String event : pendingEvents) {
            try {
                queue.append(event);
            }
            catch (Exception e) {
                Logger.logThrowable(e);
            }
        }

        scheduleFlush();

        pendingEvents.clear();
    }

    /**
     * Network type, time and geo id are read from settings for every event, so later
     * changes show up in new events.
     */
    private EventBuilder newEvent(EventType type, EventSource srcType) {
        return new EventBuilder(
                deviceId,
                eventVersion,
                EventType.getName(type),
                this.settings.getNetworkType(),
                this.settings.getCurrentTime(),
                srcType,
                crystalId,
                this.settings.getGeoId(),
                userTags,
                appVersion,
                sdkVersion,
                ServerEndpoints.developMode);
    }

    /**
     * Same fields as newEvent, but the event type string is used as given instead of being looked
     * up from EventType.
     */
    private EventBuilder newCustomEvent(String type, EventSource srcType) {
        return new EventBuilder(
                deviceId,
                eventVersion,
                type,
                this.settings.getNetworkType(),
                this.settings.getCurrentTime(),
                srcType,
                crystalId,
                this.settings.getGeoId(),
                userTags,
                appVersion,
                sdkVersion,
                ServerEndpoints.developMode);
    }

    /**
     * Sent as a BACKGROUND_FETCH app event that always carries all three values.
     */
    public void trackBatteryStatus(String status, int batteryLevel, int remainingSpace) {
        try {
            EventBuilder event = newEvent(EventType.BACKGROUND_FETCH, EventSource.APP);
            event.putString(EventKey.BATTERY_STATUS, status);
            event.putInt(EventKey.BATTERY_LEVEL, batteryLevel);
            event.putInt(EventKey.REMAINING_SPACE, remainingSpace);

            submit(event);
        }
        catch (JSONException e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * The appVersion and sdkVersion parameters go into the props and are separate from the
     * tracker-wide values newEvent adds.
     */
    public void trackRegister(
            int osType,
            String osVersion,
            String deviceModel,
            String manufacturer,
            String appVersion,
            int sdkVersion,
            int deviceLevel,
            String carrier) {
        try {
            EventBuilder event = newEvent(EventType.REGISTER, EventSource.APP)
                    .putInt(EventKey.OS_TYPE, osType)
                    .putString(EventKey.OS_VERSION, osVersion)
                    .putString(EventKey.DEVICE_MODEL, deviceModel)
                    .putString(EventKey.MANUFACTURER, manufacturer)
                    .putString(EventKey.APP_VERSION, appVersion)
                    .putInt(EventKey.SDK_VERSION, sdkVersion)
                    .putString(EventKey.CARRIER, carrier);

            // The advertising id is added only when settings has one. A deviceLevel of -1 means no
            // value and leaves DEVICE_LEVEL out.
            String idfa = this.settings.getAdvertisingId();
            if(idfa != null) event.putString(EventKey.IDFA, idfa);
            if(deviceLevel != -1) event.putInt(EventKey.DEVICE_LEVEL, deviceLevel);

            submit(event);
        }
        catch(JSONException e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Same fields and the same optional IDFA and DEVICE_LEVEL rules as trackRegister, sent as an
     * UPGRADE event.
     */
    public void trackUpgrade(
            int osType,
            String osVersion,
            String deviceModel,
            String manufacturer,
            String appVersion,
            int sdkVersion,
            int deviceLevel,
            String carrier) {
        try {
            EventBuilder event = newEvent(EventType.UPGRADE, EventSource.APP)
                    .putInt(EventKey.OS_TYPE, osType)
                    .putString(EventKey.OS_VERSION, osVersion)
                    .putString(EventKey.DEVICE_MODEL, deviceModel)
                    .putString(EventKey.MANUFACTURER, manufacturer)
                    .putString(EventKey.APP_VERSION, appVersion)
                    .putInt(EventKey.SDK_VERSION, sdkVersion)
                    .putString(EventKey.CARRIER, carrier);

            String idfa = this.settings.getAdvertisingId();
            if(idfa != null) event.putString(EventKey.IDFA, idfa);
            if(deviceLevel != -1) event.putInt(EventKey.DEVICE_LEVEL, deviceLevel);

            submit(event);
        }
        catch(JSONException e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * A non-null location must hold latitude at index 0 and longitude at index 1. NO_RETARGETING
     * always carries the do-not-track flag from settings.
     */
    public void trackOpen(double[] location, int deviceLevel) {
        try {
            EventBuilder event = newEvent(EventType.OPEN, EventSource.APP);

            if(deviceLevel != -1) event.putInt(EventKey.DEVICE_LEVEL, deviceLevel);

            event.putBoolean(EventKey.NO_RETARGETING, this.settings.isDnt());

            if(location != null) {
                event.putDouble(EventKey.LATITUDE, location[0]);
                event.putDouble(EventKey.LONGITUDE, location[1]);
            }

            submit(event);
        }
        catch (JSONException e) {
            Logger.logThrowable(e);
        }
    }

    public void trackClose(int duration) {
        try {
            submit(newEvent(EventType.CLOSE, EventSource.APP)
                    .putInt(EventKey.DURATION, duration));
        }
        catch (JSONException e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * The setProps wrappers catch Exception rather than JSONException, so any exception from
     * building or submitting the event is logged instead of reaching the caller.
     */
    public void trackNetworkEvent(EventType type, JSONObject props) {
        try {
            submit(newEvent(type, EventSource.NETWORK).setProps(props));
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    public void trackAdEvent(EventType type, JSONObject props) {
        try {
            submit(newEvent(type, EventSource.AD).setProps(props));
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * trackFetchNetwork and trackFetchAd differ only in source: NETWORK versus AD.
     */
    public void trackFetchNetwork(JSONObject props) {
        try {
            submit(newEvent(EventType.FETCH, EventSource.NETWORK).setProps(props));
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    public void trackFetchAd(JSONObject props) {
        try {
            submit(newEvent(EventType.FETCH, EventSource.AD).setProps(props));
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Unlike trackRemoveNetwork, this builds its props from the arguments as ITEM_ID, IMPRESSIONS
     * and TOTAL_FILE_SIZE.
     */
    public void trackRemove(int unitId, int impressions, long totalFileSize) {
        try {
            submit(newEvent(EventType.REMOVE, EventSource.AD)
                    .putInt(EventKey.ITEM_ID, unitId)
                    .putInt(EventKey.IMPRESSIONS, impressions)
                    .putLong(EventKey.TOTAL_FILE_SIZE, totalFileSize));
        }
        catch (JSONException e) {
            Logger.logThrowable(e);
        }
    }

    public void trackRemoveNetwork(JSONObject props) {
        try {
            submit(newEvent(EventType.REMOVE, EventSource.NETWORK).setProps(props));
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    public void trackVideoViewNetwork(JSONObject props) {
        // optInt yields 0 when DURATION is absent or not numeric, so such props are dropped
        // whenever minVideoViewMs is positive. With the default 3000, a duration of 2999 is
        // dropped and 3000 is sent.
        if(props.optInt(EventKey.getName(EventKey.DURATION)) < minVideoViewMs) return;

        try {
            submit(newEvent(EventType.VIDEO_VIEW, EventSource.NETWORK).setProps(props));
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    public void trackVideoViewAd(JSONObject props) {
        // Same minimum-duration filter as trackVideoViewNetwork, with AD as the source.
        if(props.optInt(EventKey.getName(EventKey.DURATION)) < minVideoViewMs) return;

        try {
            submit(newEvent(EventType.VIDEO_VIEW, EventSource.AD).setProps(props));
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    public void trackCustom(String type, JSONObject props) {
        try {
            // The caller's type string becomes the event name unchanged, with CUSTOM as the
            // source.
            submit(newCustomEvent(type, EventSource.CUSTOM).setProps(props));
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    public void trackAdRequest(JSONObject props) {
        try {
            submit(newEvent(EventType.AD_REQUEST, EventSource.NETWORK).setProps(props));
        }
        catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Entries stay in memory until the next flushTask folds them into one event. For example,
     * calls for batch "b" with type 2, ids "x" and "y", and priority 1 give requests
     * {"b":{"2":["x","y"]}} and results {"b":{"1":2}}.
     */
    public void recordBatchEntry(String batch, String id, int type, int priority) {
        Batch entries = batches.get(batch);
        if(entries == null) {
            batches.put(batch, new Batch());
            entries = batches.get(batch);
        }

        entries.add(type, id, priority);

        // Before start, this does nothing, so entries wait for the first flush scheduled after
        // start.
        scheduleFlush();
    }

    public void resume() {
        // Clearing paused before scheduling lets the next uploadTask upload.
        paused = false;
        scheduleFlush();
    }

    public void pause() {
        // Only the upload is held back: a flush already posted still runs and writes batched
        // entries to the queue.
        paused = true;
    }

    /**
     * Each guard makes this a no-op: not started, a post already pending, no handler or task, or a
     * negative interval. Otherwise one flushTask is posted to run after flushIntervalMs.
     */
    private void scheduleFlush() {
        if(!started) return;
        if(flushScheduled) return;
        if(handler == null || flushTask == null) return;
        if(flushIntervalMs < 0) return;

        flushScheduled = true;
        handler.postDelayed(flushTask, flushIntervalMs);
    }

    /**
     * Each batch becomes one entry in REQUESTS (type to ids) and one in RESULTS (priority to
     * count), all inside a single AD_REQUEST event with source ADREQ.
     */
    private void flushBatches() {
        int numBatches = this.batches.size();

        if(numBatches == 0) return;

        try {
            JSONObject allRequests = new JSONObject();
            JSONObject allResults = new JSONObject();

            for(String batchId : this.batches.keySet()) {
                Batch batch = this.batches.get(batchId);
                allRequests.put(batchId, batch.toEventsJson());
                allResults.put(batchId, batch.toCountsJson());
            }

            // The map is cleared before submit, so each entry is sent at most once.
            this.batches.clear();

            submit(newEvent(EventType.AD_REQUEST, EventSource.ADREQ)
                    .putJson(EventKey.REQUESTS, allRequests)
                    .putJson(EventKey.RESULTS, allResults));
        }
        catch(Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Runs on the handler's thread. Batches go into the queue first so the upload that follows
     * includes them, and the upload itself runs on uploadExecutor.
     */
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            try {
                flushBatches();
                uploadExecutor.execute(uploadTask);
            }
            catch(Exception e) {
                Logger.logThrowable(e);
            }
        }
    };

    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            boolean success = false;
            try {
                // Cleared before uploading, so events written during the upload can post the next
                // flush.
                flushScheduled = false;
                // When paused, success stays false, so mode 1 does not reschedule.
                if(!paused) success = queue.upload();
            }
            catch (Exception e) {
                Logger.logThrowable(e);
            }

            try {
                // In settings mode 1 a successful upload schedules the next flush at once;
                // otherwise the next one waits for a later write, batch entry or resume.
                if(EventTracker.this.settings.getMode() == 1 && success) scheduleFlush();
            }
            catch (Exception e) {
                Logger.logThrowable(e);
            }
        }
    };

    /**
     * Per-batch store of ids grouped by event type, plus a count of entries per priority.
     */
    private class Batch {

        private Map<Integer, JSONArray> eventsByType = null;
        private SparseIntArray countsByPriority = null;

        public Batch() {
            // The TreeMap makes toEventsJson visit types in ascending order.
            this.eventsByType = new TreeMap<Integer, JSONArray>();
            this.countsByPriority = new SparseIntArray();
        }

        public void add(int type, String id, int priority) {
            JSONArray batchedIds = this.eventsByType.get(type);
            if(batchedIds == null) {
                batchedIds = new JSONArray();
                this.eventsByType.put(type, batchedIds);
            }

            batchedIds.put(id);

            // SparseIntArray.get returns 0 for an absent key, so the first entry of a priority
            // stores 1.
            countsByPriority.put(priority, countsByPriority.get(priority) + 1);
        }

        /**
         * Maps each type, as a decimal string, to its id array; returns null when there are no
         * entries or building the JSON fails.
         */
        public JSONObject toEventsJson() {
            if(this.eventsByType.size() > 0) {
                try {
                    JSONObject json = new JSONObject();
                    for(Integer type : this.eventsByType.keySet()) {
                        json.put(String.valueOf(type), this.eventsByType.get(type));
                    }
                    return json;
                }
                catch (Exception e) {
                }
            }

            return null;
        }

        /**
         * Maps each priority, as a decimal string, to its count in ascending key order; returns
         * null when empty or when building fails.
         */
        public JSONObject toCountsJson() {
            if(this.countsByPriority.size() > 0) {
                try {
                    JSONObject json = new JSONObject();
                    for(int i = 0 ; i < this.countsByPriority.size() ; ++i) {
                        json.put(String.valueOf(this.countsByPriority.keyAt(i)), this.countsByPriority.valueAt(i));
                    }
                    return json;
                }
                catch (Exception e) {
                }
            }
            return null;
        }
    }
}
