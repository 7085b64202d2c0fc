package com.elderix.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.elderix.sdk.ad.card.AdCard;

/**
 * Transparent view laid over a card. It reports index 0 when the card is drawn with some part on
 * screen and 1 when it leaves the screen or its window is hidden; only changes are reported.
 */
public class IndexIndicatorView extends View {
	private AdCard.IndexListener indexListener = null;
	private int index = -1;

	public IndexIndicatorView(Context context) {
		super(context);
	}

	public void setIndexListener(AdCard.IndexListener indexListener) {
		this.indexListener = indexListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		report(getGlobalVisibleRect(new Rect()) ? 0 : 1);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility != View.VISIBLE) {
			report(1);
		}
	}

	private void report(int newIndex) {
		if (newIndex == this.index) return;
		this.index = newIndex;
		if (this.indexListener != null) {
			this.indexListener.onIndexChanged(newIndex);
		}
	}
}
