/*
 * Plays a finished recording together with its backing track so the two volumes can be balanced,
 * then hands the mix to an upload service. Public calls such as setRecordingVolume or pressUpload
 * are forwarded to the current state object. That state ignores the call, treats it as a fatal
 * illegal state, or calls back into the do-prefixed methods here that touch the player. The state
 * factory methods give the base engine's state machine mix-specific state instances. The recording
 * filename and the headset, public and upload flags are copied into UploadRecordingDetails when an
 * upload starts. The upload flag also decides whether the recording file may be deleted.
 */
package com.dorvira.android.model.karaoke.mix;

import android.app.Activity;
import android.content.Intent;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.karaoke.base.PlaybackStateBase;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;
import com.dorvira.android.model.media.interfaces.DorviRaSynchronizedPlayers;

import java.io.File;
import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DorviRaMixRecordingEngine extends DorviRaPlaybackEngineBase {

    /**
     * The constructor takes a plain Listener, but listener() casts mListener to this interface, so
     * the listener passed in must implement it for the song-loaded and upload callbacks to work.
     */
    public interface MixSongListener extends Listener {
        void onSongLoaded(Song song);
        void onUploadPressed();
    }

    /**
     * Starting level for each player, applied by doStartPlayback through the state dispatch
     * methods before the base start runs.
     */
    private static final float kInitialRecordingVolume = 0.75f;
    private static final float kInitialBackingTrackVolume = 0.75f;

    protected String mRecordingFilename;
    private boolean mHeadsetUsed;
    /**
     * Set by doMixAndUpload and never cleared here, so once an upload has begun
     * deleteRecordedFileIfNotUploading leaves the file for the upload service.
     */
    private boolean mUploading = false;
    /**
     * Starts public; each doTogglePublic flips it, and its value at the moment of upload is copied
     * into the upload details.
     */
    private boolean mIsRecordingPublic = true;

    public DorviRaMixRecordingEngine(Activity activity, Listener listener, Track data, boolean keepScreenOn, String recordingFilename, boolean headsetUsed) {
        super(activity, listener, data, keepScreenOn);
        mHeadsetUsed = headsetUsed;
        mRecordingFilename = recordingFilename;
    }

    @NotNull
    MixSongListener listener() { return (MixSongListener)mListener; }

    @NotNull
    public Track track() { return (Track)mData; }

    /**
     * Nullable because mPlayer only exists after createPlayer succeeds; the backing-track volume
     * methods below dereference it without a check, so they must only run once a player exists.
     */
    @Nullable
    DorviRaSynchronizedPlayers synchronizedPlayers() { return (DorviRaSynchronizedPlayers) mPlayer; }

    public boolean isRecordingPublic() {
        return mIsRecordingPublic;
    }

    @Override
    @NotNull
    protected MixRecordingStateBase state() {
        // Reads iState under the shared iStateSyncOject lock; the cast relies on every installed
        // state being a MixRecordingStateBase subclass, which all the factory methods below
        // produce.
        synchronized (iStateSyncOject) {
            return (MixRecordingStateBase) iState;
        }
    }

    @Override
    protected void fetchFiles() {
        // The base file fetch runs first; the song is then fetched on the IO scheduler and
        // delivered to the listener on the main thread, and errors and completion are dropped, so
        // onSongLoaded simply never fires if the fetch fails.
        super.fetchFiles();
        track().fetchSong()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Song>() {
                    @Override public void onCompleted() {}
                    @Override public void onError(Throwable e) {}
                    @Override
                    public void onNext(Song song) {
                        listener().onSongLoaded(song);
                    }
                });
    }

    @Override
    protected boolean createPlayer() {
        try {
            // The recording is the base player volume, and the backing track is the second
            // player (volume2). The format of each is derived from its filename. On
            // InvalidObjectException, false is returned and mPlayer is left unchanged.
            mPlayer = DorviRaEngine.engine().mediaEngine().createSynchronizedPlayers(
                    mPlayerListener,
                    getFormat(mRecordingFilename),
                    mRecordingFilename,
                    getFormat(track().backingTrackFilename()),
                    track().backingTrackFilename()
                    );
        } catch (InvalidObjectException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public final void doStartPlayback() {
        // Both volumes go through the state dispatch rather than the do-methods, so the current
        // state decides whether they reach the players.
        setRecordingVolume(kInitialRecordingVolume);
        setBackingTrackVolume(kInitialBackingTrackVolume);
        super.doStartPlayback();
    }

    final float doRecordingVolume() {
        // The recording volume is the base player's own volume.
        return mPlayer.volume();

    }

    final void doSetRecordingVolume(float value) {
        // Writes the base player's volume, which is the recording, with no null check, so a player
        // must already exist.
        mPlayer.setVolume(value);
    }

    final float doBackingTrackVolume() {
        // The backing track volume lives on the second synchronized player.
        return synchronizedPlayers().volume2();
    }

    /**
     * Same precondition as the getter: synchronizedPlayers() is nullable and is dereferenced
     * directly.
     */
    final void doSetBackingTrackVolume(float value) {
        synchronizedPlayers().setVolume2(value);
    }

    final void doMixAndUpload(UploadRecordingService.Listener listener) {
        // Marked before anything else so a later deleteRecordedFileIfNotUploading keeps the file
        // the service will read.
        mUploading = true;
        // The volumes packed below are read through the state dispatch, so an upload started from
        // FilesLoaded, Preparing, Uninitialised, WaitingToPrepare, Starting or Stopping carries
        // 0.0f for both, and only Playing and Prepared supply the real levels.
        listener().onUploadPressed();
        // Create the object with all the details required for the upload service.
        UploadRecordingDetails details = new UploadRecordingDetails(
                listener,
                track().info(),
                backingTrackVolume(),
                recordingVolume(),
                mRecordingFilename,
                mHeadsetUsed,
                mIsRecordingPublic
        );
        // start the upload service
        Intent intent = new Intent(DorviRaEngine.engine().context(), UploadRecordingService.class);
        // The service must read the details back under this same key; putExtra only accepts the
        // object because UploadRecordingDetails is Parcelable or Serializable.
        intent.putExtra("recording_details", details);
        DorviRaEngine.engine().context().startService(intent);

    }

    public void doTogglePublic() {
        // Reached from every mix state that overrides pressMakePublic, that is, all of them except
        // Error.
        mIsRecordingPublic = !mIsRecordingPublic;

    }

    // API - Dispatches to State

    public final void setBackingTrackVolume(float value) {
        state().setBackingTrackVolume(value);
    }

    public final void setRecordingVolume(float value) {
        state().setRecordingVolume(value);
    }

    public final float backingTrackVolume() {
        return state().backingTrackVolume();
    }

    public final float recordingVolume() {
        return state().recordingVolume();
    }

    /**
     * Of the mix states shown, only Error leaves pressUpload to the base state's fatal
     * illegal-state handling; every other state starts doMixAndUpload.
     */
    public final void pressUpload(UploadRecordingService.Listener listener) { state().pressUpload(listener); }

    public final void deleteRecordedFileIfNotUploading() {
        // File.delete returns false instead of throwing when the file is absent, so a repeated
        // call simply does nothing.
        if (!mUploading) {
            File recording = new File(mRecordingFilename);
            recording.delete();
        }
    }

    // State Factory


    @Override
    @NotNull
    public PlaybackStateBase stateError(int code, String error) { return new MixRecordingStateError(this, code, error); }

    @Override
    @NotNull
    public PlaybackStateBase statePreparing() { return new MixRecordingStatePreparing(this); }

    @Override
    @NotNull
    public PlaybackStateBase statePrepared() { return new MixRecordingStatePrepared(this); }

    /**
     * Each factory call builds a new instance, which matters for MixRecordingStateStarting because
     * its iWaitingToStop flag must start false on every start.
     */
    @Override
    @NotNull
    public PlaybackStateBase stateStarting() { return new MixRecordingStateStarting(this); }

    @Override
    @NotNull
    public PlaybackStateBase statePlaying() { return new MixRecordingStatePlaying(this); }

    @Override
    @NotNull
    public PlaybackStateBase stateStopping() { return new MixRecordingStateStopping(this); }

    @Override
    @NotNull
    public PlaybackStateBase stateFilesLoaded() { return new MixRecordingStateFilesLoaded(this); }

    @Override
    @NotNull
    protected PlaybackStateBase stateUninitialised() { return new MixRecordingStateUninitialised(this); }

    @Override
    @NotNull
    public PlaybackStateBase stateWaitingToPrepare() { return new MixRecordingStateWaitingToPrepare(this); }

    @Override
    @NotNull
    public String toString() {
        return "DorviRa Mix Song";
    }

}
