/*
 * Runs the inherited video player and an audio backing-track player as one unit, forwarding
 * prepare, start, stop, seek and release to both, with volume2 controlling only the backing track.
 * Two flags under this object's monitor count callbacks, so super.prepared() runs only after both
 * players are ready and stopped(true) only after both complete.
 */
package com.dorvira.android.media;

import android.media.MediaPlayer;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPlayer;
import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.media.interfaces.DorviRaVideoSynchronizedPlayers;

import org.jetbrains.annotations.NotNull;

public class AndroidVideoSynchronizedPlayers extends AndroidVideoPlayer implements DorviRaVideoSynchronizedPlayers
{
  private class BackingTrackPlayerListener implements DorviRaMediaObject.Listener
    {
    @Override
    public void onPrepared()
      {
      // Routes the backing track's ready callback into the same counter the video uses.
      AndroidVideoSynchronizedPlayers.this.prepared();
      }
    
    @Override
    public void onStarted()
      {
      }
    
    @Override
    public void onStopped(boolean completed)
      {
      // Only its completion counts; the backing track is stopped only when this object stops.
      if (completed)
        callOnCompletionIfNeeded();
      }
    
    @Override
    public void onError(int errorCode, String error)
      {
      AndroidVideoSynchronizedPlayers.this.error(errorCode, error);
      }
    }

  @NotNull private final DorviRaPlayer mBackingTrackPlayer;
  /**
   * Cleared when playback starts; the first completion sets it and the second ends playback.
   */
  private boolean mCompleted = true;
  /**
   * Starts true, so a prepared() call arriving with no doPrepare() passes straight through.
   */
  private boolean mOnePlayerPrepared = true;

  public AndroidVideoSynchronizedPlayers(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat recordingFormat, String recordingFilename, MediaEngine.AudioFormat backingTrackFormat, String backingTrackFilename, DorviRaVideoManager videoManager)
    {
    super(listener, recordingFormat, recordingFilename, videoManager);
    mBackingTrackPlayer = new AndroidAudioPlayer(new BackingTrackPlayerListener(), backingTrackFormat, backingTrackFilename);
    }
  
  @Override
  public float volume2()
    {
    return mBackingTrackPlayer.volume();
    }
  
  @Override
  public void setVolume2(float volume2)
    {
    mBackingTrackPlayer.setVolume(volume2);
    }

  @Override
  protected synchronized boolean doPrepare()
    {
    // Cleared before either player prepares, so that the first ready callback is only counted.
    mOnePlayerPrepared = false;
    mBackingTrackPlayer.prepare();
    return super.doPrepare();
    }

  @NotNull
  @Override
  protected MediaPlayerListener createListener()
    {
    // The video's completion is paired with the backing track's.
    return new MediaPlayerVideoListener()
      {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer)
        {
        // Completions from any other MediaPlayer instance are ignored.
        if (mMediaPlayer == mediaPlayer)
          callOnCompletionIfNeeded();
        }
      };
    }

  @Override
  protected synchronized void doStart()
    {
    mCompleted = false;
    super.doStart();
    mBackingTrackPlayer.start();
    }

  @Override
  protected synchronized void doStop()
    {
    // The backing track stops and is released before the video, the reverse of the start order.
    mBackingTrackPlayer.stop();
    super.doStop();
    }

  @Override
  protected synchronized void doSetPosition(long position)
    {
    super.doSetPosition(position);
    // Both players seek to the same position so they stay aligned.
    mBackingTrackPlayer.setPosition(position);
    }

  @Override
  protected synchronized void doRelease()
    {
    mBackingTrackPlayer.release();
    super.doRelease();
    }

  @Override
  @NotNull
  public String toString()
    {
    return "Android Video Synchronized Players";
    }

  private synchronized void callOnCompletionIfNeeded()
    {
    // For example, doStart sets false, the video finishes and sets true, then the backing track
    // finishes and stopped(true) fires.
    if (mCompleted)
      stopped(true);
    else //OnCompletion, for the first of the two players
      mCompleted = true;
    }

  @Override
  public synchronized void prepared()
    {
    // For example, doPrepare clears the flag, the first ready player sets it, and the second
    // reaches super.prepared().
    if (mOnePlayerPrepared)
      {
      //OnPrepared, for the last of the two players
      DorviRaLog.log(1, 4, "DorviRa SDK", "AndroidVideoSynchronizedPlayers calling on playbackPrepared");
      super.prepared();
      }
    else //OnPrepared, for the first of the two players
      mOnePlayerPrepared = true;
    }
  }
