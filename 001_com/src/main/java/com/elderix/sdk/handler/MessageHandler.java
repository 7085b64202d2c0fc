/*
 * Dispatches scheduler messages by the bundle's "type" ordinal; event-tracking messages have their
 * JSON properties parsed and passed to the scheduler's event tracker under the given event type.
 */
package com.elderix.sdk.handler;

import android.os.Bundle;
import android.os.Message;

import com.elderix.sdk.ad.EventBus;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

public class MessageHandler implements Scheduler.MessageCallback {

    // 成员变量
    private Scheduler host = null;

    // 构造方法
    public MessageHandler(Scheduler host){
        this.host = host;
    }

    @Override
    public void onMessage(Message msg) {
        try {
            Bundle b = msg.getData();
            // A value outside the range of values() throws, and the catch below logs it.
            EventBus.EventType type = EventBus.EventType.values()[b.getInt("type")];
            switch (type){
                case EVENT_TRACKING:
                    trackEvent(b);
                    break;
                // All other event types are ignored here.
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        } catch (Error e ) {
            Logger.logThrowable(e);
        }
    }

    private void trackEvent(final Bundle b){
        try {
            // 解析
            String type = b.getString("event_type");
            String props = b.getString("event_props");

            // 上报
            JSONObject obj = new JSONObject(props);
            host.getEventTracker().trackCustom(type, obj);
        } catch (Exception e){

        }
    }

}
