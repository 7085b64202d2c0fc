/*
 * Plays one ad video at a time on a single reused MediaPlayer and passes each playback's watched
 * time and percentage to AdManager2's onVideoProgress. play stops any current playback, starts the
 * PlaybackState clock, wires the listeners and prepares asynchronously, so the video starts in
 * onPrepared. stop is matched against the key passed to play and resets the player for the next
 * play. Looping is done by restarting in onCompletion, so every pass is reported as its own
 * playback.
 */
package com.elderix.sdk.ad;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.util.Logger;

public class VideoPlayer {
    private MediaPlayer player = null;
    private PlaybackState state = null;
    /**
     * Holds the key given to play, not the media path; isPlaying and stop compare against it.
     */
    private String path = null;
    private boolean looping = false;
    private Context context = null;
    
    private boolean muted = true;
    
    /**
     * One instance is reused. Starting or resetting it first reports progress for the ad it held,
     * and reporting does nothing once ad is null.
     */
    public class PlaybackState {
        public Ad ad = null;
        public int duration = 0;
        public String path = null;
        public int index = 0;
        public int count = 0;
        public int retries = 0;
        public long startTime = 0;
        public boolean paused = false;
        public String tag = null;
        public TriggerResponse trigger = null;

        public void start(Ad ad, String path, int index, String tag) {
            reportProgress();
            
            this.ad = ad;
            this.path = path;
            this.index = index;
            // Taken from the ad's video asset until onPrepared replaces it with the player's own
            // duration.
            this.duration = this.durationOf(this.ad);
            this.startTime = System.currentTimeMillis();
            this.tag = tag;
            this.paused = false;
            
            this.trigger = this.ad.getTrigger("*", EventType.VIDEO_VIEW);
        }

        public void reset() {
            reportProgress();
            
            this.ad = null;
            this.duration = 0;
            this.startTime = 0;
        }

        public void pause() {
            this.paused = true;
        }

        public void setDuration(int d) {
            this.duration = d;
        }

        private int durationOf(Ad a) {
            VideoAsset video =
                    (VideoAsset) a.getAsset(AssetSlot.VIDEO);

            return video.getDuration();
        }
        
        private void reportProgress() {
            if(this.ad == null) {
                return;
            }

            // Elapsed time is wall-clock time since start, capped at the duration.
            int elapsed =
                    Math.min((int) (System.currentTimeMillis() - startTime),
                            duration);
            // Rounded up: 7400 ms of a 15000 ms video gives 49.3, reported as 50. Float division
            // keeps a zero duration from throwing; 0/0 gives NaN, which the int cast turns into 0.
            int percent = (int) Math.ceil((float) 100 * elapsed / duration);
            notifyProgress(tag, this, elapsed, percent);
        }

    }

    public VideoPlayer(Context ctx) {
        this.context = ctx;
        this.state = new PlaybackState();
        player = new MediaPlayer();
    }

    private void notifyProgress(String tag, PlaybackState state, int time,
            int percent) {
        AdManager2.getInstance(this.context).onVideoProgress(tag, state, time,
                percent);
    }
    
    public interface PlayCallback {
        void onFinished();
    }

    public synchronized boolean isPlaying(String path) {
        if (this.path == null || !path.equals(this.path)) {
            return false;
        }

        // A key match alone is not enough; a player still preparing reports false.
        return player != null ? player.isPlaying() : false;
    }

    public synchronized void setDisplaySurface(Surface surface) {
        if (player != null) {
            // Only a playing video is paused for the swap and started again, so it continues on
            // the new surface; an idle, preparing or completed player just takes the surface.
            boolean playing = player.isPlaying();
            if (playing) {
                player.pause();
            }
            player.setSurface(surface);
            if (playing) {
                player.start();
            }
        }
    }

    public synchronized int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public synchronized int getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public synchronized void setMuted(boolean b) {
        float volume = b ? 0f : 1f;
        if (player != null) {
            player.setVolume(volume, volume);
            this.muted = b;
            // Unmuting also marks the state paused, as play does for a nonzero volume.
            if (volume > 0 && this.state != null) {
                this.state.pause();
            }
        }
    }

    public synchronized void play(final String key, final String tag,
            final Ad ad, final String path, final int index,
            final Surface surface, float volume, final String source,
            boolean loop, final MediaPlayer.OnPreparedListener callback,
            final MediaPlayer.OnCompletionListener finishCallback,
            MediaPlayer.OnErrorListener errorCallback, final PlayCallback uiCallback) {
        try {
            if (this.path != null) {
                // stop the current one
                stop(this.path);
            }

            // When a playback was current, stop's reset has already reported it and cleared ad, so
            // this start reports nothing more.
            this.state.start(ad, path, index, tag);

            if (volume > 0) {
                this.state.pause();
                this.muted = false;
            } else {
                this.muted = true;
            }
            this.path = key;
            this.looping = loop;

            player.setSurface(surface);
            player.setVolume(volume, volume);
            
            // looping is handled in the onCompletion callback
            player.setLooping(false);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnErrorListener(errorCallback);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reports the finished pass before either looping or handing completion to
                    // finishCallback; uiCallback hears about every pass.
                    state.reset();

                    if (uiCallback != null) {
                        uiCallback.onFinished();
                    }
                    
                    if (looping) {
                        // When the manager says to stop looping, completion is passed on just as
                        // for a non-looping video.
                        if(AdManager2.getInstance(context).shouldStopLoop()) {
                            if (finishCallback != null) {
                                finishCallback.onCompletion(mp);
                            }
                        } else {
                            // Each new pass restarts the state clock, so the reported percentages
                            // are per pass.
                            state.start(ad, path, index, tag);
                            if(!muted) {
                                state.pause();
                            }
                            mp.seekTo(0);
                            mp.start();
                        }
                    } else {
                        if (finishCallback != null) {
                            finishCallback.onCompletion(mp);
                        }
                    }
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback begins as soon as preparation finishes, before the caller's
                    // prepared callback runs.
                    mp.start();

                    state.setDuration(mp.getDuration());

                    if (callback != null) {
                        callback.onPrepared(mp);
                    }
                }
            });
            player.setDataSource(source);
            player.prepareAsync();
        } catch (Exception e) {
            // Failures are logged; the playback is dropped without reporting progress for it, and
            // the error callback is told.
            Logger.logThrowable(e);
            this.state.ad = null;
            // This stop acts only if the failure came after the key was stored; before that, its
            // key check returns at once.
            stop(key);
            if (errorCallback != null) {
                errorCallback.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public synchronized void stop(String path) {
        // A stale or different key is ignored, so a stop for an earlier key does nothing once
        // another play has begun.
        if(this.path == null || !this.path.equals(path)) {
            return;
        }
        
        this.path = null;
        
        this.state.reset();
        this.muted = true;
        
        if(player.isPlaying()) {
            player.stop();
        }
        
        // reset returns the player to its idle state so the next play can set a new data source.
        // Clearing the listeners means the finished playback's callbacks, and the ad they capture,
        // are not kept.
        player.reset();
        player.setOnPreparedListener(null);
        player.setOnErrorListener(null);
        player.setOnCompletionListener(null);
    }
}
