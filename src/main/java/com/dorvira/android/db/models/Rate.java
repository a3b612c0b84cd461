/*
 * A plain data holder that ties a user id and a track id to a rating value, all as int. Nothing
 * here checks the rating's range.
 */
package com.dorvira.android.db.models;

public class Rate {

	private int id;
	private int userId;
	private int trackId;
	private int rate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

}
