/*
 * Represents one artist on top of an ArtistBean that holds its id and name. fetchDetails sends a
 * GET for the artist and parses the JSON reply into three lists kept on the object: top songs,
 * recordings and all songs. The outer observer is told only of completion or error, so callers
 * read the results through topSongs, recordings and allSongs afterwards. parseArtist builds a
 * light artist with just id and name from a JSON object.
 */
package com.dorvira.android.model.data.artist;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.DorviRaData;
import com.dorvira.android.model.data.DorviRaDataBean;
import com.dorvira.android.model.data.database.DorviRaAudioDBData;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.recording.RecordingList;
import com.dorvira.android.model.data.recording.RecordingsManager;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.song.SongManager;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Func1;

public class Artist extends DorviRaData {

    /**
     * These stay null until a fetch has been parsed, and each parse replaces them with new lists.
     */
    private SongList mTopSongs;
    private RecordingList mRecordings;
    private SongList mAllSongs;

    public Artist(ArtistBean info) {
        super(info);
    }

    /**
     * Private; used by parseArtist, which fills in the name itself.
     */
    private Artist(long id) {
        super(id);
    }

    public Artist(long id, String name) {
        super(id);
        // The name is written straight into the bean field, which is visible because both classes
        // share a package.
        info().mName = name;
    }

    @Override
    public ArtistBean info() {
        // The cast holds because every Artist constructor supplies an ArtistBean, either directly
        // or through createInfo.
        return (ArtistBean) mDetails;
    }

    @Override
    protected DorviRaDataBean createInfo(long id) {
        return new ArtistBean(id);
    }

    @Override
    public Observable<Artist> fetchDetails() {
        // Observable.create defers the work, so no request is sent until someone subscribes.
        return Observable.create(new Observable.OnSubscribeFunc<Artist>() {
            @Override
            public Subscription onSubscribe(@NotNull final Observer<? super Artist> observer) {
                String baseURL = DorviRaEngine.engine().dorviRaAPIURL();
                long artistID = id();
                String apiKey = DorviRaEngine.engine().dorviRaAPIKey();
                // For base URL B, artist 7 and key K, the request goes to B/artists/7?api_key=K on
                // an io thread, and the reply text is passed to ParseArtistDetails.
                return DorviRaEngine.engine().serverRequestManager().executeGet(baseURL + "/artists/" + artistID + "?api_key=" + apiKey)
                        .subscribeOn(Schedulers.io())
                        .flatMap(new ParseArtistDetails())
                        .subscribe(new Observer<DorviRaAudioDBData>() {
                            @Override
                            public void onCompleted() {
                                observer.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                observer.onError(throwable);
                            }

                            @Override
                            public void onNext(DorviRaAudioDBData dorviRaAudioDBData) {
                            }
                        });
            }
        });
    }

    public static Artist parseArtist(@NotNull JSONObject jsonObject) {
        try {
            // The id is read as an int and widened to long.
            long id = jsonObject.getInt("id");
            Artist artist = new Artist(id);
            artist.info().mName = jsonObject.getString("name");
            return artist;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing or wrongly typed "id" or "name" key ends here with a printed trace, so callers
        // must handle null.
        return null;
    }

    public SongList topSongs() {
        return mTopSongs;
    }

    public SongList allSongs() {
        return mAllSongs;
    }

    public RecordingList recordings() {
        return mRecordings;
    }

    private class ParseArtistDetails implements Func1<String, Observable<DorviRaAudioDBData>> {
        @Override
        public Observable<DorviRaAudioDBData> call(final String string) {
            return Observable.create(new Observable.OnSubscribeFunc<DorviRaAudioDBData>() {
                @Override
                public Subscription onSubscribe(@NotNull final Observer<? super DorviRaAudioDBData> observer) {
                    try {
                        JSONObject stringJSONObject = new JSONObject(string);
                        mTopSongs = new SongList();
                        // The "top_songs" value is read as text and emitted as a single item,
                        // which JSONToSongs expands into songs.
                        Observable.from(stringJSONObject.getString("top_songs"))
                                .flatMap(new SongManager.JSONToSongs())
                                .subscribeOn(Schedulers.currentThread())
                                .observeOn(Schedulers.currentThread())
                                .subscribe(new Observer<Song>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        observer.onError(throwable);
                                    }

                                    @Override
                                    public void onNext(Song song) {
                                        mTopSongs.add(song);
                                        // Each song or recording is also passed to the outer
                                        // observer, which means both types are DorviRaAudioDBData.
                                        observer.onNext(song);
                                    }
                                });
                        mRecordings = new RecordingList();
                        Observable.from(stringJSONObject.getString("recordings"))
                                .flatMap(new RecordingsManager.JSONToRecordings())
                                .subscribeOn(Schedulers.currentThread())
                                .observeOn(Schedulers.currentThread())
                                .subscribe(new Observer<Recording>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        observer.onError(throwable);
                                    }

                                    @Override
                                    public void onNext(Recording recording) {
                                        mRecordings.add(recording);
                                        observer.onNext(recording);
                                    }
                                });
                        mAllSongs = new SongList();
                        Observable.from(stringJSONObject.getString("all_songs"))
                                .flatMap(new SongManager.JSONToSongs())
                                .subscribeOn(Schedulers.currentThread())
                                .observeOn(Schedulers.currentThread())
                                .subscribe(new Observer<Song>() {
                                    @Override
                                    public void onCompleted() {
                                        // This is the last of the three streams to run, so its
                                        // completion tells the caller that all lists are filled.
                                        observer.onCompleted();
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        observer.onError(throwable);
                                    }

                                    @Override
                                    public void onNext(Song song) {
                                        mAllSongs.add(song);
                                        observer.onNext(song);
                                    }
                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing key stops parsing at that key. For example, without
                        // "recordings" mRecordings stays an empty new list and mAllSongs keeps its
                        // earlier value.
                        observer.onError(e);
                    }
                    // An empty subscription is enough because all work has already finished by the
                    // time it is returned.
                    return Subscriptions.empty();
                }
            });
        }
    }

    /**
     * Returns null when the bean's name was never set.
     */
    public String name() {
        return info().name();
    }
}
