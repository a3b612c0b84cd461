package com.dorvira.android.model.data.song;

import com.dorvira.android.model.data.database.DorviRaUniqueDBDataBean;
import com.dorvira.android.model.data.track.TrackBean;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data bean for a song.
 */
public class SongBean extends DorviRaUniqueDBDataBean {
    @NotNull
    String mArtistName;
    int mArtistId;
    @NotNull
    String mWriters;
    @NotNull
    String mPublishers;
    @NotNull
    String mSongTitle;
    /**
     * Held as text, but SongTable stores it through Integer.parseInt, so it must be a decimal
     * integer in int range or the insert or update fails.
     */
    @NotNull
    String mRecordingCount;
    @NotNull
    String mListenCount;
    float mPricePounds;
    float mPriceDollar;
    float mPriceEuros;
    @NotNull
    String mPreviewUrl;
    /**
     * Null until a local copy of the preview exists. The other string fields are declared
     * non-null.
     */
    @Nullable
    String mPreviewFilename = null;
    boolean mFeatured;
    @NotNull
    String mCoverUrl;
    @Nullable
    String mCoverFilename = null;
    @NotNull
    String mCategory;
    @NotNull
    String mStatus;
    boolean mExplicit;
    /**
     * Starts as an empty list, so the copy constructor and SongTable can loop over it without a
     * null check.
     */
    @NotNull
    ArrayList<TrackBean> mTracks = new ArrayList<>();

    /**
     * Constructor.
     */
    public SongBean(long id) {
        super(id);
    }

    /**
     * Copy Constructor.
     */
    public SongBean(SongBean info) {
        super(info);

        // Strings are immutable, so sharing these references gives a full copy of each value.
        mArtistName = info.mArtistName;
        mArtistId = info.mArtistId;
        mWriters = info.mWriters;
        mPublishers = info.mPublishers;
        mSongTitle = info.mSongTitle;
        mRecordingCount = info.mRecordingCount;
        mListenCount = info.mListenCount;
        mPricePounds = info.mPricePounds;
        mPriceDollar = info.mPriceDollar;
        mPriceEuros = info.mPriceEuros;
        mPreviewUrl = info.mPreviewUrl;
        mPreviewFilename = info.mPreviewFilename;
        mFeatured = info.mFeatured;
        mCoverUrl = info.mCoverUrl;
        mCoverFilename = info.mCoverFilename;
        mCategory = info.mCategory;
        mStatus = info.mStatus;
        mExplicit = info.mExplicit;

        // This is a new list holding the same TrackBean objects. Adding or removing tracks on the
        // copy leaves the source list alone, but a change to a track is seen by both.
        mTracks = new ArrayList<>(info.mTracks.size());
        for (TrackBean track : info.mTracks) {
            mTracks.add(track);
        }
    }

    /** Return the song's Artist name */
    @NotNull
    public String artistName() {
        return mArtistName;
    }

    /** Return the song's title */
    @NotNull
    public String songTitle() {
        return mSongTitle;
    }

    /** Return the Price per song in Pounds (£) */
    public float trackPrice() {
        // This is the pound price. SongTable stores it in the track_price column.
        return mPricePounds;
    }

    /** Return the Web url to Song cover image*/
    @NotNull
    public String coverUrl() {
        return mCoverUrl;
    }

    /** Return the File path for the locally saved cover image */
    @Nullable
    public String coverFilename() {
        return mCoverFilename;
    }

    /** Return The Web url to the preview song url*/
    @NotNull
    public String previewUrl() {
        return mPreviewUrl;
    }

    /** Return The number of listens */
    @NotNull
    public String listenCount() {
        return mListenCount;
    }

    /** Return The number of times recorded*/
    @NotNull
    public String recordingCount() {
        return mRecordingCount;
    }

    /** Return the Price per song in Euro's (€) */
    public float priceEuro() {
        return mPriceEuros;
    }

    /** Return the Price per song in Dollars ($) */
    public float priceDollar() {
        return mPriceDollar;
    }

    /** Return true if this song is featured*/
    public boolean featured() {
        return mFeatured;
    }

    /** Return true if this song contains explicit lyrics*/
    public boolean explicit() {
        return mExplicit;
    }

    /** Return the Artist id */
    public int artistId() {
        return mArtistId;
    }

    /** Return the The song's genre */
    @NotNull
    public String category() {
        return mCategory;
    }

    /** Return the File path for the locally saved preview song file.*/
    @Nullable
    public String previewFilename() {
        return mPreviewFilename;
    }

    /** Return the names of the people who wrote the song.*/
    @NotNull
    public String writers() {
        return mWriters;
    }

    /** Return the names of the publishers involved in the song.*/
    @NotNull
    public String publishers() {
        return mPublishers;
    }

    /** Return the song's status.*/
    @NotNull
    public String status() {
        return mStatus;
    }

    @Override
    @NotNull
    public String toString() {
        return "Song [id=" + id()
                + ", artistName=" + mArtistName
                + ", mSongTitle=" + mSongTitle
                + ", mPricePounds=" + mPricePounds
                + ", status=" + mStatus
                + ", mCoverUrl=" + mCoverUrl
                + "]";
    }
}
