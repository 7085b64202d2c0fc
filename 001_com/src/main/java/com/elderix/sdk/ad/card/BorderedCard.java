/*
 * Card with a solid body and an optional nine-patch shadow frame. markSized sets the card width,
 * clamped to the screen. It builds the body RelativeLayout with the height from computeHeight and
 * passes it to onLayoutCreated. If an index listener is set, it also adds an indicator view.
 * computeHeight reads border and padding sizes from ScreenInfo only while borderEnabled is true.
 * markSized clears that flag first, so after it the height is just the image height and addShadows
 * does nothing. getCardHeight asks getDefaultImageHeight first, so subclasses that store
 * imageHeight there report a height that matches the current width.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.graphics.Color;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.VideoPlayer;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.Asset;
import com.elderix.sdk.model.asset.Asset.AssetType;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.store.ScreenInfo;
import com.elderix.sdk.ui.view.IndexIndicatorView;
import com.elderix.sdk.ad.card.CardFactory.CardListener;
import com.elderix.sdk.ad.view.audio.AudioEqualizerView;
import com.elderix.sdk.util.ImageLoader;

import java.util.ArrayList;

public class BorderedCard extends AdCard {
	/**
	 * Used as the default body background colour.
	 */
	final String borderColorHex	= "#E7E7E7";	
	
	protected static final int dividerColor = Color.parseColor("#999999");
	
	/**
	 * Obtained by the same AdManager2 call as the base class's cache.
	 */
	protected VideoPlayer cache2 = null;
	
	/**
	 * Built by markSized; getView returns fallbackLayout while this is still null.
	 */
	protected RelativeLayout body = null;
	protected RelativeLayout fallbackLayout = null;
	
	protected View shadowTop = null;
	protected View shadowBottom = null;
	protected View shadowLeft = null;
	protected View shadowRight = null;
	
	protected ImageView image = null;
	protected ArrayList<View> imageViews = null;
	
	protected RelativeLayout container = null;
	protected TextureView textureView = null;
	protected Surface surface = null;
	protected ImageView imageView = null;
	protected AudioEqualizerView equalizerView = null;	
	protected ImageView playIcon = null;
	
	protected TextView titleView = null;
	protected LinearLayout infoLayout = null;
	protected TextView descView = null;
	protected TextView ctaView = null;
	
	protected boolean hasBorder = false;

	/**
	 * Written by computeHeight as a side effect, so it holds whatever the last computeHeight call
	 * set (0 before any call).
	 */
	protected int borderSize = 0;
	/**
	 * BorderedCard never assigns this; subclasses set it, e.g. SlideshowCard in
	 * getDefaultImageHeight.
	 */
	protected int imageHeight = 0;
	protected int cardWidth = 0;
	protected int padding = 0;
	
	protected int backgroundColor = Color.parseColor(borderColorHex);

	/**
	 * True from construction until markSized turns it off.
	 */
	protected boolean borderEnabled = true;
	
	/**
	 * Called with the sized body before the index indicator is added, so content added here lies
	 * under the indicator.
	 */
	protected void onLayoutCreated(RelativeLayout relativeLayout) { }
	
	public BorderedCard(Context context, AdFormat adType, Ad ad, CardListener listener) {
		super(context, adType, ad, listener);
		this.cache2 = AdManager2.getInstance(context).getVideoPlayer();
		// Default width; markSized replaces it.
		this.cardWidth = this.screenInfo.getSize(ScreenInfo.AdSizeKey.CARD_BD_W);
	}
	
	// layout
	@Override
	public void markSized(int width) {
		super.markSized(width);
		// Cleared before computeHeight runs below, so a sized card has no border, no top/bottom
		// padding and no shadows.
		this.borderEnabled = false;
		// A width of -1 means "use the default card width", and the screen clamp below is skipped.
		this.cardWidth = (width == -1)? this.screenInfo.getSize(ScreenInfo.AdSizeKey.CARD_BD_W) : width;
		
		// If a given card width + border width >= screen width, then fit screen width
		if (width != -1 && this.cardWidth + 2 * this.borderSize >= this.screenInfo.getScreenWidth()) {
			// Example: screen 1080, borderSize 10, requested 1070: 1070 + 20 >= 1080, so the width
			// becomes 1060. borderSize here is the value left by an earlier computeHeight call.
			this.cardWidth = this.screenInfo.getScreenWidth() - 2 * this.borderSize;
		}
		
		this.body = new RelativeLayout(this.context);
		// The return value is ignored; the call exists for subclasses that store imageHeight as a
		// side effect before computeHeight reads it.
		this.getDefaultImageHeight();

		// computeHeight also updates borderSize, which later layout code reads.
		final RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, this.computeHeight());
		this.body.setLayoutParams(bodyParams);
		this.body.setBackgroundColor(this.backgroundColor);
		
		// pass body to subclass to init
		this.onLayoutCreated(this.body);

		// add ad indicator if an index listener is set
		if (this.indexListener!=null) {
			IndexIndicatorView indicator = new IndexIndicatorView(this.context);
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(this.cardWidth, this.computeHeight());

			indicator.setLayoutParams(imageParams);
			indicator.setBackgroundDrawable(null);
			indicator.setIndexListener(this.indexListener);

			// Inserts just beneath the last existing child; with no children the index is -1,
			// which appends.
			this.body.addView(indicator, this.body.getChildCount()-1);
		}
	}
	
	@Override
	public View getView(){
		if (this.body!=null) {
			return this.body;
		} else {
			return this.fallbackLayout;
		}
	}

	/**
	 * Example with borders on: imageHeight 562, padding 8, border 4 gives 562 + 16 + 8 = 586; with
	 * borders off both terms are 0 and the result is 562.
	 */
	protected int computeHeight() {
		this.borderSize = this.borderEnabled ? this.screenInfo.getSize(ScreenInfo.AdSizeKey.CARD_BORDER_SZ) : 0;
		int topBottomPadding = this.borderEnabled ? this.screenInfo.getSize(ScreenInfo.AdSizeKey.CARD_T_BTM_PD) : 0;		
		return this.imageHeight + 2 * topBottomPadding + 2 * this.borderSize;
	}
	
	/**
	 * The frame hangs off a child with id 100, which must already be in the layout. Left (3000)
	 * sits left of it; top (1000) sits above the left piece and spans to id 100's right edge.
	 * Right (4000) aligns with the top piece; bottom (2000) runs below the anchor from the top
	 * piece's left edge to the right piece's right edge.
	 */
	protected void addShadows(ViewGroup relativeLayout) {
		if (!this.borderEnabled) return;
		
		// shadows end at the anchor view (@5000) if a card provides one, else at the image (@100)
		View anchorView = relativeLayout.findViewById(5000);
		int anchor = (anchorView!=null)? 5000 : 100;
		
		final RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(this.borderSize, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		leftParams.addRule(RelativeLayout.LEFT_OF, 100);
		leftParams.addRule(RelativeLayout.ALIGN_TOP, 100);
		leftParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchor);

		shadowLeft = new View(this.context);
		shadowLeft.setId(3000);
		shadowLeft.setLayoutParams(leftParams);
		shadowLeft.setBackgroundDrawable(resourceLoader.getDrawable("shadow_left.9.png"));
		
		// shadow top
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, this.borderSize); 
		topParams.addRule(RelativeLayout.ABOVE, 3000);
		topParams.addRule(RelativeLayout.ALIGN_LEFT, 3000);
		topParams.addRule(RelativeLayout.ALIGN_RIGHT, 100);

		shadowTop = new View(this.context);
		shadowTop.setId(1000);
		shadowTop.setLayoutParams(topParams);		
		shadowTop.setBackgroundDrawable(resourceLoader.getDrawable("shadow_top.9.png"));
		
		// shadow right
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(this.borderSize, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		rightParams.addRule(RelativeLayout.RIGHT_OF, 100);
		rightParams.addRule(RelativeLayout.ALIGN_TOP, 1000);
		rightParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchor);

		shadowRight = new View(this.context);
		shadowRight.setId(4000);
		shadowRight.setLayoutParams(rightParams);
		shadowRight.setBackgroundDrawable(resourceLoader.getDrawable("shadow_right.9.png"));

		// shadow bottom
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, this.borderSize); 
		bottomParams.addRule(RelativeLayout.BELOW, anchor);
		bottomParams.addRule(RelativeLayout.ALIGN_LEFT, 1000);
		bottomParams.addRule(RelativeLayout.ALIGN_RIGHT, 4000);
		
		shadowBottom = new View(this.context);
		shadowBottom.setId(2000);
		shadowBottom.setLayoutParams(bottomParams);
		shadowBottom.setBackgroundDrawable(resourceLoader.getDrawable("shadow_bottom.9.png"));
		
		ImageLoader.addViews(relativeLayout, new View[]{shadowLeft, shadowTop, shadowRight, shadowBottom});
	}

	/**
	 * The base value is returned but not stored in imageHeight, so a plain BorderedCard keeps
	 * imageHeight at 0.
	 */
	protected int getDefaultImageHeight() {
		return 300;
	}

	@Override
	public int getCardWidth() {
		return this.cardWidth;
	}

	@Override
	public int getCardHeight() {
		// Refreshes imageHeight in subclasses that store it, so the height follows the current
		// cardWidth.
		this.getDefaultImageHeight();
		return this.computeHeight();
	}
	
	/**
	 * Keeps the asset's aspect ratio at the current cardWidth; asset types other than image and
	 * video give 0.
	 */
	protected int calcImageHeight(AssetSlot slot) {
		int width = 0;
		int height = 0;

		Asset asset = this.ad.getAsset(slot);
		if(asset.getType() == AssetType.IMAGE) {
			ImageAsset imageAsset = (ImageAsset) asset;
			width = imageAsset.getWidth();
			height = imageAsset.getHeight();
		} else if (asset.getType() == AssetType.VIDEO) {
			VideoAsset videoAsset = (VideoAsset) asset;
			width = videoAsset.getWidth();
			height = videoAsset.getHeight();
		} else {
			return 0;
		}
		
		// height * cardWidth is an int product, divided by a float. For example, 1280x720 at
		// cardWidth 1000 gives 720000 / 1280 = 562. A width of 0 (no ratio to keep) gives 0.
		return width == 0 ? 0 : (int) (height * this.cardWidth / (float) width);
	}
}
