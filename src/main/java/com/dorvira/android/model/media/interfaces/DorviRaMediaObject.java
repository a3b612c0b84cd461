/*
 * Common contract for players and recorders. It covers the lifecycle calls prepare, start, stop
 * and release, and queries for duration, volume and position. A Listener is told of start,
 * preparation, stop and errors.
 */
package com.dorvira.android.model.media.interfaces;

public interface DorviRaMediaObject {

    interface Listener {
        void onStarted();
        void onPrepared();
        void onStopped(boolean success);
        void onError(int errorCode, String message);
    }


    void prepare();
    void stop();
    void start();
    void release();

    boolean isPrepared();

    long duration();
    float volume();
    long position();
}
