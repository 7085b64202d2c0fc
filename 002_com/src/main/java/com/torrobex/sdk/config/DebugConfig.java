package com.torrobex.sdk.config;

import com.elderix.sdk.config.ServerEndpoints;

/**
 * Error logging of the public classes (LogUtil) follows the SDK's develop mode, as util.Logger does.
 */
public class DebugConfig {

    public static boolean enabled = ServerEndpoints.developMode;
}
