/*
 * Builds observables that fetch songs from the server's REST endpoints and turn each JSON response
 * into Song objects. Every fetch method builds a URL from the engine's API URL and key when a
 * subscriber arrives, issues a GET through the server request manager, runs it on the IO scheduler
 * and passes the body through JSONToSongs, which parses, filters by instrument and stores each
 * song. The recommended and classics fetches each keep one cached observable in a static field, so
 * concurrent callers share a single request; the field is cleared when that request ends.
 * TracksToSongs chains into fetchSongs to load only the songs a track list lacks.
 */
package com.dorvira.android.model.data.song;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.DorviRaDataManager;
import com.dorvira.android.model.data.track.TrackList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Func1;

/**
 * Manager in charge of handling tasks relating to Songs.
 */
public class SongManager extends DorviRaDataManager {
    /**
     * Fetch the list of recommended songs from the DorviRa servers.
     */
    private static Observable<Song> mRecommendedSongsObservable;
    /**
     * Returns the pending shared observable if there is one and otherwise builds it. The null
     * check and the assignment happen under the same lock, so two callers cannot each start a
     * request. Because of cache(), the request runs once, on the first subscription, and later
     * subscribers get every song replayed. When the request ends the field is cleared, so the next
     * call builds a fresh observable, while anyone still holding the old one only sees the cached
     * replay.
     */
    public static Observable<Song>  fetchRecommendedSongs() {
        // Concurrent callers share a single fetch of the recommended songs.  We synchronize on a
        // dedicated static object so every call uses the same lock.
        synchronized (mQuerySyncObject) {
            if (mRecommendedSongsObservable == null) {
                mRecommendedSongsObservable =
                        Observable.create(new Observable.OnSubscribeFunc<Song>() {
                            @Override
                            public Subscription onSubscribe(final Observer<? super Song> observer) {
                                // The URL and key are read when the request starts, not when
                                // fetchRecommendedSongs is called, so they reflect the engine's
                                // settings at first subscription.
                                String DorviRa_api_url = DorviRaEngine.engine().dorviRaAPIURL();
                                String DorviRa_api_key = DorviRaEngine.engine().dorviRaAPIKey();
                                Observable<String> jsonObservable =
                                        DorviRaEngine.engine()
                                                      .serverRequestManager()
                                                      .executeGet(
                                                              DorviRa_api_url
                                                              +
                                                              "/songs/recommended?api_key="
                                                              +
                                                              DorviRa_api_key);
                                // subscribeOn moves the GET and the JSON parsing onto IO threads,
                                // so the observer's callbacks arrive on one of those threads
                                // rather than on the subscriber's thread.
                                Observable<Song> retval =
                                        jsonObservable.flatMap(new JSONToSongs())
                                                      .subscribeOn(Schedulers.io());
                                // The wrapping observer clears the shared field before forwarding
                                // a terminal event. A subscriber that calls fetchRecommendedSongs
                                // again from its onCompleted or onError therefore gets a new
                                // request instead of the finished one. Songs pass straight
                                // through.
                                return retval.subscribe(new Observer<Song>() {
                                    @Override
                                    public void onCompleted() {
                                        // Since we have completed the fetching, we reset the
                                        // Observable so that the next call fetches again
                                        synchronized (mQuerySyncObject) {
                                            mRecommendedSongsObservable = null;
                                        }
                                        observer.onCompleted();
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // Since we failed getting the recommended songs, we reset
                                        // the Observable so that the next call tries again
                                        synchronized (mQuerySyncObject) {
                                            mRecommendedSongsObservable = null;
                                        }
                                        observer.onError(throwable);
                                    }

                                    @Override
                                    public void onNext(Song song) {
                                        observer.onNext(song);
                                    }
                                });
                            }
                        }).publish().refCount().cache();
            }

            return mRecommendedSongsObservable;
        }
    }

    /**
     * Fetch the list of classics songs from the DorviRa servers.
     */
    private static Observable<Song> mClassicSongsObservable;

    /**
     * Uses the same sharing scheme as fetchRecommendedSongs against the classics endpoint: one
     * cached observable at a time, built under mQuerySyncObject and replayed to every subscriber.
     */
    public static Observable<Song> fetchClassicSongs() {
        // Concurrent callers share a single fetch of the classics songs.
        synchronized (mQuerySyncObject) {
            if (mClassicSongsObservable == null) {
                mClassicSongsObservable =
                        Observable.create(new Observable.OnSubscribeFunc<Song>() {
                            @Override
                            public Subscription onSubscribe(final Observer<? super Song> observer) {
                                String DorviRa_api_url = DorviRaEngine.engine().dorviRaAPIURL();
                                String DorviRa_api_key = DorviRaEngine.engine().dorviRaAPIKey();
                                Observable<String> jsonObservable =
                                        DorviRaEngine.engine()
                                                      .serverRequestManager()
                                                      .executeGet(
                                                              DorviRa_api_url
                                                              +
                                                              "/songs/classics?api_key="
                                                              +
                                                              DorviRa_api_key);
                                Observable<Song> retval =
                                        jsonObservable.flatMap(new JSONToSongs())
                                                      .subscribeOn(Schedulers.io());
                                return retval.subscribe(new Observer<Song>() {
                                    @Override
                                    public void onCompleted() {
                                        // Here the terminal event is forwarded to the subscriber
                                        // first, and the shared field is cleared afterwards.
                                        observer.onCompleted();

                                        // Since we have completed the fetching, we reset the
                                        // Observable so that the next call fetches again
                                        mClassicSongsObservable = null;
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        observer.onError(throwable);

                                        // Since we failed getting the classics songs, we reset
                                        // the Observable so that the next call tries again
                                        mClassicSongsObservable = null;
                                    }

                                    @Override
                                    public void onNext(Song song) {
                                        observer.onNext(song);
                                    }
                                });
                            }
                        }).publish().refCount().cache();
            }

            return mClassicSongsObservable;
        }
    }

    /**
     * Fetch the list of popular songs, optionally in a genre.
     */
    public static Observable<Song> fetchPopularSongs(final long genreId) {
        // Nothing is shared here, unlike the recommended and classics fetches: every subscription
        // builds its own URL and issues its own request.
        return Observable.create(new Observable.OnSubscribeFunc<Song>() {
            @Override
            public Subscription onSubscribe(Observer<? super Song> observer) {
                StringBuilder songsURL = new StringBuilder();
                boolean paramAdded = false;

                songsURL.append(DorviRaEngine.engine().dorviRaAPIURL());
                songsURL.append("/songs");
                songsURL.append("/popular");
                // A genreId of 0 means no genre filter. For example, genre 12 gives
                // .../songs/popular?genre_id=12&api_key=KEY, while 0 gives
                // .../songs/popular?api_key=KEY.
                if (genreId != 0) {
                    paramAdded = true;
                    songsURL.append("?");
                    songsURL.append("genre_id=");
                    songsURL.append(genreId);
                }

                // paramAdded picks the separator in front of api_key: '&' after an existing query
                // parameter, '?' when api_key is the first one.
                if (paramAdded) {
                    songsURL.append("&");
                }
                else {
                    songsURL.append("?");
                }
                songsURL.append("api_key=");
                songsURL.append(DorviRaEngine.engine().dorviRaAPIKey());

                Observable<String> jsonObservable =
                        DorviRaEngine.engine()
                                      .serverRequestManager()
                                      .executeGet(songsURL.toString());
                return jsonObservable.flatMap(new JSONToSongs())
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }
        });
    }

    /**
     * Functor to get the songs of a list of tracks.
     */
    public static class TracksToSongs
            implements Func1<TrackList, Observable<Song>> {
        @Override
        public Observable<Song> call(@NotNull final TrackList tracks) {
            // The first loop counts so the ID array can be allocated at its exact size, and the
            // second fills it in the same track order. Tracks whose song is already loaded are
            // skipped. Repeated song IDs are kept, so the same ID can appear twice in the request.
            // When every track already has its song, the array is empty and fetchSongs completes
            // without a request.
            int numSongsToGet = 0;

            // First, we determine how many tracks have no song loaded yet
            for (int i = 0; i < tracks.size(); ++i) {
                if (tracks.get(i).song() == null) {
                    ++numSongsToGet;
                }
            }

            // Now we populate a list of the missing IDs
            long[] songIds = new long[numSongsToGet];
            int index = 0;
            for (int i = 0; i < tracks.size(); ++i) {
                if (tracks.get(i).song() == null) {
                    songIds[index++] = tracks.get(i).songId();
                }
            }

            // Now, we fetch these songs
            return fetchSongs(songIds);
        }
    }

    /**
     * Fetch the songs similar to the given song from the DorviRa server.
     */
    public static Observable<Song> fetchSimilarSongs(@NotNull final Song song) {
        // Each subscription requests the similar-songs endpoint for the given song, reading the
        // song's ID at that moment. For song 42 the URL is .../songs/42/similar?api_key=KEY.
        return Observable.create(new Observable.OnSubscribeFunc<Song>() {
            @Override
            public Subscription onSubscribe(final Observer<? super Song> observer) {
                StringBuilder songURLs = new StringBuilder();
                String DorviRa_api_url = DorviRaEngine.engine().dorviRaAPIURL();
                long songId = song.id();
                String DorviRa_api_key = DorviRaEngine.engine().dorviRaAPIKey();
                songURLs.append(DorviRa_api_url);
                songURLs.append("/songs");
                songURLs.append("/");
                songURLs.append(songId);
                songURLs.append("/similar");
                songURLs.append("?api_key=");
                songURLs.append(DorviRa_api_key);
                Observable<String> json =
                        DorviRaEngine.engine()
                                      .serverRequestManager()
                                      .executeGet(songURLs.toString());
                return json.flatMap(new JSONToSongs())
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }
        });
    }

    /**
     * Fetch the songs of the given artist from the DorviRa server.
     */
    public static Observable<Song> fetchMoreSongsByArtist(final int artistId) {
        // Builds .../artists/{artistId}/songs?api_key=KEY on each subscription, so artist 7 gives
        // .../artists/7/songs?api_key=KEY. The artist ID is not checked.
        return Observable.create(new Observable.OnSubscribeFunc<Song>() {
            @Override
            public Subscription onSubscribe(final Observer<? super Song> observer) {
                StringBuilder songURLs = new StringBuilder();
                String DorviRa_api_url = DorviRaEngine.engine().dorviRaAPIURL();
                String DorviRa_api_key = DorviRaEngine.engine().dorviRaAPIKey();
                songURLs.append(DorviRa_api_url);
                songURLs.append("/artists");
                songURLs.append("/");
                songURLs.append(artistId);
                songURLs.append("/songs");
                songURLs.append("?api_key=");
                songURLs.append(DorviRa_api_key);
                Observable<String> json =
                        DorviRaEngine.engine()
                                      .serverRequestManager()
                                      .executeGet(songURLs.toString());
                return json.flatMap(new JSONToSongs())
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }
        });
    }

    /**
     * Fetch the songs with the given IDs from the DorviRa server.
     */
    public static Observable<Song> fetchSongs(@NotNull final long[] songIds) {
        // If we did not get any song IDs to get, we just return empty
        if (songIds.length == 0) {
            // An empty ID list short-circuits to an observable that completes at once without
            // touching the network. Otherwise the request would go out with an empty only=
            // parameter.
            return Observable.create(new Observable.OnSubscribeFunc<Song>() {
                @Override
                public Subscription onSubscribe(Observer<? super Song> observer) {
                    observer.onCompleted();
                    return Subscriptions.empty();
                }
            });
        }
        else {
            // The songIds array is captured by reference, so the URL reflects its contents when a
            // subscriber arrives, not when fetchSongs was called.
            return Observable.create(new Observable.OnSubscribeFunc<Song>() {
                @Override
                public Subscription onSubscribe(Observer<? super Song> observer) {
                    StringBuilder songURL = new StringBuilder();

                    songURL.append(DorviRaEngine.engine().dorviRaAPIURL());
                    songURL.append("/songs");
                    songURL.append("?");
                    songURL.append("only=");

                    int i = 0;
                    for (long id : songIds) {
                        songURL.append(id);

                        // IDs are joined with commas, and a comma is written after every ID except
                        // the last. For example, {3, 5, 9} gives only=3,5,9 with no trailing
                        // comma.
                        if (i < songIds.length - 1) {
                            songURL.append(",");
                        }

                        ++i;
                    }

                    // api_key always follows '&', because only= has already opened the query
                    // string.
                    songURL.append("&");
                    songURL.append("api_key=");
                    songURL.append(DorviRaEngine.engine().dorviRaAPIKey());

                    Observable<String> json =
                            DorviRaEngine.engine()
                                          .serverRequestManager()
                                          .executeGet(songURL.toString());

                    return json.flatMap(new JSONToSongs())
                            .subscribeOn(Schedulers.io())
                            .subscribe(observer);
                }
            });
        }
    }

    /**
     * Functor to transform JSON strings into songs objects.
     */
    public static class JSONToSongs
            implements Func1<String, Observable<Song>> {
        @Override
        public Observable<Song> call(@NotNull final String responseBody) {
            // Parsing runs synchronously inside onSubscribe, so the work is done by the time it
            // returns; that is why an empty Subscription is returned.
            return Observable.create(new Observable.OnSubscribeFunc<Song>() {
                @Override
                public Subscription onSubscribe(@NotNull final Observer<? super Song> observer) {
                    try {
                        // The response body must be a JSON array of song objects. A body that is
                        // not an array, or an element that is not an object, raises JSONException
                        // and ends the stream with onError. Songs emitted before the bad element
                        // stay emitted, and onCompleted is not sent.
                        JSONArray jsonArray = new JSONArray(responseBody);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            Song song = Song.parseSong(jsonArray.getJSONObject(i), null);

                            // Before we insert the song in the database, we check if the
                            // desired type of track is available for it.  If not, it is not good
                            // to offer that song.
                            if (song.hasTrackFor(DorviRaEngine.engine().instrumentType())) {
                                // Each song is emitted before it is written to the database, so
                                // subscribers may see it before its row and tracks exist. Songs
                                // without a track for the engine's instrument type are neither
                                // emitted nor stored.
                                observer.onNext(song);

                                // Now we can add the Song to the database
                                song.addToDatabase();
                            }
                        }

                        observer.onCompleted();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        observer.onError(e);
                    }

                    return Subscriptions.empty();
                }
            });
        }
    }

    /**
     * Shared lock for the two cached observable fields. As a static final field it is initialized
     * when the class loads, before any fetch method can run.
     */
    private static final Object mQuerySyncObject = new Object();
}
