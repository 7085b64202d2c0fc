/*
 * Serves ad campaigns to callers, either right away or by queueing the request until a campaign
 * becomes ready. fetchCampaign and requestAdAsync pull a campaign from the CampaignFetcher, mark
 * ones whose assets are not all cached as NEED_CREATIVE, and fetch again. When requestAdAsync
 * finds nothing, it queues the request under the group name and schedules a timeout task that
 * fails it with CACHE_NOT_READY. onProfileReady, reached as the host's profile listener or when a
 * campaign task expires, empties the matching queues. Session events start and stop the fetcher
 * and the CacheManager, and data-change events rebuild the fetcher's campaign set.
 */
package com.elderix.sdk.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.elderix.sdk.scheduler.rules.DeliveryRules;
import com.elderix.sdk.media.ImageCache;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdGroup;
import com.elderix.sdk.model.GroupCollection;
import com.elderix.sdk.model.PricingModel;
import com.elderix.sdk.model.ContentType;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.MediaCacheUtil;
import com.elderix.sdk.contract.CacheManager;
import com.elderix.sdk.contract.Expirable;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.config.AdStore;
import com.elderix.sdk.config.AdServingConfig.AdServingEntry;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.RequestInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Serves queued ad requests once a campaign is ready, and fetches campaigns directly. The queue
 * lock is taken inside this object's monitor, so code holding requestQueues must not call the
 * synchronized fetch methods; the methods that call listeners back while holding it (whose
 * listeners may request again) take this monitor first.
 */
public class AdManager implements EventBus.EventListener, Scheduler.ProfileListener {
	/**
	 * One waiting asynchronous request. key is the package name and count joined by an underscore,
	 * and duplicates and timeouts match on it. listener is either an AdCallback or an
	 * ADHelperListener; every delivery path casts to ADHelperListener whenever it is not an
	 * AdCallback.
	 */
	class PendingRequest {
		public String key = null;
		public long enqueuedAt = 0;
		public Object listener = null;
		public RequestInfo requestInfo = null;
	}
	
	/**
	 * Requests waiting on one group name, kept in arrival order because enqueue only appends, so
	 * items.get(0) is always the oldest.
	 */
	class RequestQueue {
		public String name = null;
		public List<PendingRequest> items = null;
		
		public RequestQueue( String name ) {
			this.name = name;
			
			this.items = new ArrayList<PendingRequest>();
		}
		
		/**
		 * A key that is already waiting is ignored, so the first request keeps its place and its
		 * enqueue time; only a newly added request gets a timestamp.
		 */
		public void enqueue(
			PendingRequest request
		) {
			for ( PendingRequest pr : this.items ) {
				if ( pr.key.equals( request.key ) ) {
					return;
				}
			}
			
			request.enqueuedAt = System.currentTimeMillis();
			
			this.items.add( request );
		}
		
		public void remove(
			PendingRequest request
		) {
			// Removes at most the first entry with the same key; the break right after the removal
			// stops the for-each before it would touch the changed list and risk a
			// ConcurrentModificationException.
			for ( PendingRequest pr : this.items ) {
				if ( pr.key.equals( request.key ) ) {
					this.items.remove( pr );
					break;
				}
			}
		}
	}
	
	private AdContext config = null;
	private CampaignFetcher campaignCache = null;
	private Scheduler host = null;
	private ImageCache imageLoader = null;
	private CacheManager scheduler = null;
	/**
	 * Campaign ids already checked for cached assets in this session. A fetch loop stops at any id
	 * found here, and onSessionEnd clears the set.
	 */
	private Set<String> seenCampaignIds = new HashSet<String>();
	
	/**
	 * Waiting requests keyed by group name; the map is also the lock for every queue change.
	 */
	private Map< String, RequestQueue > requestQueues = null;

	/**
	 * Constructor.
	 * @param host
	 * @param config
	 * @param imageLoader
	 */
	public AdManager( 
		Scheduler host, 
		AdContext config, 
		ImageCache imageLoader 
	) {
		this.host = host;
		this.config = config;
		this.campaignCache = new CampaignFetcher( this.config.getStorage() );
		this.imageLoader = imageLoader;
		
		requestQueues = new HashMap< String, AdManager.RequestQueue >();
		
		// Builds the fetcher's campaign set before this object is registered as the host's profile
		// listener. refreshCampaigns does nothing until the group collection, the SDK config and
		// its serving config all exist.
		this.refreshCampaigns();
		
		this.host.setListener( this );
	}
	
	/**
	 * Hands a ready campaign to requests waiting on any of its tags. It returns without effect
	 * when a dependency, the profile or its tags are missing, or when DeliveryRules finds it out
	 * of schedule or not deliverable at this device level.
	 */
	@Override
	public synchronized void onProfileReady( Ad profile ) {
		if ( this.config == null || this.imageLoader == null || this.requestQueues == null || profile == null || profile.getTags() == null ) {
			return;
		}
		
		long now = this.config.getCurrentTime();
		boolean inSchedule = DeliveryRules.isInSchedule( profile, now );
		boolean isDeliverable = DeliveryRules.isDeliverable( profile, this.config.getDeviceLevel() );
		
		if ( !inSchedule || !isDeliverable ) {
			return;
		}

		synchronized( this.requestQueues ) {
			PricingModel pricing = profile.getPricingModel();
			
			String[] tags = profile.getTags();

			// CPD/CPH campaigns go to every waiting request on every matching tag, with zero delay
			// and no setLastView or follow-up task.
			if ( pricing == PricingModel.CPD || pricing == PricingModel.CPH ) {
				for ( String tag : tags ) {
					RequestQueue rq = this.requestQueues.get( tag );
					
					if ( rq != null ) {
						AdGroup group = this.config.getGroupByPlacement( tag );
						ContentType groupType = group != null ? group.getGroupType() : null; 
						Ad served = applyEffects( group, profile );
						
						// Emptied before the callbacks, so a request made from one waits in it.
						List<PendingRequest> items = new ArrayList<PendingRequest>( rq.items );
						rq.items.clear();
						
						for ( PendingRequest p : items ) {
							if ( p.listener instanceof AdCallback ) {
								this.notifyLoaded( (AdCallback)p.listener, profile, served, now, 0 );
							} else {
								this.notifyLoaded((ADHelperListener)p.listener, profile, served, now, 0, p.key, p.requestInfo);
							}
							
							// Only STREAM groups are tracked, under each request's key joined to
							// the pricing model with an underscore.
							if ( groupType != null && groupType == ContentType.STREAM ) {
								this.campaignCache.track( 
									this.config.getCurrentTime(), 
									profile, 
									p.key + "_" + pricing 
								);
							}
						}
					}
				}

				return;
			}

			// serve the queue whose oldest request has waited longest
			String tagName = null;
			RequestQueue rq = null;
			
			// Keeps the non-empty queue whose head was enqueued earliest; on a tie the earlier tag
			// wins, since only a strictly older head replaces it. Example: heads at 1000 for tag a
			// and 900 for tag b, so b is served.
			for ( String tag : tags ) {
				RequestQueue rq2 = this.requestQueues.get( tag );
				
				if ( rq2 == null || rq2.items.size() == 0 ) {
					continue;
				}
				
				if ( rq == null ) {
					tagName = tag;
					rq = rq2;
					continue;
				}
				
				if ( rq.items.get( 0 ).enqueuedAt > rq2.items.get( 0 ).enqueuedAt ) {
					tagName = tag;
					rq = rq2;
				}
			}
			
			if ( rq == null ) {
				return;
			}
			
			// The group's serving duration, or 0 when there is no SDK config.
			long delay = this.getDelay( tagName );
			
			Ad served = applyEffects( this.config.getGroupByPlacement( tagName ), profile ); 
			
			// Only the oldest request gets the campaign; the rest fail with DONT_OVERFLOW. The queue
			// is emptied before the callbacks, so a request made from one waits in it.
			List<PendingRequest> items = new ArrayList<PendingRequest>( rq.items );
			rq.items.clear();
			
			for ( int i = 0; i < items.size(); i++ ) {
				PendingRequest p = items.get( i );
					
				if ( i == 0 ) {
					// The campaign task expires at now + delay and runs onProfileReady for this
					// campaign again if its assets are still cached. Example: now 10000 and delay
					// 30000 give a task at 40000.
					profile.setLastView( now );
					
					if ( this.scheduler != null ) {
						this.scheduler.add( this.createCampaignTask( profile, now + delay ) );
					}
					
					if ( p.listener instanceof AdCallback ) {
						this.notifyLoaded( (AdCallback)p.listener, profile, served, now, delay );
					} else {
						this.notifyLoaded((ADHelperListener)p.listener, profile, served, now, delay, p.key, p.requestInfo);
					}
				} else {
					if ( p.listener instanceof AdCallback ) {
						((AdCallback)p.listener).onError( AdManagerError.DONT_OVERFLOW );
					} else {
						((ADHelperListener)p.listener).onFailed( null, AdManagerError.DONT_OVERFLOW );
					}
				}
			}
		}
	}
	
	/**
	 * Acts only when the host mode is 1 and the creative is a video. It asks the image cache for
	 * each image asset under the campaign id and file name joined by an underscore, reading from
	 * the creative directory when a context exists. Only a missing file has an effect: the
	 * campaign is marked NEED_CREATIVE, with the error message used as the logged name.
	 */
	private void preloadImages( final Ad profile ) {
		if ( this.host.getMode() != 1 ) {
			return;
		}
		
		if ( CreativeType.isVideo( profile.getCreativeType() ) ) {
			for ( Map.Entry asset : profile.getAssets().entrySet() ) {
				Asset a = (Asset)asset.getValue();
				
				if ( a.getType() == Asset.AssetType.IMAGE ) {
					ImageAsset iasset = (ImageAsset)a;
					final String fn = iasset.getFileName();
					final String url = profile.getId() + "_" + fn;
					final String filePath = this.getContext() != null ? DeviceInfo2.getInstance( this.getContext() ).getCreativeDir() + fn : null;
					
					this.imageLoader.requestBitmap( 
						new ImageCache.ImageRequest() {
							@Override
							public void onLoadStarted() {
							}
							
							@Override
							public String getUrl() {
								return url;
							}
							
							@Override
							public String getFilePath() {
								return filePath;
							}
							
							@Override
							public void onBitmapLoaded( Bitmap bitmap ) {
							}
							
							@Override
							public void onMissingFile( int errCode, String errMsg ) {
								markNeedCreative( profile.getCampaignId(), errMsg );
							}
						}
					);
				}
			}
		}
	}
	
	/**
	 * Both overloads start the image preload for the original profile before handing the served
	 * copy to the listener.
	 */
	private void notifyLoaded(
		final AdCallback listener,
		final Ad profile,
		Ad served,
		long now, 
		long delay
	) {
		this.preloadImages( profile );
		
		listener.onCampaignReady( served );
	}
	
	private void notifyLoaded(
		final ADHelperListener listener,
		final Ad profile,
		Ad served,
		long now, 
		long delay,
		String key,
		RequestInfo requestInfo
	) {
		this.preloadImages( profile );
		
		listener.onADLoaded( key, served, requestInfo );
	}
	
	private long getDelay( final String tag ) {
		long delay = 0;
		if ( this.config.getSdkConfig() != null ) {
			delay = this.config.getSdkConfig().getAdServingDuration( tag );
		}
		
		return delay;
	}
	
	/**
	 * AdManager Error
	 */
	private class AdManagerError {
		/**
		 * Codes passed to AdCallback.onError and ADHelperListener.onFailed.
		 */
		public static final int CACHE_NOT_READY = 2;
		public static final int NOT_INITIALIZED = 4;
		public static final int NOT_FOUND = 5;
		public static final int NO_FILLED = 6;
		public static final int DONT_OVERFLOW = 7;
	}
	
	/**
	 * Error Holder
	 */
	public static class ErrorHolder {
		/**
		 * fetchCampaign writes only the three setup errors, so a null result from fetching itself
		 * leaves the existing code, which is CACHE_NOT_READY for a fresh holder.
		 */
		public int code = AdManagerError.CACHE_NOT_READY;
	}
	
	/**
	 * Fetch campaign synchronously.
	 */
	public synchronized Ad fetchCampaign( 
		final String packageName, 
		final String tag, 
		final int count, 
		final AdManager2.FetchOptions options, 
		ErrorHolder errHolder 
	) {
		// errHolder may be null; each early return then gives null with no code.
		if ( !this.config.isInitialized() ) {
			if ( errHolder != null ) {
				errHolder.code = AdManagerError.NOT_INITIALIZED;
			}
			
			return null;
		}
		
		if ( this.config.getGroupCollection() == null ) {
			if ( errHolder != null ) {
				errHolder.code = AdManagerError.NOT_FOUND;
			}
			
			return null;
		}
		
		AdGroup group = this.config.getGroup( tag );
		if ( group == null || group.getName() == null ) {
			if ( errHolder != null ) {
				errHolder.code = AdManagerError.NO_FILLED;
			}
			
			return null;
		}
		
		// The FLYING_AD_REQUEST event goes to the host before any fetch, even if fetching then
		// returns null.
		Bundle ext = new Bundle();
		ext.putInt( "type", EventBus.EventType.FLYING_AD_REQUEST.ordinal() );
		ext.putString( "group", group.getName() );
		this.host.onEvent( ext );
		
		// getSdkConfig() is dereferenced without a check, so it must be non-null here.
		AdStore prefetchConfig = this.config.getSdkConfig().getPrefetchConfig();
		Ad campaign = null;
		int lv = this.host.getNetworkType();
		List tags = this.config.getTags();
		
		// Each pass records a new id; the loop ends on a null, non-READY or already-seen campaign,
		// or on one with all assets cached. Example: A uncached is marked, then B fully cached is
		// returned.
		do {
			campaign = this.campaignCache.fetch( 
				this.config.getCurrentTime(), 
				packageName, 
				tag, 
				count, 
				this.config.getDeviceLevel(), 
				lv, 
				true, 
				prefetchConfig, 
				options, 
				tags
			);
			
			if ( campaign == null || campaign.getStatus() != Ad.CampaignStatus.READY ) {
				return null;
			}
			
			// A repeated id is returned without checking its assets again, which also keeps the
			// loop from running forever.
			if ( this.seenCampaignIds.contains( campaign.getCampaignId() ) ) {
				break;
			}
			
			this.seenCampaignIds.add( campaign.getCampaignId() );
			
			if ( MediaCacheUtil.isAllCached( this.host.getContext(), campaign.getAssets() ) ) {
				break;
			}
			
			this.markNeedCreative( campaign.getCampaignId(), null );
		} while ( true );
		
		// The tag is used for both the group lookup that sets the dismiss time and the serving
		// timeout.
		this.scheduleTimeout( tag, campaign );
		
		return this.resolveCampaign( tag, campaign );
	}
	
	/**
	 * Fetch campaign asynchronously.
	 */
	public synchronized void requestAdAsync( 
		String packageName, 
		int count, 
		final AdCallback listener, 
		AdManager2.FetchOptions options, 
		long delay 
	) {
		// listener must be non-null. Setup errors are reported through onError before anything is
		// queued.
		if ( !this.config.isInitialized() ) {
			listener.onError( AdManagerError.NOT_INITIALIZED );
			
			return;
		}
		
		if ( this.config.getGroupCollection() == null ) {
			listener.onError( AdManagerError.NOT_FOUND );
			
			return;
		}
		
		// The group is looked up by package name, and its name becomes the queue key.
		AdGroup group = this.config.getGroup( packageName );
		if ( group == null || group.getName() == null ) {
			listener.onError( AdManagerError.NO_FILLED );
			
			return;
		}
		
		Bundle ext = new Bundle();
		ext.putInt( "type", EventBus.EventType.FLYING_AD_REQUEST.ordinal() );
		ext.putString( "group", group.getName() );
		this.host.onEvent( ext );
		
		String tag = group.getName();
		AdStore prefetchConfig = this.config.getSdkConfig().getPrefetchConfig();
		Ad campaign = null;
		int lv = this.host.getNetworkType();
		List tags = this.config.getTags();
		
		do {
			campaign = this.campaignCache.fetch( 
				this.config.getCurrentTime(), 
				packageName, 
				packageName, 
				count, 
				this.config.getDeviceLevel(), 
				lv, 
				true,
				prefetchConfig, 
				options, 
				tags
			);
			
			// A non-null campaign ends the loop once it is seen or fully cached. A new, uncached
			// one is marked, and continue jumps to the always-true condition to fetch again.
			if ( campaign != null ) {
				if ( !this.seenCampaignIds.contains( campaign.getCampaignId() ) ) {
					this.seenCampaignIds.add( campaign.getCampaignId() );
					
					if ( !MediaCacheUtil.isAllCached( this.host.getContext(), campaign.getAssets() ) ) {
						this.markNeedCreative( campaign.getCampaignId(), null );
						
						continue;
					}
				}
				
				break;
			}
			
			// nothing available yet: queue the request until a campaign becomes ready or it times out
			synchronized( this.requestQueues ) {
				if ( !this.requestQueues.containsKey( tag ) ) {
					this.requestQueues.put( tag, new RequestQueue( tag ) );
				}
				
				RequestQueue rq = this.requestQueues.get( tag );
				PendingRequest pr = new PendingRequest();
				pr.key = String.format( "%s_%d", packageName, count);
				pr.listener = listener;
				
				rq.enqueue( pr );
				
				if ( this.scheduler != null ) {
					this.scheduler.add( this.createTimeoutTask( tag, pr.key, this.config.getCurrentTime() + delay ) );
				}
			}
			
			return;
		} while ( true );
		
		// Found campaigns are answered at once through onCampaignReady, with the dismiss time set
		// for the package's group.
		this.scheduleTimeout( packageName, campaign );
		
		listener.onCampaignReady( this.resolveCampaign( packageName, campaign ) );
	}
	
	/**
	 * Starts the fetcher and, if one is set, the CacheManager.
	 */
	private void onSessionStart() {
		this.campaignCache.start();
		
		if ( this.scheduler != null ) {
			this.scheduler.start();
		}
	}
	
	/**
	 * Clearing seenCampaignIds makes every campaign's assets be checked again next session; the
	 * image cache's loading ids are cleared as well.
	 */
	private void onSessionEnd() {
		this.campaignCache.stop();
		this.seenCampaignIds.clear();
		
		if ( this.scheduler != null ) {
			this.scheduler.stop();
		}
		
		ImageCache.clearLoadingIds();
	}
	
	private void refreshCampaigns() {
		List<Ad> events = this.host.getAdRepository().getProfiles();
		GroupCollection groups = this.config.getGroupCollection();
		SdkConfig adConfig = this.config.getSdkConfig();
		if ( groups == null || adConfig == null || adConfig.getAdServingConfig() == null ) {
			return;
		}
		this.campaignCache.refresh( events, groups, adConfig.getAdServingConfig() );
	}
	
	@Override
	public void onEvent( Bundle data ) {
		// The type int is an ordinal of EventBus.EventType; a value out of range throws
		// ArrayIndexOutOfBoundsException.
		EventBus.EventType type = EventBus.EventType.values()[ data.getInt( "type" ) ];
		if ( type == EventBus.EventType.SESSION_START ) {
			this.onSessionStart();
		} else if ( type == EventBus.EventType.SESSION_END ) {
			this.onSessionEnd();
		} else if ( 
			type == EventBus.EventType.DATA_PH_CFG_CHANGED || 
			type == EventBus.EventType.DATA_ADLIST_CHANGED || 
			type == EventBus.EventType.DATA_SERVING_CFG_CHANGED 
		) {
			this.refreshCampaigns();
		}
	}
	
	/**
	 * Must list exactly the types onEvent handles.
	 */
	private final EventBus.EventType[] eventTypes = { 
		EventBus.EventType.SESSION_START, 
		EventBus.EventType.SESSION_END, 
		EventBus.EventType.DATA_PH_CFG_CHANGED, 
		EventBus.EventType.DATA_ADLIST_CHANGED, 
		EventBus.EventType.DATA_SERVING_CFG_CHANGED 
	};
	
	@Override
	public List<EventBus.EventType> getEventTypes() {
		return Arrays.asList( this.eventTypes );
	}
	
	private Context getContext() {
		return this.host != null ? this.host.getContext() : null;
	}
	
	/**
	 * Schedules no task without a scheduler or config, or for CPD/CPH pricing. The delay defaults
	 * to 15000 ms when the group, host or ad config is missing, and a delay of 0 schedules
	 * nothing.
	 */
	private void scheduleTimeout( String packageName, Ad campaign ) {
		AdGroup group = AdManager2.getInstance( this.getContext() ).getGroup( packageName );
		
		if ( this.scheduler == null || this.config == null ) {
			return;
		}
		
		PricingModel pricing = campaign.getPricingModel();
		
		if ( pricing == PricingModel.CPD || pricing == PricingModel.CPH ) {
			return;
		}
		
		long delay = 15000;
		if ( group != null && this.host != null && this.host.getAdConfig() != null ) {
			delay = this.host.getAdConfig().getAdServingDuration( group.getName() );
		}
		
		if ( delay != 0 ) {
			this.scheduler.add( 
				this.createCampaignTask( 
					campaign, 
					this.config.getCurrentTime() + delay ) );
		}
	}
	
	private Ad resolveCampaign( String packageName, Ad campaign ) {
		AdGroup group = AdManager2.getInstance( this.getContext() ).getGroup( packageName );
		
		return this.applyEffects( group, campaign );
	}
	
	/**
	 * Returns a copy rebuilt from JSON, with the entry's duration stored as the dismiss time under
	 * effect_setting. This happens when the entry's types include "VIDEO" for a video creative or
	 * "IMAGE" for any other. The original is returned when there is no group, config, entry or
	 * matching type.
	 */
	private Ad applyEffects( AdGroup group, Ad campaign ) {
		if ( group == null ) {
			return campaign;
		}
		
		SdkConfig cfg = AdManager2.getInstance( this.getContext() ).getSdkConfig();
		if ( cfg == null ) {
			return campaign;
		}
		
		AdServingEntry entry = cfg.getAdServingEntry( group.getName() );
		if ( entry == null ) {
			return campaign;
		}
		
		long delay = entry.getDuration();
		
		boolean isVideo = CreativeType.isVideo( campaign.getCreativeType() );
		
		JSONObject jobj = null;
		
		for ( String t : entry.getTypes() ) {
			if ( ( t.equals( "VIDEO" ) && isVideo ) || 
				 ( t.equals( "IMAGE" ) && !isVideo ) ) 
			{
				// jobj is set before the put, so if effect_setting is absent the caught exception
				// still leaves an unmodified copy to return.
				try {
					jobj = new JSONObject( campaign.getJson().toString() );
					jobj
						.optJSONObject( "effect_setting" )
						.put( ParamType.DISMISS_TIME.toString().toLowerCase(), delay );
				} catch ( Exception excp ) {
				}
				
				break;
			}
		}
		
		if ( jobj != null ) {
			return Ad.fromJson( jobj );
		}
		
		return campaign;
	}

	/**
	 * Logs only in develop mode. The profile is removed from the host before its repository state
	 * becomes NEED_CREATIVE.
	 */
	private void markNeedCreative( String id, String fn ) {
		if ( ServerEndpoints.developMode && this.host.getAdManager() != null ) {
			this.host.getAdManager().log( String.format( "Campaign(%s) Asses not Vaild mark NEED_CREATIVE %s", id, fn != null ? "name(" + fn + ")" : "" ) );
		}
		
		if ( this.config != null ) {
			Ad campaign = this.host.getAdRepository().getProfile( id );
			
			if ( campaign != null ) {
				this.host.onProfileRemoved( campaign );
				this.host.getAdRepository().setProfileState( campaign, Ad.CampaignStatus.NEED_CREATIVE );
			}
		}
	}
	
	public interface AdCallback {
		public void onCampaignReady( Ad campaign );
		public void onError( int errorCode );
	}
	
	/**
	 * Until this is called, no timeout or campaign task is scheduled, so queued requests wait only
	 * for a ready profile.
	 */
	public void setScheduler( CacheManager scheduler ) {
		this.scheduler = scheduler;
	}
	
	private Expirable createTimeoutTask( final String tag, final String key, final long timestamp ) {
		return new Expirable() {
			@Override
			public long getTimestamp() {
				return timestamp;
			}
			
			@Override
			public String getKey() {
				return key;
			}
			
			@Override
			public void clear() {
				failPending( tag, getKey() );
			}
			
			@Override
			public boolean isExpired( long timestamp ) {
				// Expires once the given time reaches the timestamp: with a timestamp of 6000,
				// 6000 expires and 5999 does not.
				return ( timestamp - this.getTimestamp() ) >= 0;
			}
		};
	}
	
	private Expirable createCampaignTask( final Ad campaign, final long timestamp ) {
		return new Expirable() {
			@Override
			public long getTimestamp() {
				return timestamp;
			}
			
			@Override
			public String getKey() {
				return campaign.getCampaignId();
			}
			
			@Override
			public void clear() {
				// Re-reads the campaign by id so the current repository state is checked, not the
				// captured object.
				Ad o = host.getAdRepository().getProfile( campaign.getCampaignId() );
				if ( o == null ) {
					return;
				}
				
				if ( !MediaCacheUtil.isAllCached( getContext(), o.getAssets() ) ) {
					markNeedCreative( o.getCampaignId(), null );
					
					return;
				}
				
				onProfileReady( o );
			}
			
			@Override
			public boolean isExpired( long timestamp ) {
				return ( timestamp - this.getTimestamp() ) >= 0;
			}
		};
	}
	
	/**
	 * Fails every request with this key on the tag's queue. It takes this monitor before the queue
	 * lock, the same order as the other methods.
	 */
	private synchronized void failPending( String tag, String key ) {
		if ( this.requestQueues == null ) {
			return;
		}
		
		synchronized( this.requestQueues ) {
			RequestQueue rq = this.requestQueues.get( tag );
			
			if ( rq == null ) {
				return;
			}
			
			List<PendingRequest> toBeRemoved = new ArrayList<PendingRequest>();
			for ( PendingRequest pr : rq.items ) {
				if ( pr.key.equals( key ) ) {
					toBeRemoved.add( pr );
				}
			}
			
			// Removed before the callback, so a request made from it waits in the queue.
			for ( PendingRequest pr : toBeRemoved ) {
				rq.remove( pr );
				
				if ( pr.listener instanceof AdCallback ) {
					((AdCallback)pr.listener).onError( AdManagerError.CACHE_NOT_READY );
				} else {
					((ADHelperListener)pr.listener).onFailed( null, AdManagerError.CACHE_NOT_READY );
				}
			}
		}
	}
}
