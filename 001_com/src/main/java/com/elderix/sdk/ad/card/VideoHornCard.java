/*
 * Plays a video card with a square horn button at the top-left that toggles mute, the countdown
 * moved just right of it, no equalizer, and a cover image taken from the video file itself.
 * onLayoutCreated adds the horn and countdown to the video container and opens the creative file
 * with MediaMetadataRetriever. A background thread then grabs a frame near the start and posts to
 * the handler to build the cover ImageView, hiding it at once if cache2 already reports this card
 * playing. Both thread steps lock on the card, as release does, and recycle the frame instead of
 * using it once context, handler or cache2 is null. onStart and onStop swap the horn's icon.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.ad.view.audio.AudioEqualizerView;
import com.elderix.sdk.overlay.text.CountdownTextView;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.ImageLoader;

public class VideoHornCard extends VideoCard {

    /**
     * Null until onLayoutCreated, which is why onStart and onStop check it.
     */
    private AudioToggleButton hornButton = null;

    public VideoHornCard(Context context, AdFormat adFormat, Ad ad, CardFactory.CardListener listener) {
        super(context, adFormat, ad, listener);
    }

    @Override
    protected boolean hasConfigKey() {
        return false;
    }

    /**
     * CARD_VIDEO_HORN_SIZE gives both width and height, so the button is square. Clicks go to
     * muteClickListener.
     */
    private AudioToggleButton createHornButton() {
        int width = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_HORN_SIZE);
        int height = width;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        AudioToggleButton button = new AudioToggleButton(this.context, width, height, CardDisplay.DisplayMode.NORMAL);
        button.setLayoutParams(params);
        // muted true selects stream_audio_off.png, and false selects stream_audio_on.png.
        button.setBackgroundDrawable(this.resourceLoader.getDrawable(this.muted?"stream_audio_off.png":"stream_audio_on.png"));
        button.setOnClickListener(this.muteClickListener);
        return button;
    }

    /**
     * If the base container holds a view with id 200, taps on it are reported through
     * clickListener.
     */
    @Override
    protected RelativeLayout createVideoContainer(TextureView videoView) {
        RelativeLayout videoContainer = super.createVideoContainer(videoView);
        View invisibleView = videoContainer.findViewById(200);
        if(invisibleView != null) {
            invisibleView.setOnClickListener(this.clickListener);
        }

        return videoContainer;
    }

    @Override
    protected CountdownTextView createCountdownView() {
        CountdownTextView countdownView = super.createCountdownView();
        // Moves the countdown to the left edge, offset by exactly the horn's width, and centres
        // its text height in 90% of the horn size. For example, horn 100 and text size 30 give
        // minSize 90 and topMargin (90 - 30) / 2 = 30.
        int minSize = (int)((double)this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_HORN_SIZE) * 0.9d);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)countdownView.getLayoutParams();
        // Passing 0 clears ALIGN_PARENT_RIGHT, so only the left alignment applies.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = (minSize - this.screenInfo.getSize(AdSizeKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE)) / 2;
        params.leftMargin = this.screenInfo.getSize(AdSizeKey.CARD_VIDEO_HORN_SIZE);
        return countdownView;
    }

    @Override
    protected AudioEqualizerView createAudioView() {
        // This card has no equalizer, so equalizerView is null here.
        return null;
    }

    @Override
    protected void onLayoutCreated(RelativeLayout parent) {
        // super.onLayoutCreated must run first, because the horn and countdown are added to
        // videoContainer right after.
        super.onLayoutCreated(parent);
        this.hornButton = this.createHornButton();
        this.videoContainer.addView(this.hornButton);
        if (this.endCountdownView != null) {
            this.videoContainer.addView(this.endCountdownView);
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        VideoAsset asset = (VideoAsset) this.ad.getAsset(AssetSlot.VIDEO);
        // This opens the file on the calling thread. If the path cannot be opened, it throws
        // before the worker starts, and the retriever is released first.
        try {
            // The file path is the creative directory followed by the asset's file name.
            retriever.setDataSource(DeviceInfo2.getInstance(this.context).getCreativeDir() + asset.getFileName());
        } catch (RuntimeException e) {
            try { retriever.release(); } catch (java.io.IOException e2) { }
            throw e;
        }
        // grab a preview frame off the UI thread, then show it as the cover on the handler thread
        new Thread() {
            @Override
            public void run() {
                final Bitmap frameAtTime;
                try {
                    // getFrameAtTime takes microseconds, so this asks for the sync frame closest
                    // to 100 microseconds. The finally block releases the retriever even when
                    // extraction throws.
                    frameAtTime = retriever.getFrameAtTime(100, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } finally {
                    try {
                        // Declared to throw since API 29; the frame is taken either way.
                        retriever.release();
                    } catch (java.io.IOException e) {
                    }
                }
                // A null frame means nothing could be decoded, and the card keeps no cover.
                if (frameAtTime == null) {
                    return;
                }

                final BitmapDrawable getScaledDrawable = new BitmapDrawable(frameAtTime);
                // The check and the post happen under the card's lock, the same lock release
                // takes. A frame decoded after context or handler became null is recycled rather
                // than posted.
                synchronized (VideoHornCard.this) {
                    if(VideoHornCard.this.context == null || VideoHornCard.this.handler == null) {
                        if(frameAtTime != null && !frameAtTime.isRecycled())
                            frameAtTime.recycle();
                        return;
                    }

                    VideoHornCard.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (VideoHornCard.this) {
                                // Checked again on the handler thread, because the card state can
                                // change between the post and this run.
                                if(VideoHornCard.this.context == null || VideoHornCard.this.cache2 == null) {
                                    if(frameAtTime != null && !frameAtTime.isRecycled())
                                        frameAtTime.recycle();
                                    return;
                                }

                                // The cover spans cardWidth and the height from calcImageHeight
                                // for the video slot. It is top-aligned with the view of id 100
                                // and centred horizontally.
                                RelativeLayout.LayoutParams imageDisplayParams = new RelativeLayout.LayoutParams(VideoHornCard.this.cardWidth, VideoHornCard.this.calcImageHeight(AssetSlot.VIDEO));
                                imageDisplayParams.addRule(RelativeLayout.ALIGN_TOP, 100);
                                imageDisplayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                VideoHornCard.this.imageView = new ImageView(VideoHornCard.this.context);
                                VideoHornCard.this.imageView.setBackgroundColor(Color.WHITE);
                                VideoHornCard.this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                VideoHornCard.this.imageView.setLayoutParams(imageDisplayParams);
                                VideoHornCard.this.imageView.setBackgroundDrawable(getScaledDrawable);

                                // If playback started before the cover was built, hideCover is
                                // called right away, before the cover joins the parent.
                                if(VideoHornCard.this.cache2.isPlaying(VideoHornCard.this.cardId)) {
                                    VideoHornCard.this.hideCover();
                                }

                                // The cover goes into parent, not videoContainer. It is added
                                // after the container, which is added synchronously below.
                                parent.addView(VideoHornCard.this.imageView);
                            }
                        }
                    });
                }
            }
        }.start();
        // Runs on the calling thread right after the worker starts, so the container is always in
        // parent before the cover.
        ImageLoader.addViews(parent, new View[]{this.videoContainer});
        this.addShadows((ViewGroup)parent);
    }

    @Override
    public void onStop() {
        // Stopping sets the horn to the audio-on icon.
        super.onStop();
        if(this.hornButton != null) {
            this.hornButton.setBackgroundDrawable(this.resourceLoader.getDrawable("stream_audio_on.png"));
        }
    }

    @Override
    public void onStart() {
        // Starting sets the horn to the audio-off icon.
        super.onStart();
        if(this.hornButton != null) {
            this.hornButton.setBackgroundDrawable(this.resourceLoader.getDrawable("stream_audio_off.png"));
        }
    }

    @Override
    public int getDefaultImageHeight() {
        // Scales the video's aspect ratio to cardWidth and stores the result in imageHeight. For
        // example, cardWidth 600 and a 1280x720 video give 600 / 1280 * 720 = 337.5, truncated to
        // 337. Returns 0, leaving imageHeight unchanged, only when both dimensions are 0.
        int videoWidth = 0;
        int videoHeight = 0;
        VideoAsset asset = (VideoAsset)this.ad.getAsset(AssetSlot.VIDEO);
        videoWidth = asset.getWidth();
        videoHeight = asset.getHeight();
        if(videoWidth == 0 && videoHeight == 0) {
            return 0;
        }
        this.imageHeight = (int)(((float)this.cardWidth / (float)videoWidth) * (float)videoHeight);
        return this.imageHeight;
    }

    @Override
    protected void onPlaybackStarted() {
        // The duration from cache2 replaces the countdown's and quartile tracker's durations only
        // when it is non-zero. This happens before super.onPlaybackStarted runs.
        int duration = this.cache2.getDuration();
        if(duration != 0 && this.endCountdownView != null) {
            this.endCountdownView.setDuration(duration);
        }

        if(duration != 0 && this.quartileTracker != null) {
            this.quartileTracker.setDuration(duration);
        }

        super.onPlaybackStarted();
    }

    @Override
    public void release() {
        // The cover bitmap is recycled and super.release runs inside one lock. The worker's posted
        // step cannot interleave, and it sees the state only before or after the whole release.
        synchronized (this) {
            if (this.imageView != null) {
                BitmapDrawable drawable = (BitmapDrawable) this.imageView.getBackground();
                if (drawable != null) {
                    drawable.setCallback(null);

                    Bitmap bmp = drawable.getBitmap();
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }

            super.release();
        }
    }

    /**
     * Lets a host build this card through the CardFactory interface.
     */
    public static class VideoHornCardFactory implements CardFactory {
        @Override
        public AdCard create(Context context, AdFormat adFormat, Ad ad, CardFactory.CardListener listener) {
            return new VideoHornCard(context, adFormat, ad, listener);
        }
    }
}
