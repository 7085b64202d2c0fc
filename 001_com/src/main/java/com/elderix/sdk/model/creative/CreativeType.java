/*
 * Lists the ad creative formats by placement group and turns a format name from outside into a
 * constant. parse folds every STREAM_ and CONTENT_ format onto its CARD_ counterpart and the
 * rotated portrait splash onto SPLASH2_VIDEO_ROTATE, so one set of card formats comes out. The
 * predicates judge a constant only by the text of its name.
 */
package com.elderix.sdk.model.creative;

import com.elderix.sdk.util.Logger;

public enum CreativeType {
	// SPLASH_VIDEO
	UNKNOWN,
	SPLASH_VIDEO_ENDCARD,
	SPLASH_VIDEO_SYNCHCARD,
	SPLASH_VIDEO_APPCARD,
	SPLASH_VIDEO_BRANDCARD,
	SPLASH_VIDEO_STICKER,
	SPLASH_VIDEO_ROTATE,
	SPLASH_VIDEO_CUSTOMCARD,
	SPLASH_VIDEO_GENERAL,
	SPLASH2_VIDEO_GENERAL_L,
	SPLASH2_VIDEO_GENERAL_P,
	SPLASH2_VIDEO_VAST_P,
	SPLASH2_VIDEO_APPINSTALL_L,
	SPLASH2_VIDEO_ROTATE_P,
	SPLASH2_VIDEO_ROTATE,
	SPLASH2_WEBVIEW,

	// SPLASH_ANIMATION
	SPLASH_WEBVIEW,
	SPLASH_ANIMATION,
	SPLASH_ANIMATION_GENERAL,

	// SPLASH_IMAGE
	SPLASH_IMAGE,
	SPLASH_IMAGE_GENERAL, 

	SPLASH2_IMAGE_GENERAL_L,
	SPLASH2_IMAGE_GENERAL_P,
	SPLASH2_IMAGE_APPINSTALL_L,
	SPLASH2_IMAGE_APPINSTALL_P,

	// SPLASH_MULTISTREAM
	SPLASH_MULTISTREAM,
	SPLASH_MULTISTREAM_LBS,

	// STREAM_VIDEO
	STREAM_VIDEO_PULLDOWN,
	STREAM_VIDEO_APPCARD,
	STREAM_VIDEO_BRANDCARD,
	STREAM_VIDEO_SYNCHCARD,
	STREAM_VIDEO_CUSTOMCARD,

	// STREAM_ANIMATION
	STREAM_ANIMATION, 
	STREAM_ANIMATION_APPCARD,
	STREAM_ANIMATION_BRANDCARD,
	STREAM_ANIMATION_VBRANDCARD,
	STREAM_ANIMATION_CUSTOMCARD,

	// STREAM_IMAGE
	STREAM_IMAGE,
	STREAM_IMAGE_APPCARD,
	STREAM_IMAGE_BRANDCARD,

	// CONTENT_VIDEO
	CONTENT_VIDEO_PULLDOWN,
	CONTENT_VIDEO_APPCARD,
	CONTENT_VIDEO_BRANDCARD,
	CONTENT_VIDEO_SYNCHCARD,
	CONTENT_VIDEO_CUSTOMCARD,

	// CONTENT_ANIMATION
	CONTENT_ANIMATION, 
	CONTENT_ANIMATION_APPCARD,
	CONTENT_ANIMATION_BRANDCARD,
	CONTENT_ANIMATION_VBRANDCARD,
	CONTENT_ANIMATION_CUSTOMCARD,

	// CONTENT_IMAGE
	CONTENT_IMAGE,
	CONTENT_IMAGE_APPCARD,
	CONTENT_IMAGE_BRANDCARD,

	// CARD_VIDEO
	CARD_VIDEO_GENERAL,
	
	CARD_VIDEO_PULLDOWN,
	CARD_VIDEO_APPCARD,
	CARD_VIDEO_BRANDCARD,
	CARD_VIDEO_SYNCHCARD,
	CARD_VIDEO_CUSTOMCARD,
	CARD_VIDEO_POSTER,
	CARD_VIDEO_VAST,

	// CARD_ANIMATION
	CARD_ANIMATION_GENERAL,
	CARD_ANIMATION_CUSTOMCARD,
	CARD_ANIMATION_APPCARD, 
	CARD_ANIMATION_BRANDCARD, 
	CARD_ANIMATION_VBRANDCARD, 
	CARD_ANIMATION_POSTER, 

	// CARD_IMAGE
	CARD_IMAGE_GENERAL,
	CARD_IMAGE_APPCARD,
	CARD_IMAGE_BRANDCARD, 
	CARD_IMAGE_POSTER, 

	// BANNER_VIDEO
	BANNER_VIDEO_SYNCHCARD,

	// BANNER_ANIMATION
	BANNER_ANIMATION,

	// BANNER_IMAGE
	BANNER_IMAGE,

	// NATIVE_IMAGE
	NATIVE_IMAGE,

	// NATIVE_VIDEO
	NATIVE_VIDEO,

	// NATIVE_ANIMATION
	NATIVE_ANIMATION,
	;

	/**
	 * Matching ignores case because the input is upper-cased first, e.g. "content_image_appcard"
	 * becomes CONTENT_IMAGE_APPCARD and is then swapped for CARD_IMAGE_APPCARD.
	 */
	public static CreativeType parse(String s) {
		try {
			CreativeType creativeType = CreativeType.valueOf(s.toUpperCase());
			// No STREAM_ or CONTENT_ constant is ever returned: each is replaced by the CARD_
			// constant with the same suffix, and the bare ANIMATION and IMAGE names go to the
			// _GENERAL ones.
			switch (creativeType) {
			case STREAM_VIDEO_PULLDOWN:
			case CONTENT_VIDEO_PULLDOWN:
				creativeType = CARD_VIDEO_PULLDOWN;
				break;
			case STREAM_VIDEO_APPCARD:
			case CONTENT_VIDEO_APPCARD:
				creativeType = CARD_VIDEO_APPCARD;
				break;
			case STREAM_VIDEO_BRANDCARD:
			case CONTENT_VIDEO_BRANDCARD:
				creativeType = CARD_VIDEO_BRANDCARD;
				break;
			case STREAM_VIDEO_SYNCHCARD:
			case CONTENT_VIDEO_SYNCHCARD:
				creativeType = CARD_VIDEO_SYNCHCARD;
				break;
			case STREAM_VIDEO_CUSTOMCARD:
			case CONTENT_VIDEO_CUSTOMCARD:
				creativeType = CARD_VIDEO_CUSTOMCARD;
				break;
			case STREAM_ANIMATION:
			case CONTENT_ANIMATION:
				creativeType = CARD_ANIMATION_GENERAL;
				break;
			case STREAM_ANIMATION_APPCARD:
			case CONTENT_ANIMATION_APPCARD:
				creativeType = CARD_ANIMATION_APPCARD;
				break;
			case STREAM_ANIMATION_BRANDCARD:
			case CONTENT_ANIMATION_BRANDCARD:
				creativeType = CARD_ANIMATION_BRANDCARD;
				break;
			case STREAM_ANIMATION_VBRANDCARD:
			case CONTENT_ANIMATION_VBRANDCARD:
				creativeType = CARD_ANIMATION_VBRANDCARD;
				break;
			case STREAM_ANIMATION_CUSTOMCARD:
			case CONTENT_ANIMATION_CUSTOMCARD:
				creativeType = CARD_ANIMATION_CUSTOMCARD;
				break;
			case STREAM_IMAGE:
			case CONTENT_IMAGE:
				creativeType = CARD_IMAGE_GENERAL;
				break;
			case STREAM_IMAGE_APPCARD:
			case CONTENT_IMAGE_APPCARD:
				creativeType = CARD_IMAGE_APPCARD;
				break;
			case STREAM_IMAGE_BRANDCARD:
			case CONTENT_IMAGE_BRANDCARD:
				creativeType = CARD_IMAGE_BRANDCARD;
				break;
			// With no break here, control falls into default, which only breaks, so the mapped
			// value is kept.
			case SPLASH2_VIDEO_ROTATE_P:
				creativeType = SPLASH2_VIDEO_ROTATE;
			default:
				break;
			}
			// Any constant not listed above is returned exactly as valueOf gave it, e.g.
			// SPLASH_IMAGE stays SPLASH_IMAGE.
			return creativeType;
		} catch (Exception e) {
			// valueOf throws IllegalArgumentException for a name with no constant, and toUpperCase
			// throws NullPointerException on null; both are logged and end in UNKNOWN.
			Logger.logThrowable(e);
		}
		return UNKNOWN;
	}
	
	public static boolean isVideo(CreativeType creativeType) {
		// A substring test on the name, so VIDEO anywhere counts: SPLASH2_VIDEO_GENERAL_L and
		// BANNER_VIDEO_SYNCHCARD are video, SPLASH_WEBVIEW and NATIVE_ANIMATION are not. A null
		// argument throws NullPointerException.
		return creativeType.toString().contains("VIDEO");
	}

	/**
	 * Formats whose stream views are pooled apart from the rest: the video ones, whose views hold
	 * a player.
	 */
	public static boolean isSpecial(CreativeType creativeType) {
		// Gives the same answer as isVideo, so adding a constant with VIDEO in its name changes
		// this result as well.
		return isVideo(creativeType);
	}

	/**
	 * Pages of a multi-offer ad stop auto-advancing on video formats, which play to their own end.
	 */
	public static boolean blocksAutoSwipe(CreativeType creativeType) {
		// Also tied to isVideo, so a new VIDEO-named constant blocks auto-advance too.
		return isVideo(creativeType);
	}

	/**
	 * The landscape ("_L") formats, laid out at the tablet size.
	 */
	public static boolean isTablet(CreativeType creativeType) {
		// Only the ending of the name counts: SPLASH2_IMAGE_APPINSTALL_L matches,
		// SPLASH_MULTISTREAM_LBS does not, and the _P formats never do.
		return creativeType.toString().endsWith("_L");
	}
}
