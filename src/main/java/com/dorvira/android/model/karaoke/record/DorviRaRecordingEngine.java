package com.dorvira.android.model.karaoke.record;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.FSM.FSMState;
import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.karaoke.base.PlaybackStateBase;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaKaraokeRecorder;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPreview;
import com.dorvira.android.model.view.KaraokeScrollText;

import java.io.InvalidObjectException;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Extends the playback engine with a second media path: a karaoke recorder that takes the backing
 * track and the preview, alongside the base player.
 */
public class DorviRaRecordingEngine extends DorviRaPlaybackEngineBase {

    // Components / Objects
    @Nullable
    private DorviRaKaraokeRecorder mRecorder;
    /**
     * Created in the constructor. It stays null if the media engine throws, and it is passed to
     * the recorder when one is created.
     */
    DorviRaPreview mPreview;
    // Media status
    private boolean mLyricsVideoPrepared = false;
    /**
     * Set when lyrics should start before the VideoView has prepared. The prepared callback checks
     * it and starts the video then.
     */
    private boolean mLyricsVideoRequestStart = false;
    private boolean mWaitingToPlay = false;
    /**
     * Set by doPrepareAndRecord so that, once the recorder reports prepared, doRecordPrepared
     * presses record straight away.
     */
    private boolean mWaitingToRecord = false;
    /**
     * EPlaying after a successful player prepare and ERecording after a recorder is created. Each
     * release resets it to EUninitialised. doDuration and doPosition return 0 in that state.
     */
    public Mode mMode = Mode.EUninitialised;
    // Video View
    @Nullable
    private VideoView mLyricsVideo = null;
    @Nullable
    private KaraokeScrollText mLyricsScroller = null;
    @Nullable
    private LinkedHashMap<Double, Lyrics> mLyricsSet = null;
    /**
     * Index in mLyricsSet's values of the next entry to load into mNextNextLyric. Each read
     * post-increments it, so after resetScroller it is 2.
     */
    private int mLyricsScrollerIndex = 0;
    /**
     * A sliding window over the lyrics: the one last pushed, the one about to be shown, and the
     * one after it. updateLyricsIfNeeded compares their start times with the look-ahead position.
     */
    private Lyrics mLastLyric = null;
    private Lyrics mNextLyric = null;
    private Lyrics mNextNextLyric = null;
    private boolean mLyricsRunning = false;
    private final Object mLyricsSyncObject = new Object();
    // Progress
    double mProgressStepSeconds = LyricsParser.round(0.1, 3);
    /**
     * Lead time subtracted from each lyric's start time, so scrolling begins 0.3 s before the line
     * is due.
     */
    double mAnimationDurationSeconds = LyricsParser.round(0.3, 3);

    public static enum Mode {
        EUninitialised,
        EPlaying,
        ERecording
    }

    public enum RecordingState {
        EUninitialised,
        EPreparingPlaying,
        EPreparingRecording,
        EPlayPrepared,
        ERecordPrepared,
        EStartingPlaying,
        EStartingRecording,
        EPlaying,
        ERecording,
        EStoppingPlaying,
        EStoppingRecording,
        EWaitingToRecord,
        EError
    }

    public interface RecordSongListener extends DorviRaPlaybackEngineBase.Listener {
        void onTrackLoaded(Track track);

        void onSongLoaded(Song song);

        void onRecordPressed();

        void onStopPressed();

        void onRecordStarted();

        void onRecordStopped();

        void onRecordError(int errorCode, String description);
    }

    protected class PreviewListener implements DorviRaPreview.Listener {
        @Override
        public void onError(String error) {
        }

        @Override
        public void onMicLevel(float maxAmplitude) {
        }
    }


    /**
     * The preview is built here, so preview() is available before any prepare. A null
     * previewListener gets the no-op PreviewListener.
     */
    public DorviRaRecordingEngine(@NotNull Activity activity, @NotNull Listener listener, @NotNull Track track, boolean keepScreenOn, @Nullable DorviRaPreview.Listener previewListener) {
        super(activity, listener, track, keepScreenOn);
        // Local play is always forced, before the preview is created.
        mForceLocalPlay = true;
        createPreview(previewListener);
    }

    /**
     * Returns the preview display
     *
     * @return the display
     */
    public DorviRaPreview preview() {
        return mPreview;
    }

    /**
     * Default output base path, under external storage with the Unix time in seconds as the name.
     * doPrepareRecorder replaces it with the recorder's own filename after prepare.
     */
    @NotNull
    protected String mRecordingBaseFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DorviRa/Temporary Recordings/" + String.valueOf(System.currentTimeMillis() / 1000L);

    @NotNull
    public String recordingFilename() {
        return mRecordingBaseFilename;
    }

    public Track track() {
        return (Track) mData;
    }

    @NotNull
    RecordSongStateBase recordingState() {
        // Reads the base state under its lock and casts it. The cast holds only while the engine's
        // state objects come from the RecordSongState* factories below.
        synchronized (iStateSyncOject) {
            return (RecordSongStateBase) iState;
        }
    }

    @NotNull
    RecordSongListener listener() {
        return (RecordSongListener) mListener;
    }

    @Override
    protected void fetchFiles() {
        super.fetchFiles();
    }

    /**
     * Returns false only when the media engine throws while creating the player. The track details
     * and song fetches are then started on the IO scheduler and delivered on the main thread.
     * Their errors are ignored, so the listener may never get onTrackLoaded or onSongLoaded.
     */
    @Override
    protected boolean createPlayer() {
        try {
            // Audio
            String filename = track().backingTrackFilename();
            mPlayer = DorviRaEngine.engine().mediaEngine().createPlayer(mPlayerListener, getFormat(filename), filename);
        } catch (InvalidObjectException e) {
            e.printStackTrace();

            return false;
        }

        track().fetchDetails().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Track>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(Track track) {
                        listener().onTrackLoaded(track);
                    }
                });

        track().fetchSong().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Song>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(Song song) {
                        listener().onSongLoaded(song);
                    }
                });

        return true;
    }

    /**
     * Creates the instance of the preview
     *
     * @param previewListener the listener for the preview
     */
    protected void createPreview(@Nullable DorviRaPreview.Listener previewListener) {
        try {
            mPreview = DorviRaEngine.engine().mediaEngine().createPreview(previewListener == null ? new PreviewListener() : previewListener, mActivity);
        } catch (InvalidObjectException e) {
            e.printStackTrace();
        }
    }

    /**
     * The view must be a KaraokeScrollText when the track has XML lyrics and a VideoView
     * otherwise; the casts depend on this. Call it before playback or recording starts, because
     * startLyrics does nothing while both lyrics fields are null.
     */
    public final void setupLyrics(@NotNull View lyricsView) {
        if (track().hasXmlLyrics()) {
            mLyricsScroller = (KaraokeScrollText) lyricsView;

            mLyricsSet = LyricsParser.parseTrack(track().xmlLyricsFilename(), mActivity);

            //Prime the scroller with the first lyrics
            resetScroller();
        } else {
            mLyricsVideo = (VideoView) lyricsView;
            Uri videoUri = Uri.parse(track().videoFilename());

            // Video preparation is asynchronous. If startLyrics ran before this callback,
            // mLyricsVideoRequestStart is set and the video starts here at the current position.
            mLyricsVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mLyricsVideoPrepared = true;

                    if (mLyricsVideoRequestStart) {
                        startVideoLyrics();
                    }
                }
            });
            mLyricsVideo.setVideoURI(videoUri);
        }
    }

    /////////////////////////////////////////
    /// Entry Points and Callbacks
    /////////////////////////////////////////

    // Playback
    @Override
    public final boolean doPreparePlayer() {
        boolean prepared = false;

        // Mode switches to EPlaying only when the base prepare succeeds, so a failed prepare
        // leaves the previous mode.
        if (super.doPreparePlayer()) {
            mMode = Mode.EPlaying;
            prepared = true;
        }

        return prepared;
    }

    @Override
    public final void doProgress(long ms) {
        super.doProgress(ms);

        // Each progress tick also advances the lyrics scroller. With a video, updateLyricsIfNeeded
        // returns at once.
        updateLyricsIfNeeded(ms);
    }

    @Override
    public final void doReleasePlayer() {
        // Mode is reset only when a player existed, so calling this twice is harmless.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mMode = Mode.EUninitialised;
        }
    }

    @Override
    public final void onPlaybackStarted() {
        super.onPlaybackStarted();
        startLyrics();
    }

    @Override
    public final void onPlaybackStopped(boolean completed) {
        super.onPlaybackStopped(completed);
        stopLyrics();
    }

    // Recording
    final void doPrepareAndRecord() {
        // The flag must be set before the transition, because the prepared callback reads it in
        // doRecordPrepared.
        mWaitingToRecord = true;

        transition(statePreparingRecording());
    }

    /**
     * Creates and prepares the recorder only once; later calls just report whether a recorder
     * exists. The output filename is read back after prepare so recordingFilename() names the file
     * actually written.
     */
    boolean doPrepareRecorder() {
        if (mRecorder == null) {
            mRecorder = createRecorder();

            if (mRecorder != null) {
                mRecorder.prepare();
                mRecordingBaseFilename = mRecorder.recordingFilename();
                mMode = Mode.ERecording;
            }
        }

        return mRecorder != null;
    }

    /**
     * Feeds the backing track, with its detected format, to the recorder as input, writes to
     * mRecordingBaseFilename, and attaches the preview. It assigns mRecorder itself and returns
     * null if the media engine throws.
     */
    protected DorviRaKaraokeRecorder createRecorder() {
        try {
            mRecorder = DorviRaEngine.engine().mediaEngine().createKaraokeRecorder(new KaraokeRecorderListener(),
                    getFormat(track().backingTrackFilename()),
                    track().backingTrackFilename(),
                    MediaEngine.AudioFormat.UNKNOWN,
                    mRecordingBaseFilename,
                    mPreview);
        } catch (InvalidObjectException e) {
            e.printStackTrace();

            return null;
        }

        return mRecorder;
    }

    final void doRecordPrepared() {
        transition(stateRecordPrepared());

        // When recording was requested through doPrepareAndRecord, pressing record on the new
        // prepared state starts it without another user action.
        if(mWaitingToRecord) {
            recordingState().pressRecordStop();
        }
    }

    final void doStartRecording() {
        // Requires a prepared recorder; the state machine calls this only after recordPrepared.
        mRecorder.start();
    }

    final void onRecordStarted() {
        // Progress ticks drive the lyrics scroller, so the handler starts together with the
        // lyrics.
        mProgressHandler.start();
        startLyrics();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener().onRecordStarted();
            }
        });
    }

    final void doStopRecording() {
        mRecorder.stop();
    }

    final void onRecordStopped() {
        // The handler is cancelled and then rewound. doProgress(0) on the UI thread sends the
        // displayed position back to the start and feeds the lyrics update a zero position.
        mProgressHandler.cancel();
        mProgressHandler.reset();
        stopLyrics();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doProgress(0);
                listener().onRecordStopped();
            }
        });
    }

    final void doReleaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            mMode = Mode.EUninitialised;
        }
    }

    final long doRecorderDuration() {
        return mRecorder.duration();
    }

    final long doDuration() {
        // Chooses the source by mode. For example, during recording it returns the recorder's
        // duration, and before any prepare it returns 0.
        return mMode == Mode.EPlaying ? doPlaybackDuration() : mMode == Mode.ERecording ? doRecorderDuration() : 0;
    }

    final long doPosition() {
        return mMode == Mode.EPlaying ? super.doPlaybackPosition() : mMode == Mode.ERecording ? mRecorder.position() : 0;
    }

    // Other
    final void doRecordPressed() {
        // Rewinds progress and lyrics (video to 0, scroller to the first line) before the listener
        // hears about the press.
        mProgressHandler.reset();
        resetLyrics();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener().onRecordPressed();
            }
        });
    }

    final void doStopRecordingPressed() {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener().onStopPressed();
            }
        });
    }

    /////////////////////////////////////////
    /// Local Methods
    /////////////////////////////////////////

    protected class KaraokeRecorderListener implements DorviRaMediaObject.Listener {
        /**
         * Each recorder callback goes to the current state object, which decides the transition.
         * Errors are logged first.
         */
        @Override
        public void onPrepared() {
            recordingState().recordPrepared();
        }

        @Override
        public void onStarted() {
            recordingState().recordStarted();
        }

        @Override
        public void onStopped(boolean completed) {
            recordingState().recordStopped();
        }

        @Override
        public void onError(int errorCode, String error) {
            DorviRaLog.log(296, 1, "DorviRa SDK", "DorviRaRecordingEngine Error : " + error);

            recordingState().recordError(errorCode, error);
        }
    }

    /**
     * Runs only for the text scroller while lyrics are running. The update is posted to the UI
     * thread, and the delay before it runs is added back to the position. Example: progress 10000
     * ms and a 20 ms delay give 10.02 s, so the look-ahead is 10.12 s. With the next lyric at 10.4
     * s its threshold is 10.1 s, so the next-next line is pushed and the window shifts by one.
     * Running past the last entry throws, which stops lyrics until the next start.
     */
    private void updateLyricsIfNeeded(long progress) {
        if (mLyricsScroller != null) {
            synchronized (mLyricsSyncObject) {
                if (mLyricsRunning) {
                    // Captured now so the runnable can measure how long it waited in the UI queue.
                    long callTime = System.currentTimeMillis();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long processingTime = System.currentTimeMillis() - callTime;
                            double progressSeconds = LyricsParser.round((((double) progress) + processingTime) / 1000.0d, 3);
                            double futureProgressSeconds = progressSeconds + mProgressStepSeconds;

                            // A look-ahead earlier than the last pushed lyric's lead-in means the
                            // position jumped backwards, so the window is rebuilt from the first
                            // lyric.
                            if (futureProgressSeconds < (mLastLyric.getStartTime() - mAnimationDurationSeconds))
                            {
                                //Something has gone very wrong and we need to start again!
                                DorviRaLog.log(296, 8, "DorviRa SDK", "Next call is " + futureProgressSeconds + " NEED TO GO BACK!");
                                resetScroller();
                            }

                            try {
                                if (futureProgressSeconds >= (mNextLyric.getStartTime() - mAnimationDurationSeconds)) {
                                    DorviRaLog.log(296, 8, "DorviRa SDK", "Next call is " + futureProgressSeconds + " next start time is " + mNextLyric.getStartTime());

                                    //We might need to move forwards more than one lyric,
                                    //so we roll through as many lyric periods as we need
                                    while (futureProgressSeconds >= (mNextNextLyric.getStartTime() - mAnimationDurationSeconds)) {
                                        DorviRaLog.log(296, 8, "DorviRa SDK", "NEED TO GO FORWARDS!");

                                        mLastLyric = mNextLyric;
                                        mNextLyric = mNextNextLyric;
                                        // The map's values are copied to an array in insertion
                                        // order, which is start-time order only if the XML lists
                                        // lines in time order.
                                        mNextNextLyric = mLyricsSet.values().toArray(new Lyrics[0])[mLyricsScrollerIndex++];

                                        DorviRaLog.log(296, 8, "DorviRa SDK", "Rolling forward, set next next : " + mNextNextLyric.getSentence());
                                    }

                                    String nextLyric = mNextNextLyric.getSentence();
                                    DorviRaLog.log(296, 8, "DorviRa SDK", "Push : " + nextLyric);
                                    mLyricsScroller.next(nextLyric);

                                    mLastLyric = mNextLyric;
                                    mNextLyric = mNextNextLyric;
                                    mNextNextLyric = mLyricsSet.values().toArray(new Lyrics[0])[mLyricsScrollerIndex++];

                                    DorviRaLog.log(296, 8, "DorviRa SDK", "Set next next : " + mNextNextLyric.getSentence());
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();

                                mLyricsRunning = false;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * A video lyric is only paused; a scroller just stops taking updates. Neither is rewound here.
     */
    private void stopLyrics() {
        if (mLyricsVideo != null) {
            mLyricsVideoRequestStart = false;
            mLyricsVideo.pause();
        } else if (mLyricsScroller != null) {
            synchronized (mLyricsSyncObject) {
                mLyricsRunning = false;
            }
        }
    }

    /**
     * The scroller becomes active at once. The video starts only once prepared, otherwise on its
     * prepared callback.
     */
    private void startLyrics() {
        if (mLyricsVideo != null) {
            if (mLyricsVideoPrepared) {
                startVideoLyrics();
            } else {
                mLyricsVideoRequestStart = true;
            }
        } else if (mLyricsScroller != null) {
            synchronized (mLyricsSyncObject) {
                mLyricsRunning = true;
            }
        }
    }

    private void startVideoLyrics() {
        // Seeks to the engine's position so the video lines up with audio that may already be
        // running.
        mLyricsVideo.seekTo((int) position());
        mLyricsVideo.start();
        mLyricsVideoRequestStart = false;
    }

    /**
     * With neither view set up, this goes to resetScroller, which does nothing when
     * mLyricsScroller is null.
     */
    private void resetLyrics() {
        if (mLyricsVideo != null) {
            mLyricsVideo.seekTo(0);
        } else {
            resetScroller();
        }
    }

    /**
     * Runs on the UI thread. It clears the scroller, sets mLastLyric to a blank Lyrics, loads the
     * first two entries, and shows the first line. With fewer than two entries the exception is
     * printed, leaving the window partly filled.
     */
    private void resetScroller() {
        if (mLyricsScroller != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLyricsScroller != null) {
                        mLyricsScroller.init(mActivity);
                        mLyricsScrollerIndex = 0;

                        try {
                            mLastLyric = new Lyrics();
                            mNextLyric = mLyricsSet.values().toArray(new Lyrics[0])[mLyricsScrollerIndex++];
                            DorviRaLog.log(296, 4, "DorviRa SDK", "First lyric : " + mNextLyric.getSentence());
                            mNextNextLyric = mLyricsSet.values().toArray(new Lyrics[0])[mLyricsScrollerIndex++];
                            DorviRaLog.log(296, 4, "DorviRa SDK", "Second lyric : " + mNextNextLyric.getSentence());

                            //Prime the initial lyrics
                            mLyricsScroller.next(mNextLyric.getSentence());
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * What the press does depends on the current state object; the engine only forwards it.
     */
    public void pressRecordStop() {
        recordingState().pressRecordStop();
    }

    @Override
    public final void release() {
        super.release();

        doReleaseRecorder();
    }

    //////////////////////////////
    // State Entry Points
    /////////////////////////////
    @Override
    @NotNull
    public PlaybackStateBase statePreparing() {
        // Each factory call returns a new state object bound to this engine. The base state
        // machine uses these for its playback phases.
        return new RecordSongStatePreparingPlaying(this);
    }

    @Override
    @NotNull
    public PlaybackStateBase statePrepared() {
        return new RecordSongStatePlayPrepared(this);
    }

    @Override
    @NotNull
    public PlaybackStateBase stateStarting() {
        return new RecordSongStateStartingPlaying(this);
    }

    @Override
    @NotNull
    public PlaybackStateBase statePlaying() {
        return new RecordSongStatePlaying(this);
    }

    @Override
    @NotNull
    public PlaybackStateBase stateStopping() {
        return new RecordSongStateStoppingPlaying(this);
    }

    @Override
    @NotNull
    public PlaybackStateBase stateFilesLoaded() {
        return new RecordSongStateFilesLoaded(this);
    }

    @Override
    @NotNull
    public PlaybackStateBase stateUninitialised() {
        return new RecordSongStateUninitialised(this);
    }

    @Override
    @NotNull
    public PlaybackStateBase stateWaitingToPrepare() {
        return new RecordSongStateWaitingToPrepare(this);
    }

    /**
     * Recording-only states, entered through transition calls in this class and in the state
     * objects.
     */
    @NotNull
    public PlaybackStateBase statePreparingRecording() {
        return new RecordSongStatePreparingRecording(this);
    }

    @NotNull
    public PlaybackStateBase stateRecordPrepared() {
        return new RecordSongStateRecordPrepared(this);
    }

    @NotNull
    public PlaybackStateBase stateStartingRecording() {
        return new RecordSongStateStartingRecording(this);
    }

    @NotNull
    public PlaybackStateBase stateRecording() {
        return new RecordSongStateRecording(this);
    }

    @NotNull
    public PlaybackStateBase stateStoppingRecording() {
        return new RecordSongStateStoppingRecording(this);
    }

    @NotNull
    public PlaybackStateBase stateWaitingToRecord() {
        return new RecordSongStateWaitingToRecord(this);
    }

    /**
     * The listener runs later on the UI thread, but release() runs at once on the calling thread,
     * so the engine is already released when the listener is called.
     */
    @Override
    public void doOnError(final int errorCode, final String errorString) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPlaybackError(errorCode, errorString);
                }
            }
        });

        release();
    }

    /**
     * Recorder errors go to onRecordError instead of onPlaybackError. As in doOnError, release()
     * runs before the listener is called.
     */
    public void doOnRecorderError(final int errorCode, final String errorString) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    listener().onRecordError(errorCode, errorString);
                }
            }
        });

        release();
    }

    @Override
    @NotNull
    public String toString() {
        return "DorviRaRecordingEngine";
    }

    @Override
    @NotNull
    public FSMState stateError(int code, String error) {
        return new RecordSongStateError(this, code, error);
    }

}
