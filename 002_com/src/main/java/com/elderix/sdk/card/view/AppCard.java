/*
 * Builds a video card whose lower part is a tappable download button holding the app name and a
 * short description, on top of the layout VideoCard makes. attachTo lets the superclass lay out
 * first. It then sizes the button from cardHeight and the ad width, and fills the two texts from
 * the ad's APP_NAME and APP_DESCRIPTION assets. Finally it passes the button, the inherited views
 * and a share button to ImageLoader.addViews. Sizes come from sizeProvider keyed by adType, and
 * reset and play toggle the card's views around playback.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.TextAsset;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.util.ImageLoader;

public class AppCard extends VideoCard {

	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity activity, AdType adType,
				Ad config, OverlayListener clickHandler) {
			
			return new AppCard(activity, adType, config, clickHandler);
		}
	}
	
    private RelativeLayout downloadButton = null;
    private LinearLayout textContainer = null;
    private TextView appNameView = null;
    private TextView descriptionView = null;
    
    protected static final int DESCRIPTION_COLOR = 
            Color.parseColor("#999999");
	
	public AppCard(Activity activity, AdType adType, Ad adConfig, 
			OverlayFactory.OverlayListener clickHandler) {
		
		super(activity, adType, adConfig, clickHandler);
	}
	
    /**
     * Body height per ad type: MULTIOFFER, SPLASH and VIEW each read their own BODY_HEIGHT key,
     * and any other type leaves the result at 0.
     */
    @Override
    protected int getAdHeight() {
        
        int height = 0;
        
        switch (adType) {
            case MULTIOFFER:
                height = sizeProvider.getSize(
                        AdSizeKey.MO_VIDEO_APPCARD_BODY_HEIGHT);
                break;
            case SPLASH:
                height = sizeProvider.getSize(
                        AdSizeKey.SO_VIDEO_APPCARD_BODY_HEIGHT);
                break;
            case VIEW:
                height = sizeProvider.getSize(
                        AdSizeKey.FLIP_VIDEO_APPCARD_BODY_HEIGHT);
                break;
        }
        
        return height;
    }
	
	@Override
	protected boolean isTouchable() {
	    
	    return true;
	}
	
    /**
     * Fills the parent in both directions with equal left and right insets, so the card width is
     * the parent width minus twice getSideMargin().
     */
    @Override
    protected RelativeLayout.LayoutParams createDefaultLayoutParams() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        
        params.leftMargin = params.rightMargin = getSideMargin();
        return params;
    }
	
    /**
     * Height of the download button; unlike getAdHeight, the default branch sends SPLASH and any
     * other type to the SO key, so no type is left at the initial 0.
     */
    private int cardHeight() {
        
        int height = 0;
        
        switch (adType) {
        case MULTIOFFER:
            height = sizeProvider.getSize(
                    AdSizeKey.MO_VIDEO_APPCARD_CARD_HEIGHT);
            break;
        case VIEW:
            height = sizeProvider.getSize(
                    AdSizeKey.FLIP_VIDEO_APPCARD_CARD_HEIGHT);
            break;
        default:
            height = sizeProvider.getSize(
                    AdSizeKey.SO_VIDEO_APPCARD_CARD_HEIGHT);
            break;
        }
        
        return height;
    }
	
	@Override
	protected boolean hasCloseButton() {
		
		return true;
	}
	
	@Override
	public void attachTo(RelativeLayout parent) {
		
		// The superclass runs first, before any of this card's own views are built.
		super.attachTo(parent);
		
		// The button spans the ad width and sits centered at the bottom of the parent.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				getAdWidth(), cardHeight());
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
        downloadButton = new RelativeLayout(activity);
        downloadButton.setLayoutParams(params);
        downloadButton.setBackgroundDrawable(
                deviceInfo.getDrawable("splash_btn_download_nm.jpg")); 
        // Normal taps never reach this listener. The touch listener below returns true for every
        // event, which stops the system from turning a touch into a click, so the ACTION_UP branch
        // calls clickListener.onClick itself.
        downloadButton.setOnClickListener(clickListener);
        
        downloadButton.setOnTouchListener(new View.OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                // The pressed image is swapped in on ACTION_DOWN and the normal image restored on
                // ACTION_UP or ACTION_CANCEL; only ACTION_UP counts as a click, so a gesture
                // cancelled by a parent gives none.
                switch (event.getAction()){
                
                case MotionEvent.ACTION_DOWN:    
                    ((RelativeLayout)v).setBackgroundDrawable(
                            deviceInfo.getDrawable(
                                    "splash_btn_download_at.jpg"));
                    break;
                case MotionEvent.ACTION_UP:
                    ((RelativeLayout)v).setBackgroundDrawable(
                            deviceInfo.getDrawable(
                                    "splash_btn_download_nm.jpg"));
                    clickListener.onClick(v);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    ((RelativeLayout)v).setBackgroundDrawable(
                            deviceInfo.getDrawable(
                                    "splash_btn_download_nm.jpg"));
                    break;
                }
        
                return true;
            }  
            
        });
        
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the text block vertically inside the button, offset from its left edge by the
        // app-name margin key.
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.leftMargin = sizeProvider.getSize(
                AdSizeKey.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
        
        textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setLayoutParams(textParams);
        
        RelativeLayout.LayoutParams appNameParams = new RelativeLayout.LayoutParams(
                sizeProvider.getSize(AdSizeKey.SPLASH_APPCARD_TEXT_AREA_WIDTH), 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        appNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        appNameParams.leftMargin = sizeProvider.getSize(
                AdSizeKey.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
        
        appNameView = new TextView(activity);
        appNameView.setId(101);
        // The name stays on one line and is cut with an ellipsis at the end; the description
        // allows two lines before the same cut.
        appNameView.setSingleLine(true);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setTextColor(Color.BLACK);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
        		sizeProvider.getSize(AdSizeKey.SPLASH_APPCARD_APPNAME_TEXT_SIZE));
        appNameView.setLayoutParams(appNameParams);
        
        // Both assets are cast to TextAsset and read with no null check, so the ad must carry
        // APP_NAME and APP_DESCRIPTION for attachTo to complete.
        TextAsset appName = (TextAsset) adProfile.getAsset(AssetSlot.APP_NAME);
        appNameView.setText(appName.getText());
        
        descriptionView = new TextView(activity);
        descriptionView.setMaxLines(2);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setTextColor(DESCRIPTION_COLOR);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
        		sizeProvider.getSize(AdSizeKey.SPLASH_APPCARD_APPDESC_TEXT_SIZE));
        
        TextAsset descriptionObj = (TextAsset) adProfile.getAsset(AssetSlot.APP_DESCRIPTION);
        descriptionView.setText(descriptionObj.getText());
        
        textContainer.addView(appNameView);
        textContainer.addView(descriptionView);
        downloadButton.addView(textContainer);
        
        // The share button is created before addViews so it is in the list passed there.
        shareButton = createShareButton();
        
		// The download button comes right after contentView in the list, ahead of the control
		// buttons and the share button.
		ImageLoader.addViews(
				parent,
				new View[] {
                contentView,
                downloadButton,
                skipButton,
                muteButton,
                countdownView,
                closeButton,
                shareButton
				});
		
		addCountdown(parent);
        
        finishLayout();
	}
	
    @Override
    protected void reset() {
        // The superclass reset runs before the view helpers, and hiding follows the view reset.
        super.reset();
        
        resetViews();
        
        hideViews();
    }
	
	@Override
	protected void play() {
		super.play();
		
		pauseViews();
        
        // With pendingShow set the card views are shown; otherwise hideViews runs and then
        // removeViews.
        if (pendingShow) {
            
            showViews();
            
        } else {
            
            this.hideViews();
            
            removeViews();
        }
	}
}
