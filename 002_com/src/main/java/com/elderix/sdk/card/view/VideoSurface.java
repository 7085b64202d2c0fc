/*
 * Plays and tracks one card's video, driven by the card's shared handler, player and tickers.
 * play() only records the wish until a surface, player and activity all exist, then hands the
 * player the surface and this class's listeners. The prepared listener starts startPoller, which
 * starts the ticker loop once real frames show. The completion and error listeners and stop() all
 * end in stopped(), so a start is reported once and a stop at most once. Player callbacks never
 * change state directly: they post runnables to the card's handler.
 */
package com.elderix.sdk.card.view;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.elderix.sdk.ad.VideoPlayer;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.util.DeviceInfo2;

/**
 * The video of a card: plays the card's VIDEO file from the creative dir through the card's video
 * player, keyed by the card's instance id, and ticks the card's tickers with the play position
 * every 100 ms while frames are shown. play() before the surface exists plays once it does.
 */
public class VideoSurface extends TextureView implements TextureView.SurfaceTextureListener {
   /**
    * The card that owns this surface; isMuted is read both when playback is requested and in
    * refreshMuteState.
    */
   interface Host {
      boolean isMuted();

      // Frames are shown: the position has passed 100 ms.
      void onPlaybackStarted();

      // completed is true when the video played to its end.
      void onPlaybackStopped(boolean completed);
   }

   private final AdView card;
   private final Host host;
   /**
    * Handed to the player unchanged on every play call.
    */
   private final boolean loop;
   private Surface surface = null;
   /**
    * Whether playback has been asked for. It survives surface loss so onSurfaceTextureAvailable
    * can restart playback, and is cleared by stop, completion and error; startPoller gives up once
    * it is false.
    */
   private boolean wanted = false;
   /**
    * True only between startPoller seeing real frames and stopped(). It keeps the ticker loop
    * alive and lets stopped() notify the host at most once per start.
    */
   private boolean playing = false;

   VideoSurface(AdView card, Host host, boolean loop) {
      super(card.activity);
      this.card = card;
      this.host = host;
      this.loop = loop;
      setSurfaceTextureListener(this);
   }

   public void play() {
      this.wanted = true;
      // Without a surface only the wish is kept; onSurfaceTextureAvailable calls play again once
      // one exists.
      if (this.surface == null || this.card.storage == null || this.card.activity == null) {
         return;
      }
      VideoAsset video = (VideoAsset) this.card.adConfig.getAsset(AssetSlot.VIDEO);
      String path = DeviceInfo2.getInstance(this.card.activity).getCreativeDir() + video.getFileName();
      // Volume is 0 when muted and 1 otherwise.
      this.card.storage.play(this.card.instanceId, this.card.clickUrl, this.card.adConfig, this.card.trackingKey,
            this.card.layoutMode, this.surface, this.host.isMuted() ? 0.0f : 1.0f, path, this.loop,
            this.preparedListener, this.completionListener, this.errorListener, this.passFinished);
   }

   /**
    * Removing startPoller keeps a pending poll from reporting a start after the stop;
    * stopped(false) does nothing if frames never showed.
    */
   public void stop() {
      this.wanted = false;
      if (this.card.handler != null) {
         this.card.handler.removeCallbacks(this.startPoller);
      }
      if (this.card.storage != null) {
         this.card.storage.stop(this.card.instanceId);
      }
      stopped(false);
   }

   public void refreshMuteState() {
      // Mute changes are applied only while this card's instance is the one playing.
      if (this.card.storage != null && this.card.storage.isPlaying(this.card.instanceId)) {
         this.card.storage.setMuted(this.host.isMuted());
      }
   }

   // The countdown shows the whole length again while a replay starts.
   public void onReplayed() {
      tickAll(0);
   }

   private void stopped(boolean completed) {
      if (!this.playing) {
         return;
      }
      this.playing = false;
      if (this.card.handler != null) {
         this.card.handler.removeCallbacks(this.ticker);
      }
      this.host.onPlaybackStopped(completed);
   }

   private void tickAll(int position) {
      if (this.card.tickers != null) {
         for (TickListener ticker : this.card.tickers) {
            ticker.tick(position);
         }
      }
   }

   // The cover stays until the player has rendered some of the video.
   private final Runnable startPoller = new Runnable() {
      @Override
      public void run() {
         VideoPlayer player = VideoSurface.this.card.storage;
         // Polling ends for good once the player or handler is gone or playback is no longer
         // wanted.
         if (player == null || VideoSurface.this.card.handler == null || !VideoSurface.this.wanted) {
            return;
         }
         // For example, a prepared video still at 40 ms is checked again 33 ms later, and again,
         // until its position exceeds 100.
         if (player.isPlaying(VideoSurface.this.card.instanceId) && player.getPosition() > 100) {
            VideoSurface.this.playing = true;
            VideoSurface.this.host.onPlaybackStarted();
            // The ticker's first run is posted without delay, so the tickers hear the position at
            // once.
            VideoSurface.this.card.handler.post(VideoSurface.this.ticker);
         } else {
            VideoSurface.this.card.handler.postDelayed(this, 33);
         }
      }
   };

   private final Runnable ticker = new Runnable() {
      @Override
      public void run() {
         if (!VideoSurface.this.playing || VideoSurface.this.card.storage == null || VideoSurface.this.card.handler == null) {
            return;
         }
         tickAll(VideoSurface.this.card.storage.getPosition());
         // The loop reposts only while playing stays true, so stopped() ends it through the guard
         // above.
         VideoSurface.this.card.handler.postDelayed(this, 100);
      }
   };

   private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
         if (VideoSurface.this.card.handler != null) {
            VideoSurface.this.card.handler.post(VideoSurface.this.startPoller);
         }
      }
   };

   private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
         if (VideoSurface.this.card.handler != null) {
            VideoSurface.this.card.handler.post(new Runnable() {
               @Override
               public void run() {
                  // Clearing wanted also makes any pending startPoller run give up.
                  VideoSurface.this.wanted = false;
                  stopped(true);
               }
            });
         }
      }
   };

   // Each pass of the video, looped or not, ends with a tick at its full length.
   private final VideoPlayer.PlayCallback passFinished = new VideoPlayer.PlayCallback() {
      @Override
      public void onFinished() {
         if (VideoSurface.this.card.handler != null) {
            VideoSurface.this.card.handler.post(new Runnable() {
               @Override
               public void run() {
                  tickAll(((VideoAsset) VideoSurface.this.card.adConfig.getAsset(AssetSlot.VIDEO)).getDuration());
               }
            });
         }
      }
   };

   // The error counts as handled, so the player does not also report completion.
   private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
         if (VideoSurface.this.card.handler != null) {
            VideoSurface.this.card.handler.post(new Runnable() {
               @Override
               public void run() {
                  VideoSurface.this.wanted = false;
                  stopped(false);
               }
            });
         }
         return true;
      }
   };

   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
      this.surface = new Surface(texture);
      if (this.wanted) {
         play();
      }
   }

   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
      // stop() clears wanted; putting it back lets the next available surface resume playback.
      boolean wasWanted = this.wanted;
      stop();
      this.wanted = wasWanted;
      this.surface.release();
      this.surface = null;
      // Returning true tells TextureView that the texture may be released.
      return true;
   }

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture texture) {
   }
}
