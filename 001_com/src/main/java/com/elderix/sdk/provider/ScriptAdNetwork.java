/*
 * Runs one ad network's downloaded script and connects it to the ad repository. start queues
 * initialize on the repository's worker, which downloads the script when the stored update time is
 * older than the network's, retrying with growing delays. The script is saved, loaded into a
 * ScriptEngine and then asked for ads. The script answers each invocation with an action, and
 * invokeScript carries out HTTP JSON or VAST requests and passes the results to the callback the
 * script names. handleCall serves the script's own calls into the SDK, and pendingCalls together
 * with closed decide when the engine and repository are released.
 */
package com.elderix.sdk.provider;

import com.elderix.script.engine.ScriptBridge;
import com.elderix.script.engine.ScriptEngine;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.model.AdGroup;
import com.elderix.sdk.model.GroupCollection;
import com.elderix.sdk.network.HttpExecutor;
import com.elderix.sdk.provider.info.AdNetworkInfo;
import com.elderix.sdk.provider.info.AdUnitInfo;
import com.elderix.sdk.util.FileUtil2;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;
import com.elderix.sdk.vast.VastParser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScriptAdNetwork implements ScriptBridge {

    /**
     * Cleared together with engine once the instance is closed and no call is pending, either by
     * stop's worker task or by endCall.
     */
    public AdRepository sdk;
    public AdNetworkInfo network;
    public List<AdUnitInfo> units;
    /**
     * Stays null until loadScript finds a script file; requestAds and resolveUnit do nothing while
     * it is null.
     */
    public ScriptEngine engine;
    /**
     * File inside the network's own directory. The upgrade writes the downloaded JSON here, and
     * loadScript reads it back.
     */
    public String scriptPath;
    public JSONObject appProperties;
    public JSONArray segments;

    public ScriptAdNetwork(
        AdRepository sdk,
        JSONObject appProperties,
        JSONArray segments,
        AdNetworkInfo network,
        List<AdUnitInfo> units
    ) {
        this.sdk = sdk;
        this.appProperties = appProperties;
        this.segments = segments;
        this.network = network;
        this.units = units;

        this.scriptPath = this.sdk.getNetworkFilePath(this.network.id, ".script");
        this.engine = null;
        // Start time in milliseconds joined to the network id; for example 1000 and id 7 give
        // "1000_7".
        this.sessionId = String.valueOf(System.currentTimeMillis()) + "_" + this.network.id;

        // Creates the network's directory up front so that later writes of the script file have a
        // parent to go into.
        File networkDir = new File(this.sdk.getNetworkFilePath(this.network.id, ""));
        if (!networkDir.exists())
            networkDir.mkdirs();

        this.started = false;
        this.closed = false;

        // Maps each function name the script may call to the case number that handleCall switches
        // on. A new script function needs both an entry here and a matching case there.
        functionIds = new HashMap<>();
        functionIds.put("emit", 0);
        functionIds.put("getAppProperty", 1);
        functionIds.put("getSDKProperty", 2);
        functionIds.put("getProviderProperty", 3);
        functionIds.put("getValue", 4);
        functionIds.put("setValue", 5);
        functionIds.put("md5", 6);
        functionIds.put("getCampaignStatus", 7);
        functionIds.put("random", 8);
        functionIds.put("getSDKConfig", 9);
    }

    /**
     * Set once getAdUnits has been queued, so an ADTAG network asks for its units only once per
     * instance.
     */
    public boolean unitsRequested;
    public boolean started;
    public boolean closed;

    /**
     * Only the first call on an open instance has any effect. The loading work runs later on the
     * worker, so this method returns before the script is ready.
     */
    public synchronized void start() {
        if (this.started || this.closed)
            return;

        this.started = true;
        this.sdk.runOnWorker(new Runnable() {
            @Override
            public void run() {
                initialize();
            }
        });
    }

    /**
     * The close is queued on the worker, behind work already waiting there. If calls are still
     * pending, engine and sdk are kept, and endCall clears them when the count reaches zero.
     */
    public synchronized void stop() {
        if (this.closed)
            return;

        this.sdk.runOnWorker(new Runnable() {
            @Override
            public void run() {
                if (closed)
                    return;

                closed = true;
                if (pendingCalls <= 0) {
                    engine = null;
                    sdk = null;
                }
            }
        });
    }

    /**
     * Both branches end in loadScript; the upgrade path gets there only after a successful
     * download has been saved.
     */
    private void initialize() {
        if (this.closed)
            return;

        if (!needsUpgrade()) {
            loadScript();
        } else {
            upgradeWithRetry(0);
        }
    }

    private String sessionId;

    /**
     * Without a script file no engine is created, and requestAds then returns at once.
     */
    private void loadScript() {
        if (this.closed)
            return;

        try {
            if (FileUtil2.exists(scriptPath))
                loadEngine(new JSONObject(FileUtil2.readFile(scriptPath)));

            requestAds();
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Builds {"value": s}, the shape in which callbacks receive their result and error entries.
     */
    private JSONObject wrapValue(String s) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("value", s);
        } catch(Exception e) {
            Logger.logThrowable(e);
        }
        return ret;
    }

    /**
     * Counts script invocations and script downloads still in flight. Each beginCall needs exactly
     * one matching endCall, because closing releases engine and sdk only when this count returns
     * to zero.
     */
    private int pendingCalls = 0;
    private void beginCall() {
        ++this.pendingCalls;
    }
    private void endCall() {
        --this.pendingCalls;
        if (this.pendingCalls == 0 && this.closed) {
            this.engine = null;
            this.sdk = null;
        }
    }

    /**
     * beginCall runs on the caller's thread before the work is queued, so a stop queued afterwards
     * still sees the call as pending. On the worker the script function runs and its
     * retValue.action decides the next step. Each branch below ends the call once, either directly
     * or from the request's callback.
     */
    private void invokeScript(final String function, final JSONObject args) {
        this.beginCall();
        this.sdk.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("Provider [%d] invoke function \"%s\"", network.id, function);
                    // args may be null, as for getAdListTag. The result must hold a retValue
                    // object with a string action; otherwise the JSONException is caught below and
                    // the call is ended.
                    JSONObject result = engine.invoke(function, args);
                    Logger.debug("Provider [%d] invoke function \"%s\" result : \n%s", network.id, function, result.toString(2));
                    JSONObject ret = result.getJSONObject("retValue");
                    String action = ret.getString("action");
                    if (action.equals("NOP")) {
                        endCall();
                    }else if (action.equals("HTTP")) {
                        // url, method and type are required and throw when missing. callback,
                        // data, ext and inspector are optional and come back as null when absent.
                        final String url = ret.getString("url");
                        final String method = ret.getString("method");
                        final String type = ret.getString("type");
                        final String callback = ret.optString("callback",null);
                        final JSONObject data = ret.optJSONObject("data");
                        final JSONObject ext = ret.optJSONObject("ext");
                        final JSONObject inspector = ret.optJSONObject("inspector");
                        if (type.equals("JSON")) {
                            if (method.equals("GET")) {
                                if(ServerEndpoints.developMode)
                                    sdk.reportError(String.format("Provider [%d] start http (GET) : %s", network.id, url));
                                sdk.httpClient.get(url, "", new HttpExecutor.JsonCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        if(ServerEndpoints.developMode) {
                                            try {
                                                sdk.reportError(String.format("Provider [%d] end http (GET) : \n%s", network.id, response.toString()));
                                            } catch (Exception e) {
                                                Logger.logThrowable(e);
                                            }
                                        }
                                        // The script's callback receives
                                        // {"result":{"value":"OK"},"data":response} plus ext when
                                        // given. The nested invokeScript begins its own call
                                        // before the endCall below runs, so the pending count
                                        // never drops to zero between a response and the script
                                        // handling it.
                                        if(callback!=null) {
                                            try {
                                                JSONObject arg = new JSONObject();
                                                arg.put("result", wrapValue("OK"));
                                                arg.put("data", response);
                                                if(ext!=null)
                                                    arg.put("ext", ext);
                                                invokeScript(callback,arg);
                                            } catch (Exception e) {
                                                Logger.logThrowable(e);
                                            }
                                        }
                                        endCall();
                                    }

                                    @Override
                                    public void onFailure(int statusCode) {
                                        Logger.debug("Provider [%d] end http (GET) : Error(%d)", network.id, statusCode);
                                        // Failure arguments carry the status as a string, for
                                        // example 404 becomes "error":{"value":"404"}, with no
                                        // data entry.
                                        if(callback!=null) {
                                            try {
                                                JSONObject arg = new JSONObject();
                                                arg.put("result", wrapValue("FAIL"));
                                                arg.put("error", wrapValue(String.valueOf(statusCode)));
                                                if(ext!=null)
                                                    arg.put("ext",ext);
                                                invokeScript(callback,arg);
                                            } catch (Exception e) {
                                                Logger.logThrowable(e);
                                            }
                                        }
                                        endCall();
                                    }
                                });
                            } else if (method.equals("POST")) {
                                if(ServerEndpoints.developMode)
                                    sdk.reportError(String.format("Provider [%d] start http (POST) : %s ==> %s", network.id, url, data.toString()));
                                sdk.httpClient.post(url, data, new HttpExecutor.JsonCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        if(ServerEndpoints.developMode) {
                                            try {
                                                sdk.reportError(String.format("Provider [%d] end http (POST) : \n%s", network.id, response.toString()));
                                            } catch (Exception e) {
                                                Logger.logThrowable(e);
                                            }
                                        }

                                        // Same callback argument shape as the GET branch, so the
                                        // script cannot tell the two methods apart from the
                                        // result.
                                        if(callback!=null) {
                                            try {
                                                JSONObject arg = new JSONObject();
                                                arg.put("result", wrapValue("OK"));
                                                arg.put("data", response);
                                                if(ext!=null)
                                                    arg.put("ext", ext);
                                                invokeScript(callback,arg);
                                            } catch (Exception e) {
                                                Logger.logThrowable(e);
                                            }
                                        }
                                        endCall();
                                    }

                                    @Override
                                    public void onFailure(int statusCode) {
                                        Logger.debug("Provider [%d] end getting ad list : Error(%d)", network.id, statusCode);
                                        if(callback!=null) {
                                            try {
                                                JSONObject arg = new JSONObject();
                                                arg.put("result", wrapValue("FAIL"));
                                                arg.put("error", wrapValue(String.valueOf(statusCode)));
                                                if(ext!=null)
                                                    arg.put("ext", ext);
                                                invokeScript(callback,arg);
                                            } catch (Exception e) {
                                                Logger.logThrowable(e);
                                            }
                                        }
                                        endCall();
                                    }
                                });
                            }else{
                                Logger.debug("Provider [%d] failed to handle callback: Unknown http method %s", network.id, method);
                                endCall();
                            }
                        } else if (type.equals("VAST")) {
                            if(ServerEndpoints.developMode)
                                sdk.reportError(String.format("Provider [%d] start http (VAST) : %s", network.id, url));
                            if (method.equals("GET")) {
                                // VastParser fetches and parses the VAST response, using the
                                // script's inspector object, and hands back the parsed ad set as
                                // JSON.
                                VastParser.loadAd(
                                    sdk.httpClient, url, inspector,
                                    new VastParser.VastCallback() {
                                        @Override
                                        public void onSuccess(JSONObject adsetVast) {
                                            if(ServerEndpoints.developMode) {
                                                try {
                                                    sdk.reportError(String.format("Provider [%d] end http (VAST) : \n%s", network.id, adsetVast.toString()));
                                                } catch (Exception e) {
                                                    Logger.logThrowable(e);
                                                }
                                            }
                                            if(callback!=null) {
                                                try {
                                                    JSONObject arg = new JSONObject();
                                                    arg.put("result", wrapValue("OK"));
                                                    // The parsed ad set takes the place of the raw
                                                    // response under "data".
                                                    arg.put("data", adsetVast);
                                                    if(ext!=null)
                                                        arg.put("ext", ext);
                                                    invokeScript(callback,arg);
                                                } catch (Exception e) {
                                                    Logger.logThrowable(e);
                                                }
                                            }
                                            endCall();
                                        }

                                        @Override
                                        public void onError(int statusCode) {
                                            Logger.debug("Provider [%d] end http (VAST) : Error (%d)\n", network.id, statusCode);
                                            if(callback!=null) {
                                                try {
                                                    JSONObject arg = new JSONObject();
                                                    arg.put("result", wrapValue("FAIL"));
                                                    arg.put("error", wrapValue(String.valueOf(statusCode)));
                                                    if(ext!=null)
                                                        arg.put("ext", ext);
                                                    invokeScript(callback,arg);
                                                } catch (Exception e) {
                                                    Logger.logThrowable(e);
                                                }
                                            }
                                            endCall();
                                        }
                                    }
                                );
                            }else if(method.equals("POST")){
                                // VAST over POST is not carried out; the call is ended with only a
                                // log line, and the script's callback is never invoked.
                                Logger.debug("Provider [%d] failed to handle vast callback: Not implemented (%s)", network.id, method);
                                endCall();
                            }else{
                                Logger.debug("Provider [%d] failed to handle vast callback: Unknown http method %s", network.id, method);
                                endCall();
                            }
                        }else{
                            // A type other than JSON or VAST reaches this branch and ends the call
                            // without a request.
                            Logger.debug("Provider [%d] failed to handle action: %s", network.id, action);
                            endCall();
                        }
                    }else{
                        // Any action other than NOP or HTTP ends the call without doing anything.
                        endCall();
                    }
                } catch(Exception e) {
                    Logger.logThrowable(e);
                    endCall();
                }
            }
        });
    }

    /**
     * For ADLIST, getAdListTag is invoked with no arguments on every call. For ADTAG, getAdUnits
     * is invoked once, with the app properties, segments, provider config, units and placement
     * groups.
     */
    public synchronized void requestAds() {
        if (closed || engine == null)
            return;

        if (this.network.type.equals("ADLIST")) {
            invokeScript("getAdListTag", null);
        } else if (this.network.type.equals("ADTAG")) {
            if (this.unitsRequested)
                return;
            try {
                JSONObject args = new JSONObject();
                args.put("app", this.appProperties);
                args.put("segments", this.segments);
                args.put("provider", this.network.config);

                // Replaces the "segments" array put just above with {"items": segments}, so the
                // script receives the object form.
                JSONObject segmentsObject = new JSONObject();
                segmentsObject.put("items", this.segments);
                args.put("segments", segmentsObject);

                // The units go as {"items": [each unit's json]}, in the order of the units list.
                JSONArray arrayUnits = new JSONArray();
                for (AdUnitInfo u : this.units) {
                    arrayUnits.put(u.json);
                }
                JSONObject unitsObject = new JSONObject();
                unitsObject.put("items", arrayUnits);
                args.put("units", unitsObject);

                GroupCollection configGroups = sdk.getAdConfig();
                // Maps each placement group's name to the toString of its type; a later group with
                // the same name overwrites an earlier one.
                JSONObject groupsObject = new JSONObject();
                for(AdGroup group : configGroups.getGroups()) {
                    groupsObject.put(group.getName(), group.getType().toString());
                }
                args.put("placement_groups", groupsObject);

                invokeScript("getAdUnits", args);
                // Set only when building the arguments and queuing the call did not throw; after
                // an exception a later requestAds builds them again.
                this.unitsRequested = true;
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }
    }

    /**
     * Whether the script was asked: not before its engine is loaded, nor for an ADLIST network.
     */
    public synchronized boolean resolveUnit(final AdRepository.AdUnit unit) {
        // Returns false without queuing anything when closed, not started, without an engine or
        // for an ADLIST network.
        if (closed || !started || engine == null || this.network.type.equals("ADLIST"))
            return false;

        try {
            JSONObject unitObject = new JSONObject();
            unitObject.put("unit_id", unit.unitId);
            unitObject.put("provider_id", unit.providerId);
            unitObject.put("weight", unit.weight);
            unitObject.put("pkey", unit.pkey);
            unitObject.put("props", unit.props);
            JSONArray groups = new JSONArray();
            // The unit's placement group names go to the script as a plain string array.
            for(String groupName: unit.placementGroups){
                groups.put(groupName);
            }
            unitObject.put("placement_groups", groups);

            JSONObject argsObject = new JSONObject();
            argsObject.put("unit", unitObject);

            invokeScript("resolveUnit", argsObject);
            // true only means the call was queued; the script's reply is not returned here.
            return true;
        } catch (Exception e) {
            Logger.logThrowable(e);
            return false;
        }
    }

    private void upgradeWithRetry(final int retry) {
        // Tries with retry values 0 to 3 make a request, and value 4 only logs and stops, so at
        // most four downloads happen per session.
        if (retry > 3) {
            Logger.debug("Disable ad network [%d] for this session : too many retries", this.network.id);
            return;
        }

        Logger.debug("Start upgrading ad network [%d] ...", this.network.id);
        // The fetch counts as a pending call, so a stop meanwhile keeps the repository until it ends.
        this.beginCall();
        this.sdk.httpClient.get(network.url, "", new HttpExecutor.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Logger.debug("End upgrading ad network [%d] : Success", network.id);
                // Saves the script, then records the network's updatedTime so that needsUpgrade
                // returns false on the next start; loadScript then reads the file just written.
                FileUtil2.writeFile(scriptPath, json.toString());
                setProperty("updated_time", String.valueOf(network.updatedTime));

                loadScript();
                // loadScript's requestAds has already queued its own invocation, with its own
                // beginCall, before this endCall runs.
                endCall();
            }

            @Override
            public void onFailure(int statusCode) {
                Logger.debug("End upgrading ad network [%d] : error(%d)", network.id, statusCode);
                // The delay grows with each failure: 5000 ms after try 0, then 10000, 15000 and
                // 20000 ms.
                sdk.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // on the worker, as stop is: a stopped network fetches no more
                        if (!closed)
                            upgradeWithRetry(retry + 1);
                    }
                }, 5000 * (retry + 1));
                // Ends the failed download at once; the retry scheduled above begins its own call
                // when it runs.
                endCall();
            }
        });
    }

    /**
     * Builds one object per ad summary for the network, storing unitId as ad_id, adCount as
     * creative_id and state as status. If an exception occurs, the entries collected so far are
     * returned.
     */
    private JSONArray getAdStatuses() {
        JSONArray ret = new JSONArray();
        try {
            List<AdRepository.AdSummary> summaries = this.sdk.getAdSummaries(this.network.id);
            for (AdRepository.AdSummary summary : summaries) {
                JSONObject json = new JSONObject();
                json.put("ad_id", summary.unitId);
                json.put("creative_id", summary.adCount);
                json.put("status", summary.state);
                ret.put(json);
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }

        return ret;
    }

    // ScriptBridge implementation
    private Map<String,Integer> functionIds;
    @Override
    public JSONObject handleCall(String function, JSONObject args) {
        JSONObject ret = new JSONObject();
        String value;
        try {
            if (!this.functionIds.containsKey(function)) {
                Logger.debug("Unknown function invokation [%s]", function);
            } else {
                int id = this.functionIds.get(function);

                switch (id) {
                    case 0://emit
                        // Passes the script's arguments to the repository unchanged and returns
                        // {}.
                        this.sdk.onNetworkEvent(this.network.id, args);
                        break;
                    case 1://getAppProperty
                        value = null;
                        String key = args.optString("key");
                        if (key != null) {
                            // "name:2" gives index 1, and so the second element of the array
                            // appProperties.name, or "" when that array is missing or too short. A
                            // non-number after the colon throws, and the empty object is returned.
                            if (key.contains(":")) {
                                String[] parts = key.split(":");
                                int index = Integer.parseInt(parts[1]) - 1;
                                JSONArray values = this.appProperties.optJSONArray(parts[0]);
                                if (values != null && values.length() > index) {
                                    value = values.optString(index, "");
                                }
                            } else {
                                value = this.appProperties.optString(args.optString("key", ""), "");
                            }
                        }
                        ret.put("value", value == null ? "" : value);
                        break;
                    case 2://getSDKProperty
                        // Goes through MacroValues.getValue, so CACHEBUSTER and NOW are computed
                        // fresh and unknown keys give "".
                        ret.put("value", this.sdk.macroValues.getValue(args.optString("key", "")));
                        break;
                    case 3://getProviderProperty
                        ret.put("value", this.network.config.optString(args.optString("key", ""), ""));
                        break;
                    case 4://getValue
                        // getValue and setValue use the same per-network store as the upgrade's
                        // updated_time. A script writing the key "updated_time" therefore changes
                        // what needsUpgrade compares.
                        ret.put("value", this.getProperty(args.optString("key", ""), ""));
                        break;
                    case 5://setValue
                        if (args.has("key") && args.has("value"))
                            this.setProperty(args.getString("key"), args.getString("value"));
                        break;
                    case 6://md5
                        // Without a key no value is set, so the script gets {}.
                        if (args.has("key"))
                            ret.put("value", StringUtils.md5(args.getString("key")));
                        break;
                    case 7://getCampaignStatus
                        ret.put("value", this.getAdStatuses());
                        break;
                    case 8://random
                        // Math.random gives a double from 0 inclusive to 1 exclusive.
                        ret.put("value", Math.random());
                        break;
                    case 9://getSDKConfig
                        // Returns only the updated time of the network config, not the config
                        // itself.
                        ret.put("value", this.sdk.getNetworkConfig().getUpdatedTime());
                        break;
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }

        return ret;
    }

    /**
     * The bridge is attached before load. engine is assigned before load runs, so if load throws,
     * the exception is logged and the new engine stays in the field.
     */
    private void loadEngine(JSONObject json) {
        try {
            this.engine = new ScriptEngine();
            this.engine.setBridge(this);
            this.engine.load(json);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    // private utility methods
    private String getProperty(String key, String defaultValue) {
        // Values are stored under the network's id, so each network has its own keys.
        return this.sdk.cacheStore.getValue(this.network.id, key, defaultValue);
    }

    private void setProperty(String key, String value) {
        this.sdk.cacheStore.putValue(this.network.id, key, value);
    }

    private boolean needsUpgrade() {
        // With nothing stored the default -1 is used, so a network with updatedTime 0 or more is
        // downloaded on first start. A stored 100 against 120 needs an upgrade; a stored 120 does
        // not.
        long lastUpdatedTime = Long.parseLong(this.getProperty("updated_time", "-1"));

        if (lastUpdatedTime < this.network.updatedTime) {
            return true;
        }

        return false;
    }

}
