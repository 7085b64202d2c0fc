/*
 * Animates a TextureView into a rotated, scaled and centred pose using a separate container made
 * by a ViewFactory, and animates it back. The constructor records screen size and finds the
 * activity's content root. animateIn measures the view's screen position, computes the translation
 * and scale, creates or moves the container and cross-fades from the view to the container while
 * transforming the container. animateOut cross-fades back and returns the container to its
 * starting rotation, position and scale. An animating flag, set at animation start and cleared at
 * its end, blocks overlapping transitions.
 */
package com.elderix.sdk.transition;

import android.app.Activity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.elderix.anim.Animation2;
import com.elderix.anim.ViewAnimator;

public class ViewTransition {
	
	/**
	 * onStart runs when the transform animation begins and onEnd when it finishes.
	 */
	public interface AnimationCallback {
		void onStart();
		void onEnd();
	}
	
	public interface ViewFactory {
		/**
		 * Builds the container placed at the given offset inside the content root. Returning null
		 * cancels the transition.
		 */
		RelativeLayout createContainer(ViewGroup contentRoot, TextureView target, Offset offset);
		boolean canShow();
	}
	
	/**
	 * Milliseconds for the transform and for the fade-out. The fade-in runs 200 ms longer.
	 */
	private static int animationDuration = 800;

	/**
	 * The container's untransformed state, which animateOut returns to.
	 */
	private static float startRotation = 0f;
	private static float startTranslationX = 0f;
	private static float startTranslationY = 0f;
	private static float startScaleX = 1f;
	private static float startScaleY = 1f;

	public static float minRotation = -90f;
	public static float maxRotation = 90f;
	
	private ViewFactory viewFactory = null;
	
	private TextureView textureView = null;
	private RelativeLayout container = null;
	
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private int screenCenterX = 0;
	private int screenCenterY = 0;

	private int viewX = 0;
	private int viewY = 0;
	
	private int viewCenterX = 0;
	private int viewCenterY = 0;
	
	private float translateX = 0f;
	private float translateY = 0f;

	private float scaleX = 0f;
	private float scaleY = 0f;
	
	private ViewGroup contentRoot = null;
	
	private boolean animating = false;
	
	public ViewTransition(Activity activity, TextureView textureView, int screenWidth, int screenHeight) {
		this.textureView = textureView;
		
		this.setScreenSize(screenWidth, screenHeight);
		this.findContentRoot(activity);
	}

	public void setViewFactory(ViewFactory factory) {
		this.viewFactory = factory;
	}
	
	public void refreshViewLocation() {
		int[] viewLocationOnScreen = this.getViewLocation();
		
		if(viewLocationOnScreen != null) {
			this.computeTransform(viewLocationOnScreen);		
		}
	}
	
	public void animateIn(float targetRotation, Interpolator animInterpolator, final AnimationCallback callback) {
		if(this.textureView == null || this.viewFactory == null) {
			return;
		}
		
		// Ignored while a transition runs.
		if(this.animating) {
			return;
		}

		this.refreshViewLocation();

		// The container is created once, at the view's screen offset, and then reused, moved to
		// where the view is now. Without a content root, no container is made and nothing animates.
		if(this.container == null) {
			if(this.contentRoot != null) {
				Offset offset = new Offset();
				offset.offsetX = this.viewX;
				offset.offsetY = this.viewY;
				
				this.container = this.viewFactory.createContainer(this.contentRoot, this.textureView, offset);
			}
			
			if(this.container == null) {
				return;
			}
		} else {
			// A reused container is moved by setting its margins, so it follows the view if the
			// view has scrolled since the last transition.
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.container.getLayoutParams();
			params.leftMargin = this.viewX;
			params.topMargin = this.viewY;
			this.container.setLayoutParams(params);
		}
				
		// The factory can refuse to show. In that case a new container stays in place but nothing
		// animates.
		if(!this.viewFactory.canShow()) {
			return;
		}

		// The container fades in over 1000 ms while the texture view fades out over 800 ms, so the
		// container is mostly visible before the view is fully gone.
		ViewAnimator.animate(this.container)
					.setDuration(ViewTransition.animationDuration + 200)
					.alpha(1f);
		
		ViewAnimator.animate(this.textureView)
					.setDuration(ViewTransition.animationDuration)
					.alpha(0f);
		
		this.runAnimation(this.container, ViewTransition.animationDuration, targetRotation, this.translateX, this.translateY, 
				this.scaleX, this.scaleY, animInterpolator, callback);
	}
	
	/**
	 * Does nothing until animateIn has created a container. It reverses the cross-fade with the
	 * same timings.
	 */
	public void animateOut(Interpolator animInterpolator, final AnimationCallback callback) {
		if(this.textureView == null || this.container == null) {
			return;
		}
		
		if(this.animating) {
			return;
		}
		
		ViewAnimator.animate(this.textureView)
					.setDuration(ViewTransition.animationDuration + 200)
					.alpha(1f);
		
		ViewAnimator.animate(this.container)
					.setDuration(ViewTransition.animationDuration)
					.alpha(0f);
		
		this.runAnimation(this.container, ViewTransition.animationDuration, ViewTransition.startRotation, ViewTransition.startTranslationX, ViewTransition.startTranslationY,
				ViewTransition.startScaleX, ViewTransition.startScaleY, animInterpolator, callback);
	}
	
	private void runAnimation(View v, int duration, float targetRotation, float targetTranslateX, float targetTranslateY, 
			float targetScaleX, float targetScaleY, Interpolator animInterpolator, final AnimationCallback callback) {

		ViewAnimator.animate(v)
					.setDuration(duration)
					.setInterpolator(animInterpolator)
					.rotation(targetRotation)
					.translationX(targetTranslateX)
					.translationY(targetTranslateY)
					.scaleX(targetScaleX)
					.scaleY(targetScaleY)
					.setListener(new Animation2.AnimationListener() {
						@Override
						public void onAnimationCancel(Animation2 animation) {
						    
						}

						@Override
						public void onAnimationEnd(Animation2 animation) {
							if(callback != null) {
								callback.onEnd();
							}
							// Cleared here, so a new transition can start once this one has ended.
							ViewTransition.this.animating = false;
						}

						@Override
						public void onAnimationRepeat(Animation2 animation) {
						    
						}

						@Override
						public void onAnimationStart(Animation2 animation) {
							// Set when the animation actually starts, not when runAnimation is
							// called.
							ViewTransition.this.animating = true;
							
							if(callback != null) {
								callback.onStart();
							}
						}
					});
	}

	/**
	 * Drops the view references and clears any view animations, and animateIn and animateOut then
	 * do nothing.
	 */
	public void release() {
		this.contentRoot = null;
		
		if(this.textureView != null) {
			this.textureView.clearAnimation();
			this.textureView = null;
		}
		
		if(this.container != null) {
			this.container.clearAnimation();
			this.container = null;
		}
	}
	
	private void findContentRoot(Activity activity) {
		if(activity == null) {
			return;
		}
		
		View root = activity.findViewById(android.R.id.content);
		if(root != null && root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			if(vg.getChildCount() > 0 && vg.getChildAt(0) instanceof ViewGroup) {
				// Uses the first child of the content frame, the activity's own layout root. The
				// container is added there.
				this.contentRoot = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
													   .getChildAt(0);
			}
		}
	}
	
	private void setScreenSize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		this.screenCenterX = this.screenWidth / 2;
		this.screenCenterY = this.screenHeight / 2;
	}

	private int[] getViewLocation() {
		if(this.textureView == null) {
			return null;
		}
		
		int[] viewLocationOnScreen = new int[2];
		this.textureView.getLocationOnScreen(viewLocationOnScreen);
		
		return viewLocationOnScreen;
	}
	
	/**
	 * The translation moves the view's centre to the screen's centre. For example, on a 1080×1920
	 * screen with a 1080×608 view at (0, 300), the view's centre (540, 604) moves by (0, 356). The
	 * scale maps the view's width onto the screen height and its height onto the screen width,
	 * sized for a quarter turn: 1920 / 1080 ≈ 1.78 and 1080 / 608 ≈ 1.78.
	 */
	private void computeTransform(int[] viewLocationOnScreen) {	
		int viewX = viewLocationOnScreen[0];
		int viewY = viewLocationOnScreen[1];

		this.viewX = viewX;
		this.viewY = viewY;
		
		this.viewCenterX = viewX + this.textureView.getWidth() / 2;
		this.viewCenterY = viewY + this.textureView.getHeight() / 2;
		
		this.translateX = this.screenCenterX - this.viewCenterX;
		this.translateY = this.screenCenterY - this.viewCenterY;

		this.scaleX = (float) this.screenHeight / this.textureView.getWidth();
		this.scaleY = (float) this.screenWidth / this.textureView.getHeight();		
	}

	public static class Offset {
		public int offsetX = 0;
		public int offsetY = 0;
	}
}
