/*
 * Collects what the parser reads from a VAST response, across every document of a wrapper chain,
 * and turns it into a JSON object for the callback. Parser methods write the public fields and
 * append trackers and media files. toJson then builds the top-level ad keys, a trackers map keyed
 * by event, and a creative object holding duration, skip offset and media assets. toJson returns
 * null if any step throws.
 */
package com.elderix.sdk.vast;

import com.elderix.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VastAd {

	public String adId;
	public String adSystem;
	public String adTitle;
	public String clickThrough;
	public List<Tracker> trackers;
	public List<MediaFile> mediaFiles;
	public String wrapperUrl;
	public boolean isWrapper;
	public String creativeId;
	public boolean isLinear;
	public long skipOffset;
	public boolean skipOffsetIsPercent;
	public long duration;

	/**
	 * Lists start empty rather than null, so toJson and the parser can iterate and append without
	 * checks.
	 */
	public VastAd() {
		trackers = new LinkedList<Tracker>();
		mediaFiles = new LinkedList<MediaFile>();
		wrapperUrl = null;
		isWrapper = false;
	}

	public void addTracker(Tracker tracker) {
		trackers.add(tracker);
	}

	public JSONObject toJson() {
        JSONObject ret = null;

        try {

            ret = new JSONObject();

            if (adSystem != null) {
                ret.put("ad_system", adSystem);
            }

            if (adTitle != null) {
                ret.put("ad_title", adTitle);
            }

            if (adId != null) {
                ret.put("ad_id", adId);
            }

            if (clickThrough != null) {
            	ret.put("redirect_url", clickThrough);
            }

            // Trackers are grouped by event name, each holding a list of URLs
            JSONObject jsonTrackers = new JSONObject();
            for (Tracker tracker : trackers) {
            	if (!jsonTrackers.has(tracker.event)) {
            		jsonTrackers.put(tracker.event, new JSONArray());
            	}
            	jsonTrackers.getJSONArray(tracker.event).put(tracker.url);
            }
            // The trackers key is left out entirely when no tracker was collected, rather than
            // sent as an empty object.
            if (trackers.size() > 0) {
            	ret.put("trackers", jsonTrackers);
            }

            JSONObject jsonCreative = new JSONObject();
            // Without a Creative id attribute this falls back to the ad id, which may itself be
            // null.
            if (creativeId != null) {
                jsonCreative.put("id", creativeId);
            } else {
                jsonCreative.put("id", adId);
            }
            jsonCreative.put("duration", duration);

            if (isLinear) {
            	// A percentage skip offset is converted to milliseconds of the duration
            	if (skipOffsetIsPercent) {
            		// Example: 25 percent of a 20000 ms duration gives 5000, and the result
            		// overwrites the field itself.
            		skipOffset = (long)(skipOffset * ((float)duration) / 100.0f);
            	}
            	jsonCreative.put("skip_offset", skipOffset);
            }

            JSONArray jsonAssets = new JSONArray();

            for (MediaFile mf : mediaFiles) {
            	JSONObject jsonMediaFile = new JSONObject();

            	jsonMediaFile.put("type", mf.type);
            	jsonMediaFile.put("bitrate", mf.bitrate);
            	jsonMediaFile.put("width", mf.width);
            	jsonMediaFile.put("height", mf.height);
            	jsonMediaFile.put("url", mf.url);
            	jsonAssets.put(jsonMediaFile);
            }

            jsonCreative.put("assets", jsonAssets);
            ret.put("creative", jsonCreative);
        } catch (Exception e) {
            Logger.logThrowable(e);
            ret = null;
        }

        return ret;
    }
}
