/*
 * Abstract base for ad cards. The constructor gathers the shared screen, bitmap and video-player
 * instances and a Handler on the main looper. It also builds a click listener that forwards to the
 * CardListener, and a card id. attachLayout or markSized sets a layout flag; show and hide toggle
 * the shown state and notify the listener only on a real change once that flag is set.
 * onImpression and onImpressionEnd pair through an attached flag and send the tracking URL at most
 * once per card. release nulls the context, listener, handler and view listeners, so any later
 * call that reads them sees null.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.VideoPlayer;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.store.BitmapCache;
import com.elderix.sdk.store.ScreenInfo;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.ad.card.CardDisplay.DisplayMode;
import com.elderix.sdk.ad.card.CardFactory.CardListener;
import com.elderix.sdk.overlay.text.AutoSlideTextView;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.ImageLoader;

import java.util.List;

public abstract class AdCard {

	/**
	 * Receives an index change; subclasses pass the stored instance on (BorderedCard hands it to
	 * an IndexIndicatorView).
	 */
	public interface IndexListener {
		void onIndexChanged(int _Index);
	}

	protected Context context = null;
		
	protected AdFormat adType = AdFormat.UNKNOWN;
	protected Ad ad = null;
	
	protected CardListener listener = null;	
	protected View.OnClickListener clickListener = null;

	protected View.OnTouchListener touchListener = null;
	
	protected ScreenInfo screenInfo = null;

	protected BitmapCache resourceLoader = null;
	protected Handler handler = null;
	
	protected boolean shown = false;
	
	/**
	 * Holds the video player returned by AdManager2, despite the field name.
	 */
	protected VideoPlayer cache = null;
	
	protected String cardId = null;

	/**
	 * Stays 1 until setPosition is called.
	 */
	protected int position = 1;
	
	/**
	 * Set by attachLayout or markSized; until then show and hide return true without changing
	 * state or notifying anyone.
	 */
	private boolean hasLayout = false;
	/**
	 * Pairs onImpression with onImpressionEnd so that repeated calls of either are ignored until
	 * the other runs.
	 */
	private boolean attached = false;
	/**
	 * Never reset, so a card sends at most one impression request even across several
	 * attach/detach cycles.
	 */
	private boolean impressionSent = false;
	
	protected String trackingUrl = null;
	protected String clickUrl = null;
	
	protected AutoSlideTextView overlay = null;
	
	protected long startedAt = -1;

	protected List<CardControl> adImages = null;
	protected List<CardDisplay> adViews = null;
	
	protected final int errorCode = -2;
	protected final int noneCode = -1;

	protected IndexListener indexListener = null;
	
	protected boolean autoPlay = true;

	public abstract int getCardWidth();
	public abstract int getCardHeight();
	
	// Initialize
	public AdCard(Context context, AdFormat adType, Ad ad, CardListener listener) {
		this.context = context;

		this.adType = adType;
		this.ad = ad;

		this.listener = listener;
		
		// Reads AdCard.this.listener at click time, so clicks after release reach no one instead
		// of the old listener.
		this.clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AdCard.this.listener!=null) {
					AdCard.this.listener.onClicked();
				}
			}
		};
		
		this.screenInfo = ScreenInfo.getInstance(this.context);
		this.resourceLoader = BitmapCache.getInstance(this.context);
		
		// Runnables posted here, such as the slideshow ticker, run on the UI thread, where views
		// may be touched.
		this.handler = new Handler(this.context.getMainLooper());
		
		this.cache = AdManager2.getInstance(context).getVideoPlayer();

		// get ad id
		String id = this.ad.getExtras()!=null ? this.ad.getExtras().optString("AD_ID", String.valueOf(ad.getId())) : String.valueOf(this.ad.getId());
		// For a numeric id of 42 this gives "<format>_42_<millis>"; the time suffix separates
		// cards made for the same ad at different moments.
		this.cardId = String.format("%s_%s_%d", adType, id, System.currentTimeMillis());
	}
	
	public void setPosition(int position){
		this.position = position;
	}

	/**
	 * The slot must hold an ImageAsset or the cast throws; the cache key (ad id + "_" + file name)
	 * keeps files with the same name apart across ads.
	 */
	protected void loadImage(AssetSlot slot, ImageView imageView) {
		ImageAsset asset = (ImageAsset) this.ad.getAsset(slot);
		String fileName = asset.getFileName();

		String cacheKey = this.ad.getId() + "_" + fileName;
		String remotePath = DeviceInfo2.getInstance(this.context).getCreativeDir() + fileName;
		
		// load image
		ImageLoader.load(this.context, this.handler, remotePath, imageView, cacheKey, false);
	}
	
	// Layout
	
	public void attachLayout(RelativeLayout parent) {
		// The parent is not used; only the layout flag changes.
		this.hasLayout = true;
	}
	
	public void markSized(int width) {
		this.hasLayout = true;
	};
	
	public View getView() {
		return null;
	}
	
	// Card status
	public boolean isReady(){
		return true;
	}
	/**
	 * Returns false only when the card is already shown, so subclasses can treat false as "nothing
	 * changed" and skip their own start-up work.
	 */
	public boolean show() {
		if (!this.hasLayout) return true; // nothing to show before a layout exists
		if (this.shown) return false;
		
		this.shown = true;

		if (this.listener!=null) {this.listener.onShown();}
		
		return true;
	}
	
	public boolean hide() {
		if (!this.hasLayout) return true; // nothing to hide before a layout exists
		if (!this.shown) return false;
		
		this.shown = false;
		
		if (this.listener!=null) {this.listener.onHidden();}
		
		return true;
	}
	
	/**
	 * After this, loadImage, createAudioButton and the tracking calls would pass a null context,
	 * and posted ticks lose their handler.
	 */
	public void release() {
		this.context = null;
		
		this.listener = null;
		this.cache = null;
		this.handler = null;
		
		this.clickListener = null;
		this.touchListener = null;
	}
	
	// Tracking
	public void setTrackingUrl(String url) {
		this.trackingUrl = url;
	}
	
	/**
	 * The attached flag is set even when no tracking URL exists yet, so a URL set later is not
	 * sent until onImpressionEnd and a new onImpression run.
	 */
	public boolean onImpression() {
		if (this.attached) return false;
		this.attached = true;
		
		if (!this.impressionSent && this.trackingUrl!=null) {
			this.impressionSent = true;
			AdManager2.getInstance(this.context).trackImpression(this.trackingUrl, System.currentTimeMillis());
		}

		if (this.listener!=null) {this.listener.onImpressionStart();}
		
		return true;
	}
	
	/**
	 * Returns false when no impression is open, so the listener never gets an end without a
	 * matching start.
	 */
	public boolean onImpressionEnd() {
		if (!this.attached) return false;
		this.attached = false;
		
		if (this.listener!=null) {this.listener.onImpressionEnd();}
		
		return true;
	}
	
	/**
	 * The two overloads differ only in whether a DisplayMode reaches the button; both pin the
	 * image to the start with FIT_START.
	 */
	protected AudioToggleButton createAudioButton(int width, int height, RelativeLayout.LayoutParams layoutParams, DisplayMode displayMode) {
		AudioToggleButton muteButton = new AudioToggleButton(this.context, width, height, displayMode);
		muteButton.setScaleType(ImageView.ScaleType.FIT_START);
		muteButton.setLayoutParams(layoutParams);
		
		return muteButton;
	}
	
	protected AudioToggleButton createAudioButton(int width, int height, RelativeLayout.LayoutParams layoutParams) {
		AudioToggleButton muteButton = new AudioToggleButton(this.context, width, height);
		muteButton.setScaleType(ImageView.ScaleType.FIT_START);
		muteButton.setLayoutParams(layoutParams);
		
		return muteButton;
	}
	
	public void setClickUrl(String url) {
		this.clickUrl = url;
	}
	
	/**
	 * Empty hooks; subclasses override them to react to lifecycle start and stop.
	 */
	public void onStart() {
	}

	public void onStop() {
	}
	
	public void onMessage(String msg) {}
	public boolean isClickable() {return false;}
	public void setIndexListener(IndexListener indexListener) {this.indexListener = indexListener;}
	public void setTouchListener(View.OnTouchListener touchListener) {this.touchListener = touchListener;};	
	public void setAutoPlay(boolean autoPlay){
		this.autoPlay = autoPlay;
	}
}
