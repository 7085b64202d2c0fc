package com.torrobex.sdk;

/**
 * Error passed to listeners when a load fails. The shared constants are immutable, so one instance
 * can go to any number of listeners.
 */
public class AdError {

    public static final AdError NETWORK_ERROR  = new AdError(100, "Network Error");
    public static final AdError SERVER_ERROR   = new AdError(101, "Server Error");
    public static final AdError INTERNAL_ERROR = new AdError(102, "Internal Error");
    public static final AdError NO_FILL_ERROR  = new AdError(103, "No Fill Error");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public String toString() {
        return String.format("[%d] %s", getErrorCode(), getErrorMessage());
    }
}
