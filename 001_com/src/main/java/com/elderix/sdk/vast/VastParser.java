/*
 * Downloads a VAST XML response, parses it with a pull parser into a VastAd, follows Wrapper
 * redirects to further documents, and reports the final ad as JSON through a callback. loadAd
 * starts fetchAndResolve with a fresh VastAd, and the same object is reused for each hop.
 * Impressions, trackers and media files from wrappers therefore accumulate with those of the
 * inline ad. Each fetched body, or the HTTP status on failure, is also posted to a reporting URL
 * from the options. Parsing descends one method per element, and each method consumes its element
 * up to the matching end tag.
 */
package com.elderix.sdk.vast;

import android.util.Xml;

import com.elderix.sdk.network.HttpExecutor;
import com.elderix.sdk.util.Logger;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class VastParser {

	/**
	 * onError receives -1 for an empty body, a parse failure or too many wrappers, and the HTTP
	 * status code when the fetch itself fails; onSuccess may receive null when toJson fails.
	 */
	public interface VastCallback {
		void onSuccess(JSONObject ad);
		void onError(int code);
	}

	/**
	 * options may be null; when present, its url and data entries control where each response is
	 * echoed.
	 */
	public static void loadAd(final HttpExecutor executor, final String url, final JSONObject options, final VastCallback callback) {

		fetchAndResolve(new VastAd(), executor, url, options, callback, 0);
	}

	// A chain of more wrappers than this fails with -1
	private static final int MAX_WRAPPER_COUNT = 5;

	// Fetches the VAST document and follows wrapper redirects until an inline ad is found
	private static void fetchAndResolve(final VastAd ad, final HttpExecutor executor, final String url, final JSONObject options, final VastCallback callback, final int wrappers) {
        // Both are cleared before each hop because parseAd only sets them when a Wrapper element
        // is found, so a redirect left over from the previous document would otherwise be followed
        // again.
        ad.isWrapper = false;
        ad.wrapperUrl = null;

		executor.fetch(url, new HttpExecutor.StringCallback() {
			@Override
			public void onSuccess(String xml) {

				// Forward the raw response to the reporting URL given in the options
				if (options != null && options.optString("url") != null) {
					try {
						// The payload carries the requested URL, the raw body and, if present, the
						// options data object under extra; success or failure of this post is
						// ignored.
						JSONObject payload = new JSONObject();
						payload.put("url", url);
						payload.put("payload", xml);

						if (options.optJSONObject("data") != null) {
							payload.put("extra", options.optJSONObject("data"));
						}

						executor.post(options.optString("url"), payload, new HttpExecutor.JsonCallback() {
							@Override
							public void onSuccess(JSONObject object) {
							}

							@Override
							public void onFailure(int statusCode) {
							}
						});
					} catch (Exception e) {
					}
				}

				// An empty body counts as no ad and is reported as -1 without parsing, though it
				// has already been echoed above.
				if (xml.equals("")) {
					callback.onError(-1);
					return;
				}

				try {
					parseVast(ad, xml);

					// wrappers counts hops already followed: the first fetch has 0, so redirects
					// are followed at counts 0 through 4 and a wrapper reached at count 5 fails,
					// for at most six fetched documents.
					if (ad.isWrapper && wrappers >= MAX_WRAPPER_COUNT) {
						callback.onError(-1);
					} else if (ad.isWrapper) {
						// The redirect URL comes from VASTAdTagURI; the same VastAd is passed on
						// so collected trackers carry into the next document.
						fetchAndResolve(ad, executor, ad.wrapperUrl, options, callback, wrappers + 1);
					} else {
						callback.onSuccess(ad.toJson());
					}

				} catch (Exception e) {
					// Malformed XML, a missing VAST root or a non-numeric media attribute all end
					// here as -1.
					callback.onError(-1);
					Logger.logThrowable(e);
				}
			}

			@Override
			public void onFailure(int statusCode) {
				if (options != null && options.optString("url") != null) {
					try {
						JSONObject payload = new JSONObject();
						payload.put("url", url);
						// On failure the status code, as text, takes the place of the body in the
						// report.
						payload.put("payload", String.valueOf(statusCode));
						if (options.optJSONObject("data") != null) {
							payload.put("extra", options.optJSONObject("data"));
						}

						executor.post(options.optString("url"), payload, new HttpExecutor.JsonCallback() {
							@Override
							public void onSuccess(JSONObject object) {
							}

							@Override
							public void onFailure(int statusCode) {
							}
						});
					} catch (Exception e) {
					}
				}

				callback.onError(statusCode);
			}
		});
	}

	/**
	 * nextTag moves to the first element, which must be VAST or require throws.
	 */
	private static void parseVast(VastAd ret, String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();

		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(xml));
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "VAST");

		// The loop ends on VAST's own end tag, since every child element is consumed completely by
		// parseAd or skipElement.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("Ad")) {
				// With several Ad elements, each overwrites adId and adds to the same VastAd.
				ret.adId = parser.getAttributeValue(null, "id");
				parseAd(ret, parser);
			} else {
				skipElement(parser);
			}
		}
	}

	private static void parseAd(VastAd ret, XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "Ad");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name != null && name.equals("InLine")) {
				parseInLine(ret, parser);
			} else if (name != null && name.equals("Wrapper")) {
				// Setting the flag here makes fetchAndResolve fetch wrapperUrl instead of
				// reporting success.
				ret.isWrapper = true;
				parseWrapper(ret, parser);
			} else {
				skipElement(parser);
			}
		}
	}

	private static void parseInLine(VastAd ret, XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "InLine");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name != null && name.equals("AdSystem")) {
				ret.adSystem = readTextElement(parser, "AdSystem");
			} else if (name != null && name.equals("AdTitle")) {
				ret.adTitle = readTextElement(parser, "AdTitle");
			} else if (name != null && name.equals("Impression")) {
				ret.addTracker(new Tracker("impression", readTextElement(parser, "Impression")));
			} else if (name != null && name.equals("Creatives")) {
				parseCreatives(ret, parser);
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * A wrapper contributes only impressions, creatives and the next document's URL; its other
	 * children are skipped.
	 */
	private static void parseWrapper(VastAd ret, XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "Wrapper");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("Impression")) {
				ret.addTracker(new Tracker("impression", readTextElement(parser, "Impression")));
			} else if (name != null && name.equals("Creatives")) {
				parseCreatives(ret, parser);
			} else if (name != null && name.equals("VASTAdTagURI")) {
				parseVastAdTagUri(ret, parser);
			} else {
				skipElement(parser);
			}
		}
	}

	private static void parseVastAdTagUri(VastAd ret, XmlPullParser parser) throws Exception {
		ret.wrapperUrl = readTextElement(parser, "VASTAdTagURI");
	}

	private static void parseCreatives(VastAd ret, XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "Creatives");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name != null && name.equals("Creative")) {
				// Each Creative overwrites creativeId, so the last one in the list is the one
				// reported.
				ret.creativeId = parser.getAttributeValue(null, "id");
				parseCreative(ret, parser);
			} else {
				skipElement(parser);
			}
		}
	}

	private static void parseCreative(VastAd ret, XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "Creative");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("Linear")) {
				ret.isLinear = true;
				// skipoffset is either a percentage ("25%") or a clock time ("00:00:05")
				String skipOffset = parser.getAttributeValue(null, "skipoffset");
				// Without a colon the value is taken as a percentage and its last character, the
				// percent sign, is dropped: 25% gives 25.
				if (skipOffset != null && skipOffset.indexOf(":") < 0) {
					ret.skipOffsetIsPercent = true;
					ret.skipOffset = Long.parseLong(skipOffset.substring(0, skipOffset.length()-1));
				} else if (skipOffset != null && skipOffset.indexOf(":") >= 0) {
					ret.skipOffsetIsPercent = false;
					// Example: 00:00:05 gives 5000 ms, stored as an absolute offset.
					ret.skipOffset = parseClockTime(skipOffset);
				}
				parseLinear(ret, parser);
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * The tag name is read before the event-type check, but it is only used for start tags.
	 */
	private static void parseLinear(VastAd ret, XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "Linear");
		while (parser.next() != XmlPullParser.END_TAG) {
			String name = parser.getName();

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			} else if (name != null && name.equals("Duration")) {
				ret.duration = parseClockTime(readTextElement(parser, "Duration"));
			} else if (name != null && name.equals("TrackingEvents")) {
				parseTrackingEvents(ret, parser);
			} else if (name != null && name.equals("MediaFiles")) {
				parseMediaFiles(ret, parser);
			} else if (name != null && name.equals("VideoClicks")) {
				parseVideoClicks(ret, parser);
			} else {
				skipElement(parser);
			}
		}
	}

	// Converts "HH:MM:SS" or "HH:MM:SS.mmm" to milliseconds; returns 0 on malformed input
	private static long parseClockTime(String strTime) {

		long duration = 0;

		String[] split = strTime.split(":");

		try {
			// Example: 01:02:03 gives 3600000 + 120000 + 3000 = 3723000 ms; with fewer than three
			// fields the index access throws and the catch returns 0.
			duration = duration + (Long.parseLong(split[0]) * 3600 * 1000);
			duration = duration + (Long.parseLong(split[1]) * 60 * 1000);
			if (split[2].indexOf(".") >= 0) {
				// The dot is escaped because split takes a regular expression; 00:00:05.250 gives
				// 5000 + 250 = 5250 ms.
				String[] splitMS = split[2].split("\\.");
				duration = duration + (Long.parseLong(splitMS[0]) * 1000);
                duration = duration + Long.parseLong(splitMS[1]);
			} else {
                duration = duration + (Long.parseLong(split[2]) * 1000);
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
			duration = 0;
		}

		return duration;
	}

	private static void parseMediaFiles(VastAd ret, XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "MediaFiles");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if (name != null && name.equals("MediaFile")) {
				parser.require(XmlPullParser.START_TAG, null, "MediaFile");

				// Attributes must be read before readText, which moves the parser off the start
				// tag.
				String type = parser.getAttributeValue(null, "type");
				String strBitrate = parser.getAttributeValue(null, "bitrate");
				String strWidth = parser.getAttributeValue(null, "width");
				String strHeight = parser.getAttributeValue(null, "height");

				// readText leaves the parser on the MediaFile end tag, which the require below
				// checks.
				String url = readText(parser);
				// Escaped ampersands and angle brackets left in the text are turned back into
				// characters.
				url = url.replaceAll("&amp;", "&");
                url = url.replaceAll("&lt;", "<");
                url = url.replaceAll("&gt;", ">");

				// Only video/mp4 files are kept; a missing size or bitrate attribute becomes 0,
				// while a non-numeric one throws and fails the whole parse.
				if (type != null && "video/mp4".equals(type)) {
					MediaFile mediaFile = new MediaFile();
					mediaFile.url = url;
					mediaFile.type = type;
					mediaFile.bitrate = (strBitrate != null ? Integer.parseInt(strBitrate) : 0);
					mediaFile.width = (strWidth != null ? Integer.parseInt(strWidth) : 0);
					mediaFile.height = (strHeight != null ? Integer.parseInt(strHeight) : 0);
					ret.mediaFiles.add(mediaFile);
				}

				parser.require(XmlPullParser.END_TAG, null, "MediaFile");
			} else {
				skipElement(parser);
			}
		}
	}

	private static void parseVideoClicks(VastAd ret, XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "VideoClicks");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("ClickThrough")) {
				// A later ClickThrough replaces an earlier one, while every ClickTracking URL is
				// kept as a click tracker.
				ret.clickThrough = readTextElement(parser, "ClickThrough");
			} else if (name != null && name.equals("ClickTracking")) {
				ret.addTracker(new Tracker("click", readTextElement(parser, "ClickTracking")));
			} else {
				skipElement(parser);
			}
		}
	}

	private static void parseTrackingEvents(VastAd ret, XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "TrackingEvents");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("Tracking")) {
				// The event attribute becomes the key under which toJson groups this URL.
				String event = parser.getAttributeValue(null, "event");
				String url = readTextElement(parser, "Tracking");

				ret.addTracker(new Tracker(event, url));
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Checks that the parser sits on the named start tag and afterwards on the matching end tag,
	 * so the caller's loop resumes at the right place.
	 */
	private static String readTextElement(XmlPullParser parser, String name) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, name);
		String ret = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
		return ret;
	}

	/**
	 * Returns the trimmed text content, or an empty string when the element closes right away;
	 * after text, nextTag moves on, and if another element follows instead of the end tag,
	 * readTextElement's end-tag check fails.
	 */
	private static String readText(XmlPullParser parser) throws Exception {
		String result = "";

		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}

		return result.trim();
	}

	/**
	 * Consumes the current element and all its descendants by counting nesting depth, leaving the
	 * parser on its matching end tag; calling it anywhere but a start tag throws.
	 */
	private static void skipElement(XmlPullParser parser) throws Exception {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}

		int depth = 1;
		// Example: for <a><b/></a> depth goes 1, then 2 on b, 1 on its end, and 0 on the end of a,
		// where the loop stops; text events leave depth unchanged.
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
}
