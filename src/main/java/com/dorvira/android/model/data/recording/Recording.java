/*
 * Holds one recording's data and loads related data as RxJava observables. A recording is built
 * either from a RecordingBean or from a server JSON object by parseRecording. Its fields are read
 * through info(). The song is reached by going from the recording to its track and then to that
 * track's song. The user and the comments are fetched from the server and written back into the
 * bean by addUser, addTrack and addComment. In-flight user and comment fetches, and file downloads
 * kept in a static map keyed by recording id, are cached observables, so concurrent callers share
 * one request; each entry is cleared when its request ends. The remaining methods build
 * query-string URLs for POST or DELETE requests and pass back the server's response string.
 */
package com.dorvira.android.model.data.recording;

import android.os.Environment;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.CommentBean;
import com.dorvira.android.model.data.DorviRaDataBean;
import com.dorvira.android.model.data.database.DorviRaAudioDBData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Func1;

/**
 * Its data lives in the RecordingBean returned by info(). The track and user wrappers are kept
 * next to it, and their beans are copied into it when they are fetched.
 */
public class Recording extends DorviRaAudioDBData {
    // Static inner classes
    public static class JSONToRecording implements Func1<String, Recording> {
        /**
         * Parses the whole string as one recording. Malformed JSON is printed and gives null
         * instead of an error, and parseRecording also gives null when a required key is missing,
         * so downstream subscribers can receive a null item.
         */
        @Override
        public Recording call(final String s) {

            Recording r = null;

            try {
                JSONObject json = new JSONObject(s);
                r = Recording.parseRecording(json);
            } catch (JSONException jExc) {
                jExc.printStackTrace();
            }

            return r;
        }
    }


    /**
     * Used with flatMap in fetchSong, so the track's own song fetch takes the place of the track
     * in the stream.
     */
    private static class TrackToSong implements Func1<Track, Observable<Song>> {
        @Override
        public Observable<Song> call(@NotNull Track track) {
            return track.fetchSong();
        }
    }

    /**
     * Turns a response body holding a JSON array into a stream of CommentBean items, one for each
     * element, in array order.
     */
    private static class JSONToComments implements Func1<String, Observable<CommentBean>> {
        @Override
        public Observable<CommentBean> call(final String string) {

            // The array is parsed only when the observable is subscribed. The whole loop runs
            // synchronously on the subscribing thread, and the empty subscription it returns
            // cannot stop it.
            return Observable.create(new Observable.OnSubscribeFunc<CommentBean>() {
                @Override
                public Subscription onSubscribe(@NotNull final Observer<? super CommentBean> observer) {

                    try {
                        JSONArray jsonarray = new JSONArray(string);

                        for (int i = 0; i < jsonarray.length(); i++) {

                            CommentBean commentsBean = new CommentBean();

                            // A field is copied only when its key is present, so a missing key
                            // leaves the bean's default. A present key holding a value of the
                            // wrong type makes getInt or getString throw. That ends the whole
                            // stream with onError, and the remaining elements are dropped.
                            if (jsonarray.getJSONObject(i).has("id")) {
                                if (("" + jsonarray.getJSONObject(i).getInt("id")) != null) {
                                    commentsBean.setCommentId(jsonarray.getJSONObject(i).getInt("id"));

                                }
                            }
                            if (jsonarray.getJSONObject(i).has("body")) {
                                if ((jsonarray.getJSONObject(i).getString("body")) != null) {
                                    commentsBean.setBody(jsonarray.getJSONObject(i).getString("body"));
                                }
                            }
                            if (jsonarray.getJSONObject(i).has("recording_id")) {
                                if (("" + jsonarray.getJSONObject(i).getInt("recording_id")) != null) {
                                    commentsBean.setRecording_id(jsonarray.getJSONObject(i).getInt("recording_id"));
                                }
                            }
                            if (jsonarray.getJSONObject(i).has("user_id")) {
                                if (("" + jsonarray.getJSONObject(i).getInt("user_id")) != null) {
                                    commentsBean.setUser_id(jsonarray.getJSONObject(i).getInt("user_id"));
                                }
                            }
                            if (jsonarray.getJSONObject(i).has("user_name")) {
                                if ((jsonarray.getJSONObject(i).getString("user_name")) != null) {
                                    commentsBean.setUser_name(jsonarray.getJSONObject(i).getString("user_name"));
                                }
                            }
                            if (jsonarray.getJSONObject(i).has("user_avatar")) {
                                if ((jsonarray.getJSONObject(i).getString("user_avatar")) != null) {
                                    commentsBean.setUser_avatar(jsonarray.getJSONObject(i).getString("user_avatar"));
                                }
                            }
                            if (jsonarray.getJSONObject(i).has("user_followers_count")) {
                                if (("" + jsonarray.getJSONObject(i).getInt("user_followers_count")) != null) {
                                    commentsBean.setUser_followers_count(jsonarray.getJSONObject(i).getInt("user_followers_count"));
                                }
                            }
                            if (jsonarray.getJSONObject(i).has("user_recordings_count")) {
                                if (("" + jsonarray.getJSONObject(i).getInt("user_recordings_count")) != null) {
                                    commentsBean.setUser_recordings_count(jsonarray.getJSONObject(i).getInt("user_recordings_count"));
                                }
                            }
                            if (jsonarray.getJSONObject(i).has("created_at")) {
                                if ((jsonarray.getJSONObject(i).getString("created_at")) != null) {
                                    try {
                                        // The parser and the formatter are shared statics, so both
                                        // run under mDateParser's lock. Server text in the
                                        // yyyy-MM-dd'T'HH:mm:ss'Z' shape is reduced to day,
                                        // abbreviated month and year.
                                        synchronized (mDateParser) {
                                            Date creationDate = mDateParser.parse(jsonarray.getJSONObject(i).getString("created_at"));
                                            commentsBean.setCreated_at("" + mDateFormatter.format(creationDate));
                                        }
                                    } catch (ParseException pExc) {
                                        pExc.printStackTrace();
                                        commentsBean.setCreated_at("");
                                    }
                                }
                            }

                            // The bean is emitted even when none of the known keys were present,
                            // in which case it holds only defaults.
                            observer.onNext(commentsBean);
                        }

                        observer.onCompleted();

                    } catch (Exception e) {
                        e.printStackTrace();
                        observer.onError(e);
                    }

                    return Subscriptions.empty();
                }
            });
        }
    }
    // End of static inner classes


    // Static Data
    private static final Map<Long, Observable<Integer>> mFetchFilesObservables = new HashMap<Long, Observable<Integer>>();

    /**
     * Shared by parseRecording and JSONToComments, which hold its lock while using it and
     * mDateFormatter, since neither is thread-safe. 'T' and 'Z' are literals, not zone markers.
     */
    private static final SimpleDateFormat mDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Output format for creation dates: two-digit day, month abbreviation in the default locale,
     * and four-digit year.
     */
    private static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
    // End of Static Data

    // Instance Data
    private Track mTrack;
    /**
     * Null until it is set from the bean's nested user in the public constructor, or by fetchUser
     * through addUser.
     */
    private User mUser;
    /**
     * The shared user fetch while one is in flight. Concurrent fetchUser calls reuse it, and it is
     * reset to null when the request completes or fails.
     */
    private Observable<User> mFetchUserObservable;
    /**
     * The shared comment fetch while one is in flight. Concurrent server pulls reuse it, and it is
     * reset to null when the request completes or fails.
     */
    private Observable<CommentBean> mFetchCommentsObservable;
    // End of Instance Data


    // Constructors
    public Recording(RecordingBean recordingBean) {
        // Track and user wrappers are built only for nested beans that the RecordingBean already
        // carries. Otherwise they stay null, and fetchTrack and fetchUser load them on demand.
        super(recordingBean);

        if (recordingBean.track() != null) {
            mTrack = new Track(recordingBean.track());
        }

        if (recordingBean.user() != null) {
            mUser = new User(recordingBean.user());
        }
    }
    // End of Constructors

    // Private Constructors
    private Recording(long id) {
        // Used only by parseRecording, which fills the bean field by field after this call.
        super(id);
    }
    // End of Private Constructors

    // Overrided Methods
    @Override
    protected DorviRaDataBean createInfo(long id) {
        // Supplies the bean type that info() casts mDetails to.
        return new RecordingBean(id);
    }

    @Override
    protected DorviRaTable createDatabaseTable() {
        return null;
    }

    @Override
    protected DorviRaTable databaseTable() {
        return null;
    }

    @Override
    public RecordingBean info() {
        // This cast relies on mDetails holding a RecordingBean, such as the one createInfo
        // creates.
        return (RecordingBean) mDetails;
    }
    // End of Overrided Methods


    // Instance Methods
    public Track track() {
        return mTrack;
    }

    public User user() {
        return mUser;
    }

    // Private methods
    private void addUser(User u) {
        // Keeps the wrapper and the bean in step, so the nested user data goes wherever info() is
        // passed.
        mUser = u;
        info().mUser = u.info();
    }

    private void addTrack(Track t) {
        mTrack = t;
        info().mTrack = t.info();
    }

    /**
     * Comments are held only in the bean's list, which comments() exposes. fetchComments clears
     * that list before a new server pull, so a refresh does not add duplicates.
     */
    private void addComment(CommentBean c) {
        info().mComments.add(c);
    }

    private void clearComments() {
        info().mComments.clear();
    }
    // End of Private methods

    // Public methods
    @Override
    public Observable<Recording> fetchDetails() {
        // Starts the song, user and comment fetches together. It emits this recording once, then
        // completes, after all three have completed. Item values are ignored because each fetch
        // has already stored its result on this object.
        return Observable.create(new Observable.OnSubscribeFunc<Recording>() {
            // Number of fetches (song, user, comments) still to complete; they complete on io threads
            final AtomicInteger status = new AtomicInteger(3);

            @Override
            public Subscription onSubscribe(@NotNull final Observer<? super Recording> observer) {
                // subscribeOn(currentThread) keeps each subscription on the caller's thread. The
                // fetch methods that reach the server move that work to Schedulers.io themselves.
                Recording.this.fetchSong().subscribeOn(Schedulers.currentThread()).subscribe(new Observer<Song>() {
                    @Override
                    public void onCompleted() {
                        // The completion callback that brings the counter from 1 to 0 emits the
                        // result. The atomic decrement keeps this correct when completions arrive
                        // on different threads.
                        if (status.decrementAndGet() == 0) {
                            observer.onNext(Recording.this);
                            observer.onCompleted();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // An error is forwarded straight to the observer and the counter is left
                        // alone, so once any fetch fails the count never reaches zero and the
                        // recording is not emitted.
                        observer.onError(throwable);
                    }

                    @Override
                    public void onNext(Song song) {

                    }
                });
                Recording.this.fetchUser().subscribeOn(Schedulers.currentThread()).subscribe(new Observer<User>() {
                    @Override
                    public void onCompleted() {
                        if (status.decrementAndGet() == 0) {
                            observer.onNext(Recording.this);
                            observer.onCompleted();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        observer.onError(throwable);
                    }

                    @Override
                    public void onNext(User user) {

                    }
                });
                // Passing true forces a server pull even when comments are already held.
                Recording.this.fetchComments(true).subscribeOn(Schedulers.currentThread()).subscribe(new Observer<CommentBean>() {
                    @Override
                    public void onCompleted() {
                        if (status.decrementAndGet() == 0) {
                            observer.onNext(Recording.this);
                            observer.onCompleted();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        observer.onError(throwable);
                    }

                    @Override
                    public void onNext(CommentBean commentBean) {

                    }
                });

                // An empty subscription is returned, so unsubscribing does not cancel the three
                // fetches.
                return Subscriptions.empty();
            }
        });
    }

    /**
     * Deferred until subscription, so fetchTrack's choice between the held track and a fresh fetch
     * is made at subscribe time, not when fetchSong is called.
     */
    public Observable<Song> fetchSong() {

        return Observable.create(new Observable.OnSubscribeFunc<Song>() {
            @Override
            public Subscription onSubscribe(Observer<? super Song> observer) {


                return Recording.this.fetchTrack().flatMap(new TrackToSong()).subscribe(observer);

            }
        });
    }

    /**
     * The choice between the held track and a server fetch is made once, when this method runs,
     * under mFetchDetailsSyncObject. Unlike fetchUser, nothing is shared: concurrent calls made
     * while no track is held each start their own request.
     */
    Observable<Track> fetchTrack() {
        Observable<Track> result = null;
        synchronized (mFetchDetailsSyncObject) {
            if (track() != null) {
                result = Observable.create(new Observable.OnSubscribeFunc<Track>() {
                    @Override
                    public Subscription onSubscribe(@NotNull Observer<? super Track> observer) {
                        // track() is read at subscribe time.
                        observer.onNext(track());
                        observer.onCompleted();

                        return Subscriptions.empty();
                    }
                });
            } else {
                result = Observable.create(new Observable.OnSubscribeFunc<Track>() {
                    @Override
                    public Subscription onSubscribe(@NotNull Observer<? super Track> observer) {

                        // Fetches by mTrackId, which parseRecording fills from the track_id key.
                        return Track.fetchTrack(info().mTrackId).subscribeOn(Schedulers.io()).subscribe(new Observer<Track>() {
                            @Override
                            public void onCompleted() {
                                observer.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                observer.onError(throwable);
                            }

                            @Override
                            public void onNext(@NotNull Track track) {
                                // The track is stored before it is emitted, so a subscriber that
                                // calls track() inside onNext already sees it.
                                addTrack(track);
                                observer.onNext(track);
                            }
                        });
                    }
                });
            }
        }

        return result;
    }

    /**
     * Returns one of three observables: an immediate one when a user is already held, the
     * in-flight shared fetch when one exists, or a new shared fetch by userId().
     */
    public Observable<User> fetchUser() {
        Observable<User> result = null;
        synchronized (mFetchDetailsSyncObject) {
            if (user() != null) {
                result = Observable.create(new Observable.OnSubscribeFunc<User>() {
                    @Override
                    public Subscription onSubscribe(@NotNull Observer<? super User> observer) {
                        observer.onNext(user());
                        observer.onCompleted();

                        return Subscriptions.empty();
                    }
                });
            } else {
                if (mFetchUserObservable != null) {
                    result = mFetchUserObservable;
                } else {
                    result = Observable.create(new Observable.OnSubscribeFunc<User>() {
                        @Override
                        public Subscription onSubscribe(@NotNull Observer<? super User> observer) {

                            return User.fetchUser(userId()).subscribeOn(Schedulers.io()).subscribe(new Observer<User>() {
                                @Override
                                public void onCompleted() {
                                    // Cleared once the request ends, so a later call starts a new
                                    // fetch if no user was stored. Once addUser has stored one,
                                    // later calls take the immediate branch instead.
                                    observer.onCompleted();
                                    mFetchUserObservable = null;
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    observer.onError(throwable);
                                    mFetchUserObservable = null;
                                }

                                @Override
                                public void onNext(@NotNull User user) {
                                    addUser(user);
                                    observer.onNext(user);
                                }
                            });
                        }
                    }).publish().refCount().cache();
                    // cache replays the emitted user and the terminal event to late subscribers,
                    // so every caller handed this observable shares one server request.
                    mFetchUserObservable = result;
                }
            }
        }

        return result;
    }

    /**
     * Serves the held list only when it is non-empty and pullFromServer is false. An empty list
     * goes to the server every time, because it cannot be told apart from a list that was never
     * fetched.
     */
    public Observable<CommentBean> fetchComments(final boolean pullFromServer) {
        Observable<CommentBean> result = null;
        synchronized (mFetchDetailsSyncObject) {
            if (comments().size() > 0 && !pullFromServer) {
                result = Observable.create(new Observable.OnSubscribeFunc<CommentBean>() {
                    @Override
                    public Subscription onSubscribe(@NotNull final Observer<? super CommentBean> observer) {

                        // The live list is read at subscribe time, so it reflects any fetch that
                        // finished after this observable was created.
                        for (int i = 0; i < comments().size(); i++) {
                            observer.onNext((comments().get(i)));
                        }
                        observer.onCompleted();

                        return Subscriptions.empty();
                    }

                });
            } else {
                // A fetch already in flight is reused and the list is not cleared again, so
                // concurrent callers share one request and one set of comments.
                if (mFetchCommentsObservable == null) {
                    // Clearing happens when the shared observable is built, before anyone
                    // subscribes. The held list is therefore empty from this call until the
                    // server's comments arrive.
                    clearComments();

                    mFetchCommentsObservable = Observable.create(new Observable.OnSubscribeFunc<CommentBean>() {
                        @Override
                        public Subscription onSubscribe(final Observer<? super CommentBean> observer) {

                            // Engine values and the id are read at subscribe time. For recording
                            // 42 the request goes to the API URL plus
                            // /recordings/42/comments?api_key= followed by the key.
                            final String dorviRaApiUrl = DorviRaEngine.engine().dorviRaAPIURL();
                            final long recordingId = id();
                            final String apiKey = DorviRaEngine.engine().dorviRaAPIKey();

                            return DorviRaEngine.engine().serverRequestManager().executeGet(dorviRaApiUrl + "/recordings/" + recordingId + "/comments?api_key=" + apiKey)
                                    .subscribeOn(Schedulers.io())
                                    .flatMap(new JSONToComments())
                                    .subscribe(new Observer<CommentBean>() {
                                        @Override
                                        public void onCompleted() {
                                            observer.onCompleted();
                                            // Cleared after completion so the next server pull
                                            // issues a fresh request.
                                            mFetchCommentsObservable = null;
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            observer.onError(throwable);
                                            mFetchCommentsObservable = null;

                                        }

                                        @Override
                                        public void onNext(CommentBean commentBean) {
                                            // Each comment is added to the bean's list before it
                                            // is passed on, so comments() grows while the stream
                                            // runs.
                                            addComment(commentBean);
                                            observer.onNext(commentBean);

                                        }
                                    });
                        }
                    }).publish().refCount().cache();
                }
                result = mFetchCommentsObservable;
            }
        }
        return result;

    }

    /**
     * Sends the comment as query parameters on a POST. Nothing is sent until the result is
     * subscribed, and the server's response string is passed through unchanged.
     */
    public Observable<String> postComment(@NotNull final String comment) {

        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(Observer<? super String> observer) {

                String url = "";
                StringBuilder builder = new StringBuilder();
                builder.append(DorviRaEngine.engine().dorviRaAPIURL());
                builder.append("/recordings");
                builder.append("/");
                builder.append(id());
                builder.append("/comments");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("user_token", UserManager.loggedInUser().token()));
                nameValuePairs.add(new BasicNameValuePair("comment[body]", comment));
                nameValuePairs.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

                builder.append("?");
                builder.append("user_token");
                builder.append("=");
                builder.append(UserManager.loggedInUser().token());
                builder.append("&");
                // Only the bracketed part is URL-encoded, which makes the parameter name
                // comment%5Bbody%5D.
                builder.append("comment");
                try {
                    builder.append(URLEncoder.encode("[body]", "UTF-8"));
                    builder.append("=");
                    // URLEncoder turns spaces into '+', which this replaces with %20, so "nice
                    // take" becomes nice%20take. A literal '+' typed in the comment is already
                    // encoded as %2B and is not affected.
                    builder.append(URLEncoder.encode(comment, "UTF-8").replace("+", "%20"));
                    builder.append("&");
                    builder.append("api_key=");
                    builder.append(DorviRaEngine.engine().dorviRaAPIKey());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                url = builder.toString();

                return DorviRaEngine.engine().serverRequestManager().executePost(url).subscribeOn(Schedulers.io()).subscribe(observer);
            }
        });
    }

    /**
     * Posts to /recordings/<id>/ratings with the rating, the logged-in user's token and the API
     * key. A rating of 4 on recording 42 gives
     * .../recordings/42/ratings?rating=4&user_token=...&api_key=... The value is sent as given,
     * with no range check.
     */
    public Observable<String> rate(final int rating) {

        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(Observer<? super String> observer) {
                String dorviRaApiUrl = DorviRaEngine.engine().dorviRaAPIURL();
                long recordingID = id();

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("rating", Integer.toString(rating)));
                nameValuePairs.add(new BasicNameValuePair("user_token", UserManager.loggedInUser().token()));
                nameValuePairs.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

                return DorviRaEngine.engine().serverRequestManager().executePost(dorviRaApiUrl + "/recordings/" + recordingID + "/ratings?" + "rating=" + rating + "&" + "user_token=" + UserManager.loggedInUser().token() + "&" + "api_key=" + DorviRaEngine.engine().dorviRaAPIKey()).subscribeOn(Schedulers.io()).subscribe(observer);
            }
        });
    }

    /**
     * Posts an abuse report for one comment of this recording. The URL carries only the API key,
     * with no user token.
     */
    public Observable<String> reportAbuse(final long commentId) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(Observer<? super String> observer) {
                String dorviRaApiUrl = DorviRaEngine.engine().dorviRaAPIURL();
                long recordingID = id();
                String apiKey = DorviRaEngine.engine().dorviRaAPIKey();

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("recording_id", Long.toString(id())));
                nameValuePairs.add(new BasicNameValuePair("comment_id", Long.toString(commentId)));
                nameValuePairs.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));
                return DorviRaEngine.engine().serverRequestManager().executePost(dorviRaApiUrl + "/recordings/" + recordingID + "/comments/" + commentId + "/abuse_reports?api_key=" + apiKey).subscribeOn(Schedulers.io()).subscribe(observer);
            }
        });

    }

    /**
     * Sends a DELETE for one comment with the logged-in user's token. The held comment list is not
     * changed, so comments() still contains the comment until the next server pull.
     */
    public Observable<String> deleteComment(final long commentId) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(Observer<? super String> observer) {
                String dorviRaApiUrl = DorviRaEngine.engine().dorviRaAPIURL();
                long recordingID = id();
                String userToken = UserManager.loggedInUser().token();
                String apiKey = DorviRaEngine.engine().dorviRaAPIKey();
                return DorviRaEngine.engine().serverRequestManager().executeDelete(dorviRaApiUrl + "/recordings/" + recordingID + "/comments/" + commentId + "?user_token=" + userToken + "&api_key=" + apiKey).subscribeOn(Schedulers.io()).subscribe(observer);
            }
        });

    }

    /**
     * Records one play by posting to /recordings/<id>/plays with the default locale's country code
     * and the API key.
     */
    public Observable notifyPlay() {
        return Observable.create(new Observable.OnSubscribeFunc() {
            @Override
            public Subscription onSubscribe(Observer observer) {


                String url = "";
                StringBuilder builder = new StringBuilder();
                builder.append(DorviRaEngine.engine().dorviRaAPIURL());
                builder.append("/recordings");
                builder.append("/");
                builder.append(id());
                builder.append("/plays");
                builder.append("?");
                builder.append("country_code=");
                builder.append(Locale.getDefault().getCountry());
                builder.append("&");
                builder.append("api_key=");
                builder.append(DorviRaEngine.engine().dorviRaAPIKey());
                // Plays by free users are sent without a user token.
                if (!UserManager.loggedInUser().isAFreeUser()) {
                    builder.append("&");
                    builder.append("user_token=");
                    builder.append(UserManager.loggedInUser().token());

                }
                url = builder.toString();
                return DorviRaEngine.engine().serverRequestManager().executePost(url).subscribeOn(Schedulers.io()).subscribe(observer);


            }
        });
    }
    // End of Public Methods

    @Override
    public boolean hasLocalFiles() {
        // Returns false whenever the bean holds no filename, even if the file is already on disk.
        // fetchFiles is what derives that name.
        return info().recordingFilename() == null ? false : fileExists(info().recordingFilename());
    }

    @Override
    public Observable<Integer> fetchFiles() {
        Observable<Integer> result = null;

        // The map is shared by every recording, so it is its own lock.
        synchronized (mFetchFilesObservables) {
            // A download already running for this recording id is shared instead of being started
            // again.
            if (mFetchFilesObservables.containsKey(id())) {
                result = mFetchFilesObservables.get(id());
            } else {
                try {
                    // The local path is derived from the URL only once and then kept in the bean.
                    if (info().recordingFilename() == null) {
                        setRecordingFilename();
                    }


                    // An existing file gives an observable that completes with no progress items.
                    // It is not stored in the map.
                    if (fileExists(info().recordingFilename())) {
                        result = Observable.create(new Observable.OnSubscribeFunc<Integer>() {
                            @Override
                            public Subscription onSubscribe(@NotNull Observer<? super Integer> observer) {
                                observer.onCompleted();
                                return Subscriptions.empty();
                            }
                        });
                    } else {
                        // downloadAndDecryptFiles is given matching lists of URLs and target
                        // filenames, here with one entry each.
                        final ArrayList<String> urlStrings = new ArrayList<String>();
                        final ArrayList<String> filenames = new ArrayList<String>();

                        urlStrings.add(info().recordingUrl());
                        filenames.add(info().recordingFilename());

                        result = Observable.create(new Observable.OnSubscribeFunc<Integer>() {
                            @Override
                            public Subscription onSubscribe(Observer<? super Integer> observer) {
                                return downloadAndDecryptFiles(urlStrings, filenames).subscribe(new Observer<Integer>() {
                                    @Override
                                    public void onCompleted() {
                                        observer.onCompleted();
                                        // The map entry is removed after completion, under the
                                        // map's lock again because these callbacks run outside the
                                        // enclosing block. A later call then checks the file on
                                        // disk again.
                                        synchronized (mFetchFilesObservables) {
                                            mFetchFilesObservables.remove(id());
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        observer.onError(throwable);
                                        synchronized (mFetchFilesObservables) {
                                            mFetchFilesObservables.remove(id());
                                        }
                                    }

                                    @Override
                                    public void onNext(Integer integer) {
                                        observer.onNext(integer);
                                    }
                                });
                            }
                        }).publish().refCount().cache();
                        // Stored before returning, so any call for the same id until the download
                        // ends gets this same cached observable.
                        mFetchFilesObservables.put(id(), result);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    mFetchFilesObservables.remove(id());
                    return Observable.create(new Observable.OnSubscribeFunc<Integer>() {
                        @Override
                        public Subscription onSubscribe(@NotNull Observer<? super Integer> observer) {
                            observer.onError(e);
                            return Subscriptions.empty();
                        }
                    });
                }
            }
        }

        return result;
    }

    // Package Methods
    @Nullable
    static Recording parseRecording(@NotNull JSONObject recordingInfo) {
        Recording result = null;

        try {
            long id = recordingInfo.getLong("id");
            result = new Recording(id);

            String dateString = recordingInfo.getString("created_at");
            try {
                synchronized (mDateParser) {
                    result.info().mCreationDate = mDateParser.parse(dateString);
                    result.info().mCreationDateString = mDateFormatter.format(result.info().mCreationDate);
                }
            } catch (ParseException pExc) {
                pExc.printStackTrace();
                result.info().mCreationDate = null;
                result.info().mCreationDateString = null;
            }

            result.info().mTrackId = recordingInfo.getInt("track_id");
            result.info().mRecordingName = recordingInfo.getString("name");
            String notifiedUserId = recordingInfo.getString("notified_user_id");

            // A JSON null comes back from getString as the text "null" and is stored as 0. Any
            // other value is parsed as an integer.
            if (notifiedUserId == null || notifiedUserId.compareTo("null") == 0) {
                result.info().mNotifiedUserId = 0;
            } else {
                result.info().mNotifiedUserId = Integer.parseInt(notifiedUserId);
            }

            result.info().mSongTitle = recordingInfo.getString("title");
            result.info().mSongArtist = recordingInfo.getString("artist");
            result.info().mUserId = recordingInfo.getInt("user_id");
            result.info().mUserName = recordingInfo.getString("user_name");
            result.info().mUserAvatarUrl = recordingInfo.getString("user_avatar");
            result.info().mSecureUserAvatarUrl = recordingInfo.getString("secure_user_avatar");
            result.info().mSecureUserAvatarThumb = recordingInfo.getString("secure_user_avatar_thumb");
            result.info().mSongCoverUrl = recordingInfo.getString("cover_url");

            // The rating is kept as the server's text, not converted to a number.
            String rating = recordingInfo.getString("rating");
            result.info().mRating = rating;

            result.info().mRatingCount = recordingInfo.getInt("rating_count");
            result.info().mPlayCount = recordingInfo.getInt("play_count");
            result.info().mVideo = recordingInfo.getBoolean("video");
            result.info().mVideoStillUrl = recordingInfo.getString("video_still");
            result.info().mSecureVideoStillUrl = recordingInfo.getString("secure_video_still");
            result.info().mRecordingUrl = recordingInfo.getString("url");
            result.info().mSecureRecordingUrl = recordingInfo.getString("secure_url");
            result.info().mIsolated = recordingInfo.getBoolean("isolated");
            result.info().mPublic = recordingInfo.getBoolean("public");
            result.info().mFeatured = recordingInfo.getBoolean("featured");
            result.info().mState = recordingInfo.getString("state");
            result.info().uTubeState = recordingInfo.getString("youtube_state");
            result.info().uTubeId = recordingInfo.getString("youtube_id");

            // Marked validated only after every field has been read, so a JSONException never
            // leaves a half-filled recording marked as validated.
            result.mIsValidated = true;
        } catch (JSONException jExc) {
            jExc.printStackTrace();
            return null;
        }

        return result;
    }
    // End of Package Methods
    // End of Instance Methods

    private void setRecordingFilename() {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        String originalSongURL = info().recordingUrl();

        // The substring keeps the leading slash. For a URL ending in "/files/take.m4a" it yields
        // "/take.m4a", so the path becomes the external storage root plus
        // "/DorviRa/Songs/take.m4a". A URL with no '/' makes substring throw, and a null URL
        // throws as well; fetchFiles turns either into an error observable.
        String filename = originalSongURL.substring(originalSongURL.lastIndexOf('/'), originalSongURL.length());

        // The bean keeps this path, so hasLocalFiles and later fetchFiles calls check the same
        // file.
        info().mRecordingFilename = externalPath + "/DorviRa/Songs" + filename;
    }

    /**
     * Set by parseRecording through mDateFormatter. It is null when the server date did not parse.
     */
    public String creationDateString() {
        return info().mCreationDateString;
    }

    public String recordingName() {
        return info().mRecordingName;
    }

    /**
     * Returns 0 when the server sent null for the notified user.
     */
    public int notifiedUserId() {
        return info().mNotifiedUserId;
    }

    public String songTitle() {

        return info().mSongTitle;
    }

    public long trackId() {
        return info().mTrackId;
    }

    public String songArtist() {

        return info().mSongArtist;
    }

    public long userId() {
        return info().mUserId;
    }

    public String userName() {

        return info().mUserName;
    }

    public String userAvatarUrl() {
        return info().mUserAvatarUrl;
    }

    public String secureUserAvatarUrl() {

        return info().mSecureUserAvatarUrl;
    }

    public String secureUserAvatarThumb() {

        return info().mSecureUserAvatarThumb;
    }

    public String secureVideoStillUrl() {

        return info().mSecureVideoStillUrl;
    }

    public String recordingUrl() {
        return info().mRecordingUrl;
    }

    public String secureRecordingUrl() {

        return info().mSecureRecordingUrl;
    }

    public boolean isIsolated() {
        return info().mIsolated;
    }

    public boolean isPublic() {
        return info().mPublic;
    }

    public boolean isFeatured() {
        return info().mFeatured;
    }

    public String state() {
        return info().mState;
    }

    public String youTubeState() {
        return info().uTubeState;
    }

    public String youTubeId() {

        return info().uTubeId;
    }

    public long parentId() {
        return info().mParentId;
    }

    public long childId() {
        return info().mChildId;
    }

    public String rating() {
        return info().mRating;
    }

    public int ratingCount() {
        return info().mRatingCount;
    }

    public int playCount() {
        return info().mPlayCount;
    }

    public boolean hasVideo() {
        return info().mVideo;
    }

    public String videoStillUrl() {
        return info().mVideoStillUrl;
    }

    public long isInCompetition() {
        return info().mInCompetition;
    }

    /**
     * Null until fetchFiles derives the name from the recording URL, unless the bean already
     * carried one.
     */
    public String recordingFilename() {
        return info().mRecordingFilename;
    }

    public Date creationDate() {
        return info().mCreationDate;
    }

    public String songCoverUrl() {
        return info().mSongCoverUrl;
    }

    /**
     * Returns the bean's own list, not a copy, so callers see comments as fetchComments adds them,
     * and any change a caller makes alters the held list.
     */
    ArrayList<CommentBean> comments() {
        return info().mComments;
    }

}
