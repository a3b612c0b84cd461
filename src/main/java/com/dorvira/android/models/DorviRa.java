/*
 * Holds one song's catalogue data and builds the download addresses and local filename for its
 * files. Setters fill the fields; image URLs are resolved against a base host when they are
 * relative, and the id and file prefix together form the file names. Instances pass between
 * components as a Parcelable, written and read field by field in a fixed order.
 */
package com.dorvira.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

public class DorviRa implements Parcelable
{
	private static final String AMAZON_S3 = "http://media.storage.example/Stores/1/";
	private static final String BASE_URL = "http://test.karaoke.example";

	/**
	 * Strings start empty, so their getters return "" rather than null until set; the Integer
	 * fields and the filename start null.
	 */
	private String mArtist = "";
	private String mComposer = "";
	private String mFilePrefix = "";
	private String mSongLength = "";
	private String mSongTitle = "";
	private String mPublisher = "";
	private String mState = "";
	private String mNotes = "";
	private String mMediumImgURL = "";
	private String mLargeImgURL = "";

	private Integer mDorviRaId;
	private Integer mRecordingCount;

	private int mIndex;

	private boolean mDelta;

	/**
	 * Built only in setDorviRaId and carried through the parcel; a later change to the prefix does
	 * not update it.
	 */
	private String mDorviraFilename;

	public DorviRa ()
	{
	}

	public void setArtist (final String artistName)
	{
		mArtist = artistName;
	}

	public void setComposer (final String composer)
	{
		mComposer = composer;
	}

	public void setDelta (final boolean delta)
	{
		mDelta = delta;
	}

	public void setFilePrefix (final String filePrefix)
	{
		mFilePrefix = filePrefix;
	}

	public void setLength (final String length)
	{
		mSongLength = length;
	}

	public void setSongTitle (final String title)
	{
		mSongTitle = title;
	}

	public void setNotes (final String notes)
	{
		mNotes = notes;
	}

	public void setPublisher (final String publisher)
	{
		mPublisher = publisher;
	}

	/**
	 * The filename uses the prefix set at this moment, so setFilePrefix must come first. For
	 * example, id 42 with prefix "_v2" gives "42_v2.dorvira". A null id yields
	 * "null_v2.dorvira".
	 */
	public void setDorviRaId (final Integer id)
	{
		mDorviRaId = id;
		StringBuilder sb = new StringBuilder ();
		sb.append (mDorviRaId).append (mFilePrefix).append (".dorvira");
		mDorviraFilename = sb.toString ();
	}

	public void setState (final String state)
	{
		mState = state;
	}

	public void setIndex (final int index)
	{
		mIndex = index;
	}

	public void setMediumImgURL (final String url)
	{
		// Api may return a full url or a relative url
		try
		{
			// The URL constructor serves only as a test. A string with no protocol, such as
			// "/img/a.jpg", throws and is appended to BASE_URL, while a string with a protocol is
			// kept as given.
			new URL (url);
			mMediumImgURL = url;
		}
		catch (MalformedURLException e)
		{
			mMediumImgURL = BASE_URL + url;
		}
	}

	public void setLargeImgURL (final String url)
	{
		// Api may return a full url or a relative url
		try
		{
			// Same rule as in setMediumImgURL.
			new URL (url);
			mLargeImgURL = url;
		}
		catch (MalformedURLException e)
		{
			mLargeImgURL = BASE_URL + url;
		}
	}

	public void setRecordingCount (final Integer count)
	{
		mRecordingCount = count;
	}

	public String getArtist ()
	{
		return mArtist;
	}

	public String getComposer ()
	{
		return mComposer;
	}

	public String getFilePrefix ()
	{
		return mFilePrefix;
	}

	public String getLength ()
	{
		return mSongLength;
	}

	public String getTitle ()
	{
		return mSongTitle;
	}

	public String getPublisher ()
	{
		return mPublisher;
	}

	public Integer getDorviRaId ()
	{
		return mDorviRaId;
	}

	public String getState ()
	{
		return mState;
	}

	public String getNotes ()
	{
		return mNotes;
	}

	public int getIndex ()
	{
		return mIndex;
	}

	public String getMediumImgURL ()
	{
		return mMediumImgURL;
	}

	public String getLargeImgURL ()
	{
		return mLargeImgURL;
	}

	public Integer getRecordingCount ()
	{
		return mRecordingCount;
	}

	public boolean getDelta ()
	{
		return mDelta;
	}

	public String getCharLimitedArtist (final int numberChar)
	{
		// A name stays whole only when its length plus three fits the limit; otherwise it is cut
		// to numberChar - 3 characters plus "...". Example: "Abcdefghi" with limit 8 gives 12 > 8,
		// so the result is "Abcde...". Truncation needs numberChar of at least 3.
		return (mArtist.length () + 3 > numberChar) ? mArtist.subSequence (0, numberChar - 3) + "..." : mArtist;
	}

	/* Audio Samples */
	public String getSongPreview ()
	{
		StringBuilder sb = new StringBuilder ();
		// The id must be set, since a method is called on it here. Example: id 42 and prefix "_v2"
		// give the store base followed by "42_v2sample.mp3".
		sb.append (AMAZON_S3).append (mDorviRaId.toString ()).append (mFilePrefix).append ("sample").append (".mp3");
		return sb.toString ();
	}

	public String getDorviraFile ()
	{
		StringBuilder fileURL = new StringBuilder ();
		// Same pattern without "sample", so the example ends in "42_v2.dorvira". It matches the
		// stored filename only if the prefix has not changed since setDorviRaId.
		fileURL.append (AMAZON_S3).append (mDorviRaId.intValue ()).append (mFilePrefix).append (".dorvira");
		return fileURL.toString ();
	}

	public String getDorviraFilename ()
	{
		return mDorviraFilename;
	}

	// =============================================
	// Parcelable implementation
	// =============================================
	@Override public int describeContents ()
	{
		return 0;
	}

	/**
	 * The platform uses this to rebuild instances through the private Parcel constructor.
	 */
	public static final Creator<DorviRa> CREATOR = new Creator<DorviRa>()
	{
		@Override public DorviRa createFromParcel (final Parcel source)
		{
			return new DorviRa (source);
		}

		@Override public DorviRa[] newArray (final int size)
		{
			return new DorviRa[size];
		}
	};

	@Override public void writeToParcel (final Parcel out, final int flags)
	{
		out.writeString (mArtist);
		out.writeString (mComposer);
		out.writeString (mFilePrefix);
		out.writeString (mSongLength);
		out.writeString (mSongTitle);
		out.writeString (mPublisher);
		// The Parcel constructor must read the fields back in exactly this order, so any added
		// field must be changed in both places together.
		out.writeInt (mDorviRaId);
		out.writeInt (mRecordingCount);
		out.writeString (mState);
		out.writeString (mNotes);
		out.writeInt (mIndex);
		out.writeString (mMediumImgURL);
		out.writeString (mLargeImgURL);
		out.writeString (mDorviraFilename);
	}

	// Recreate object from parcel
	private DorviRa (final Parcel source)
	{
		mArtist = source.readString ();
		mComposer = source.readString ();
		mFilePrefix = source.readString ();
		mSongLength = source.readString ();
		mSongTitle = source.readString ();
		mPublisher = source.readString ();
		mDorviRaId = source.readInt ();
		mRecordingCount = source.readInt ();
		mState = source.readString ();
		mNotes = source.readString ();
		mIndex = source.readInt ();
		mMediumImgURL = source.readString ();
		mLargeImgURL = source.readString ();
		mDorviraFilename = source.readString ();
	}
}
