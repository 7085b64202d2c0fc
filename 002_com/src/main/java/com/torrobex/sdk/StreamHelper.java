/*
 * Wraps a StreamAdManager for list-based ad placement. Each public method forwards to the manager
 * and returns a neutral default ("", null, false or -1) when it is absent. The helper also acts as
 * the list's scroll listener and as the ad-load callback, and passes both straight through. It
 * declares the interfaces and holder types used with the manager: TransientProperties pairs a
 * loaded profile slot with its placement, token, position and place. Create it with the public
 * constructor or the defer factory (defer placement), or with the fixed-position factory. The
 * Activity should call onPause, onResume and release.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.elderix.sdk.StreamAdManager;

import java.util.List;

public class StreamHelper implements AbsListView.OnScrollListener, ADHelperListener {
	/**
	 * Set by init from each constructor; release does not clear it.
	 */
	private StreamAdManager delegate = null;

	public interface IStreamPlacementConverter {

		String createHelperKey();

		String[] getAllPlacements();

		RequestInfo getRequestInfo(final int position);

		int getStreamMinimumServingPosition();

		int getStreamMaximumServingPosition();

		int getServingFrequency();
	}

	public interface IStreamPositionManager {
		int getTargetIndex(final RequestInfo req);

		boolean isInStreamServingRange(final int position);

		boolean isOverLastAddPosition(final String placement, final int position, final int frequency);

		int getFirstVisiblePosition();

		int getLastVisiblePosition();

		int getStreamMinimumServingPosition();

		int getStreamMaximumServingPosition();

		void setLastAddedPosition(final String placement, final int position);

		void setFirstVisiblePosition(final int position);

		void setLastVisiblePosition(final int position);

		void setStreamMinimumServingPosition(final int position);

		void setStreamMaximumServingPosition(final int position);

		int getAdPlace();

		void increaseAdPlace();

		void resetPosition();

		int getLastAddedPosition(final String key);

		void setFirstRequest(final String placement, final boolean firstRequest);

		boolean isFirstRequest(final String placement);
	}

	/**
	 * Each listener type has its own setListener overload; the manager receives whichever is
	 * registered.
	 */
	public interface ADListener {
		int onADLoaded(final int position);
	}

	public interface StreamHelperListener {
		public int onADLoaded(final int position, final Ad ad);
	}

	/**
	 * Pairs a loaded profile with its per-slot properties through public mutable fields.
	 */
	public static class ADHolder {
		public Object mProfile = null;
		public TransientProperties mProps = null;

		public ADHolder(final Object profile, final TransientProperties props) {
			mProfile = profile;
			mProps = props;
		}
	}

	public static class TransientProperties {
		/**
		 * -1 marks a place or position that has not been set.
		 */
		public static final int INVALID_PLACE = -1;
		public static final int INVALID_POSITION = -1;

		private String placement = null;
		private String token = null;
		private int position = INVALID_POSITION;
		private int place = INVALID_PLACE;
		private boolean engaged = false;
		private String key = null;

		public String getPlacement() {
			return placement;
		}

		public TransientProperties(final String placement, final String helperKey, final String token, final int position, final int place) {
			// The key joins the helper key and the position, e.g. "feed" and 5 give "feed_5"; a
			// null helper key becomes "null_5".
			key = helperKey + "_" + position;
			this.position = position;
			this.place = place;
			this.token = token;
			// A new slot always starts unengaged; only setEngaged changes this.
			engaged = false;
			this.placement = placement;
		}

		public String getToken() {
			return token;
		}

		public String getKey() {
			return key;
		}

		public int getPosition() {
			return position;
		}

		public int getPlace() {
			return place;
		}

		public boolean isEngaged() {
			return engaged;
		}

		public void setEngaged(final boolean engaged) {
			this.engaged = engaged;
		}
	}

	/**
	 * Equivalent to getDeferStreamHelper: the placement is used as the defer placement, with no
	 * fixed placements.
	 */
	public StreamHelper(final Context context, final String placement) {
		init(context, placement, null);
	}

	private StreamHelper(final Context context, final String deferplacement, final String fixedplacements) {
		init(context, deferplacement, fixedplacements);
	}

	/**
	 * Creates a StreamHelper with a defer placement.
	 * 
	 * @param context
	 * @param deferplacement
	 * 
	 * @return
	 */
	public static StreamHelper getDeferStreamHelper(final Context context, final String deferplacement) {
		return new StreamHelper(context, deferplacement, null);
	}

	/**
	 * this fixed StreamHelper will display ads from declared placement
	 * 
	 * @param context
	 * @param fixedplacements
	 *            The names of fixed placements
	 * @return
	 */
	public static StreamHelper getFixPositionStreamHelper(final Context context, final String fixedplacements) {
		// Passes a null defer placement, so only the fixed placements are given to the manager.
		return new StreamHelper(context, null, fixedplacements);
	}

	private void init(final Context context, final String deferplacement, final String fixedplacements) {
		// The manager receives this helper, so its load and scroll callbacks can reach the manager
		// through this object.
		delegate = new StreamAdManager(this, context, deferplacement, fixedplacements);
	}

	public void release() {
		if (delegate != null) {
			delegate.release();
		}
	}

	public String getKey() {
		if (delegate != null) {
			return delegate.getHelperKey();
		}
		return "";
	}

	public List<Integer> getAddedPosition() {
		if (delegate != null) {
			return delegate.getAddedPositions();
		}
		// Returns null rather than an empty list when there is no manager.
		return null;
	}

	/**
	 * call onPause during onPause of Activity
	 */
	public void onPause() {
		if (delegate != null) {
			delegate.pause();
		}
	}

	/**
	 * call onResume during onResume of Activity
	 */
	public void onResume() {
		if (delegate != null) {
			delegate.resume();
		}
	}

	/**
	 * 
	 * @param position
	 *            the ListView item position
	 * 
	 * @return true if position is reserved for an offer, false otherwise
	 */
	public boolean isAd(final int position) {
		if (delegate != null) {
			return delegate.hasAdAt(position);
		}
		return false;
	}

	public boolean isAd(final View view) {
		if (delegate != null) {
			return delegate.isAdView(view);
		}
		return false;
	}

	/**
	 * 
	 * @param position
	 * @param blocking
	 * @return
	 */
	public View getAD(final int position, final boolean blocking) {
		if (delegate != null) {
			return delegate.getAdView(position, blocking);
		}
		return null;
	}

	/**
	 * 
	 * @param position
	 * @param blocking
	 * @param timeout
	 * @return
	 */
	public View getAD(final int position, final boolean blocking, final long timeout) {
		if (delegate != null) {
			return delegate.getAdViewTimed(position, blocking, timeout);
		}
		return null;
	}

	/**
	 * 
	 * @param position
	 *            place to hold an ADView
	 * @return
	 */
	public View getAD(final int position) {
		if (delegate != null) {
			return delegate.getAdViewAt(position);
		}
		return null;
	}

	public View getAD(final int position, final long timeout) {
		if (delegate != null) {
			return delegate.getAdViewWithTimeout(position, timeout);
		}
		return null;
	}

	public View getAD(final int position, final int parentWidth) {
		if (delegate != null) {
			return delegate.getAdViewWithWidth(position, parentWidth);
		}
		return null;
	}

	public View getAD(final int position, final int parentWidth, final long timeout) {
		if (delegate != null) {
			return delegate.getAdViewWithWidthTimed(position, parentWidth, timeout);
		}
		return null;
	}

	@Override
	public void onADLoaded(final String token, final Object profile, final RequestInfo req) {
		// ADHelperListener callback; the token, profile and request go unchanged to the manager.
		if (delegate != null) {
			delegate.onADLoaded(token, profile, req);
		}
	}

	@Override
	public void onFailed(final Object profile, final int errorCode) {
		if (delegate != null) {
			delegate.onFailed(profile, errorCode);
		}
	}

	public int getItemViewType(final int position) {
		if (delegate != null) {
			return delegate.getItemViewType(position);
		}
		// -1 is returned as the view type when there is no manager.
		return -1;
	}

	public void setActive() {
		if (delegate != null) {
			delegate.activate();
		}
	}

	public void setListener(final ADListener listener) {
		if (delegate != null) {
			delegate.setAdListener(listener);
		}
	}

	public void setListener(final StreamHelperListener listener) {
		if (delegate != null) {
			delegate.setStreamHelperListener(listener);
		}
	}

	public void checkIdle() {
		if (delegate != null) {
			delegate.refreshAds();
		}
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		if (delegate != null) {
			delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		if (delegate != null) {
			delegate.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * onRecreate, clearAddedAd and reset call three separate manager methods: resetAds,
	 * clearAddedAds and clearHolders.
	 */
	public void onRecreate() {
		if (delegate != null) {
			delegate.resetAds();
		}
	}

	public void clearAddedAd() {
		if (delegate != null) {
			delegate.clearAddedAds();
		}
	}

	public void reset() {
		if (delegate != null) {
			delegate.clearHolders();
		}
	}

	@Override
	public String toString() {
		if (delegate != null) {
			return delegate.toString();
		}
		return "";
	}
}
