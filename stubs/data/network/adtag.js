// A plain stand-in network script (type ADTAG) for the stand-in ad service's data. The SDK's
// ScriptEngine runs it through Rhino; the stand-in serves it wrapped as {"source": "<this file>"}.
// The host is reached through bridge(name, args), which returns the call's "value".
//
// Each unit of this network in the ad source is
//   {"unit_id", "provider_id", "placement_groups": [group names], "weight", "type", "pkey",
//    "props": {"tag_url", "profile"}, "has_video" (default true), "guard_time" (ms, default 0)}.
// "tag_url" is the VAST tag; [NAME] in it becomes the SDK property NAME (e.g. [CACHEBUSTER]).
// "profile" is the campaign made from a VAST answer, in the form model.Ad reads. In its strings
// {{path}} is filled from {vast, media, unit, id, now, duration_sec}: vast is the parsed VAST
// answer, media its first media file, id an md5 unique to unit and ad. A string that is only
// {{path}} takes the value as it is (number, array, object).

var NOP = {action: "NOP"};

// Passes on the units whose placement groups the app has.
function getAdUnits(args) {
  var items = args.units.items;
  var units = [];
  for (var i = 0; i < items.length; i++) {
    var u = items[i];
    var groups = [];
    for (var j = 0; j < u.placement_groups.length; j++) {
      if (args.placement_groups[u.placement_groups[j]] !== undefined) {
        groups.push(u.placement_groups[j]);
      }
    }
    if (groups.length > 0) {
      units.push({unit_id: u.unit_id, provider_id: u.provider_id, placement_groups: groups,
          weight: u.weight, type: u.type, pkey: u.pkey, props: u.props, has_video: u.has_video,
          guard_time: u.guard_time});
    }
  }
  bridge("emit", {type: "UPDATE_AD_UNIT", units: units});
  return NOP;
}

// Asks the unit's VAST tag for an ad.
function resolveUnit(args) {
  var unit = args.unit;
  var key = "requests_" + unit.unit_id;
  bridge("setValue", {key: key, value: String(Number(bridge("getValue", {key: key}) || 0) + 1)});
  var url = unit.props.tag_url.replace(/\[([A-Z0-9_]+)\]/g, function (m, name) {
    return bridge("getSDKProperty", {key: name});
  });
  return {action: "HTTP", method: "GET", type: "VAST", url: url, callback: "onVast", ext: {unit: unit}};
}

function onVast(res) {
  var unit = res.ext.unit;
  var vast = res.result.value == "OK" ? res.data : null;
  var media = vast && vast.creative.assets.length > 0 ? vast.creative.assets[0] : null;
  bridge("emit", {type: "ADREQ", props: {unit_id: unit.unit_id, result: media ? 1 : 0}});
  if (!media) {
    bridge("emit", {type: "NO_AD_PROFILE", unit_id: unit.unit_id});
    return NOP;
  }
  var context = {vast: vast, media: media, unit: unit, now: Number(bridge("getSDKProperty", {key: "NOW"})),
      id: bridge("md5", {key: unit.unit_id + "|" + vast.ad_id + "|" + media.url}),
      duration_sec: Math.round(vast.creative.duration / 1000)};
  bridge("setValue", {key: "last_ad_" + unit.unit_id, value: context.id});
  bridge("emit", {type: "NEW_AD_PROFILE", unit_id: unit.unit_id, profile: fill(unit.props.profile, context)});
  return NOP;
}

function fill(value, context) {
  if (typeof value == "string") {
    var whole = /^\{\{([\w.]+)\}\}$/.exec(value);
    if (whole) {
      return lookup(context, whole[1]);
    }
    return value.replace(/\{\{([\w.]+)\}\}/g, function (m, path) {
      return lookup(context, path);
    });
  }
  if (value !== null && typeof value == "object") {
    var out = value instanceof Array ? [] : {};
    for (var k in value) {
      out[k] = fill(value[k], context);
    }
    return out;
  }
  return value;
}

function lookup(context, path) {
  var parts = path.split(".");
  var value = context;
  for (var i = 0; i < parts.length && value != null; i++) {
    value = value[parts[i]];
  }
  return value;
}
