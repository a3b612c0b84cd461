/*
 * Immutable bundle of everything one recording upload needs: the track, the two mix volumes, the
 * recording file name, the headset and visibility flags, and the listener to notify.
 * UploadRecordingService reads it back from the start intent's "recording_details" extra, passes
 * the getters into Track.uploadRecording, and then reports the result through listener().
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.data.track.TrackBean;

import java.io.Serializable;

/**
 * Implements Serializable so it can travel as an intent extra; every field is final and set once
 * in the constructor.
 */
class UploadRecordingDetails implements Serializable {
    private final boolean mHeadsetUsed;

    // The high level listener from the activity
    private final UploadRecordingService.Listener mListener;

    private final String mRecordingFilename;
    private final TrackBean mTrack;
    private final float mBackingTrackVolume;
    private final float mRecordingVolume;
    private final boolean mPublic;

    /**
     * @param listener - The high level listener from the activity
     */
    public UploadRecordingDetails(UploadRecordingService.Listener listener, TrackBean track, float backingTrackVolume,
                                  float recordingVolume, String recordingFileName, boolean headsetUsed, boolean makePublic) {
        mListener = listener;
        mTrack = track;
        mBackingTrackVolume = backingTrackVolume;
        mRecordingVolume = recordingVolume;
        mRecordingFilename = recordingFileName;
        mHeadsetUsed = headsetUsed;
        mPublic = makePublic;
    }

    public TrackBean track() {
        return mTrack;
    }

    public float backingTrackVolume() {
        return mBackingTrackVolume;
    }

    public float recordingVolume() {
        return mRecordingVolume;
    }

    public String recordingFilename() {
        return mRecordingFilename;
    }

    public boolean headsetUsed() {
        return mHeadsetUsed;
    }

    public UploadRecordingService.Listener listener() {
        return mListener;
    }

    public boolean isPublic() {
        return mPublic;
    }
}
