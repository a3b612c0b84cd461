/*
 * Recorder error state; it behaves like the general error state except that entry reports the
 * stored code and message through doOnRecorderError instead of doOnError.
 */
package com.dorvira.android.model.karaoke.record;

public class RecordSongStateRecordError extends RecordSongStateError {
    RecordSongStateRecordError(DorviRaRecordingEngine recorder, int what, String error) {
        super(recorder, what, error);
    }

    @Override
    public final boolean enter() {
        recorder().doOnRecorderError(iErrorCode, iError);
        return true;
    }
}
