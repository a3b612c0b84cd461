/*
 * Holds one track's server fields and the local file paths derived from them. Track, in the same
 * package, fills the package-private fields one by one, and other code reads them through getters.
 */
package com.dorvira.android.model.data.track;

import com.dorvira.android.model.data.database.DorviRaUniqueDBDataBean;
import com.dorvira.android.model.data.song.SongBean;

public class TrackBean extends DorviRaUniqueDBDataBean
{
    /**
     * Set to true only after parseDetails has read every detail key; Track relies on it to decide
     * whether it may derive file paths and download files.
     */
    boolean mHasDetails = false;

    // Track properties
    String mType;
    long mSongId;
    SongBean mSongBean;
    boolean mIsOriginalVersion = false;
    boolean mUnlockable = false;
    String mRecordingsCount;
    String mListenCount;
    boolean mHasXmlLyrics;
    /**
     * The filename fields stay null until fetchFiles derives them from the matching URLs.
     */
    String mXmlLyricsFilename;
    String mXmlLyricsUrl;
    String mVideoUrl;
    String mVideoFilename;
    String mBackingTrackFilename;
    String mBackingTrackUrl;
	
	public TrackBean(long id)
	{
		super(id);
	}
	
	public boolean hasDetails()
	{
		return mHasDetails;
	}
	
	public String type()
	{
		return mType;
	}
	
	public long songId()
	{
		return mSongId;
	}

    public SongBean song()
    {
        return mSongBean;
    }
	
	public boolean isOriginalVersion()
	{
		return mIsOriginalVersion;
	}
	
	public String recordingsCount()
	{
		return mRecordingsCount;
	}
	
	public String listensCount()
	{
		return mListenCount;
	}
	
	public String xmlLyricsUrl()
	{
		return mXmlLyricsUrl;
	}
	
	public String backingTrackUrl()
	{
		return mBackingTrackUrl;
	}
	
	public String xmlLyricsFilename()
	{
		return mXmlLyricsFilename;
	}
	
	public String backingTrackFilename()
	{
		return mBackingTrackFilename;
	}
	
	public boolean hasXmlLyrics()
	{
		return mHasXmlLyrics;
	}
	
	public String videoUrl()
	{
		return mVideoUrl;
	}
	
	public String videoFilename()
	{
		return mVideoFilename;
	}
	
	public boolean unlockable()
	{
		return mUnlockable;
	}
}
