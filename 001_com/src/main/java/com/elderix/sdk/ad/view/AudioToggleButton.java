package com.elderix.sdk.ad.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elderix.sdk.ad.card.CardControl;
import com.elderix.sdk.ad.card.CardDisplay;

/**
 * Fixed-size image view used for the horn (sound) button and for tags; callers set its drawable
 * and click listener. It follows no playback state of its own.
 */
public class AudioToggleButton extends ImageView implements CardControl, CardDisplay {
	private final int baseWidth;
	private final int baseHeight;
	private final DisplayMode displayMode;

	public AudioToggleButton(Context context, int width, int height) {
		this(context, width, height, DisplayMode.NORMAL);
	}

	public AudioToggleButton(Context context, int width, int height, DisplayMode displayMode) {
		super(context);
		this.baseWidth = width;
		this.baseHeight = height;
		this.displayMode = displayMode;
	}

	@Override
	public void start() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void setVolume(int volume) {
	}

	@Override
	public void release() {
	}

	@Override
	public DisplayMode getDisplayMode() {
		return this.displayMode;
	}

	@Override
	public void resize(double width, double height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) return;
		params.width = (int) (this.baseWidth * width);
		params.height = (int) (this.baseHeight * height);
		setLayoutParams(params);
	}
}
