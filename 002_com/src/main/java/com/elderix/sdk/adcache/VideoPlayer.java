/*
 * Plays one ad video at a time on a single reused MediaPlayer, keyed by the URL passed to play,
 * and measures how long each play lasts. PlaybackProgress holds the current ad's timing, and each
 * start or reset first reports the previous ad's elapsed time and percentage to AdManager2 through
 * reportProgress. play stops any current video, begins tracking, sets the listeners and prepares
 * asynchronously. Looping is done by hand in the completion listener so that each pass is reported
 * as its own view. stop clears the URL and returns the player to idle for the next play.
 */
package com.elderix.sdk.adcache;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.actions.TriggerResponse;

public class VideoPlayer {
	
	public static abstract interface CompletionCallback {
		public void onComplete();
	}
	
	public class PlaybackProgress {
		
		/**
		 * -1 means nothing is being tracked, which makes report a no-op.
		 */
		public int adId = -1;
		public int durationMs = 0;
		public int index = 0;
		public int totalMs = 0;
		public int positionMs = 0;
		public long startTime = 0;
		public boolean audible = false;
		public String tag = null;
		public TriggerResponse response = null;
		
		/**
		 * report runs first so the ad being replaced is flushed with its own fields before they
		 * are overwritten.
		 */
		public void start(Ad ad, int index, String tag) {
			report();
			
			adId = ad.getId();
			this.index = index;
			totalMs = ad.getTotalMs();
			positionMs = ad.getPositionMs();
			durationMs = getDuration(ad);
			startTime = System.currentTimeMillis();
			this.tag = tag;
			audible = false;
			// The wildcard trigger for VIDEO_VIEW is kept and later passed on as the reported
			// state's trigger.
			response = ad.getTrigger("*", EventType.VIDEO_VIEW);
		}
		
		public void reset() {
			report();
			
			// Clearing adId makes a second reset, or a following start, skip reporting, so each
			// play is reported at most once; tag, index and response are left as they were.
			adId = -1;
			durationMs = 0;
			startTime = 0;
			
		}
		
		public void markAudible() {
			audible = true;
		}
		
		private int getDuration(Ad ad) {
			VideoAsset videoAd = (VideoAsset)ad.getAsset(AssetSlot.VIDEO);
			// The cast throws ClassCastException if the ad's VIDEO slot holds anything other than
			// a VideoAsset.
			return videoAd.getDuration();
		}
		
		private void report() {
			if (adId == -1) {
				return;
			}
			
			int elapsed = (int)(System.currentTimeMillis() - startTime);
			// Wall-clock time is capped at the video length. For example, 20000 ms elapsed on a
			// 15000 ms video counts as 15000 ms and 100 percent, while 7300 ms gives ceil(48.67) =
			// 49. With durationMs 0, elapsed clamps to 0, and 0/0 gives NaN, which casts to a
			// progress of 0.
			elapsed = Math.min(elapsed, durationMs);
			int progress = (int)Math.ceil(100.0f * elapsed / durationMs);
			reportProgress(tag, this, elapsed, progress);
		}
	}
	
	private MediaPlayer mediaPlayer = null;
	private PlaybackProgress progress = null;
	private String currentUrl = null;
	private boolean isLooping = false;
	private Context context = null;
	private boolean isMute = true;
	
	public VideoPlayer(Context context) {
		this.context = context;
		progress = new PlaybackProgress();
		mediaPlayer = new MediaPlayer();
	}
	

	private void reportProgress(String tag, PlaybackProgress playbackProgress, final int elapsed, final int progress) {
		// The live manager takes the 001 player's state: the campaign, its place and its response.
		AdManager2 manager = AdManager2.getInstance(context);
		// PlaybackState is an inner class, so it is created through the manager's own player
		// instance, and the ad is looked up again by id in the manager's config.
		com.elderix.sdk.ad.VideoPlayer.PlaybackState state = manager.getVideoPlayer().new PlaybackState();
		state.ad = manager.getConfig().getAdById(playbackProgress.adId);
		state.index = playbackProgress.index;
		state.trigger = playbackProgress.response;
		manager.onVideoProgress(tag, state, elapsed, progress);
	}
	
	synchronized public boolean isPlaying(String url) {
		boolean isPlaying = false;
		
		// Only the URL last passed to play counts; any other URL reports false even while a video
		// is playing.
		if (currentUrl != null && url.equals(currentUrl)) {
			isPlaying = mediaPlayer != null ? mediaPlayer.isPlaying() : false;
		}
		
		return isPlaying;
	}
	
	synchronized public void resume(Surface surface) {
		if (mediaPlayer != null) {
			// Pausing, setting the new surface and starting again moves the loaded video onto that
			// surface and resumes from the current position.
			mediaPlayer.pause();
			mediaPlayer.setSurface(surface);
			mediaPlayer.start();
		}
	}
	
	synchronized public int getPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}
	
	synchronized public void setMuted(boolean mute) {
		float volume = mute ? 0.0f : 1.0f;
		
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
			// isMute is read by the looping path to decide whether a restarted pass counts as
			// audible.
			isMute = mute;
			
			// Unmuting marks progress audible; muting again does not clear it.
			if (volume > 0.0f && progress != null) {
				progress.markAudible();	
			}
		}
	}
	
	synchronized public void play(final String url, final String tag, final Ad ad, final int index, Surface surface, float volume, final String videoPath, boolean looping, 
								  final MediaPlayer.OnPreparedListener preparedListener, final MediaPlayer.OnCompletionListener completionListener, 
								  MediaPlayer.OnErrorListener errorListener, final CompletionCallback callback) {
		
		try
		{
			// Stopping resets the shared MediaPlayer to idle, which setDataSource below requires.
			if (currentUrl != null) {
				stop(currentUrl);
			}	
			
			//report last progress
			progress.start(ad, index, tag);
			
			if (volume > 0.0f) {
				progress.markAudible();
				isMute = false;
			}
			else {
				isMute = true;
			}
			
			currentUrl = url;
			isLooping = looping;
			
			mediaPlayer.setSurface(surface);
			mediaPlayer.setVolume(volume, volume);
			// The player itself never loops; isLooping is handled in the completion listener
			// instead.
			mediaPlayer.setLooping(false);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnErrorListener(errorListener);

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Each finished pass is reported here, before any restart.
					progress.reset();
					
					if (callback != null) {
						callback.onComplete();
					}
					
					if (isLooping) {
						// in the background, hand completion to the listener instead of replaying
						if (AdManager2.getInstance(context).shouldStopLoop()) {
							if (completionListener != null) {
								completionListener.onCompletion(mp);
							}
							
							return;
						}
						
						// Restarting tracking makes every loop a fresh view with a new start time,
						// marked audible only if sound is currently on.
						progress.start(ad, index, tag);
						
						if (!isMute) {
							progress.markAudible();
						}

						mp.seekTo(0);
						mp.start();
					}
					else {
						if (completionListener != null) {
							completionListener.onCompletion(mp);
						}
					}
				}
			});
			
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					
					if (preparedListener != null) {
						preparedListener.onPrepared(mp);
					}
				}
			});
			
			mediaPlayer.setDataSource(videoPath);
			// Playback begins in the prepared listener above once preparation finishes, and
			// preparedListener is notified after start.
			mediaPlayer.prepareAsync();
		}
		catch (Exception exception) {
			// Any failure during setup, such as a bad path, is reported as MEDIA_ERROR_UNKNOWN
			// with extra 0; the tracking and currentUrl set above stay in place until stop is
			// called for that URL.
			if (errorListener != null) {
				errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}
	
	synchronized public void stop(String url) {
		// A stale or different URL is ignored, so a caller can only stop the video that is
		// currently loaded.
		if (currentUrl == null || !currentUrl.equals(url)) {
			return;
		}
		
		currentUrl = null;
		progress.reset();
		isMute = true;
		
		try {
			// stop can throw if the player is not in a playable state; the error is ignored so
			// that reset still returns it to idle.
			mediaPlayer.stop();
		}
		catch (Throwable t) {
		}
		mediaPlayer.reset();

		// Clearing the listeners keeps callbacks from the old play from firing after the next one
		// is set up.
		mediaPlayer.setOnPreparedListener(null);
		mediaPlayer.setOnErrorListener(null);
		mediaPlayer.setOnCompletionListener(null);
	}
}
