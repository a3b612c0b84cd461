/*
 * Plays back a Recording and runs the social actions around it, reporting each result to a
 * RecordingPlaybackListener. createPlayer either streams the recording URL or plays the local
 * file. fetchFiles downloads files only when forced or on Wi-Fi, then starts background fetches of
 * comments, song and user. Rate, report abuse, post, delete and fetch comments each subscribe a
 * private observer. The observer turns the stream's completion or error into a success flag on the
 * matching listener callback. The listener held in mListener is cast to RecordingPlaybackListener
 * on every call, so the listener passed in must implement that interface.
 */
package com.dorvira.android.model.karaoke.playback;

import android.app.Activity;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.CommentBean;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;
import com.dorvira.android.model.media.base.MediaEngine;

import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Extends {@link DorviRaPlaybackEngine} to play audio recordings
 */
public abstract class DorviRaRecordingPlaybackEngine extends DorviRaPlaybackEngine {

    /**
     * Interface to the DorviRa recording playback engine actions
     */
    public interface RecordingPlaybackListener extends DorviRaPlaybackEngineBase.Listener {
        /**
         * For each boolean-first callback, true means the action's stream completed and false
         * means it errored, and the id, text or rating passed to the action is echoed back.
         */
        void onAbuseReported(boolean reported, long commentId);
        void onCommentPosted(boolean posted, String comment);
        void onCommentDeleted(boolean deleted, long commentId);
        /**
         * onNextComment is called once per comment emitted through getComments and runs on a new
         * background thread, not the main thread; onCommentsCompleted is posted to the UI thread
         * afterwards.
         */
        void onNextComment(CommentBean comment);
        void onCommentsCompleted();
        void onRecordingRated(boolean rated, int rating);
        /**
         * onSongLoaded and onUserLoaded can fire from setListener, using data already on the
         * recording, and again when the fetches started in fetchFiles emit.
         */
        void onSongLoaded(Song song);
        void onUserLoaded(User user);
    }

    /**
     * Create the engine object
     *
     * @param activity Activity that instigated this engine
     * @param listener Listener for messages coming back from the engine
     * @param recording Recording object to manage
     * @param keepScreenOn Whether to force the screen to stay on during playback
     */
    DorviRaRecordingPlaybackEngine(Activity activity, DorviRaPlaybackEngineBase.Listener listener, Recording recording, boolean keepScreenOn) {
        // The listener given here is later cast by listener() to RecordingPlaybackListener, so one
        // that does not implement it makes the first callback throw ClassCastException.
        super(activity, listener, recording, keepScreenOn);
    }

    @NotNull RecordingPlaybackListener listener() {
        // The cast runs on each call, so a listener swapped in through setListener takes effect at
        // once.
        return (RecordingPlaybackListener) mListener;
    }

    /**
     * Return the {@link Recording} object
     *
     * This object can be used to scan recording attributes, as well as the associated objects such as the song and the user
     *
     * @return Recording object
     */
    public Recording recording() {
        // Casts the shared mData to Recording, which holds while mData is the recording handed to
        // the constructor.
        return (Recording) mData;
    }

    @Override
    protected boolean createPlayer() {
        // res stays true unless player creation throws InvalidObjectException.
        boolean res = true;

        try {
            // Streams from recordingUrl only when no local files exist and local play is not
            // forced; for example, with no local files and mForceLocalPlay true it still takes the
            // local branch and plays recordingFilename.
            if (!mData.hasLocalFiles() && !mForceLocalPlay)
                mPlayer = DorviRaEngine.engine().mediaEngine().createPlayer(mPlayerListener, MediaEngine.AudioFormat.STREAMING, recording().recordingUrl());
            else {
                // The local format comes from getFormat applied to the file name rather than a
                // fixed format.
                mPlayer = DorviRaEngine.engine().mediaEngine().createPlayer(mPlayerListener, getFormat(recording().recordingFilename()), recording().recordingFilename());
            }
        } catch (InvalidObjectException e) {
            e.printStackTrace();
            // On failure mPlayer is not assigned here, and the false result tells the caller no
            // player was made.
            res = false;
        }

        return res;
    }

    @Override
    protected void fetchFiles() {
        // Off Wi-Fi and without forcing, the download is skipped, so unless files already exist
        // locally createPlayer will choose the streaming branch.
        if (mForceLocalPlay || DorviRaEngine.engine().isWifiConnected())
            super.fetchFiles();

        // Files are marked loaded straight after this step, whether or not a download was
        // attempted.
        state().filesLoaded();

        // This fetch runs and is observed on io threads, and its observer ignores emissions,
        // completion and errors, so nothing from it reaches the listener; getComments is the call
        // that forwards comments.
        recording().fetchComments(true)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<CommentBean>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(CommentBean commentBean) {

                    }
                });

        // The song arrives on the main thread; a failure is reported through error with code
        // kErrorAPIError (200) and the exception text.
        recording().fetchSong()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Song>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(@NotNull Throwable e) {
                        e.printStackTrace();
                        error(kErrorAPIError, e.toString());
                    }

                    @Override
                    public void onNext(Song song) {
                        if (listener() != null)
                            listener().onSongLoaded(song);
                    }
                });

        // Same handling as the song fetch, with no subscribeOn here, so subscription happens on
        // the calling thread.
        recording().fetchUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(@NotNull Throwable e) {
                        e.printStackTrace();
                        error(kErrorAPIError, e.toString());
                    }

                    @Override
                    public void onNext(User user) {
                        if (listener() != null)
                            listener().onUserLoaded(user);
                    }
                });
    }

    @Override
    public void setListener(@NotNull DorviRaPlaybackEngineBase.Listener listener) {
        // After the new listener is stored, the song and user already on the recording are
        // replayed to it at once, so a listener attached late still receives them without a new
        // fetch.
        super.setListener(listener);
        if (mListener != null) {
            // The song is replayed only when both track() and track().song() are non-null.
            if (recording().track() != null && recording().track().song() != null)
                listener().onSongLoaded(recording().track().song());
            if (recording().user() != null)
                listener().onUserLoaded(recording().user());
        }
    }

    /**
     * Send an 'Abuse' report for a comment
     * @param id Unique id for the comment to be reported
     */
    public void reportAbuse(long id) {
        // Each action subscribes on an io thread and observes on the main thread, so the
        // observer's callbacks reach the listener on the UI thread.
        recording().reportAbuse(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ReportAbuseObserver(id));
    }

    /**
     * Rate this recording
     * @param rating The rating
     */
    public void rate(int rating) {
        // RatingObserver reports the requested rating back with the success flag; values emitted
        // by the stream are ignored.
        recording().rate(rating)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new RatingObserver(rating));
    }

    /**
     * Post a comment
     * @param comment Comment text
     */
    public void comment(@NotNull String comment) {
        // CommentPostedObserver echoes the comment text back so the listener can tell which post
        // succeeded or failed.
        recording().postComment(comment)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CommentPostedObserver(comment));
    }

    /**
     * Fetch all comments
     */
    public void getComments() {
        // Unlike the other actions, results are observed on a new thread, so onNextComment runs
        // off the UI thread and only the completion is moved to it.
        recording().fetchComments(false)
                .observeOn(Schedulers.newThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CommentsObserver());
    }

    /**
     * Delete a comment from the recording
     * @param commentId Comment ID
     */
    public void deleteCommment(long commentId) {
        // The comment id is carried into DeleteCommentObserver so the result callback names the
        // comment it concerns.
        recording().deleteComment(commentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new DeleteCommentObserver(commentId));
    }

    @NotNull
    @Override
    public String toString() {
        return "DorviRa Recording Player";
    }

    /**
     * Calls back comment posting API operation
     */
    private class CommentPostedObserver implements Observer<String> {
        private final String mComment;

        CommentPostedObserver(String comment) {
            mComment = comment;
        }

        @Override
        public void onCompleted() {
            // Success is reported on onCompleted, not onNext, so a stream that emits a value and
            // then errors reports false.
            if (listener() != null)
                listener().onCommentPosted(true, mComment);
        }

        @Override
        public void onError(@NotNull Throwable e) {
            e.printStackTrace();
            // Errors are printed and reported as a false post for the same text.
            if (listener() != null)
                listener().onCommentPosted(false, mComment);
        }

        @Override
        public void onNext(String s) {}
    }

    /**
     * Calls back comments fetch API operation
     */
    private class CommentsObserver implements Observer<CommentBean> {

        @Override
        public void onCompleted() {
            if (listener() != null)
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener() != null)
                            listener().onCommentsCompleted();
                    }
                });
        }

        @Override
        public void onError(@NotNull Throwable e) {
            // Errors are only printed, so after a failed fetch the listener gets neither more
            // comments nor onCommentsCompleted.
            e.printStackTrace();
        }

        @Override
        public void onNext(CommentBean commentBean) {
            // Runs on the newThread scheduler chosen in getComments, once per emitted comment.
            if (listener() != null)
                listener().onNextComment(commentBean);
        }
    }

    /**
     * Call back to ab abuse report API operation
     */
    private class ReportAbuseObserver implements Observer<String> {
        final long mCommentId;

        public ReportAbuseObserver(long id) {
            mCommentId = id;
        }

        @Override
        public void onCompleted() {
            // The id given to reportAbuse is echoed back with true once the report stream
            // completes.
            if (listener() != null)
                listener().onAbuseReported(true, mCommentId);
        }

        @Override
        public void onError(@NotNull Throwable e) {
            e.printStackTrace();
            // A failed report still returns the id, with false.
            if (listener() != null)
                listener().onAbuseReported(false, mCommentId);
        }

        @Override
        public void onNext(String s) {

        }
    }

    /**
     * Calls back ratings API operation
     */
    private class RatingObserver implements Observer<String> {
        final int mRating;

        RatingObserver(int rating) {
            mRating = rating;
        }

        @Override
        public void onCompleted() {
            // The originally requested rating is reported, not any value from the server.
            if (listener() != null)
                listener().onRecordingRated(true, mRating);
        }

        @Override
        public void onError(@NotNull Throwable e) {
            e.printStackTrace();
            if (listener() != null)
                listener().onRecordingRated(false, mRating);
        }

        @Override
        public void onNext(String s) {

        }
    }

    /* Calls back delete comment API operation */
    private class DeleteCommentObserver implements Observer<String> {
        private final long mCommentId;

        public DeleteCommentObserver(long commentId) {
            mCommentId = commentId;
        }

        @Override
        public void onCompleted() {
            // True is reported only when the delete stream completes; emitted strings are ignored.
            if (listener() != null)
                listener().onCommentDeleted(true, mCommentId);
        }

        @Override
        public void onError(@NotNull Throwable throwable) {
            throwable.printStackTrace();
            // The error is printed, then the same comment id is reported with false.
            if (listener() != null)
                listener().onCommentDeleted(false, mCommentId);
        }

        @Override
        public void onNext(String string) {

        }
    }


    /**
     * Code passed to error when the song or user fetch fails.
     */
    private int kErrorAPIError = 200;
}
