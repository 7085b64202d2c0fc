package com.elderix.sdk.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.elderix.sdk.ad.EventBus.EventType;
import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.util.Logger;

/**
 * Follows the device's connectivity. Each change is announced as NETWORK_CHANGED with its
 * "network_type" (a NetworkTypes value); on it the context and the download strategy take the new
 * type, and a changed download strategy starts a serving pass.
 */
public class NetworkHandler implements Scheduler.MessageCallback {
    private Scheduler host = null;

    public NetworkHandler(final Scheduler host) {
        this.host = host;
        try {
            host.getContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", EventType.NETWORK_CHANGED.ordinal());
                    bundle.putInt("network_type", getNetworkType(context));
                    host.getEventBus().dispatch(bundle);
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, host.getHandler());
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    @Override
    public void onMessage(Message msg) {
        try {
            EventType type = EventType.values()[msg.what];
            if (type == EventType.NETWORK_CHANGED) {
                int networkType = msg.getData().getInt("network_type");
                host.getConfig().setNetworkType(networkType);
                host.setNetworkType(networkType);
                // Tracking pixels wait on disk for a known network; send those left over.
                host.startTriggerResponse();
                host.getDownloadStrategy().onNetworkStateChanged(networkType);
            } else if (type == EventType.DOWNLOAD_STRATEGY_CHANGED) {
                host.getDataHandler().serveGrouped();
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * 1 (NONE) when not connected, 2 (WIFI) on wifi or ethernet, 3 (2G), 4 (3G) or 5 (4G) on a
     * mobile network; 0 (UNKNOWN) when the state cannot be read.
     */
    static int getNetworkType(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 1;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return 2;
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_NR:
                    return 5;
                default:
                    return 4;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
