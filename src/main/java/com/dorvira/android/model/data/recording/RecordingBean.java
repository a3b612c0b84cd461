/*
 * Holds one recording's details in package-private fields, so code in this package can fill them
 * directly while other code reads them through the accessors. The id given to the constructor goes
 * to the superclass. The comment list is created empty and is final, so it is never null and is
 * the same list for the life of the bean.
 */
package com.dorvira.android.model.data.recording;

import com.dorvira.android.model.data.CommentBean;
import com.dorvira.android.model.data.database.DorviRaUniqueDBDataBean;
import com.dorvira.android.model.data.track.TrackBean;
import com.dorvira.android.model.data.user.UserBean;

import java.util.ArrayList;
import java.util.Date;

public class RecordingBean extends DorviRaUniqueDBDataBean {

    public final ArrayList<CommentBean> mComments = new ArrayList<>();

    /**
     * Stored apart from mCreationDate; nothing in this class derives one from the other or keeps
     * the two in step.
     */
    String mCreationDateString;
    String mRecordingName;
    int mNotifiedUserId;
    String mSongTitle;
    long mTrackId;
    String mSongArtist;
    long mUserId;
    String mUserName;
    String mUserAvatarUrl;
    String mSecureUserAvatarUrl;
    String mSecureUserAvatarThumb;
    String mSecureVideoStillUrl;
    String mRecordingUrl;
    String mSecureRecordingUrl;
    boolean mIsolated;
    boolean mPublic;
    boolean mFeatured;
    String mState;
    String uTubeState;
    String uTubeId;
    long mParentId;
    long mChildId;
    /**
     * Kept as text, so anything ordering recordings by this value compares characters, not
     * numbers, as RecordingList.sortByRating does.
     */
    String mRating;
    int mRatingCount;
    int mPlayCount;
    boolean mVideo;
    String mVideoStillUrl;
    long mInCompetition;
    String mSongCoverUrl;
    String mRecordingFilename;
    Date mCreationDate;
    TrackBean mTrack;
    UserBean mUser;

    /**
     * All fields other than the id keep Java defaults (null, 0 or false) until code in this
     * package sets them.
     */
    public RecordingBean(long id) {
        super(id);
    }

    public String creationDateString() {
        return mCreationDateString;
    }
    public String recordingName() {
        return mRecordingName;
    }
    public int notifiedUserId() {
        return mNotifiedUserId;
    }
    public String songTitle() {
        return mSongTitle;
    }
    public long trackId() {
        return mTrackId;
    }
    public String songArtist() {
        return mSongArtist;
    }
    public long userId() {
        return mUserId;
    }
    public String userName() {
        return mUserName;
    }
    public String userAvatarUrl() {
        return mUserAvatarUrl;
    }
    public String secureUserAvatarUrl() {
        return mSecureUserAvatarUrl;
    }
    public String secureUserAvatarThumb() {
        return mSecureUserAvatarThumb;
    }
    public String secureVideoStillUrl() {
        return mSecureVideoStillUrl;
    }
    public String recordingUrl() {
        return mRecordingUrl;
    }
    public String secureRecordingUrl() {
        return mSecureRecordingUrl;
    }
    public boolean isIsolated() {
        return mIsolated;
    }
    public boolean isPublic() {
        return mPublic;
    }
    public boolean isFeatured() {
        return mFeatured;
    }
    public String state() {
        return mState;
    }
    public String uTubeState() {
        return uTubeState;
    }
    public String uTubeId() {
        return uTubeId;
    }
    public long parentId() {
        return mParentId;
    }
    public long childId() {
        return mChildId;
    }
    public String rating() {
        return mRating;
    }
    public int ratingCount() {
        return mRatingCount;
    }
    public int playCount() {
        return mPlayCount;
    }
    public boolean hasVideo() {
        return mVideo;
    }
    public String videoStillUrl() {
        return mVideoStillUrl;
    }
    /**
     * Despite the is prefix, returns the stored long as it is, not a boolean.
     */
    public long isInCompetition() {
        return mInCompetition;
    }
    public String songCoverUrl() {
        return mSongCoverUrl;
    }
    public String recordingFilename() {
        return mRecordingFilename;
    }
    public Date creationDate() {
        return mCreationDate;
    }
    public TrackBean track() {
        return mTrack;
    }
    public UserBean user() {
        return mUser;
    }
    /**
     * Returns the live list, not a copy, so adding to or clearing the result changes this bean's
     * comments.
     */
    public ArrayList<CommentBean> comments() {
        return mComments;
    }

}
