// A plain stand-in network script (type ADLIST) for the stand-in ad service's data. The SDK's
// ScriptEngine runs it through Rhino; the stand-in serves it wrapped as {"source": "<this file>"}.
// The host is reached through bridge(name, args), which returns the call's "value".
//
// The network's "config" in the ad source holds "adlist_url". That URL answers with the ad list
// in the form model.AdList reads; a top-level "server_time" (ms) in it, when present, also sets
// the SDK's server time.

var NOP = {action: "NOP"};

// Asks for this network's ad list, telling the server what the SDK already holds.
function getAdListTag() {
  var device = bridge("getSDKProperty", {key: "DEVICE_ID"});
  var now = bridge("getSDKProperty", {key: "NOW"});
  var statuses = bridge("getCampaignStatus", {});
  var held = [];
  for (var i = 0; i < statuses.length; i++) {
    held.push(statuses[i].ad_id + ":" + statuses[i].status);
  }
  var url = bridge("getProviderProperty", {key: "adlist_url"}) +
      "?app=" + encodeURIComponent(bridge("getAppProperty", {key: "app_id"})) +
      "&device=" + encodeURIComponent(device) +
      "&since=" + bridge("getValue", {key: "adlist_time"}) +
      "&held=" + encodeURIComponent(held.join(",")) +
      "&sig=" + bridge("md5", {key: device + now});
  return {action: "HTTP", method: "GET", type: "JSON", url: url, callback: "onAdList"};
}

function onAdList(res) {
  if (res.result.value != "OK") {
    return NOP;
  }
  var list = res.data;
  if (list.server_time) {
    bridge("emit", {type: "UPDATE_SERVER_TIME", server_time: list.server_time});
  }
  bridge("emit", {type: "UPDATE_AD_LIST", adlist: list});
  bridge("setValue", {key: "adlist_time", value: bridge("getSDKProperty", {key: "NOW"})});
  return NOP;
}
