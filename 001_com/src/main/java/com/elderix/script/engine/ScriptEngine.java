package com.elderix.script.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

/**
 * Runs a network's script through Rhino in interpreted mode (optimization level -1: no classes are
 * generated, as Android needs). The script file is JSON whose "source" holds the JavaScript text.
 * Its global functions are the entry points: each gets the call's arguments as one object (none
 * for null) and returns an object, handed back as {"retValue": ...}. The script reaches the host
 * through the global function bridge(function, args), which returns the "value" of
 * ScriptBridge.handleCall, or undefined when there is none. Each call runs on its caller's thread.
 */
public class ScriptEngine {
  private ScriptBridge bridge;
  private ScriptableObject scope;

  public void setBridge(ScriptBridge bridge) {
    this.bridge = bridge;
  }

  public void load(JSONObject script) throws JSONException {
    Context cx = enter();
    try {
      scope = cx.initStandardObjects();
      ScriptableObject.putProperty(scope, "bridge", new BaseFunction() {
        @Override
        public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
          try {
            JSONObject in = args.length > 1 && args[1] instanceof Scriptable
                ? new JSONObject((String) NativeJSON.stringify(cx, scope, args[1], null, null)) : new JSONObject();
            JSONObject out = bridge.handleCall(Context.toString(args[0]), in);
            Object value = ScriptableObject.getProperty((Scriptable) new JsonParser(cx, scope).parseValue(out.toString()), "value");
            return value == Scriptable.NOT_FOUND ? Context.getUndefinedValue() : value;
          } catch (Exception e) {
            throw Context.throwAsScriptRuntimeEx(e);
          }
        }
      });
      cx.evaluateString(scope, script.getString("source"), "script", 1, null);
    } finally {
      Context.exit();
    }
  }

  public JSONObject invoke(String function, JSONObject args) throws Exception {
    Context cx = enter();
    try {
      Object fn = scope.get(function, scope);
      if (!(fn instanceof Function)) {
        throw new IllegalArgumentException("No script function " + function);
      }
      Object[] fnArgs = args == null ? new Object[0] : new Object[] {new JsonParser(cx, scope).parseValue(args.toString())};
      Object ret = ((Function) fn).call(cx, scope, scope, fnArgs);
      Object json = NativeJSON.stringify(cx, scope, ret, null, null);
      JSONObject result = new JSONObject();
      if (json instanceof String) {
        result.put("retValue", new JSONTokener((String) json).nextValue());
      }
      return result;
    } finally {
      Context.exit();
    }
  }

  private static Context enter() {
    Context cx = Context.enter();
    cx.setOptimizationLevel(-1);
    return cx;
  }
}
