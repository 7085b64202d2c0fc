/*
 * Two flags decide what is drawn: soundOn, set by startAnimation and stopAnimation, picks the on
 * or off drawable and whether shadows appear, and playing, set by setVolume and cleared by start,
 * lets the bars move. A bar's height comes from a sine of the last playback position, and all
 * sizes come from the config, multiplied by the factors that resize stores. Every state change
 * calls invalidate, so the next onDraw shows it.
 */
package com.elderix.sdk.ad.view.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.card.CardControl;
import com.elderix.sdk.ad.card.CardDisplay;

/**
 * Sound indicator of three bars. While the sound is on (startAnimation) the bars move on each
 * playback tick (setVolume); with the sound off, or when playback stops, they rest at the minimum
 * height.
 */
public class AudioEqualizerView extends View implements CardControl, CardDisplay {

	/**
	 * Supplies the unscaled sizes and the four drawables that the constructor copies into fields.
	 */
	public interface AudioEqualizerConfig {
		int getWaveHeight();
		int getWaveMarginLeft();
		int getWaveMarginTop();
		int getLongBarMinHeight();
		int getLongBarMaxHeight();
		int getLongBarWidth();
		int getLongBarShadowSize();
		int getLongBarInnerMargin();
		Drawable getShadowTopDrawable();
		Drawable getShadowBottomDrawable();
		Drawable getOnDrawable();
		Drawable getOffDrawable();
	}

	/**
	 * Used both in onMeasure's width formula and in the draw loop, so the measured width always
	 * fits the bars that are drawn.
	 */
	private static final int BAR_COUNT = 3;

	private final DisplayMode displayMode;
	/**
	 * Unscaled values; scaleWidth and scaleHeight are applied only at measure and draw time.
	 */
	private final int waveHeight, minHeight, maxHeight, barWidth, shadowSize, innerMargin;
	private final Drawable shadowTop, shadowBottom, onDrawable, offDrawable;

	private boolean soundOn = false;
	private boolean playing = false;
	/**
	 * The last position passed to setVolume; it sets the phase of the wave.
	 */
	private int position = 0;
	/**
	 * A factor of 1.0 draws at the config's own size.
	 */
	private double scaleWidth = 1.0d;
	private double scaleHeight = 1.0d;

	/**
	 * resize writes into these layout params, so a view without them only stores the scale
	 * factors.
	 */
	public static AudioEqualizerView create(Context context, AudioEqualizerConfig config, RelativeLayout.LayoutParams params, DisplayMode displayMode) {
		AudioEqualizerView view = new AudioEqualizerView(context, config, displayMode);
		view.setLayoutParams(params);
		return view;
	}

	private AudioEqualizerView(Context context, AudioEqualizerConfig config, DisplayMode displayMode) {
		super(context);
		this.displayMode = displayMode;
		// Read once: the config decodes its drawables on every call.
		this.waveHeight = config.getWaveHeight();
		this.minHeight = config.getLongBarMinHeight();
		this.maxHeight = config.getLongBarMaxHeight();
		this.barWidth = config.getLongBarWidth();
		this.shadowSize = config.getLongBarShadowSize();
		this.innerMargin = config.getLongBarInnerMargin();
		this.shadowTop = config.getShadowTopDrawable();
		this.shadowBottom = config.getShadowBottomDrawable();
		this.onDrawable = config.getOnDrawable();
		this.offDrawable = config.getOffDrawable();
	}

	/**
	 * The bars still stay at minimum height until a setVolume tick sets playing.
	 */
	public void startAnimation() {
		this.soundOn = true;
		invalidate();
	}

	public void stopAnimation() {
		this.soundOn = false;
		invalidate();
	}

	// CardControl: start() comes when playback stops, setVolume with each position tick.
	@Override
	public void start() {
		// Clearing playing drops the bars to minimum height on the next draw, even while the sound
		// stays on.
		this.playing = false;
		invalidate();
	}

	@Override
	public void pause() {
	}

	@Override
	public void setVolume(int positionMs) {
		this.playing = true;
		this.position = positionMs;
		invalidate();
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
		this.scaleWidth = width;
		this.scaleHeight = height;
		if (getLayoutParams() != null) {
			getLayoutParams().height = (int) (this.waveHeight * height);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Three bars plus two gaps: barWidth 6 and innerMargin 4 at factor 1 give 3*6 + 2*4 = 26.
		// resolveSize lets the parent's spec cap or override it.
		int width = (int) ((BAR_COUNT * this.barWidth + (BAR_COUNT - 1) * this.innerMargin) * this.scaleWidth);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((int) (this.waveHeight * this.scaleHeight), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean moving = this.soundOn && this.playing;
		Drawable bar = this.soundOn ? this.onDrawable : this.offDrawable;
		// Bars are centred on the actual laid-out height, not on waveHeight.
		int centerY = getHeight() / 2;
		int shadow = (int) (this.shadowSize * this.scaleHeight);

		for (int i = 0; i < BAR_COUNT; i++) {
			int h = this.minHeight;
			if (moving) {
				// Each bar follows its own phase of a wave over the playback position.
				double wave = 0.5d + 0.5d * Math.sin(this.position / 150.0d + i * 2.1d);
				// wave stays between 0 and 1, so h stays between min and max. For example, min 10,
				// max 30 and sin 0 give 10 + 20*0.5 = 20.
				h = this.minHeight + (int) ((this.maxHeight - this.minHeight) * wave);
			}
			// Scaling comes after the wave, and the int cast truncates.
			h = (int) (h * this.scaleHeight);
			// At factor 1, bar i = 2 with barWidth 6 and margin 4 spans 20 to 26, the measured
			// width.
			int left = (int) (i * (this.barWidth + this.innerMargin) * this.scaleWidth);
			int right = left + (int) (this.barWidth * this.scaleWidth);
			// h/2 is integer division, so an odd height puts the extra pixel below centre.
			int top = centerY - h / 2;
			int bottom = top + h;

			drawIn(canvas, bar, left, top, right, bottom);
			// With the sound on, a shadow of the scaled shadowSize is drawn directly above and
			// below each bar.
			if (this.soundOn) {
				drawIn(canvas, this.shadowTop, left, top - shadow, right, top);
				drawIn(canvas, this.shadowBottom, left, bottom, right, bottom + shadow);
			}
		}
	}

	private static void drawIn(Canvas canvas, Drawable drawable, int left, int top, int right, int bottom) {
		// Drawables are read from the creative cache and are null when the file is not there.
		if (drawable == null) return;
		drawable.setBounds(left, top, right, bottom);
		drawable.draw(canvas);
	}
}
