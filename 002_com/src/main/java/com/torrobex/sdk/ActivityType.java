package com.torrobex.sdk;

/**
 * How a splash ad's activity is started: over the app's own activity (FOREGROUND), or in a new
 * task while the app is not in front (BACKGROUND).
 */
public enum ActivityType {
    FOREGROUND, BACKGROUND
}
