/*
 * A plain data holder that pairs a followed user's id with their user name. It has no behaviour
 * beyond getters and setters.
 */
package com.dorvira.android.db.models;

/**
 * A user the logged-in user follows; id is that user's server id.
 */
public class Follow {

	private long id;
	private String userName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
