/*
 * Holds one user's profile data, follow and recording counts, login email and token, a selection
 * flag, a free-track counter, and lists of followed users, followers, recordings and tracks.
 * Fields are package-private, so code in this package fills them, while the public methods mostly
 * read them. Each list field is final, starts empty and is returned as the live list, so callers
 * change its contents directly.
 */
package com.dorvira.android.model.data.user;

import com.dorvira.android.model.data.database.DorviRaUniqueDBDataBean;
import com.dorvira.android.model.data.recording.RecordingBean;
import com.dorvira.android.model.data.track.TrackBean;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class UserBean extends DorviRaUniqueDBDataBean
{
	// User data
	/////////////
	
	String mName;
	String mAboutMe;
	String mAvatarUrl;
	String mSecureAvatarUrl;
	long mCountryId;
	String mCountryName;
    /**
     * The count fields are stored as int, but their getters return them widened to long.
     */
    int mFollowingCount;
    int mFollowersCount;
    int mRecordingsCount;
    long mViewsCount;
    String mAverageRating;
	
    String mEmail;
    String mToken;
    
    boolean mSelected;
    
    // Other data
    /////////////
    
    public String mCurrency;
    /**
     * hasFreeTrack is true only while this is above zero; each redeemFreeTrack call subtracts one
     * with no lower bound, so from 0 it becomes -1.
     */
    int mFreeTracks;
    
    final ArrayList<UserBean> mFollowing = new ArrayList<UserBean>();
    final ArrayList<UserBean> mFollowers = new ArrayList<UserBean>();
    
    final ArrayList<RecordingBean> mRecordings = new ArrayList<RecordingBean>();
    
    /**
     * Starts false, and only code in this package can set it.
     */
    boolean mHasDetails = false;
	
    public UserBean(long aUserId) {
		super(aUserId);
	}
    
    public boolean hasDetails() {
		return mHasDetails;
	}

	// Data methods
	///////////////
    public String name() {
		return mName;
	}
    
	public String aboutMe() {
		return mAboutMe;
	}
	
	public String avatarUrl() {
		return mAvatarUrl;
	}
	
	public String secureAvatarUrl() {
		return mSecureAvatarUrl;
	}

	public long countryId() {
		return mCountryId;
	}

	public String countryName() {
		return mCountryName;
	}

	public long followingCount() {
		return mFollowingCount;
	}
	
	public long followersCount() {
		return mFollowersCount;
	}

	public long recordingsCount() {
		return mRecordingsCount;
	}
	
	public long viewsCount() {
		return mViewsCount;
	}

	public String averageRating() {
		return mAverageRating;
	}
	
	public String email() {
		return mEmail;
	}
	
	public String token() {
		return mToken;
	}
	
	public boolean isSelected() 
	{
		return mSelected;
	}
	
	public void setSelected(boolean aSelected)
	{
		mSelected = aSelected;
	}
	
	public boolean hasFreeTrack()
	{
		return mFreeTracks > 0;
	}
	
	public void redeemFreeTrack()
	{
		mFreeTracks--;
	}

	public ArrayList<UserBean> followers()
	{
        return mFollowers;
    }
	
	public ArrayList<UserBean> following()
	{
        return mFollowing;
    }

    /**
     * Like the other lists, this is created empty and tracks() hands out the same instance.
     */
    @NotNull
    final ArrayList<TrackBean> mTracks = new ArrayList<TrackBean>();

    public ArrayList<TrackBean> tracks()
    {
        return mTracks;
    }
}
