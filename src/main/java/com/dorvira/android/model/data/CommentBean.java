/*
 * Serializable record of one comment: its text, the recording and user it belongs to, the
 * commenter's name, avatar and counts, two time strings and the comment's id. Every field has a
 * get/set pair that stores or returns the value unchanged.
 */
package com.dorvira.android.model.data;

import java.io.Serializable;

/**
 * Every field is a String or an int, so the whole object can go through Java serialization.
 */
public class CommentBean implements Serializable {

    private String body;
    /**
     * The int ids and counts read 0 until their setters are called; the String fields read null.
     */
    private int recording_id;
    private int user_id;

    private String user_name;
    private String user_avatar;
    /**
     * Both times are kept as raw strings and are never parsed or converted.
     */
    private String commentorCommentedTime;
    private String created_at;
    /**
     * commentId, the comment's own id, is stored separately from user_id; the setters keep them apart.
     */
    private int commentId;
    private int user_followers_count;
    /**
     * Counts are stored as given, with no range check.
     */
    private int user_recordings_count;


    public String getBody() {
        return this.body;
    }

    /**
     * Setters accept null and any int, including negative values.
     */
    public void setBody(final String body) {
        this.body = body;
    }

    public int getRecording_id() {
        return this.recording_id;
    }

    public void setRecording_id(final int recording_id) {
        this.recording_id = recording_id;
    }

    public int getUser_id() {
        return this.user_id;
    }

    public void setUser_id(final int user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return this.user_name;
    }

    public void setUser_name(final String user_name) {
        this.user_name = user_name;
    }

    public String getUser_avatar() {
        return this.user_avatar;
    }

    public void setUser_avatar(final String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public String getCommentorCommentedTime() {
        return this.commentorCommentedTime;
    }

    public void setCommentorCommentedTime(final String commentorCommentedTime) {
        this.commentorCommentedTime = commentorCommentedTime;
    }

    public String getCreated_at() {
        return this.created_at;
    }

    public void setCreated_at(final String created_at) {
        this.created_at = created_at;
    }

    public int getCommentId() {
        return this.commentId;
    }

    public void setCommentId(final int commentId) {
        this.commentId = commentId;
    }

    public int getUser_followers_count() {
        return this.user_followers_count;
    }

    public void setUser_followers_count(final int user_followers_count) {
        this.user_followers_count = user_followers_count;
    }

    public int getUser_recordings_count() {
        return this.user_recordings_count;
    }

    public void setUser_recordings_count(final int user_recordings_count) {
        this.user_recordings_count = user_recordings_count;
    }


}
