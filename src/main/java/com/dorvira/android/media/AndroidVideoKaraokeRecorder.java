/*
 * Prepares a MediaRecorder that captures camera video together with microphone audio. When there
 * is no camera or no usable camcorder profile, it falls back to the parent class's audio-only
 * preparation. doPrepare picks the first available profile among the engine's desired quality,
 * high and low, unlocks the camera for the recorder and configures sources, encoders and video
 * size from that profile. It then directs output to a new file, shows the preview surface and
 * prepares. The supplied preview is cast to a camera preview to get that surface, and on any
 * exception the camera is locked again and false is returned.
 */
package com.dorvira.android.media;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaCameraPreview;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPreview;
import com.dorvira.android.model.media.interfaces.DorviRaVideoKaraokeRecorder;
import com.dorvira.android.model.view.CameraSurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AndroidVideoKaraokeRecorder extends AndroidAudioKaraokeRecorder implements DorviRaVideoKaraokeRecorder
{
    public AndroidVideoKaraokeRecorder( DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat playFormat, 
            String playFilename, MediaEngine.AudioFormat recordFormat, String recordFilename, 
            DorviRaPreview preview )
    {
        super( listener, playFormat, playFilename, recordFormat, recordFilename, preview );
    }
    
    /**
     * Video output needs a container that holds video, so an unset format defaults to MP4.
     */
    protected void setRecordFormat()
    {
        if( mRecordFormat == MediaEngine.AudioFormat.UNKNOWN )
            mRecordFormat = MediaEngine.AudioFormat.MP4;
    }
    
    @Override
    public synchronized boolean doPrepare()
    {
        boolean ret = false;
        
        // Without a preview there is no surface to record into, so nothing is prepared and the
        // result stays false.
        if( mPreview == null )
            ;
        else
        {
            try
            {
                if( CameraSurfaceView.cameraId() == DorviRaCameraPreview.NO_CAMERA )
                    ret = super.doPrepare();
                else
                {
                    // Qualities are tried in order. For example, if the engine's desired quality
                    // has no profile on this camera, QUALITY_HIGH is tried next and QUALITY_LOW
                    // last.
                    List<Integer> qualitiesToTry = new ArrayList<Integer>();
                    qualitiesToTry.add( DorviRaEngine.engine().desiredVideoQuality() );
                    qualitiesToTry.add( CamcorderProfile.QUALITY_HIGH );
                    qualitiesToTry.add( CamcorderProfile.QUALITY_LOW );
                    
                    CamcorderProfile profile = null;
                    int currentapiVersion = Build.VERSION.SDK_INT;
                    
                    for( int qualityToTry : qualitiesToTry )
                    {
                        // CamcorderProfile.hasProfile exists only from Honeycomb on, so it can be
                        // used to skip qualities the camera lacks.
                        if( currentapiVersion >= Build.VERSION_CODES.HONEYCOMB )
                        {
                            // only ask for profiles the camera reports as available
                            if( CamcorderProfile.hasProfile( CameraSurfaceView.cameraId(), qualityToTry ) )
                            {
                                profile = CamcorderProfile.get( CameraSurfaceView.cameraId(), qualityToTry );
                                break;
                            }
                        }
                        else
                        {
                            // On older releases the profile is fetched directly, and the first
                            // non-null one is kept.
                            profile = CamcorderProfile.get( CameraSurfaceView.cameraId(), qualityToTry );
                            if( profile != null )
                                break;
                        }
                    }
            
                    // No profile matched any quality, so the recording degrades to audio only.
                    if( profile == null )
                        ret = super.doPrepare();
                    else
                    {
                        if( mRecordFormat == MediaEngine.AudioFormat.UNKNOWN )
                            mRecordFormat = MediaEngine.AudioFormat.MP4;
                        
                        createRecorder();
                        
                        // The camera must be released by the preview before MediaRecorder can take
                        // it as its video source, and the video source must be set before any
                        // output format.
                        CameraSurfaceView.unlockCamera();
                        
                        mRecorder.setVideoSource( MediaRecorder.VideoSource.CAMERA );
                        switch( profile.audioCodec )
                        {
                            // For AMR profiles the audio is swapped for mono AAC from the
                            // microphone. The profile's format and video fields are applied one by
                            // one, because setProfile would also apply the AMR encoder.
                            case MediaRecorder.AudioEncoder.AMR_NB: 
                            case MediaRecorder.AudioEncoder.AMR_WB: 
                            {
                                DorviRaLog.log( 1, 8, "DorviRa SDK", "Capturing AMR" );
                                mRecorder.setAudioSource( MediaRecorder.AudioSource.MIC );

                                mRecorder.setOutputFormat( profile.fileFormat );
                                mRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC );
                                mRecorder.setAudioChannels( 1 );

                                mRecorder.setVideoEncoder( profile.videoCodec );
                                mRecorder.setVideoSize( profile.videoFrameWidth, profile.videoFrameHeight );
                                mRecorder.setVideoFrameRate( profile.videoFrameRate );

                                break; 
                            }
                            case MediaRecorder.AudioEncoder.AAC:
                            case MediaRecorder.AudioEncoder.AAC_ELD:
                            case MediaRecorder.AudioEncoder.HE_AAC:
                            {
                                DorviRaLog.log( 1, 8, "DorviRa SDK", "Capturing AAC" );
                                mRecorder.setAudioSource( MediaRecorder.AudioSource.CAMCORDER );
                                // setProfile applies the profile's output format, encoders, frame
                                // size, frame rate and bit rates in one call.
                                mRecorder.setProfile( profile );
                                break; 
                            }
                        }

                        String recordFile = createOutputFile();
                        mRecorder.setOutputFile( recordFile );
                        
                        // Set after the profile, so it overrides the profile's audio sampling rate
                        // with 16 kHz.
                        mRecorder.setAudioSamplingRate( 16000 );

                        mRecorder.setPreviewDisplay( cameraPreview().getSurface() );
                        
                        // prepare must come after every source, format, encoder, output file and
                        // surface setter.
                        mRecorder.prepare();
                        
                        callOnPreparedIfNeeded();
                        
                        ret = true;
                    }
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
                
                // Gives the camera back to the preview after a failed setup so the preview keeps
                // working.
                CameraSurfaceView.lockCamera();

                ret = false;
            }
        }

        return ret;
    }
    
    private DorviRaCameraPreview cameraPreview()
    {
        return (DorviRaCameraPreview)mPreview;
    }
    
    @NotNull
    public String toString()
    {
        return "Android Video Karaoke Recorder";
    }
}
