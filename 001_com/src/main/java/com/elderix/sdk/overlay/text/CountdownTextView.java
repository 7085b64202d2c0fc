package com.elderix.sdk.overlay.text;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.sdk.ad.card.CardControl;
import com.elderix.sdk.ad.card.CardDisplay;
import com.elderix.sdk.card.view.TickListener;

/**
 * Shows the whole seconds of video left. setVolume (the cards of part 001) and tick (those of part
 * 002) get the playback position in ms; start() and reset() show the full duration again.
 */
public class CountdownTextView extends TextView implements CardControl, CardDisplay, TickListener {
	private int duration = 0;
	private final int textSize;
	private final DisplayMode displayMode;
	private int baseWidth = 0;
	private int baseHeight = 0;

	public CountdownTextView(Context context, int durationMs, int textSizePx) {
		this(context, durationMs, textSizePx, DisplayMode.NORMAL);
	}

	public CountdownTextView(Context context, int durationMs, int textSizePx, DisplayMode displayMode) {
		super(context);
		this.textSize = textSizePx;
		this.displayMode = displayMode;

		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
		setDuration(durationMs);
	}

	public void setDuration(int durationMs) {
		this.duration = durationMs;
		setVolume(0);
	}

	@Override
	public void start() {
		setVolume(0);
	}

	@Override
	public void pause() {
	}

	@Override
	public void setVolume(int positionMs) {
		// Rounds up, so 14001 ms left shows 15 and the count reaches 0 only at the end.
		int left = Math.max(0, this.duration - positionMs);
		setText(String.valueOf((left + 999) / 1000));
	}

	@Override
	public void release() {
	}

	@Override
	public void tick(int position) {
		setVolume(position);
	}

	@Override
	public void reset() {
		setVolume(0);
	}

	@Override
	public void finish() {
	}

	@Override
	public DisplayMode getDisplayMode() {
		return this.displayMode;
	}

	@Override
	public void resize(double width, double height) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (this.textSize * height));

		// Sizes are scaled from the ones first laid out, so repeated calls do not compound.
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) return;
		if (this.baseWidth == 0 && this.baseHeight == 0) {
			this.baseWidth = params.width;
			this.baseHeight = params.height;
		}
		if (this.baseWidth > 0) params.width = (int) (this.baseWidth * width);
		if (this.baseHeight > 0) params.height = (int) (this.baseHeight * height);
		setLayoutParams(params);
	}
}
