/*
 * Models one account of the remote service. It holds a UserBean of profile fields plus wrapper
 * collections of followers, following, tracks and recordings, and keeps each wrapper list and its
 * bean list in step. Profile data arrives as JSON through parseUser and JSONToUser, either from
 * the static fetchUser or as the reply to account actions such as update and updateAvatar. Each
 * fetch method builds a URL from the engine's API base and key, runs it through the engine's
 * server request manager, maps the body into domain objects and records them here before passing
 * them on. Server fetches in progress are kept in fields guarded by sync objects, so concurrent
 * callers share one request until it finishes and the field is cleared.
 */
package com.dorvira.android.model.data.user;

import android.content.SharedPreferences;
import android.util.Log;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.billing.Purchase;
import com.dorvira.android.model.data.DorviRaDataBean;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.database.DorviRaUniqueDBData;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.recording.RecordingBean;
import com.dorvira.android.model.data.recording.RecordingsManager;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongManager;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.track.TrackBean;
import com.dorvira.android.model.data.track.TrackList;
import com.dorvira.android.model.data.track.TrackManager;
import com.dorvira.android.model.data.user.followers.UserFollowers;
import com.dorvira.android.model.data.user.following.UserFollowing;
import com.dorvira.android.model.data.user.tracks.UserTracks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * A DorviRaUniqueDBData whose details object is a UserBean. Most list changes go through private
 * helpers that update both the wrapper collection and the matching list inside info(), so the two
 * views agree.
 */
public class User extends DorviRaUniqueDBData {

    /**
     * Tracks owned by this user, built over this user's bean in every constructor; addTrack and
     * clearTracks change it together with info().mTracks.
     */
    private final UserTracks mTracks;
    /**
     * Recording wrappers mirroring info().mRecordings. addRecording keeps both lists free of
     * duplicate ids and clearRecordings empties both. Only the UserBean constructor fills it from
     * the bean; the other constructors leave it empty.
     */
    @NotNull
    private final ArrayList<Recording> mRecordings = new ArrayList<Recording>();
    /**
     * Held only on this object and not in the bean, so parseUser never sets it and persist never
     * stores it. It stays false until setFreeUser is called.
     */
    @NotNull
    private Boolean mFreeUser = false;

    /**
     * Used by parseUser for an id read from JSON, after which parseUser fills the bean field by
     * field. The three collections are built after super() so that info() refers to the bean the
     * superclass has set up.
     */
    private User(long userId) {
        super(userId);
        DorviRaLog.log(8, 8, "DorviRa SDK", "new User with id");

        mTracks = new UserTracks(info());
        mFollowing = new UserFollowing(info());
        mFollowers = new UserFollowers(info());
    }

    /**
     * Builds a user tied to both a server id and a database row id. The collections are set up as
     * in the other constructors, but mRecordings is left empty.
     */
    public User(long userId, int dbId) {
        super(userId, dbId);
        mTracks = new UserTracks(info());
        mFollowing = new UserFollowing(info());
        mFollowers = new UserFollowers(info());
    }

    public Boolean isAFreeUser() {
        return mFreeUser;
    }

    public void setFreeUser(Boolean freeUser) {
        mFreeUser = freeUser;
    }

    /**
     * Rebuilds a user from an existing bean, wrapping each RecordingBean of info().mRecordings in
     * a Recording so that mRecordings starts in step with the bean.
     */
    public User(UserBean bean) {
        super(bean);
        DorviRaLog.log(8, 8, "DorviRa SDK", "new User with bean");

        mTracks = new UserTracks(info());
        mFollowing = new UserFollowing(info());
        mFollowers = new UserFollowers(info());
        for (RecordingBean recording: info().mRecordings) {
            mRecordings.add(new Recording(recording));
        }
    }


    /**
     * Factory override returning a UserTable bound to this user.
     */
    @Override
    protected DorviRaTable createDatabaseTable() {
        return new UserTable(this);
    }

    /* accessor for subclasses */
    @Override
    protected DorviRaTable databaseTable() {
        // Returns the inherited mDBTable field as it stands.
        return mDBTable;
    }

    /**
     * The cast assumes mDetails holds a UserBean, which is what createInfo produces for this
     * class.
     */
    @Override
    public UserBean info() {
        return (UserBean)mDetails;
    }

    /**
     * Supplies a UserBean for the given id, which is what lets info() cast mDetails.
     */
    @Override
    protected DorviRaDataBean createInfo(long id) {
        return new UserBean(id);
    }

    /**
     * Delegates to the three related collections in the order followers, following, tracks, and
     * does not call super.addToDatabase().
     */
    @Override
    public void addToDatabase() {
        mFollowers.addToDatabase();
        mFollowing.addToDatabase();
        mTracks.addToDatabase();
    }

    /**
     * Same delegation as addToDatabase, in the same order, for updates.
     */
    @Override
    public void updateInDatabase() {
        mFollowers.updateInDatabase();
        mFollowing.updateInDatabase();
        mTracks.updateInDatabase();
    }

    /**
     * Returns a shared observable for the user with this id. While a request for that id is
     * pending, every caller gets the same entry from mUserObservables, so only one GET /users/{id}
     * is made. publish().refCount() starts the request for the first subscriber and shares it;
     * cache() replays the parsed User and the terminal event to later subscribers. The map entry
     * is removed on completion or error, so the next call after that issues a fresh request.
     */
    public static Observable<User> fetchUser(final long userId) {
        // The check and the put on the static map happen under mFetchUserSyncObject, so two
        // threads cannot both create an observable for the same id.
        synchronized (mFetchUserSyncObject) {
            if (mUserObservables.containsKey(userId)) {
                return mUserObservables.get(userId);
            } else {
                final Observable<User> userObservable = Observable.create(new Observable.OnSubscribeFunc<User>() {
                    @Override
                    public Subscription onSubscribe(final Observer<? super User> observer) {
                        // The body is parsed by JSONToUser, which yields null when the JSON cannot
                        // be parsed, so onNext here can receive null instead of an error.
                        Subscription allWorkSubscription =
                                DorviRaEngine.engine()
                                        .serverRequestManager()
                                        .executeGet(DorviRaEngine.engine().dorviRaAPIURL() + "/users/" + userId + "?api_key=" + DorviRaEngine.engine().dorviRaAPIKey())
                                        .map(new JSONToUser())
                                        .subscribe(new Observer<User>() {
                                            public void onCompleted() {
                                                observer.onCompleted();
                                                // Dropping the entry ends sharing for this id;
                                                // subscribers already holding the old observable
                                                // still receive its cached results.
                                                mUserObservables.remove(userId);
                                            }

                                            public void onError(Throwable throwable) {
                                                observer.onError(throwable);
                                                mUserObservables.remove(userId);
                                            }

                                            public void onNext(User user) {
                                                observer.onNext(user);
                                            }
                                        });
                        return allWorkSubscription;
                    }

                }).publish().refCount().cache();

                // When this Observable completes we need to delete it from the cache
                mUserObservables.put(userId, userObservable);
                return userObservable;
            }
        }
    }

    /**
     * Posts a password reset request for the given email to /password_resets and emits the
     * server's response string. This is only allowed when this object has the logged-in user's id;
     * for any other user the returned observable fails at once with "User is not logged in". No
     * request is sent until someone subscribes.
     */
    public Observable<String> resetEmail(final String email) {
        if (UserManager.isUserLoggedIn() && UserManager.loggedInUser().id() == id()) {
            return Observable.create(
                    new Observable.OnSubscribeFunc<String>() {
                        @Override
                        public Subscription onSubscribe(final Observer<? super String> observer) {
                            // Form fields use bracketed names, for example
                            // password_reset[email]=<email>, while api_key is sent as a plain
                            // field.
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("password_reset[email]", email));
                            nameValuePairs.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

                            String resource = "/password_resets";
                            return DorviRaEngine.engine()
                                    .serverRequestManager()
                                    .executePost(DorviRaEngine.engine().dorviRaAPIURL() + resource, nameValuePairs)
                                    .subscribe(observer);
                        }
                    }
            );
        }
        // Fallback for a caller that is not the logged-in user: onError is delivered synchronously
        // inside onSubscribe, and the empty subscription has nothing to cancel.
        return Observable.create(
                new Observable.OnSubscribeFunc<String>() {
                    @Override
                    public Subscription onSubscribe(@NotNull final Observer<? super String> observer) {
                        observer.onError(new Exception("User is not logged in"));
                        return Subscriptions.empty();
                    }
                }
        );
    }

    /**
     * Sends a PUT to /users/{id} with the new name and email, plus the current about_me text, this
     * user's token and the API key. The password field is added only when password is non-null.
     * The reply is parsed into a new User, stored through UserManager.updateLoggedInUser together
     * with the password, and then emitted. As with resetEmail, a user who is not logged in gets an
     * immediate error.
     */
    public Observable<User> update(@NotNull final String name, @NotNull final String email, @Nullable final String password) {
        if (UserManager.isUserLoggedIn() && UserManager.loggedInUser().id() == id()) {
            return Observable.create(
                    new Observable.OnSubscribeFunc<User>() {
                        @Override
                        public Subscription onSubscribe(final Observer<? super User> observer) {
                            // For id 42 the resource is the API base followed by /users/42, with
                            // no query string, since every field goes in the request body.
                            StringBuilder resource = new StringBuilder();
                            resource.append(DorviRaEngine.engine().dorviRaAPIURL());
                            resource.append("/users");
                            resource.append("/");
                            resource.append(id());

                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("user[name]", name));
                            nameValuePairs.add(new BasicNameValuePair("user[email]", email));
                            if (password != null) {
                                nameValuePairs.add(new BasicNameValuePair("user[password]", password));
                            }
                            // about_me is read from this object rather than taken as a parameter,
                            // so the current value is sent back unchanged.
                            nameValuePairs.add(new BasicNameValuePair("user[about_me]", aboutMe()));
                            nameValuePairs.add(new BasicNameValuePair("user_token", token()));
                            nameValuePairs.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

                            // Subscribed on the io scheduler so the request and the parsing run
                            // off the subscribing thread.
                            return DorviRaEngine.engine()
                                    .serverRequestManager()
                                    .executePut(resource.toString(), nameValuePairs)
                                    .map(new JSONToUser())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(new Observer<User>() {
                                        @Override
                                        public void onCompleted() {
                                            observer.onCompleted();
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            observer.onError(throwable);
                                        }

                                        @Override
                                        public void onNext(User user) {
                                            // Store user info
                                            UserManager.updateLoggedInUser(user, password);
                                            // Emitted only after the UserManager update, so
                                            // subscribers see the stored logged-in user already
                                            // replaced.
                                            observer.onNext(user);
                                        }
                                    });
                        }
                    }
            );
        }
        return Observable.create(
                new Observable.OnSubscribeFunc<User>() {
                    @Override
                    public Subscription onSubscribe(@NotNull final Observer<? super User> observer) {
                        observer.onError(new Exception("User is not logged in"));
                        return Subscriptions.empty();
                    }
                }
        );
    }

    /**
     * Uploads the file named avatarFilename under the field name user[avatar] to
     * /users/{id}/images, along with the token and API key. The reply is parsed into a User,
     * passed to UserManager.updateLoggedInUser with a null password and then emitted. A user who
     * is not logged in gets the same immediate error as update.
     */
    public Observable<User> updateAvatar(@NotNull final String avatarFilename) {
        if (UserManager.isUserLoggedIn() && UserManager.loggedInUser().id() == id()) {
            return Observable.create(
                    new Observable.OnSubscribeFunc<User>() {
                        @Override
                        public Subscription onSubscribe(final Observer<? super User> observer) {
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("user_token", token()));
                            nameValuePairs.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

                            String resource = "/users";
                            // The id is read at subscription time, so the URL is built when the
                            // observable is subscribed rather than when it is created.
                            long userId = id();
                            return DorviRaEngine.engine()
                                    .serverRequestManager()
                                    .executePost(DorviRaEngine.engine().dorviRaAPIURL() + resource + "/" + userId + "/images", nameValuePairs, "user[avatar]", avatarFilename, null)
                                    .map(new JSONToUser())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(new Observer<User>() {
                                        @Override
                                        public void onCompleted() {
                                            observer.onCompleted();
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            observer.onError(throwable);
                                        }

                                        @Override
                                        public void onNext(User user) {
                                            // Store user info
                                            UserManager.updateLoggedInUser(user, null);
                                            observer.onNext(user);
                                        }
                                    });
                        }
                    }
            );
        }
        return Observable.create(
                new Observable.OnSubscribeFunc<User>() {
                    @Override
                    public Subscription onSubscribe(@NotNull final Observer<? super User> observer) {
                        observer.onError(new Exception("User is not logged in"));
                        return Subscriptions.empty();
                    }
                }
        );
    }

    /**
     * Linear scan of mTracks by id, so two distinct Track objects with the same id count as a
     * match. An empty list returns false. The cost is O(n) per call.
     */
    public boolean hasTrack(Track track) {
        boolean hasTrack = false;
        for (Track ourTrack : mTracks.info().list()) {
            if (ourTrack.id() == track.id()) {
                hasTrack = true;
                break;
            }
        }
        return hasTrack;
    }

    public UserTracks tracks() {
        return mTracks;
    }
    
    /**
     * Refreshes followers, recordings, following and tracks from the server in one call, and emits
     * this same User once all four have completed. Each inner fetch is forced to the server, so
     * its cached list is cleared and reloaded. The four requests start in this order but may
     * complete in any order; only the last completion emits and completes the outer observer.
     */
    @Override
    public Observable<User> fetchDetails() {
        final Observable<User> updatedUser = Observable.create(
                new Observable.OnSubscribeFunc<User>() {
                    @Override
                    public Subscription onSubscribe(final Observer<? super User> observer) {
                        // status[1] counts the queries still pending
                        final int[] status = new int[] {0, 4};

                        // Every branch decrements the shared counter on completion. Starting at 4,
                        // the fourth completion brings it to 0 and triggers the single
                        // onNext(User.this) and onCompleted. An error in any branch is forwarded
                        // straight to the outer observer and leaves the counter alone.
                        fetchFollowers(true)
                                .subscribeOn(Schedulers.currentThread())
                                .subscribe(new Observer<User>() {
                                    @Override
                                    public void onCompleted() {
                                        status[1]--;

                                        if (status[1] == 0) {
                                            observer.onNext(User.this);
                                            observer.onCompleted();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        observer.onError(throwable);
                                    }

                                    // fetchFollowers' own observer already adds each follower, so
                                    // items are ignored here.
                                    @Override
                                    public void onNext(User user) {

                                    }
                                });

                        fetchRecordings(true)
                                .subscribeOn(Schedulers.currentThread())
                                .subscribe(new Observer<Recording>() {
                                    @Override
                                    public void onCompleted() {
                                        status[1]--;

                                        if (status[1] == 0) {
                                            observer.onNext(User.this);
                                            observer.onCompleted();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        observer.onError(throwable);
                                    }

                                    // fetchRecordings also adds unfiltered results. addRecording
                                    // skips ids that are already present, so this second add does
                                    // not create a duplicate.
                                    @Override
                                    public void onNext(Recording recording) {
                                        addRecording(recording);
                                    }
                                });

                        fetchFollowing(true)
                                .subscribeOn(Schedulers.currentThread())
                                .subscribe(new Observer<User>() {
                                    @Override
                                    public void onCompleted() {
                                        status[1]--;

                                        if (status[1] == 0) {
                                            observer.onNext(User.this);
                                            observer.onCompleted();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        observer.onError(throwable);
                                    }

                                    // fetchFollowing has already stored each user before it
                                    // reaches this observer.
                                    @Override
                                    public void onNext(User user) {

                                    }
                                });

                        fetchTracks(true)
                                .subscribeOn(Schedulers.currentThread())
                                .subscribe(new Observer<Track>() {
                                    @Override
                                    public void onCompleted() {
                                        status[1]--;

                                        if (status[1] == 0) {
                                            observer.onNext(User.this);
                                            observer.onCompleted();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        observer.onError(throwable);
                                    }

                                    // fetchTracks adds each track itself before emitting it, so
                                    // nothing more is needed here.
                                    @Override
                                    public void onNext(Track track) {

                                    }
                                });

                        // Because the returned subscription is empty, unsubscribing from the outer
                        // observable does not cancel the four inner requests.
                        return Subscriptions.empty();
                    }
                }
        );

        return updatedUser;
    }

    /**
     * Replays cached followers without making a request. page 0 means the whole list; otherwise
     * pages are 1-based, so page 2 with numPerPage 10 gives indices 10 to 19, clipped to the list
     * size. A page past the end, such as page 3 of a 15-item list (start 20, end 15), emits
     * nothing and simply completes.
     */
    Observable<User> fetchFollowersLocally(final int page, final int numPerPage) {
        return Observable.create(new Observable.OnSubscribeFunc<User>() {
            @Override
            public Subscription onSubscribe(final Observer<? super User> observer) {
                int start = 0;
                int end = mFollowers.size();
                if (page != 0) {
                    start = (page - 1) * numPerPage;
                    end = Math.min(mFollowers.size(), start + numPerPage);
                }

                for (int i = start; i < end; i++) {
                    observer.onNext(mFollowers.get(i));
                }
                observer.onCompleted();
                return Subscriptions.empty();
            }
        });
    }

    /**
     * Shortcut for an unpaged fetch. page 0 also leaves the page and per_page parameters out of
     * the URL.
     */
    Observable<User> fetchFollowers(boolean fetchFromServer) {
        return fetchFollowers(0, 0, fetchFromServer);
    }

    /**
     * Serves from mFollowers when the call is not forced and the cached size equals
     * followersCount(); otherwise it returns a server observable. While one is pending in
     * mFetchFollowersObservable, later callers get that same object back, carrying the page
     * arguments of the call that created it.
     */
    public Observable<User> fetchFollowers(final int page, final int numPerPage, final boolean fetchFromServer) {
        synchronized(mFetchDetailsSyncObject) {
            // A user with zero followers and an empty list passes this check, so no request is
            // made for them.
            if (fetchFromServer == false && mFollowers.size() == followersCount()) {
                return fetchFollowersLocally(page, numPerPage);
            }
            if (mFetchFollowersObservable == null) {
                mFetchFollowersObservable = Observable.create(
                        new Observable.OnSubscribeFunc<User>() {
                            @Override
                            public Subscription onSubscribe(final Observer<? super User> observer) {
                                // For id 42, page 2 and 10 per page this builds
                                // /users/42/followers?page=2&per_page=10&api_key=<key>; for page 0
                                // it builds /users/42/followers?api_key=<key>.
                                StringBuilder resource = new StringBuilder();
                                resource.append(DorviRaEngine.engine().dorviRaAPIURL());
                                resource.append("/users");
                                resource.append("/");
                                resource.append(id());
                                resource.append("/followers");
                                resource.append("?");
                                if (page != 0) {
                                    resource.append("page=");
                                    resource.append(page);
                                    resource.append("&");
                                    resource.append("per_page=");
                                    resource.append(numPerPage);
                                    resource.append("&");
                                }
                                resource.append("api_key=");
                                resource.append(DorviRaEngine.engine().dorviRaAPIKey());

                                // Both lists are emptied at subscription time, before the response
                                // arrives, so the reply replaces the old followers, and local
                                // reads made during the request see none.
                                clearFollowers();

                                Subscription subscription =
                                        DorviRaEngine.engine()
                                                .serverRequestManager()
                                                .executeGet(resource.toString())
                                                .flatMap(new UserManager.JSONToUsers())
                                                .subscribeOn(Schedulers.io())
                                                .subscribe(new Observer<User>() {
                                                    public void onCompleted() {
                                                        // Setting the count to the number of users received
                                                        // makes the next unforced call pass the size check
                                                        // and read locally.
                                                        info().mFollowersCount = mFollowers.size();
                                                        observer.onCompleted();
                                                        // Clearing the field after notifying lets the next
                                                        // call start a new request instead of reusing a
                                                        // finished one.
                                                        mFetchFollowersObservable = null;
                                                    }

                                                    public void onError(Throwable throwable) {
                                                        observer.onError(throwable);
                                                        mFetchFollowersObservable = null;
                                                    }

                                                    public void onNext(User user) {
                                                        // Stored before forwarding, so an observer reading
                                                        // followers() inside onNext already sees this user.
                                                        addFollower(user);
                                                        observer.onNext(user);
                                                    }
                                                });

                                return subscription;
                            }
                        });
            }

            return mFetchFollowersObservable;
        }
    }

    void getFollowers() {
    }

    /**
     * Same paging rules as fetchFollowersLocally, applied to mFollowing.
     */
    Observable<User> fetchFollowingLocally(final int page, final int numPerPage) {
        return Observable.create(new Observable.OnSubscribeFunc<User>() {
            @Override
            public Subscription onSubscribe(final Observer<? super User> observer) {
                int start = 0;
                int end = mFollowing.size();
                if (page != 0) {
                    start = (page - 1) * numPerPage;
                    end = Math.min(mFollowing.size(), start + numPerPage);
                }

                for (int i = start; i < end; i++) {
                    observer.onNext(mFollowing.get(i));
                }
                observer.onCompleted();
                return Subscriptions.empty();
            }
        });
    }

    /**
     * Unpaged shortcut for fetchFollowing.
     */
    public Observable<User> fetchFollowing(boolean fetchFromServer) {
        return fetchFollowing(0, 0, fetchFromServer);
    }

    /**
     * Same flow as fetchFollowers, but for /users/{id}/following. Here the server observable is
     * shared through publish().refCount().cache(), so concurrent subscribers reuse one request and
     * late subscribers get the cached users.
     */
    public Observable<User> fetchFollowing(final int page, final int numPerPage, final boolean fetchFromServer) {
        synchronized(mFetchDetailsSyncObject) {
            if (fetchFromServer == false && mFollowing.size() == followingCount()) {
                return fetchFollowingLocally(page, numPerPage);
            }
            if (mFetchFollowingObservable == null) {
                mFetchFollowingObservable =
                        Observable.create(
                                new Observable.OnSubscribeFunc<User>() {
                                    @Override
                                    public Subscription onSubscribe(final Observer<? super User> observer) {
                                        StringBuilder resource = new StringBuilder();
                                        resource.append(DorviRaEngine.engine().dorviRaAPIURL());
                                        resource.append("/users");
                                        resource.append("/");
                                        resource.append(id());
                                        resource.append("/following");
                                        resource.append("?");
                                        if (page != 0) {
                                            resource.append("page=");
                                            resource.append(page);
                                            resource.append("&");
                                            resource.append("per_page=");
                                            resource.append(numPerPage);
                                            resource.append("&");
                                        }
                                        resource.append("api_key=");
                                        resource.append(DorviRaEngine.engine().dorviRaAPIKey());

                                        // Emptying both mFollowing and info().mFollowing before
                                        // the request makes the reply replace the old list instead
                                        // of merging with it.
                                        clearFollowing();

                                        Subscription allWorkSubscription =
                                                DorviRaEngine.engine()
                                                        .serverRequestManager()
                                                        .executeGet(resource.toString())
                                                        .flatMap(new UserManager.JSONToUsers())
                                                        .subscribeOn(Schedulers.io())
                                                        .subscribe(new Observer<User>() {
                                                            public void onCompleted() {
                                                                // Matching the count to the received size lets the
                                                                // next unforced call read locally.
                                                                info().mFollowingCount = mFollowing.size();
                                                                observer.onCompleted();
                                                                mFetchFollowingObservable = null;
                                                            }

                                                            public void onError(Throwable throwable) {
                                                                observer.onError(throwable);
                                                                mFetchFollowingObservable = null;
                                                            }

                                                            public void onNext(User user) {
                                                                addFollowing(user);
                                                                observer.onNext(user);
                                                            }
                                                        });
                                        return allWorkSubscription;
                                    }

                                }).publish().refCount().cache();
            }

            return mFetchFollowingObservable;
        }
    }

    void getFollowing() {
    }

    /**
     * Emits every cached recording in list order and completes; no paging or filter is applied.
     */
    Observable<Recording> fetchRecordingsLocally() {
        return Observable.create(new Observable.OnSubscribeFunc<Recording>() {
            @Override
            public Subscription onSubscribe(final Observer<? super Recording> observer) {
                for (Recording recording : mRecordings) {
                    observer.onNext(recording);
                }
                observer.onCompleted();
                return Subscriptions.empty();
            }
        });
    }

    /**
     * Unpaged and unfiltered. The empty filter routes this call to the cached, shared path.
     */
    public Observable<Recording> fetchRecordings(boolean fetchFromServer) {
        return fetchRecordings(0, 0, "", fetchFromServer);
    }

    /**
     * filtering is true exactly when filter is null or empty, that is, when no filter is applied.
     * Unfiltered calls can be answered locally, are shared through mFetchRecordingsObservable and
     * replace the cached recordings. Filtered calls always go to the server, get a new observable
     * each time and leave mRecordings and the counts untouched.
     */
    public Observable<Recording> fetchRecordings(final int page, final int numPerPage, final String filter, final boolean fetchFromServer) {
        synchronized(mFetchDetailsSyncObject) {
            boolean filtering = false;

            if (filter == null || filter.equals("")) {
                filtering = true;
            }

            // A local answer needs all three conditions: the call is not forced, the cached size
            // equals recordingsCount(), and no filter is given.
            if (fetchFromServer == false && mRecordings.size() == recordingsCount() && filtering) {
                return fetchRecordingsLocally();
            }
            if (mFetchRecordingsObservable == null || !filtering) {
                // Copied into a final local so the anonymous class can read it.
                final boolean filterless = filtering;
                Observable<Recording> observable =
                        Observable.create(
                                new Observable.OnSubscribeFunc<Recording>() {
                                    @Override
                                    public Subscription onSubscribe(final Observer<? super Recording> observer) {
                                        boolean hasFiltering = true;

                                        StringBuilder resource = new StringBuilder();
                                        resource.append(DorviRaEngine.engine().dorviRaAPIURL());
                                        resource.append("/users");
                                        resource.append("/");
                                        resource.append(id());
                                        resource.append("/recordings");
                                        resource.append("?");
                                        // For id 42, page 2, 10 per page and filter abc the URL
                                        // becomes
                                        // /users/42/recordings?page=2&per_page=10&filter=abc&api_key=<key>,
                                        // with &user_token=<token> appended when someone is logged
                                        // in.
                                        if (page != 0) {
                                            resource.append("page=");
                                            resource.append(page);
                                            resource.append("&");
                                            resource.append("per_page=");
                                            resource.append(numPerPage);
                                            hasFiltering = true;
                                        }
                                        // Only an unfiltered fetch clears the cache, because its
                                        // results replace the whole list. A filtered reply is
                                        // treated as a subset and is not stored.
                                        if (filterless) {
                                            clearRecordings();
                                        } else {
                                            if (page != 0) {
                                                resource.append("&");
                                            }
                                            resource.append("filter=");
                                            resource.append(filter);
                                            hasFiltering = true;
                                        }
                                        if (hasFiltering) {
                                            resource.append("&");
                                        }
                                        resource.append("api_key=");
                                        resource.append(DorviRaEngine.engine().dorviRaAPIKey());
                                        // The token belongs to the logged-in user, who need not be
                                        // the user whose recordings are being fetched.
                                        if (UserManager.isUserLoggedIn()) {
                                            resource.append("&");
                                            resource.append("user_token=");
                                            resource.append(UserManager.loggedInUser().token());
                                        }

                                        Subscription allWorkSubscription =
                                                DorviRaEngine.engine()
                                                        .serverRequestManager()
                                                        .executeGet(resource.toString())
                                                        .flatMap(new RecordingsManager.JSONToRecordings())
                                                        .subscribeOn(Schedulers.io())
                                                        .subscribe(new Observer<Recording>() {
                                                            public void onCompleted() {
                                                                // The count is refreshed only from an unfiltered
                                                                // result, which matches the full list.
                                                                if (filterless) {
                                                                    info().mRecordingsCount = mRecordings.size();
                                                                }
                                                                observer.onCompleted();
                                                                // The field is cleared after every finish, including
                                                                // a filtered fetch, which never set it.
                                                                mFetchRecordingsObservable = null;
                                                            }

                                                            public void onError(Throwable throwable) {
                                                                observer.onError(throwable);
                                                                mFetchRecordingsObservable = null;
                                                            }

                                                            public void onNext(Recording recording) {
                                                                // Filtered results are forwarded but not stored, so
                                                                // the cache keeps only full-list contents.
                                                                if (filterless) {
                                                                    addRecording(recording);
                                                                }
                                                                observer.onNext(recording);
                                                            }
                                                        });
                                        return allWorkSubscription;
                                    }

                                });

                // Only unfiltered observables are kept in the field for sharing; a filtered one
                // goes straight back to the caller.
                if (filtering) {
                    mFetchRecordingsObservable = observable;
                    mFetchRecordingsObservable.publish().refCount().cache();
                } else {
                    return observable;
                }
            }

            return mFetchRecordingsObservable;
        }
    }

    /**
     * Sends DELETE /users/{following}/followers/{this id} with this user's token and the API key.
     * For each response the followed user is removed from both following lists and false is
     * emitted, meaning no longer following. On completion mFollowing is written to the database.
     * Errors are forwarded without changing local state.
     */
    public Observable<Boolean> unfollowUser(@NotNull final User following) {
        return Observable.create(
                new Observable.OnSubscribeFunc<Boolean>() {
                    @Override
                    public Subscription onSubscribe(@NotNull final Observer<? super Boolean> observer) {
                        Subscription allWorkSubscription =
                                DorviRaEngine.engine()
                                        .serverRequestManager()
                                        .executeDelete(DorviRaEngine.engine().dorviRaAPIURL() + "/users/" + following.id() + "/followers/" + id() + "?user_token=" + token() + "&api_key=" + DorviRaEngine.engine().dorviRaAPIKey())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(new Observer<String>() {
                                            @Override
                                            public void onCompleted() {
                                                observer.onCompleted();

                                                // The database write comes after the observer is
                                                // told, so subscribers are notified before
                                                // persistence.
                                                mFollowing.addToDatabase();
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                observer.onError(throwable);
                                            }

                                            @Override
                                            public void onNext(String string) {
                                                // Local state changes only once the server has
                                                // answered, so a failed request leaves the following
                                                // lists as they were.
                                                removeFollowing(following);

                                                observer.onNext(false);
                                            }
                                        });
                        return allWorkSubscription;
                    }
                }
        );
    }

    /**
     * POSTs to /users/{following}/followers with the token and API key in the query string. Each
     * response adds the user to both following lists and emits true; on completion mFollowing is
     * saved, as in unfollowUser. Errors are forwarded without changing local state.
     */
    public Observable<Boolean> followUser(@NotNull final User following) {
        return Observable.create(
                new Observable.OnSubscribeFunc<Boolean>() {
                    @Override
                    public Subscription onSubscribe(@NotNull final Observer<? super Boolean> observer) {

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("user_token", token()));
                        nameValuePairs.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

                        Subscription allWorkSubscription =
                                DorviRaEngine.engine()
                                        .serverRequestManager()
                                        .executePost(DorviRaEngine.engine().dorviRaAPIURL() + "/users/" + following.id() + "/followers?user_token=" + token() + "&api_key=" + DorviRaEngine.engine().dorviRaAPIKey())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(new Observer<String>() {
                                            @Override
                                            public void onCompleted() {
                                                observer.onCompleted();

                                                mFollowing.addToDatabase();
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                observer.onError(throwable);
                                            }

                                            @Override
                                            public void onNext(String string) {
                                                addFollowing(following);

                                                observer.onNext(true);
                                            }
                                        });
                        return allWorkSubscription;
                    }
                }
        );
    }

    /**
     * Emits cached tracks, first fetching details for any that lack them. Tracks that already have
     * details are emitted at once. For the rest, waitForComplete counts the detail fetches still
     * pending, and the last one to complete completes the observer. For example, with three tracks
     * of which two lack details, one is emitted immediately, the counter reaches 2, and completion
     * comes once both detail fetches have finished.
     */
    private Observable<Track> fetchTracksLocally() {
        return Observable.create(new Observable.OnSubscribeFunc<Track>() {
            @Override
            public Subscription onSubscribe(final Observer<? super Track> observer) {
                // A one-element array, so the anonymous observers can change the count.
                final int[] waitForComplete = new int[] {0};

                for (int i = 0; i < mTracks.size(); i++) {
                    if (mTracks.get(i).hasDetails()) {
                        Log.e("DorviRa SDK", "fetchTracksLocally has details: " + mTracks.get(i).id());
                        observer.onNext(mTracks.get(i));
                    } else {
                        Log.e("DorviRa SDK", "fetchTracksLocally doesn't have details: " + mTracks.get(i).id());
                        waitForComplete[0]++;
                        Log.e("DorviRa SDK", "fetchTracksLocally about to get the details waitForComplete is " + waitForComplete[0]);

                        mTracks.get(i).fetchDetails().subscribe(new Observer<Track>() {

                            @Override
                            public void onCompleted() {
                                Log.e("DorviRa SDK", "fetchTracksLocally onCOMPLETE waitForComplete is " + waitForComplete[0]);
                                waitForComplete[0]--;
                                if (waitForComplete[0] == 0) {
                                    Log.e("DorviRa SDK", "fetchTracksLocally GOT THEM ALL: ");
                                    observer.onCompleted();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // A single failed detail fetch fails the whole local fetch.
                                observer.onError(throwable);
                            }

                            @Override
                            public void onNext(Track track) {
                                observer.onNext(track);
                            }
                        });
                    }
                }
                Log.e("DorviRa SDK", "fetchTracksLocally waitForComplete is " + waitForComplete[0]);
                // A counter still at 0 means no detail fetch was started, so nothing else will
                // complete the observer.
                if (waitForComplete[0] == 0) {
                    Log.e("DorviRa SDK", "fetchTracksLocally GOT THEM ALL: ");
                    observer.onCompleted();
                }
                return Subscriptions.empty();
            }
        });
    }

    /**
     * Reads locally only when the call is not forced, the cache has tracks and no server fetch is
     * running. An empty cache always goes to the server, so a user with no tracks is fetched every
     * time. Otherwise GET /users/{id}/tracks?api_key=<key> is shared through
     * mFetchTracksObservable and refills both mTracks and info().mTracks.
     */
    public Observable<Track> fetchTracks(boolean fetchFromServer) {
        synchronized(mFetchDetailsSyncObject) {
            // Checking that no fetch is pending keeps a caller from reading the list while a
            // server fetch has cleared it and is refilling it.
            if (fetchFromServer == false && mTracks.size() > 0 && mFetchTracksObservable == null) {
                return fetchTracksLocally();
            }
            if (mFetchTracksObservable == null) {
                mFetchTracksObservable =
                        Observable.create(
                                new Observable.OnSubscribeFunc<Track>() {
                                    @Override
                                    public Subscription onSubscribe(final Observer<? super Track> observer) {

                                        String resource = "/users";
                                        long uId = id();
                                        // Clearing at subscription time makes the reply replace
                                        // the list rather than add to it.
                                        clearTracks();
                                        Subscription allWorkSubscription =
                                                DorviRaEngine.engine()
                                                        .serverRequestManager()
                                                        .executeGet(DorviRaEngine.engine().dorviRaAPIURL() + resource + "/" + uId + "/tracks?api_key=" + DorviRaEngine.engine().dorviRaAPIKey())
                                                        .flatMap(new TrackManager.JSONToTracks())
                                                        .subscribeOn(Schedulers.io())
                                                        .subscribe(new Observer<Track>() {
                                                            public void onCompleted() {
                                                                observer.onCompleted();
                                                                mFetchTracksObservable = null;
                                                            }

                                                            public void onError(Throwable throwable) {
                                                                observer.onError(throwable);
                                                                mFetchTracksObservable = null;
                                                            }

                                                            public void onNext(Track track) {
                                                                // Stored before forwarding, so observers see the
                                                                // track already in tracks().
                                                                addTrack(track);
                                                                observer.onNext(track);
                                                            }
                                                        });

                                        return allWorkSubscription;
                                    }

                                }).publish().refCount().cache();
            }
            return mFetchTracksObservable;
        }
    }

    /**
     * Gathers this user's tracks through fetchTracks, resolves their songs through
     * SongManager.TracksToSongs, and emits track.song() for each track in the order the tracks
     * arrived. The pending observable is shared in mFetchSongsObservable, so while it runs, later
     * calls reuse it with the first caller's fetchFromServer value.
     */
    public Observable<Song> fetchSongs(final boolean fetchFromServer) {
        synchronized(mFetchDetailsSyncObject) {
            if (mFetchSongsObservable == null) {
                mFetchSongsObservable =
                        Observable.create(
                                new Observable.OnSubscribeFunc<Song>() {
                                    @Override
                                    public Subscription onSubscribe(final Observer<? super Song> observer) {

                                        // Collects every emitted track; songs are looked up only
                                        // once the list is complete.
                                        final TrackList tracks = new TrackList();

                                        return fetchTracks(fetchFromServer)
                                                .subscribeOn(Schedulers.io())
                                                .subscribe(new Observer<Track>() {
                                                    public void onCompleted() {
                                                        // Wraps the finished list in a one-shot observable
                                                        // so it can be handed to TracksToSongs through
                                                        // flatMap.
                                                        Observable.create(new Observable.OnSubscribeFunc<TrackList>() {
                                                            @Override
                                                            public Subscription onSubscribe(@NotNull final Observer<? super TrackList> observer) {
                                                                observer.onNext(tracks);
                                                                observer.onCompleted();
                                                                return Subscriptions.empty();
                                                            }
                                                        }).flatMap(new SongManager.TracksToSongs())
                                                                .subscribe(new Observer<Song>() {
                                                                    public void onCompleted() {
                                                                        // Emission waits until every song has been matched,
                                                                        // so each track's song is set before it is read. A
                                                                        // track with no matching song emits whatever song()
                                                                        // already held.
                                                                        for (Track track : tracks) {
                                                                            observer.onNext(track.song());
                                                                        }
                                                                        observer.onCompleted();
                                                                        mFetchSongsObservable = null;
                                                                    }

                                                                    public void onError(Throwable throwable) {
                                                                        throwable.printStackTrace();
                                                                        observer.onError(throwable);
                                                                        mFetchSongsObservable = null;
                                                                    }

                                                                    // A song is set on every track whose songId equals
                                                                    // its id, so several tracks can share one song
                                                                    // object.
                                                                    public void onNext(Song song) {
                                                                        for (Track track: tracks) {
                                                                            if (track.songId() == song.id()) {
                                                                                track.setSong(song);
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                    }

                                                    public void onNext(Track track) {
                                                        tracks.add(track);
                                                    }

                                                    public void onError(Throwable throwable) {
                                                        observer.onError(throwable);
                                                        mFetchSongsObservable = null;
                                                    }
                                                });
                                    }
                                }).publish().refCount().cache();
            }
            return mFetchSongsObservable;
        }
    }

    /**
     * Purchase without a billing receipt, for example a redemption of a free track.
     */
    public Observable<Track> purchase(final long trackId, final boolean isARedemption) {
        return purchase(trackId, isARedemption, null);
    }

    /**
     * POSTs to /purchases with the track id, optional receipt fields, the redemption flag, the
     * token and the API key. The reply's tracks array becomes bare Track objects. Each one not
     * already in mTracks has its details fetched and is then added and emitted; a failed detail
     * fetch still adds and emits the bare track. Tracks already owned are skipped without being
     * emitted.
     */
    public Observable<Track> purchase(final long trackId, final boolean isARedemption, final Purchase purchase) {
        return Observable.create(
                new Observable.OnSubscribeFunc<Track>() {
                    @Override
                    public Subscription onSubscribe(@NotNull final Observer<? super Track> observer) {
                        String resource = DorviRaEngine.engine().dorviRaAPIURL() + "/purchases";

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        // The id is formatted as a decimal string, so 1234 becomes "1234".
                        nameValuePairs.add(new BasicNameValuePair("purchase[tracks][]", String.format("%d", trackId)));

                        if (purchase != null) {
                            // Receipt data and signature come from the billing Purchase; when
                            // there is none, these fields are left out.
                            nameValuePairs.add(new BasicNameValuePair("purchase[data]", purchase.getOriginalJson()));
                            nameValuePairs.add(new BasicNameValuePair("purchase[google_play_receipt]", purchase.getSignature()));
                        }

                        // The redemption flag is sent only when true; false is signalled by its
                        // absence.
                        if (isARedemption) {
                            nameValuePairs.add(new BasicNameValuePair("purchase[is_a_redemption]", "true"));
                        }

                        nameValuePairs.add(new BasicNameValuePair("user_token", token()));
                        nameValuePairs.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

                        Subscription allWorkSubscription =
                                DorviRaEngine.engine()
                                        .serverRequestManager()
                                        .executePost(resource, nameValuePairs)
                                        .subscribeOn(Schedulers.io())
                                        .flatMap(new JSONToPurchasedTracks())
                                        .subscribe(new Observer<Track>() {
                                            // The outer completion is not forwarded; the observer
                                            // is completed from a track's detail fetch instead.
                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                observer.onError(throwable);
                                            }

                                            @Override
                                            public void onNext(final Track track) {
                                                // Checking by id stops a track the user already owns
                                                // from being fetched and added again.
                                                if (!mTracks.contains(track.id())) {
                                                    track.fetchDetails()
                                                            .subscribe(new Observer<Track>() {
                                                                @Override
                                                                public void onCompleted() {
                                                                    observer.onCompleted();
                                                                }

                                                                // On failure the bare track, holding only its id, is
                                                                // stored and emitted so the purchase still shows up
                                                                // locally.
                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    Log.d("DorviRa SDK", "Error just adding the bare track " + track.id() + this);
                                                                    addTrack(track);
                                                                    observer.onNext(track);
                                                                }

                                                                @Override
                                                                public void onNext(Track trackWithDetails) {
                                                                    addTrack(trackWithDetails);
                                                                    observer.onNext(trackWithDetails);
                                                                }
                                                            });
                                                }
                                            }
                                        });
                        return allWorkSubscription;
                    }
                }
        );
    }

    /**
     * Adds the track to mTracks every time, then adds its bean to info().mTracks only if no bean
     * with the same id is already there, which keeps the bean list free of duplicate ids.
     */
    public void addTrack(Track track) {
        Log.d("DorviRa SDK", "Adding track " + track.id() + this);
        mTracks.add(track);
        Log.d("DorviRa SDK", "Hello there!");

        for (TrackBean trackInBean: info().mTracks) {
            if (trackInBean.id() == track.id()) {
                Log.d("DorviRa SDK", "Bean id: " + trackInBean.id() + ", Track id: " + track.id());
                return;
            }
        }
        Log.d("DorviRa SDK", "About to add track to the bean " + track.id());
        info().mTracks.add(track.info());
        Log.d("DorviRa SDK", "Track added " + track.id());
    }

    /**
     * Builds a Track for the id, fetches its details and then its song, and only then stores it
     * through addTrack(Track) with the song set. Failures are printed and nothing is stored. The
     * work is asynchronous, so the track is not yet in the list when this method returns.
     */
    public void addTrack(long trackId) {
        Track track = null;

        if (track == null) {
            final Track newTrack = new Track(trackId);
            newTrack.fetchDetails().subscribe(new Observer<Track>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                }

                @Override
                public void onNext(Track track) {
                    final Track t = track;
                    track.fetchSong().subscribe(new Observer<Song>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.d("UserClass", "Something went wrong for " + t.id());
                            throwable.printStackTrace();
                        }

                        @Override
                        public void onNext(Song song) {
                            t.setSong(song);
                            addTrack(t);
                        }
                    });
                }
            });
        } else {
            addTrack(track);
        }
    }

    /**
     * Adds the user to mFollowing and, if no bean with this id exists yet, to info().mFollowing.
     */
    private void addFollowing(User user) {
        mFollowing.add(user);

        for (UserBean u : info().mFollowing) {
            if (u.id() == user.id()) {
                return;
            }
        }

        info().mFollowing.add(user.info());
    }

    /**
     * Adds a bare User built from the id at once, and when fetchUser later delivers the full user,
     * adds that as well through addFollowing(User). Errors from the fetch are ignored.
     */
    private void addFollowing(long userId) {
        User following = null;

        if (following == null) {
            fetchUser(userId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<User>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onNext(User user) {
                            addFollowing(user);
                        }
                    });
            addFollowing(new User(userId));
        } else {
            addFollowing(following);
        }
    }

    /**
     * Removes the user from mFollowing and the first bean with a matching id from
     * info().mFollowing.
     */
    private void removeFollowing(User following) {
        mFollowing.remove(following);

        for(UserBean u : info().mFollowing) {
            if (u.id() == following.id()) {
                info().mFollowing.remove(u);
                // Breaking right after the removal ends the loop before it would step on through
                // the changed list.
                break;
            }
        }
    }

    /**
     * Adds the user to mFollowers and adds its bean to info().mFollowers only if no bean with that
     * id is there yet.
     */
    private void addFollower(User user) {
        mFollowers.add(user);

        for (UserBean u : info().mFollowers) {
            if (u.id() == user.id()) {
                return;
            }
        }

        info().mFollowers.add(user.info());
    }

    /**
     * Deduplicates by id in each list separately: the wrapper is added only if no recording with
     * that id is in mRecordings, and the bean only if none is in info().mRecordings. The first
     * loop scans the whole list even after it finds a match.
     */
    private void addRecording(Recording recording) {
        boolean add = true;
        for (Recording r : mRecordings) {
            if (r.id() == recording.id()) {
                add = false;
            }
        }
        if (add) {
            mRecordings.add(recording);
        }

        for (RecordingBean r : info().mRecordings) {
            if (r.id() == recording.id()) {
                return;
            }
        }

        info().mRecordings.add(recording.info());
    }

    /**
     * Empties the wrapper list and the bean list together so they stay in step.
     */
    private void clearFollowing() {
        mFollowing.clear();
        info().mFollowing.clear();
    }

    /**
     * Same pairing as clearFollowing, for followers.
     */
    private void clearFollowers() {
        mFollowers.clear();
        info().mFollowers.clear();
    }

    /**
     * Used only by the unfiltered recordings fetch before its reply arrives.
     */
    private void clearRecordings() {
        mRecordings.clear();
        info().mRecordings.clear();
    }

    /**
     * Called by fetchTracks at subscription time, before the server reply refills both lists.
     */
    private void clearTracks() {
        mTracks.clear();
        info().mTracks.clear();
    }

    void getTracks() {
    }

    /**
     * GET /songs/recommended with this user's token and the API key, parsed by
     * SongManager.JSONToSongs and forwarded as it comes; the results are not stored on the user.
     * The pending request is shared through mFetchRecommendedSongsObservable and its cache, and
     * the field is cleared on finish so the next call asks again.
     */
    public Observable<Song> fetchRecommendedSongs() {
        synchronized(mFetchDetailsSyncObject) {
            if (mFetchRecommendedSongsObservable == null) {
                mFetchRecommendedSongsObservable =
                        Observable.create(
                                new Observable.OnSubscribeFunc<Song>() {
                                    @Override
                                    public Subscription onSubscribe(final Observer<? super Song> observer) {
                                        return DorviRaEngine.engine()
                                                .serverRequestManager()
                                                .executeGet(DorviRaEngine.engine().dorviRaAPIURL() +
                                                                "/songs/recommended?user_token=" +
                                                                token() +
                                                                "&api_key=" +
                                                                DorviRaEngine.engine().dorviRaAPIKey())
                                                .flatMap(new SongManager.JSONToSongs())
                                                .subscribeOn(Schedulers.io())
                                                .subscribe(new Observer<Song>() {
                                                    public void onCompleted() {
                                                        observer.onCompleted();
                                                        mFetchRecommendedSongsObservable = null;
                                                    }

                                                    public void onError(Throwable throwable) {
                                                        observer.onError(throwable);
                                                        mFetchRecommendedSongsObservable = null;
                                                    }

                                                    public void onNext(Song song) {
                                                        observer.onNext(song);
                                                    }
                                                });
                                    }

                                }).publish().refCount().cache();
            }
            return mFetchRecommendedSongsObservable;
        }
    }

    /**
     * Same pattern as fetchRecommendedSongs, for /recordings/recommended parsed by
     * RecordingsManager.JSONToRecordings; results are passed through and not stored.
     */
    public Observable<Recording> fetchRecommendedRecordings() {
        synchronized(mFetchDetailsSyncObject) {
            if (mFetchRecommendedRecordingsObservable == null) {
                mFetchRecommendedRecordingsObservable =
                        Observable.create(
                                new Observable.OnSubscribeFunc<Recording>() {
                                    @Override
                                    public Subscription onSubscribe(final Observer<? super Recording> observer) {
                                        return DorviRaEngine.engine()
                                                .serverRequestManager()
                                                .executeGet(DorviRaEngine.engine().dorviRaAPIURL() +
                                                                "/recordings/recommended?user_token=" +
                                                                token() +
                                                                "&api_key=" +
                                                                DorviRaEngine.engine().dorviRaAPIKey())
                                                .flatMap(new RecordingsManager.JSONToRecordings())
                                                .subscribeOn(Schedulers.io())
                                                .subscribe(new Observer<Recording>() {
                                                    public void onCompleted() {
                                                        observer.onCompleted();
                                                        mFetchRecommendedRecordingsObservable = null;
                                                    }

                                                    public void onError(Throwable throwable) {
                                                        observer.onError(throwable);
                                                        mFetchRecommendedRecordingsObservable = null;
                                                    }

                                                    public void onNext(Recording recording) {
                                                        observer.onNext(recording);
                                                    }
                                                });
                                    }

                                }).publish().refCount().cache();
            }
            return mFetchRecommendedRecordingsObservable;
        }
    }

    /**
     * email, token, about_me, currency and redemptions are optional and keep their bean defaults
     * when missing. name, avatar, secure_avatar, location and the counts are required, and a
     * missing one makes getString or getInt throw JSONException. The user is then marked validated
     * and its bean as having details.
     */
    @NotNull
    public static User parseUser(@NotNull JSONObject jsonObjectUser) throws JSONException {
        // The id is read with getInt, so it must fit the int range before it is widened to long.
        User user = new User(jsonObjectUser.getInt("id"));
        user.info().mName = jsonObjectUser.getString("name");

        if (jsonObjectUser.has("email")) {
            user.info().mEmail = jsonObjectUser.getString("email");
        }
        if (jsonObjectUser.has("token")) {
            user.info().mToken = jsonObjectUser.getString("token");
        }
        if (jsonObjectUser.has("about_me")) {
            user.info().mAboutMe = jsonObjectUser.getString("about_me");
        }
        if (jsonObjectUser.has("currency")) {
            user.info().mCurrency = jsonObjectUser.getString("currency");
        }
        if (jsonObjectUser.has("redemptions")) {
            // redemptions sets the free-track count that hasFreeTrack and redeemFreeTrack work on.
            user.info().mFreeTracks = jsonObjectUser.getInt("redemptions");
        }
        user.info().mAvatarUrl = jsonObjectUser.getString("avatar");
        user.info().mSecureAvatarUrl = jsonObjectUser.getString("secure_avatar");
        // location fills the country name, while country_id fills the separate numeric id.
        user.info().mCountryName = jsonObjectUser.getString("location");
        user.info().mSecureAvatarUrl = jsonObjectUser.getString("secure_avatar");
        user.info().mFollowersCount = jsonObjectUser.getInt("followers_count");
        user.info().mFollowingCount = jsonObjectUser.getInt("following_count");
        user.info().mAverageRating = jsonObjectUser.getString("average_rating");
        user.info().mRecordingsCount = jsonObjectUser.getInt("recordings_count");
        user.info().mViewsCount = jsonObjectUser.getInt("views_count");
        user.info().mCountryId = jsonObjectUser.getInt("country_id");

        user.mIsValidated = true;
        user.info().mHasDetails = true;

        return user;
    }

    /**
     * Turns a response body into a User and writes it to the database through addToDatabase. A
     * JSONException is printed and yields null instead of an error, so downstream onNext handlers
     * receive null for a bad body.
     */
    public static class JSONToUser implements Func1<String, User> {

        @Nullable
        @Override
        public User call(String responseBody) {
            User user = null;

            try {
                JSONObject jsonObjectUser = new JSONObject(responseBody);

                user = User.parseUser(jsonObjectUser);

                // A fresh copy of the logged-in user keeps the logged-in user's tracks
                if (UserManager.loggedInUser() != null && UserManager.loggedInUser().id() == user.id()) {
                    UserTracks trackList = UserManager.loggedInUser().tracks();
                    if (trackList.size() > 0) {
                        for (int i = 0; i < trackList.size(); i++) {
                            user.tracks().add(trackList.get(i));
                        }
                    }
                }

                // Stored after the tracks are copied, so the saved track collection includes the
                // logged-in user's tracks.
                user.addToDatabase();
            } catch (JSONException e) {
                e.printStackTrace();
                user = null;
            }

            return user;
        }
    }

    /**
     * Reads the int array under the key tracks and emits one bare Track per id, then completes. A
     * body without that array, or with non-int entries, ends in onError with the JSONException.
     * For example, {"tracks":[5,9]} emits Track 5 and then Track 9.
     */
    private static class JSONToPurchasedTracks implements Func1<String, Observable<Track>> {
        @Override
        public Observable<Track> call(final String responseBody) {
            return Observable.create(new Observable.OnSubscribeFunc<Track>() {
                @Override
                public Subscription onSubscribe(@NotNull final Observer<? super Track> observer) {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        JSONArray jsonTracks = json.getJSONArray("tracks");

                        for (int i = 0; i < jsonTracks.length(); i++) {
                            observer.onNext(new Track(jsonTracks.getInt(i)));
                        }
                        observer.onCompleted();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        observer.onError(e);
                    }
                    return Subscriptions.empty();
                }
            });
        }
    }

    /**
     * Stores the session fields in the engine's SharedPreferences: username, user_id as a decimal
     * string, email and token, plus password when one is given. A null password leaves any stored
     * password unchanged. commit() writes synchronously on the calling thread.
     */
    void persist(String password) {
        SharedPreferences prefs = DorviRaEngine.engine().sharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", name());
        if (password != null) {
            editor.putString("password", password);
        }
        editor.putString("user_id", String.format("%d", id()));
        editor.putString("email", email());
        editor.putString("token", token());
        editor.commit();
    }

    public String name() {
        return info().mName;
    }

    public String aboutMe() {
        return info().mAboutMe;
    }

    public String avatarUrl() {
        return info().mAvatarUrl;
    }

    public String secureAvatarUrl() {
        return info().mSecureAvatarUrl;
    }

    public long countryId() {
        return info().mCountryId;
    }

    public String countryName() {
        return info().mCountryName;
    }

    /**
     * Holds the server count from parseUser, or the size after the last following fetch;
     * fetchFollowing compares it with the cached list size.
     */
    public int followingCount() {
        return info().mFollowingCount;
    }

    /**
     * Holds the server count, or the size after the last followers fetch; fetchFollowers uses it
     * to decide whether to read locally.
     */
    public int followersCount() {
        return info().mFollowersCount;
    }

    /**
     * Updated only by parseUser and by unfiltered recordings fetches; fetchRecordings compares it
     * with mRecordings.size().
     */
    public int recordingsCount() {
        return info().mRecordingsCount;
    }

    public long viewsCount() {
        return info().mViewsCount;
    }

    public String averageRating() {
        return info().mAverageRating;
    }

    public String email() {
        return info().mEmail;
    }

    /**
     * Set only when the parsed JSON had a token field; requests in this class send it as
     * user_token.
     */
    public String token() {
        return info().mToken;
    }

    /**
     * Selection flag stored in the bean; nothing else in this class reads it.
     */
    public boolean isSelected() {
        return info().mSelected;
    }

    public void setSelected(boolean selected) {
        info().mSelected = selected;
    }

    /**
     * True while the free-track count read from redemptions is positive.
     */
    public boolean hasFreeTrack() {
        return info().mFreeTracks > 0;
    }
    
    /**
     * Decrements only the local count, without making a request.
     */
    public void redeemFreeTrack() {
        info().mFreeTracks--;
    }

    /**
     * Returns the list held by the following collection's own bean, not info().mFollowing.
     */
    public final UserList following() {
        return mFollowing.info().list();
    }

    public final UserList followers() {
        return mFollowers.info().list();
    }

    /**
     * Wrapper collections built over this user's bean in each constructor; the add, remove and
     * clear helpers pair them with info().mFollowing and info().mFollowers.
     */
    private final UserFollowing mFollowing;
    private final UserFollowers mFollowers;

    /**
     * Each fetch field holds the server observable while its request is pending and is reset to
     * null in onCompleted or onError. The fields are set and read under mFetchDetailsSyncObject.
     */
    private Observable<User> mFetchFollowingObservable;
    private Observable<User> mFetchFollowersObservable;
    private Observable<Track> mFetchTracksObservable;
    private Observable<Song> mFetchSongsObservable;
    private Observable<Recording> mFetchRecordingsObservable;
    private Observable<Song> mFetchRecommendedSongsObservable;
    private Observable<Recording> mFetchRecommendedRecordingsObservable;

    /**
     * In-flight fetchUser observables keyed by user id and shared by all User instances; an entry
     * exists only from its creation until its request finishes.
     */
    private static Map<Long, Observable<User>> mUserObservables = new HashMap<Long, Observable<User>>();

    /**
     * Lock for the check-and-put on mUserObservables in fetchUser.
     */
    @NotNull
    protected final static Object mFetchUserSyncObject = new Object();
}
