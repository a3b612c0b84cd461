/*
 * Background Android service that uploads a finished karaoke recording. onStartCommand pulls an
 * UploadRecordingDetails out of the intent and asks a Track built from its TrackBean to upload the
 * mix. That work runs on the RxJava IO scheduler and its result is delivered on the main thread.
 * The details' Listener then gets either the Recording or the error, and the service stops itself.
 */
package com.dorvira.android.model.karaoke.mix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.track.Track;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressWarnings("WeakerAccess")
public class UploadRecordingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so returning null refuses any binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // With START_STICKY the system can restart the service with a null intent, so there are no
        // details to upload and nothing is done.
        if (intent != null) {
            final UploadRecordingDetails details = (UploadRecordingDetails) intent.getSerializableExtra("recording_details");

            new Track(details.track()).uploadRecording(details.backingTrackVolume(),
                    details.recordingVolume(), details.recordingFilename(),
                    details.headsetUsed(), details.isPublic())
                    .subscribeOn(Schedulers.io())// Move IO work to the background
                    .observeOn(AndroidSchedulers.mainThread())  // Move result back to main thread
                    .subscribe(new Observer<Recording>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            details.listener().onError(e);
                            stopSelf();
                        }

                        @Override
                        public void onNext(Recording recording) {
                            // The emitted Recording ends the job: the listener gets it together
                            // with the local file name, then stopSelf shuts the service down.
                            details.listener().onCompleted(recording, details.recordingFilename());
                            stopSelf();
                        }
                    });
        }

        return START_STICKY;
    }

    public interface Listener {
        void onCompleted(Recording recording, String filename);

        void onError(Throwable throwable);
    }
}
