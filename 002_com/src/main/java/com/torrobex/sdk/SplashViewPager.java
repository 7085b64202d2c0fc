/*
 * A ViewPager that adds an elastic pull effect at the first and last pages and reports touch down
 * and up to a delegate. onTouchEvent turns a drag past an edge page into OverscrollEffect.pull, a
 * fraction of the view width. getChildStaticTransformation then shifts the edge child by
 * overscrollTranslation times that pull, clamped to ±1. When the finger lifts, releasePull
 * animates the pull back to zero. The internal page-change listener records the current position
 * and scroll offset, which decide when a pull may start. It also forwards every event to the
 * listener given through setOnPageChangeListener.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Camera;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.elderix.anim.Animation2;
import com.elderix.anim.AnimationUtil;
import com.elderix.sdk.ui.scroll.SwipeScroller;

import java.lang.reflect.Field;

public class SplashViewPager extends ViewPager {
	/**
	 * When false, intercept and touch handling return false before any tracking; the delegate is
	 * still notified by dispatchTouchEvent.
	 */
	private boolean swipeEnabled = true;
	/**
	 * Set to -1 on up or cancel, so a later MOVE releases the pull instead of measuring a drag.
	 */
	private int activePointerId;
	/**
	 * The x where the active pointer went down; MOVE measures the drag distance dx from here.
	 */
	private float downX;
	/**
	 * The scaled paging touch slop; it is taken off the pull so that the first slop pixels past an
	 * edge produce no pull.
	 */
	private final int touchSlop;
	/**
	 * The fraction scrolled between pages, from onPageScrolled; it is reset to 0 when idle, and a
	 * pull is only measured while it is 0.
	 */
	private float pageOffset;
	private int currentPosition;
	/**
	 * Holds the pull that onTouchEvent writes and getChildStaticTransformation reads.
	 */
	private final OverscrollEffect overscrollEffect = new OverscrollEffect();

	/**
	 * One Camera is reused for every child; save and restore keep its translation from carrying
	 * over between children.
	 */
	private final Camera camera = new Camera();
	/**
	 * The translation applied when the pull reaches ±1.
	 */
	private float overscrollTranslation;
	/**
	 * The animation time for a pull change of 1; shorter returns scale down with the distance.
	 */
	private int overscrollAnimationDuration;
	private OnPageChangeListener pageChangeListener;
	private I2WAdEventDelegate delegate;

	// OverScroll effect
	private class OverscrollEffect {

		/**
		 * Pull amount relative to the view width; clamped to -1..1 when drawn.
		 */
		private float pull;

		/**
		 * The latest pull animation, kept so releasePull can chain onto it or cancel it.
		 */
		private Animation2 animator;

		/**
		 * Invalidates every child so the static transformation is rebuilt with the new pull.
		 */
		public void setPull(float pull) {
			this.pull = pull;
			invalidateChildren(scrollPosition);
		}

		/**
		 * Release pull
		 */
		private void releasePull() {
			// While an animation runs, the return to zero is queued on its end event and the
			// animator is cancelled; otherwise the return starts at once.
			if (this.animator != null && this.animator.isRunning()) {
				this.animator.addListener(new Animation2.AnimationListener() {

					@Override
					public void onAnimationStart(Animation2 animation) {
					}

					@Override
					public void onAnimationRepeat(Animation2 animation) {
					}

					@Override
					public void onAnimationEnd(Animation2 animation) {
						animatePull(0);
					}

					@Override
					public void onAnimationCancel(Animation2 animation) {
					}
				});
				this.animator.cancel();
			} else {
				animatePull(0);
			}
		}

		/**
		 * Animate pull.
		 * 
		 * @param to
		 *            pull target
		 */
		private void animatePull(float to) {
			// The duration scales with distance: with 400 ms, going from 0.5 to 0 gives 200 ms,
			// and from -1.2 to 0 gives 480 ms, because pull is not clamped here.
			this.animator = AnimationUtil.createAnimation(this, "pull", new float[] { this.pull, to });
			this.animator.setInterpolator(new DecelerateInterpolator());
			float progress = Math.abs(to - this.pull);
			this.animator.setDuration((long) (overscrollAnimationDuration * progress));
			this.animator.start();
		}

		/**
		 * Whether the pull points past the first or last page.
		 */
		private boolean isAtBoundary() {
			// First page
			if (currentPosition == 0 && this.pull < 0) {
				return true;
			}
			// Last page
			if (getAdapter().getCount() - 1 == currentPosition && this.pull > 0) {
				return true;
			}
			return false;
		}

	}

	/**
	 * setStaticTransformationsEnabled makes the framework call getChildStaticTransformation. The
	 * internal listener goes straight to super, because the override below only stores an external
	 * listener.
	 */
	public SplashViewPager(Context context, I2WAdEventDelegate delegate) {
		super(context);
		this.delegate = delegate;
		setStaticTransformationsEnabled(true);
		this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
		super.setOnPageChangeListener(new MyOnPageChangeListener());

		// Set default attributes
		overscrollTranslation = 150;
		overscrollAnimationDuration = 400;
	}

	/**
	 * -1 until the first call; repeating the same speed returns early and keeps the current
	 * scroller.
	 */
	private int swipeSpeed = -1;

	// Replaces ViewPager's private scroller through reflection to change the swipe speed
	public void setSwipeSpeed(int speed) {
		try {
			if (swipeSpeed == speed) {
				return;
			}
			swipeSpeed = speed;

			Field mScroller;
			// Swaps ViewPager's private mScroller for a SwipeScroller; any reflection failure is
			// swallowed and the existing scroller stays.
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			SwipeScroller scroller = new SwipeScroller(getContext(), new DecelerateInterpolator());
			scroller.setSpeed(speed);

			mScroller.set(this, scroller);
		} catch (Exception e) {
			// Ignore
		}

	}

	/**
	 * Getter of overscroll animation duration.
	 * 
	 * @return duration (ms)
	 */
	public int getOverscrollAnimationDuration() {
		return this.overscrollAnimationDuration;
	}

	/**
	 * Setter of overscroll animation duration.
	 * 
	 * @param duration
	 *            (ms)
	 */
	public void setOverscrollAnimationDuration(int duration) {
		this.overscrollAnimationDuration = duration;
	}

	/**
	 * Getter of overscroll translation.
	 * 
	 * @return distance
	 */
	public float getOverscrollTranslation() {
		return this.overscrollTranslation;
	}

	/**
	 * Setter of overscroll translation.
	 * 
	 * @param translation
	 *            distance
	 */
	public void setOverscrollTranslation(int translation) {
		this.overscrollTranslation = translation;
	}

	/**
	 * Set on page change listener. The internal listener forwards its events
	 * to it.
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// Stores the listener only; the internal listener stays installed, so position tracking
		// keeps working.
		this.pageChangeListener = listener;
	}

	/**
	 * Invalidate every child.
	 */
	private void invalidateChildren(int skipPosition) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).invalidate();
		}
	}

	/**
	 * The last position seen by onPageScrolled.
	 */
	private int scrollPosition = 0;

	private class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			// Records position and offset before invalidating, so both isAtBoundary and the MOVE
			// check see the new values.
			currentPosition = position;
			pageOffset = positionOffset;
			scrollPosition = position;
			invalidateChildren(position);
		}

		@Override
		public void onPageSelected(int position) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}

			// Resetting the offset once scrolling settles lets a new pull begin.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				pageOffset = 0;
			}
		}
	}

	public void setEnableSwipe(boolean enable) {
		this.swipeEnabled = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!swipeEnabled) {
			return false;
		}
		try {
			final int action = ev.getAction();

			switch (action & MotionEventCompat.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// The start point is recorded here as well, so onTouchEvent has a downX even when
				// a child received the DOWN.
				downX = ev.getX();
				activePointerId = MotionEventCompat.getPointerId(ev, 0);
				break;

			case MotionEvent.ACTION_POINTER_DOWN: {
				final int index = MotionEventCompat.getActionIndex(ev);
				downX = MotionEventCompat.getX(ev, index);
				activePointerId = MotionEventCompat.getPointerId(ev, index);
				break;
			}
			}

			return super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			// An exception from the pager's own handling is treated as not intercepting.
			return false;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				// The delegate is notified for every down and up, before the swipe check and the
				// pager's handling.
				delegate.onTouchDown();
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL: {
				delegate.onTouchUp();
				break;
			}
			}
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swipeEnabled) {
			return false;
		}
		boolean handled = false;

		switch (ev.getAction() & MotionEventCompat.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			handled = true;
			this.downX = ev.getX();
			this.activePointerId = MotionEventCompat.getPointerId(ev, 0);
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			handled = true;
			final int index = MotionEventCompat.getActionIndex(ev);
			this.downX = MotionEventCompat.getX(ev, index);
			this.activePointerId = MotionEventCompat.getPointerId(ev, index);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			// -1 means no finger is tracked, for example after ACTION_UP, so only the release
			// runs.
			if (this.activePointerId == -1) {
				this.overscrollEffect.releasePull();
				break;
			}
			float x = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, this.activePointerId));
			float dx = this.downX - x;
			// The scroll distance between adjacent pages, including the page margin.
			int scrollWidth = getWidth() + getPageMargin();

			float scrollStart = this.getScrollX();
			float scrollEnd = scrollStart + dx;

			int pages = getAdapter().getCount() - 1;
			int currentPage = getCurrentItem();
			// With 3 pages (pages=2) and scrollWidth 1080: on page 0 the bounds are 0..1080, on
			// page 2 they are 1080..2160.
			float currentPageStart = Math.max(0, (currentPage - 1) * scrollWidth);
			float currentPageEnd = Math.min(currentPage + 1, pages) * scrollWidth;

			// While a page is part-way scrolled, downX follows the finger, so a pull that starts
			// later is measured from where the pager came to rest.
			if (this.pageOffset == 0) {
				if (scrollEnd < currentPageStart) {
					if (currentPageStart == 0) {
						// Pull the border on first
						float pull = (dx + this.touchSlop) / getWidth();
						this.overscrollEffect.setPull(pull);
					}
				} else if (scrollEnd > currentPageEnd) {
					if (currentPageEnd == pages * scrollWidth) {
						// Pull the border on last
						float pull = (scrollStart + dx - currentPageEnd - this.touchSlop) / getWidth();
						this.overscrollEffect.setPull(pull);
					}
				}
			} else {
				this.downX = x;
			}

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			handled = true;
			this.activePointerId = -1;
			this.overscrollEffect.releasePull();
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			// Reads the index of the pointer that went up from the action bits.
			int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
			if (pointerId == this.activePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				this.downX = ev.getX(newPointerIndex);
				this.activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
				handled = true;
			}
			break;
		}
		}

		// ----------------------------------------
		// Dispatch event
		// ----------------------------------------
		if (this.overscrollEffect.isAtBoundary() && handled == false) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childW = child.getWidth();
		if (childW == 0) return false; // We have not been measured yet
		// The child's page is its left edge divided by its width, e.g. left 2160 and width 1080
		// give page 2.
		int childPage = child.getLeft() / childW;
		boolean isLeftEdge = childPage == 0;
		boolean isEdge = isLeftEdge || childPage == getAdapter().getCount() - 1;

		if (this.overscrollEffect.isAtBoundary() && isEdge) {
			final int width = getWidth();
			final int height = getHeight();
			final int halfWidth = width / 2;
			final int halfHeight = height / 2;

			// Reset the transformation each time
			t.getMatrix().reset();

			// Translate the child by the clamped pull
			float transX = this.overscrollTranslation * (this.overscrollEffect.pull > 0 ? Math.min(this.overscrollEffect.pull, 1) : Math.max(this.overscrollEffect.pull, -1));
			camera.save();
			camera.translate(-transX, 0, 0);
			camera.getMatrix(t.getMatrix());
			camera.restore();

			// Move the pivot point of the child to its middle
			t.getMatrix().preTranslate(-halfWidth, -halfHeight);
			t.getMatrix().postTranslate(halfWidth, halfHeight);

			// Ensure child redraws
			if (this.getChildCount() == 1) {
				invalidate();
			} else {
				child.invalidate();
			}

			// Returning true applies the matrix; false leaves the child untransformed once the
			// pull no longer points past an edge.
			return true;
		}

		return false;
	}
}
