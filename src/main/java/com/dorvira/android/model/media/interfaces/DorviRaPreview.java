/*
 * Preview contract that can be attached to an Android MediaRecorder, started and stopped. It
 * reports microphone level and errors through its Listener.
 */
package com.dorvira.android.model.media.interfaces;

import android.media.MediaRecorder;

public interface DorviRaPreview {

    interface Listener {
        void onError(String errorMessage);
        void onMicLevel(float level);
    }

    float getMicLevel();

    void setRecorder(MediaRecorder recorder);

    void start();
    void stop();
}
