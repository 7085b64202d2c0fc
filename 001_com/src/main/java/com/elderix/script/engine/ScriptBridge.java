package com.elderix.script.engine;

import org.json.JSONObject;

/**
 * The host side of a network script. The script calls bridge(function, args) and gets back the
 * "value" of the object returned here. Called on the thread that runs ScriptEngine.invoke.
 */
public interface ScriptBridge {
  JSONObject handleCall(String function, JSONObject args);
}
