package com.elderix.sdk.ad;

import android.os.Bundle;

import com.elderix.sdk.event.EventType;
import com.elderix.sdk.event.EventBundles;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.store.AdContext;

import java.util.HashMap;
import java.util.Map;

public class ImpressionTracker {
	/**
	 * Per-tracker throttle: remembers, per key and action, when the action was last reported.
	 */
	class TrackerEntry {
		private Ad campaign;
		private Map<String, Map<EventType, Long>> lastReportedByKey = null;
		
		/**
		 * Constructor.
		 * @param c
		 */
		public TrackerEntry( Ad c ) {
			this.campaign = c;
			
			this.lastReportedByKey = new HashMap<String, Map<EventType, Long>>();
		}
		
		/**
		 * key is the search key from track. The first report for a key and action
		 * always goes out.
		 */
		public void track( int placementIndex, String format, String key, String tag, EventType action ) {
			if ( this.lastReportedByKey.get( key ) == null ) {
				this.lastReportedByKey.put( key, new HashMap<EventType, Long>() );
			}
			
			Map<EventType, Long> actions = this.lastReportedByKey.get( key );
			
			long now = System.currentTimeMillis();
			boolean shouldReport = true;
			
			if ( actions.containsKey( action ) ) {
				// For example, with intervalMs 15000 and a last report at 10000, the next is
				// reported at 25000 or later. intervalMs is read at each call.
				shouldReport = now - actions.get( action ) >= intervalMs;
			}
			
			if ( shouldReport ) {
				boolean repeatable = false;
				
				if ( this.campaign != null ) {
					TriggerResponse trResp = this.campaign.getActions().getResponse( key, action );
					if ( trResp != null ) {
						Bundle bundleToBeDispatch = EventBundles.create( tag, this.campaign, action, placementIndex, format, trResp );				
						dispatcher.dispatch( bundleToBeDispatch );
						
						repeatable = trResp.isRepeatable();
					}
				}
				
				// Repeatable responses record no time, so they are never throttled. An action with
				// no trigger response still records a time.
				if ( !repeatable ) {
					actions.put( action, now );
				}
			}
		}
	}
	
	private AdContext config = null;
	private EventBus dispatcher = null;
	private Map<String, TrackerEntry> trackers = null;
	private long intervalMs = 15*1000;
	
	/**
	 * Constructor.
	 * @param config
	 * @param dispatcher
	 */
	public ImpressionTracker( AdContext config, EventBus dispatcher ) {
		this.config = config;
		this.dispatcher = dispatcher;
		
		this.trackers = new HashMap<String, TrackerEntry>();
	}
	
	/**
	 * Sets event tracking interval.
	 * The default interval is 15 seconds.
	 * 
	 * @param intervalMs The interval in millis.
	 */
	public void setIntervalMs( long intervalMs ) {
		this.intervalMs = intervalMs;
	}
	
	/**
	 * Track the campaign event.
	 * 
	 * @param campaign The campaign to be tracked.
	 * @param placementIndex The placement index.
	 * @param format The format passed with the event.
	 * @param trackerTag The tag to identity tracker.
	 * @param key The key used to search repsonse in campaign actions.
	 * @param tag The tag used with event.
	 * @param action The action triggered by user.
	 */
	public void track( 
		Ad 			campaign, 
		int 		placementIndex, 
		String 		format, 
		String 		trackerTag, 
		String 		key, 
		String 		tag, 
		EventType 	action 
	) {
		// An entry keeps the campaign from its first call; later calls with the same trackerTag
		// use it even if a different campaign is passed.
		if ( this.trackers.get( trackerTag ) == null ) {
			this.trackers.put( trackerTag, new TrackerEntry( campaign ) );
		}

		this.trackers.get( trackerTag ).track( placementIndex, format, key, tag, action );
	}
}
