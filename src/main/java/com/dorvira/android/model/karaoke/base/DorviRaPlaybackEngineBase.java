/*
 * Drives audio playback as a state machine. Public commands and queries go to the current
 * PlaybackStateBase, which calls back into the do methods here to act on the DorviRaPlayer, while
 * PlayerListener turns player events into state events. Construction sets the uninitialised state,
 * starts fetching files in the background and hooks the system music volume. A ProgressHandler
 * timer, started when playback starts and cancelled when it stops, feeds positions through the
 * state to the listener. Listener callbacks are posted to the activity's UI thread, and
 * mSavedProgress carries a resume point across player release and preparation.
 */
package com.dorvira.android.model.karaoke.base;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.dorvira.android.model.FSM.FSM;
import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.database.DorviRaAudioDBData;
import com.dorvira.android.model.karaoke.ProgressHandler;
import com.dorvira.android.model.karaoke.ProgressText;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.base.Player;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

 public abstract class DorviRaPlaybackEngineBase extends FSM {

     /**
      * Forwards each player event to whichever state is current, so the state decides how to
      * react; errors are also logged.
      */
     public class PlayerListener implements DorviRaMediaObject.Listener
     {
         protected PlayerListener() {}
         @Override
         public void onStopped(boolean completed) { state().playbackStopped(completed);}
         @Override
         public void onStarted() {
             state().playbackStarted();
         }
         @Override
         public void onError(int errorCode, String error)
         {
             DorviRaLog.log(100, 1, "DorviRa SDK", "DorviRaPlaybackEngine Error : " + error);
             state().playbackError(errorCode, error);
         }

         @Override
         public void onPrepared()
         {
             DorviRaLog.log(100, Log.INFO, "DorviRa SDK", "DorviRaPlaybackEngine PLAYBACK IS PREPARED");
             state().playbackPrepared();
         }
     }

    public enum PlaybackState {
        EUninitialised,
        EError,
        ///< error in engine / ready to prepare
        EWaitingToPrepare,
        ///< engine will prepare when online
        EFilesLoaded,
        ///< audio files loaded, player will be engaged for playback
        EPreparingPlayback,
        ///< player will prepare asyncronously
        EPlayPrepared,
        ///< playback is ready
        EStartingPlayback,
        ///< player starting playback, UI interlocked
        EPlaying,
        ///< playback in progress
        EStoppingPlayback
        ///< player completed / stopped, recover to EPlayerPrepared or EAudiosLoaded
    }

    /**
     * Code reported when fetching files fails; doOnError handles it by returning to the
     * uninitialised state without telling the listener.
     */
    private static final int kErrorCannotFindFiles = 256;

    @NotNull
    protected final Activity               mActivity;
    @NotNull
    protected final DorviRaAudioDBData    mData;
    @NotNull
    protected final PlayerListener         mPlayerListener;
    @Nullable
    protected DorviRaPlayer mPlayer;

    /**
     * Watches system settings so the engine can follow the music stream volume; the Handler passed
     * in decides which thread onChange runs on.
     */
    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any settings change triggers a re-read, and the listener gets the new volume as a
            // fraction of the maximum.
            mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mListener != null) mListener.onVolume(doVolume());
        }
    }

    public interface Listener {
        void onDownloadingFilesProgress(int progress);
        void onDownloadingFilesCompleted();
        void onDownloadingFilesError(Throwable e);
        void onPlaybackPrepared();
        void onPlaybackError(int error, String errorString);
        void onPlaybackStarted();
        void onPlaybackStopped(boolean completed);
        void onProgress(long progress);
        void onVolume(float volume);

        void onPlayPressed();
        void onPausePressed();
    }

    @Nullable
    protected Listener mListener;
    @NotNull
    protected final ProgressHandler        mProgressHandler;
    private boolean                     mScreenOnWhileRunning  = false;
    /**
     * Set by doPrepareAndPlay so that doPlaybackPrepared starts playback as soon as preparation
     * ends.
     */
    private boolean                     mWaitingToPlay         = false;
    /**
     * True once the file fetch has completed; lets a late listener be told, and decides how a
     * low-bandwidth error recovers.
     */
    private boolean                     mHasLocalFiles         = false;
    /**
     * True while a fetch is running, so a low-bandwidth error does not start a second one.
     */
    private boolean                     mIsDownloading         = false;
    protected boolean                   mForceLocalPlay        = false;


    /**
     * Position in ms to resume from after the player is rebuilt; doPlaybackPrepared seeks to it
     * and then sets it back to 0, so it is used once.
     */
    private long                        mSavedProgress         = 0;

    /**
     * Constructor
     *
     * @param activity          Used to set wake flag on window, and to assign onPlayerPrepared to UI window
     * @param listener          Callback interface for progress etc
     * @param data              Files to be used by player
     * @param keepScreenOn      Keep screen active durint playback
     */
    protected DorviRaPlaybackEngineBase(@NotNull Activity activity, @NotNull Listener listener, @NotNull DorviRaAudioDBData data, boolean keepScreenOn) {
        // The initial state is set before anything else because the progress handler and fetch
        // callbacks below call state().
        setInitialState(stateUninitialised());


        mActivity = activity;
        mListener = listener;
        mData = data;
        mScreenOnWhileRunning   = keepScreenOn;
        mPlayerListener         = new PlayerListener();

        // The timer asks the current state for the real position when it resyncs, and hands each
        // tick's position to the state; states keeping the default progress() ignore ticks.
        mProgressHandler = new ProgressHandler() {
            @Override
            protected void onProgress(long progress) { state().progress(progress);}

            @Override
            protected long getProgress() {
                return state().position();
            }

        };

        // Starts the background fetch; its callbacks arrive later on the main thread.
        fetchFiles();

        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        //Register Volume Change Observer
        mVolumeObserver = new SettingsContentObserver(this.mActivity, new Handler());
        mActivity.getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true,
                mVolumeObserver);

        // Needs mAudioManager and the volume fields above, so it stays last; the listener learns
        // the starting volume straight away.
        mListener.onVolume(doVolume());
    }

    @NotNull
    protected PlaybackStateBase state() {
        // Reads the current state under the state machine's lock; stateEnum below reads it without
        // that lock.
        synchronized (iStateSyncOject) {
            return (PlaybackStateBase) iState;
        }
    }

    @NotNull
    PlaybackState stateEnum() {
        return ((PlaybackStateBase) iState).id();
    }


    @NotNull
    protected abstract PlaybackStateBase stateUninitialised();
    @NotNull
    public abstract PlaybackStateBase stateWaitingToPrepare();
    @NotNull
    public abstract PlaybackStateBase stateFilesLoaded();
    @NotNull
    public abstract PlaybackStateBase statePreparing();
    @NotNull
    protected abstract PlaybackStateBase statePrepared();
    @NotNull
    public abstract PlaybackStateBase stateStarting();
    @NotNull
    public abstract PlaybackStateBase statePlaying();
    @NotNull
    public abstract PlaybackStateBase stateStopping();

    protected void fetchFiles() {
        mIsDownloading = true;
        // The fetch runs on the io scheduler and its callbacks on the main thread; each Integer it
        // emits is passed on as download progress.
        mData
                .fetchFiles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onCompleted() {
                        // The state is told first, while mHasLocalFiles is still false, and only
                        // then are the flags updated and the listener told.
                        state().filesLoaded();
                        mHasLocalFiles = true;
                        mIsDownloading = false;
                        if (mListener != null) mListener.onDownloadingFilesCompleted();
                    }

                    @Override
                    public void onError(@NotNull Throwable e) {
                        e.printStackTrace();
                        mIsDownloading = false;
                        // This code is the one doOnError sends back to the uninitialised state.
                        error(kErrorCannotFindFiles, e.getMessage());
                        // Download progress and errors are not passed to the listener while a
                        // streaming player is in use.
                        if (mListener != null && !isStreaming()) mListener.onDownloadingFilesError(e);
                    }

                    @Override
                    public void onNext(Integer progress) {
                        if (mListener != null && !isStreaming()) mListener.onDownloadingFilesProgress(progress);
                    }
                });
    }

    protected MediaEngine.AudioFormat getFormat(String fname) {
        // The extension is taken after the last dot and given its dot back, since find matches
        // ".mp3". With no dot, lastIndexOf is -1 and the whole name is used.
        return MediaEngine.AudioFormat.find("." + fname.substring(fname.lastIndexOf(".") + 1));
    }

    /**
     * Set interface object to receive callback
     * @param listener      interface to be called on playback events
     */
    public void setListener(Listener listener) {
        mListener = listener;
        // A listener attached late is brought up to date: it gets the current volume, and the
        // download-completed event if the files already arrived.
        if (mListener != null) {
            mListener.onVolume(doVolume());
            if (mHasLocalFiles) mListener.onDownloadingFilesCompleted();
        }
    }
    /**
     * Set or Clear Keep Screen On Flag
     *
     * @param screenOn          if true, keep screen on while playing
     */
    public void keepScreenOn(boolean screenOn) { this.mScreenOnWhileRunning = screenOn; }

    public final void doPrepareAndPlay() {
        // Remembered so that doPlaybackPrepared presses play once preparation finishes.
        mWaitingToPlay = true;
        state().preparePlayback();
    }

    /**
     * Shows the saved resume point first, then creates the player if needed and starts preparing
     * it; returns false only when no player could be made.
     */
    public boolean doPreparePlayer() {

        // set stored progress point
        doProgress(mSavedProgress);

        // create player if necessary
        if (mPlayer == null) {
            // createPlayer must set mPlayer before returning true, because prepare is called on it
            // next.
            if (createPlayer()) {
                mPlayer.prepare();
            }
        } else {
            mPlayer.prepare();
        }
        return mPlayer != null;
    }

    protected abstract boolean createPlayer();

    public void doPlaybackPrepared() {

        // The state moves to prepared before the seek and the listener call.
        transition(statePrepared());

        if (this.mPlayer != null){
            // Restores the resume point once, then clears it; the duration text is rebuilt from
            // the new player's duration.
            mPlayer.setPosition(mSavedProgress);

            mProgressText = new ProgressText((int)mPlayer.duration());
            mSavedProgress = 0;


            // The listener is checked again on the UI thread because it may be cleared before the
            // posted code runs.
            if (mListener != null) mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onPlaybackPrepared();
                }
            });

            // start playing if waiting
            if (mWaitingToPlay) {
                // Cleared before pressing play so a later preparation does not start playback
                // again.
                mWaitingToPlay = false;
                state().pressPlayPause();
            }
        }
    }


    public void doStartPlayback()
    {
        if (this.mPlayer != null){
            this.mPlayer.start();
            DorviRaLog.log(100, 8, "DorviRa SDK", "STARTED");

            // keep screen on if required
            if (mScreenOnWhileRunning) {
                // Window flags are changed on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DorviRaPlaybackEngineBase.this.mActivity.getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
        }
    }

    public void onPlaybackStarted(){
        // Progress ticks begin only once the player reports it has started; start() does nothing
        // if the timer is already running.
        mProgressHandler.start();
        if (this.mListener != null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onPlaybackStarted();
                }
            });
        }
    }

    public final void doStopPlayback() {
        // The keep-screen-on flag is cleared whatever the keepScreenOn setting, before the player
        // is asked to stop.
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DorviRaPlaybackEngineBase.this.mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        if (this.mPlayer != null) this.mPlayer.stop();
    }


    public void onPlaybackStopped(final boolean completed) {
        // The timer stops in every case, but its counter is zeroed only on completion, so an
        // interrupted stop resumes counting from where it was.
        mProgressHandler.cancel();
        if (completed) mProgressHandler.reset();

        if (this.mListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On completion the position shown to the listener is reset to 0 before it
                    // hears of the stop.
                    if (completed) DorviRaPlaybackEngineBase.this.doProgress(0);
                    if (mListener != null) mListener.onPlaybackStopped(completed);
                }
            });
        }

        // A streaming player that stopped while the files are present locally is released and
        // preparation starts again from files loaded; an interrupted stop first saves its position
        // so the next player resumes there.
        if (this.mPlayer != null && mPlayer.isStreamingPlayer() && mData.hasLocalFiles()) {
            if (!completed) saveProgress();
            doReleasePlayer();
            transition(stateFilesLoaded());
            preparePlayback();
        } else {
            // Otherwise the same player stays prepared for the next play.
            transition(statePrepared());
        }
    }

    protected void doReleasePlayer() {
        if (this.mPlayer != null) {
            this.mPlayer.release();
            this.mPlayer = null;
        }
    }

    public final long doPlaybackDuration()
    {
        // Returns 0 when no player exists.
        return (this.mPlayer != null) ?
                this.mPlayer.duration() : 0;
    }

    public long doPlaybackPosition() {
        // Before the player is prepared, the saved resume point is reported as the position.
        return (this.mPlayer != null && this.mPlayer.isPrepared()) ? this.mPlayer.position() : mSavedProgress;
    }

    public final void doSetPlaybackPosition(long position)
    {
        if (this.mPlayer != null){
            this.mPlayer.setPosition(position);
            // Makes the next timer tick re-read the real position instead of adding 100 ms to its
            // old count, so the display follows the seek.
            this.mProgressHandler.checkPosition();
        }
    }

    private final SettingsContentObserver mVolumeObserver;
    /**
     * Maximum index of the music stream, read once in the constructor; volumes are reported as
     * mCurrentVolume / mMaxVolume.
     */
    private final int               mMaxVolume;
    private int                     mCurrentVolume;

///
/// volume stuff
    @NotNull
    private final AudioManager      mAudioManager;

    /**
     * Example: current index 6 of maximum 15 gives 0.4.
     */
    public final float doVolume() {

        /*Get the current system volume*/
        float volumeInDecimal = (float) mCurrentVolume / mMaxVolume;
        return volumeInDecimal;
    }

    public final void doSetVolume(float volume){

        // The fraction is scaled and truncated to a stream index: 0.5 of 15 gives 7.5, set as 7.
        // Flags 0 shows no system volume UI.
        int intVolume = (int) ((float)mMaxVolume * volume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intVolume, 0); /*flags*/

    }

    protected String formatVolume(float volume) {
        // Maps a level to a factor: -30 gives 0 and 15 gives (45 / 0.45) / 100 = 1.0; %f prints
        // six decimals with the default locale's separator.
        double formatedVol = ((volume + 30)/0.45)/100;
        return String.format("%f",formatedVol);
    }

///
/// progress stuff

    private ProgressText mProgressText;

    public final void        doPlayPressed()
    {
        if (this.mListener != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onPlayPressed();
                }
            });
    }
    public final void        doPausePressed()
    {
        if (this.mListener != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onPausePressed();
                }
            });
    }
    /**
     * The text is updated first, as int milliseconds, so the position text is already current when
     * the listener's onProgress runs on the UI thread.
     */
    public void doProgress(final long progress) {
        if (this.mProgressText != null) mProgressText.setProgressText((int)progress);

        if (progress == 0) DorviRaLog.log(100, 8, "DorviRa SDK", "progress is 0");

        if (this.mListener != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onProgress(progress);
                }
            });
    }

    public String doPositionText() {
        // Until a player has been prepared there is no ProgressText, so both texts read 00:00.
        return (this.mProgressText != null) ? this.mProgressText.progressText() : ProgressText.kZeroProgress;
    }
    public String doDurationText() {
        return (this.mProgressText != null) ? this.mProgressText.durationText() : ProgressText.kZeroProgress;
    }

    public void doSaveProgress() {
        // Takes the position the current state reports; the base state reports 0.
        mSavedProgress = state().position();
    }

    @Override
    public void doOnError(final int errorCode, final String error) {
        // Progress is saved and the engine released before any recovery, so release's move to
        // files loaded comes first and the cases below may replace it.
        saveProgress();
        release();

        switch (errorCode) {
            // An invalid source ends here, after release, without telling the listener.
            case Player.kErrorInvalidSource:
                return;
            case Player.kErrorNotEnoughBandwidth:
                // Low bandwidth switches to local playback. Files are fetched unless already fetching or
                // present, then the machine prepares now or waits for them. The listener is still
                // told.
                mForceLocalPlay = true;
                if (!mIsDownloading && !mHasLocalFiles) fetchFiles();
                if (mHasLocalFiles) transition(statePreparing());
                else transition(stateWaitingToPrepare());
                break;
            // A failed fetch also ends here without telling the listener; the fetch observer
            // reports that error itself when not streaming.
            case kErrorCannotFindFiles:
                transition(stateUninitialised());
                return;
        }

        // Low bandwidth and any other code reach the listener on the UI thread.
        if (this.mListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onPlaybackError(errorCode, error);
                }
            });
        }
    }

///
/// state machine stuff

    // Queries
    public final boolean     isPlaying() { return stateEnum() == PlaybackState.EPlaying || stateEnum() == PlaybackState.EStartingPlayback; }
    /**
     * Prepared covers every state from prepared through stopping, and starting also counts as
     * playing.
     */
    public boolean           isPrepared() {
        return stateEnum() == PlaybackState.EPlayPrepared || stateEnum() == PlaybackState.EPlaying ||
                stateEnum() == PlaybackState.EStartingPlayback || stateEnum() == PlaybackState.EStoppingPlayback;
    }
    /**
     * Reflects the current player only; false when no player exists.
     */
    public boolean           isStreaming()   {return this.mPlayer != null && this.mPlayer.isStreamingPlayer(); }

    // commands
    public final void        pressPlayPause()
    {
        // Commands and queries below go to the current state, which decides whether they are
        // allowed; the base state treats play, pause and prepare as illegal unless a state
        // overrides them.
        state().pressPlayPause();
    }

    public final void        preparePlayback()
    {
        state().preparePlayback();
    }

    public final long        duration() { return state().duration(); }

    public final void        setVolume(float volume){ state().setVolume( volume ); }

    public final float       volume() {return state().volume(); }

    public final void        setPosition( long position ){ state().setPosition( position ); }

    public final long        position() {return state().position(); }

    @NotNull
    public String positionText() {return state().positionText(); }
    @NotNull
    public String durationText() {return state().durationText(); }

    public void saveProgress() {state().saveProgress();}

    public void release() {
        // The listener is shown position 0, the player is released, the timer stops, volume
        // watching ends and the screen flag is cleared; then the machine returns to files loaded.
        doProgress(0);
        doReleasePlayer();
        mProgressHandler.cancel();
        mActivity.getContentResolver().unregisterContentObserver(mVolumeObserver);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DorviRaPlaybackEngineBase.this.mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        transition(stateFilesLoaded());
    }

    private void internalPause () {
        // Goes to the current state; the base state treats it as illegal unless overridden.
        state().internalPause();
    }


}
