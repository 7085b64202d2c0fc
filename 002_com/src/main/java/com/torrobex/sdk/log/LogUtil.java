/*
 * Sends a throwable to the Android error log only when DebugConfig.enabled is set.
 */
package com.torrobex.sdk.log;

import android.util.Log;
import com.torrobex.sdk.config.DebugConfig;

public class LogUtil {

    private static String logTag = "<tag unset>";

    public static void logError(Throwable e) {
        if (!DebugConfig.enabled) {
            return;
        }
        // Passing e again as the third argument makes Log.e append its stack trace after the
        // message.
        Log.e(logTag, e.toString(), e);
    }

}
