/*
 * Helpers over an integer network-type code, naming codes 0 to 5 and calling any other code
 * "UNKNOWN".
 */
package com.elderix.sdk.event;

public class NetworkTypes {

    /**
     * Returns false only for 0 and 1, the codes named "UNKNOWN" and "NONE"; every other value,
     * including those above 5, counts as known.
     */
    public static boolean isKnownNetworkType(int networkType) {
        switch(networkType) {
            case 0:
            case 1:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns false only for 2 and 5, named "WIFI" and "4G" below, and true otherwise.
     */
    public static boolean isNotWifiOrLte(int networkType) {
        switch(networkType) {
            case 2:
            case 5:
                return false;
            default:
                return true;
        }
    }

    public static String getNetworkTypeName(int networkType) {
        switch(networkType) {
            case 0:
                return "UNKNOWN";
            case 1:
                return "NONE";
            case 2:
                return "WIFI";
            case 3:
                return "2G";
            case 4:
                return "3G";
            case 5:
                return "4G";
            default:
                return "UNKNOWN";
        }
    }
}
