/*
 * Shared base for recorders, built on MediaObject. It plugs in recorder-specific running and
 * stopping states, and both of them end in the finished state after a stop. Subclasses report the
 * recording's length through doDuration.
 */
package com.dorvira.android.model.media.base;

import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaRecorder;

import org.jetbrains.annotations.NotNull;

public abstract class Recorder extends MediaObject implements DorviRaRecorder {

    protected final String mRecordFilename;

    protected MediaEngine.AudioFormat mRecordFormat;

    Recorder(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat recFormat, String recFilename) {
        super(listener);
        mRecordFilename = recFilename;
        mRecordFormat = recFormat;
    }

    /**
     * Each call builds a fresh state object; both state factories are final, so subclasses cannot
     * replace them.
     */
    @Override @NotNull
    final MediaStateBase stateRunning() {
        return new RecordStateRunning(this);
    }

    @Override @NotNull
    final MediaStateBase stateStopping() {
        return new RecordStateStopping(this);
    }

    @Override
    public abstract long doDuration();

    @NotNull
    @Override
    public String toString() {
        return "Recorder Base";
    }

}
