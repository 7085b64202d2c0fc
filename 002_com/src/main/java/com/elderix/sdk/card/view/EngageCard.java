/*
 * Places an invisible clickable rectangle over the video when the ad's engage params hold an
 * ENGAGE_AREA, with its position and size taken from that area. reset makes the rectangle visible
 * and play hides it, so it takes taps after a reset until play runs. The rest of the layout comes
 * from VideoCard and the shared addViews list.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.model.param.EngageInfo;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.util.ImageLoader;

public class EngageCard extends VideoCard {

	public static class Factory implements OverlayFactory {

		@Override
		public AdView create(Activity activity, AdType adType,
				Ad config, OverlayListener clickHandler) {
			
			return new EngageCard(activity, adType, config, clickHandler);
		}
	}
	
	public EngageCard(Activity activity, AdType adType, Ad adConfig,
			OverlayFactory.OverlayListener clickHandler) {
		
		super(activity, adType, adConfig, clickHandler);
	}
	
    private View engageView = null;
    /**
     * Set by createEngageView and left null when the ad has no ENGAGE_AREA.
     */
    private EngageInfo engageArea = null;
    
    private View createEngageView() {
        
        View view = null;
        
        // Example: on a 1080 pixel wide screen the scale is 1.5, so an area at left 100, top 40,
        // sized 200 by 80, becomes a 300 by 120 view placed 150 from the left and 60 from the top.
        // Aligning to the parent's top left makes the margins act as those offsets.
        if (adProfile.getEngageParams().has(ParamType.ENGAGE_AREA)) {
            
            engageArea = adProfile.getEngageParams().getEngageArea();
            
            // area coordinates are scaled from a 720 pixel wide layout
            float scale = sizeProvider.getScreenWidth() / 720f;
            
            RelativeLayout.LayoutParams params = 
                    new RelativeLayout.LayoutParams(
                            (int)(engageArea.getWidth() * scale), 
                            (int)(engageArea.getHeight() * scale));
            
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            params.leftMargin = (int)(engageArea.getLeft() * scale);
            params.topMargin = (int)(engageArea.getTop() * scale);

            // The view gets no background or content, so it draws nothing and only adds a tap
            // target.
            view = new View(activity);
            view.setLayoutParams(params);
        }
        
        return view;
    }
	
    @Override
    protected RelativeLayout.LayoutParams createDefaultLayoutParams() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        
        params.leftMargin = params.rightMargin = getSideMargin();
        return params;
    }
    
    @Override
    public void attachTo(RelativeLayout parent) {
        
        super.attachTo(parent);
        
        engageView = createEngageView();
        
        if (engageView != null) {
            
            engageView.setOnClickListener(clickListener);
        }
        
        // engageView may be null here and is passed to addViews as is.
        ImageLoader.addViews(
                parent,
                new View[] {
                contentView,
                engageView,
                skipButton,
                muteButton,
                countdownView
                });
        
        addCountdown(parent);
        
        finishLayout();
    }
    
    @Override
    protected void reset() {
        super.reset();
        
        resetViews();
        
        if(engageView != null) {
            engageView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void play() {
        super.play();

        if(engageView != null) {
            engageView.setVisibility(View.GONE);
        }
        
        pauseViews();
    }
	
	@Override
	protected boolean isTouchable() {
	    
	    return true;
	}
}
