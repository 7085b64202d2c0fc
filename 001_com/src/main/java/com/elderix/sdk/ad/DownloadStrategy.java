/*
 * Turns network-state changes into one of three download strategies and sends
 * DOWNLOAD_STRATEGY_CHANGED on the host's event bus only when the strategy itself changes.
 */
package com.elderix.sdk.ad;

import android.os.Bundle;

import com.elderix.sdk.event.NetworkTypes;

public class DownloadStrategy {
	/**
	 * The strategy values carried in the event's download_strategy entry.
	 */
	public static int STRATEGY_NONE = 0;
	public static int STRATEGY_FAST = 1;
	public static int STRATEGY_SLOW = 2;
	
	private int currentStrategy = STRATEGY_NONE;
	
	private int networkState = 0;
	private Scheduler host = null;
	
	/**
	 * Constructor of DownloadStrategy.
	 * 
	 * @param host
	 */
	public DownloadStrategy( Scheduler host ) {
		this.host = host;
	}
	
	/**
	 * 
	 * @param newState
	 */
	public void onNetworkStateChanged( int newState ) {
		// A repeated state returns early, so nothing is recomputed or sent.
		boolean isChanged = this.networkState != newState;
		
		if ( !isChanged ) {
			return;
		}
		
		this.networkState = newState;
		
		int currentStrategy = 0;
		
		// Unknown types map to NONE, known non-WiFi/LTE types to SLOW, and the rest to FAST.
		if ( !NetworkTypes.isKnownNetworkType( this.networkState ) ) {
			currentStrategy = STRATEGY_NONE;
		} else if ( NetworkTypes.isNotWifiOrLte( this.networkState ) ) {
			currentStrategy = STRATEGY_SLOW;
		} else {
			currentStrategy = STRATEGY_FAST;
		}
		
		// Moving between two slow network types updates networkState but not the strategy, so no
		// event is sent.
		if ( currentStrategy != this.currentStrategy ) {
			this.currentStrategy = currentStrategy;
			
			Bundle bundle = new Bundle();
			bundle.putInt( "type", EventBus.EventType.DOWNLOAD_STRATEGY_CHANGED.ordinal() );
			bundle.putInt( "download_strategy", this.currentStrategy );
			
			this.host.getEventBus().dispatch( bundle );
		}
	}
	
	/**
	 * Returns current strategy.
	 * 
	 * @return Strategy
	 */
	public int getStrategy() {
		return this.currentStrategy;
	}
}
