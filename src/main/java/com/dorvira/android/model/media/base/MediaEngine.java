/*
 * Holds one process-wide registered media engine and routes each public create call to that
 * engine's abstract do* factory hook, which a concrete subclass implements. createMediaEngine must
 * register an instance before any create call. engine() then casts it to MediaEngine, marks it
 * initialised on first use and returns it, or throws InvalidObjectException when nothing is
 * registered. Media objects report their release back through onAudioObjectReleased, which clears
 * the matching tracked slot, and AudioFormat maps dotted file extensions to formats.
 */
package com.dorvira.android.model.media.base;

import android.app.Activity;

import com.dorvira.android.model.media.interfaces.DorviRaCameraPreview;
import com.dorvira.android.model.media.interfaces.DorviRaKaraokeRecorder;
import com.dorvira.android.model.media.interfaces.DorviRaMediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPlayer;
import com.dorvira.android.model.media.interfaces.DorviRaPreview;
import com.dorvira.android.model.media.interfaces.DorviRaRecorder;
import com.dorvira.android.model.media.interfaces.DorviRaSynchronizedPlayers;
import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.media.interfaces.DorviRaVideoPlayer;

import java.io.InvalidObjectException;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MediaEngine implements DorviRaMediaEngine
{

    /*****************************************************************/
    @SuppressWarnings("unused")
    public enum AudioFormat
    {
        /**
         * Each constant stores its extension without the dot; UNKNOWN is also what find() returns
         * when no constant matches.
         */
        UNKNOWN(""),
        WAV("wav"),
        VORBIS("ogg"),
        MP4("mp4"),
        AMR("amr"),
        AAC("aac"),
        STREAMING("streaming");

        /**
         * Kept undotted; suffix() adds the leading dot on every read, so WAV.suffix() gives
         * ".wav".
         */
        private final String mSuffix;

        AudioFormat(String suffix){ mSuffix = suffix; }

        public String suffix(){ return "." + mSuffix; }

        /**
         * Compares the argument, ignoring case, with each constant's dotted suffix in declaration
         * order and returns the first hit. So find(".OGG") gives VORBIS, while find("ogg") gives
         * UNKNOWN because the dot is missing. A null argument matches nothing and also gives
         * UNKNOWN.
         */
        public static AudioFormat find(String suffix)
        {
            for (AudioFormat format : AudioFormat.values())
            {
                if (format.suffix().equalsIgnoreCase(suffix))
                    return format;
            }
            return UNKNOWN;
        }

        // find() matches the dotted suffix
        public boolean isVideoFormat(){ return find(suffix()) == AudioFormat.MP4; }
    }
    /**
     * instance attributes
     */
    private boolean mIsInitialised = false;

    /**
     * Slots for the objects the engine tracks; onAudioObjectReleased resets a slot to null when
     * the object it holds is released.
     */
    @Nullable private DorviRaPlayer mPlayer;
    @Nullable private DorviRaKaraokeRecorder mKaraokeRecorder;
    @Nullable private DorviRaRecorder mRecorder;
    @Nullable private DorviRaSynchronizedPlayers mSynchronizedPlayers;
    /**
     * Added and removed while holding the engine's monitor; the Vector also locks each call
     * internally.
     */
    @NotNull private final Vector<DorviRaMediaEngine.Listener> mListeners = new Vector<>();

    /***********************************************************************************************
     * public methods for managing single instance of MediaEngine to which optional calls are dynamically bound - MUST be synchronised
     **********************************************************************************************/
	synchronized public void addListener(Listener listener) { mListeners.add(listener); }
	synchronized public void removeListener(Listener listener) { mListeners.remove(listener); }

    /**
     * Set through createMediaEngine; engine() casts it to MediaEngine, so the registered object
     * must be a MediaEngine subclass or every create call fails with ClassCastException.
     */
    private static DorviRaMediaEngine mMyInstance;

    private boolean inUse(){ return mKaraokeRecorder != null || mPlayer != null || mRecorder != null || mSynchronizedPlayers != null; }

    /**
     * Registers the engine that all create calls use, overwriting any earlier one. It has to run
     * before the first create call, because engine() throws InvalidObjectException while nothing
     * is registered.
     */
    @SuppressWarnings("Unused")
    public static void createMediaEngine(DorviRaMediaEngine engine) { mMyInstance = engine; }

	/**
     * public methods to create Media instances
	 */
    @Override @NotNull
    public DorviRaPlayer createPlayer(DorviRaMediaObject.Listener listener, AudioFormat format, String filename) throws InvalidObjectException
    { return engine().doCreatePlayer(listener, format, filename); }

    /**
     * Like every create method here, this ignores the instance it is called on and forwards to the
     * registered engine's do* hook, so it first runs engine() and throws InvalidObjectException if
     * no engine is registered.
     */
    @Override @NotNull
    public DorviRaKaraokeRecorder createKaraokeRecorder(DorviRaMediaObject.Listener listener, AudioFormat playFormat,
                                                       String playFilename, AudioFormat recordedFormat, String recordFilename,
                                                       DorviRaPreview preview) throws InvalidObjectException
    { return engine().doCreateKaraokeRecorder(listener, playFormat, playFilename, recordedFormat, recordFilename, preview); }

	/**
	 * May return null, since the hook it forwards to is declared nullable; callers must check
	 * before use.
	 */
	@Override @Nullable
	public DorviRaRecorder createRecorder(DorviRaMediaObject.Listener listener, String recordFilename) throws InvalidObjectException
    { return engine().doCreateRecorder(listener, recordFilename); }

	@Override @NotNull
	public DorviRaSynchronizedPlayers createSynchronizedPlayers(DorviRaMediaObject.Listener listener, AudioFormat playFormat,
	                                                             String playFilename, AudioFormat play2Format, String play2Filename) throws InvalidObjectException
    { return engine().doCreateSynchronizedPlayers(listener, playFormat, playFilename, play2Format, play2Filename); }

    @Override @Nullable
	public DorviRaPreview createPreview(DorviRaPreview.Listener listener, Activity activity) throws InvalidObjectException
    { return engine().doCreatePreview(listener, activity); }

    /**
     * Camera previews are built by doCreateVideoPreview; no hook carries a camera name.
     */
    @Override @NotNull
    public DorviRaCameraPreview createCameraPreview(DorviRaPreview.Listener listener, Activity activity) throws InvalidObjectException
    { return engine().doCreateVideoPreview(listener, activity); }

    @Override @NotNull
    public DorviRaVideoPlayer createVideoPlayer(DorviRaMediaObject.Listener listener, AudioFormat format, String filename,
                                                 DorviRaVideoManager videoManager) throws InvalidObjectException
    { return engine().doCreateVideoPlayer(listener, format, filename, videoManager); }

    @Override @NotNull
    public DorviRaSynchronizedPlayers createVideoSynchronizedPlayers(DorviRaMediaObject.Listener listener,
                                                                      AudioFormat backingTrackFormat, String backingTrackFilename,
                                                                      AudioFormat recordedFormat, String recordedFilename,
                                                                      DorviRaVideoManager videoManager) throws InvalidObjectException
    { return engine().doCreateVideoSynchronizedPlayers(listener, backingTrackFormat, backingTrackFilename, recordedFormat, recordedFilename,
                                                        videoManager); }

    @Override @NotNull
    public DorviRaVideoManager createVideoManager() throws InvalidObjectException
    { return engine().doCreateVideoManager(); }

    /**
     * MediaEngine:
     *  static methods
	 */
    @NotNull static MediaEngine engine() throws InvalidObjectException
    {
         // Checked before anything else, so a missing registration surfaces as a checked exception
         // rather than a NullPointerException.
         if (mMyInstance == null)
            throw new InvalidObjectException("Engine has not been created");

        MediaEngine myThis = (MediaEngine)MediaEngine.mMyInstance;
        // Initialisation is lazy: the first lookup runs init, and later lookups on the same
        // instance skip it while the flag stays true.
        if (!myThis.mIsInitialised)
            myThis.init();
        return myThis;
    }

    /**
     * Only sets the initialised flag; engine() ignores the boolean it returns.
     */
    private boolean init()
    {
        mIsInitialised = true;
        return true;
    }

	/**
	 * public methods
	 */

	public void onAudioObjectReleased(MediaObject releasedObject)
	{
		// KaraokeRecorder is tested before Recorder because it extends Recorder. With the order
		// swapped, a released karaoke recorder would enter the Recorder branch, be compared with
		// mRecorder, and its own slot would never be cleared.
		if (releasedObject instanceof KaraokeRecorder)
		{
			// Each slot is cleared only when it holds this exact object, so releasing some other
			// instance of the same kind leaves the tracked one in place.
			if (releasedObject == mKaraokeRecorder)
			{
				mKaraokeRecorder = null;
			}
		}
		else
		if (releasedObject instanceof Player)
		{
			if (releasedObject == mPlayer)
			{
				mPlayer = null;
			}
		}
		else
		if (releasedObject instanceof Recorder)
		{
			if (releasedObject == mRecorder)
			{
				mRecorder = null;
			}
		}
		else
		if (releasedObject instanceof SynchronizedPlayers)
		{
			if (releasedObject == mSynchronizedPlayers)
			{
				mSynchronizedPlayers = null;
			}
		}

	}

    /**
     * abstract protected methods
     */
    @NotNull protected abstract DorviRaKaraokeRecorder doCreateKaraokeRecorder(DorviRaMediaObject.Listener listener, AudioFormat playFormat,
                                                                                String playFilename, AudioFormat recordedFormat,
                                                                                String recordFilename, DorviRaPreview preview) throws InvalidObjectException;
    /**
     * Factory hooks a concrete engine implements; the public create methods reach them on the
     * registered instance returned by engine().
     */
    @NotNull protected abstract DorviRaPlayer doCreatePlayer(DorviRaMediaObject.Listener listener, AudioFormat format, String filename) throws InvalidObjectException;
    @Nullable protected abstract DorviRaRecorder doCreateRecorder(DorviRaMediaObject.Listener listener, String recordFilename)
                                                                        throws InvalidObjectException;
    @NotNull protected abstract DorviRaSynchronizedPlayers doCreateSynchronizedPlayers(DorviRaMediaObject.Listener listener,
                                                                                        AudioFormat playFormat, String playFilename,
                                                                                        AudioFormat play2Format, String play2Filename) throws InvalidObjectException;
    /**
     * The preview, camera-preview and video-manager hooks declare no checked exception, yet their
     * public wrappers can still throw InvalidObjectException from engine().
     */
    @Nullable protected abstract DorviRaPreview doCreatePreview(DorviRaPreview.Listener listener, Activity activity);
    @NotNull protected abstract DorviRaCameraPreview doCreateVideoPreview(DorviRaPreview.Listener listener, Activity activity);
    @NotNull protected abstract DorviRaVideoPlayer doCreateVideoPlayer(DorviRaMediaObject.Listener listener, AudioFormat format,
                                                                          String filename, DorviRaVideoManager videoManager) throws InvalidObjectException;
    @NotNull protected abstract DorviRaSynchronizedPlayers doCreateVideoSynchronizedPlayers(DorviRaMediaObject.Listener listener,
                                                                                             AudioFormat backingTrackFormat, String backingTrackFilename,
                                                                                             AudioFormat recordedFormat, String recordedFilename,
                                                                                             DorviRaVideoManager videoManager) throws InvalidObjectException;
    @NotNull protected abstract DorviRaVideoManager doCreateVideoManager();
}
