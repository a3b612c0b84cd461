package com.dorvira.android.model.data.song;

import android.os.Environment;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.DorviRaDataBean;
import com.dorvira.android.model.data.database.DorviRaAudioDBData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.track.TrackBean;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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

/**
 * The static maps hold one in-flight fetch per song id, so callers asking at the same time share
 * it.
 */
public class Song extends DorviRaAudioDBData {
    /**
     * An entry lives only while its fetch runs; the completion and error handlers remove it.
     */
    private static final Map<Long, Observable<Song>> mSongObservables = new HashMap<>();
    private static final Map<Long, Observable<Integer>> mFetchFilesObservables = new HashMap<>();

    @NotNull
    protected static final Object mFetchSongSyncObject = new Object();

    @Override
    public SongBean info() {
        return (SongBean) mDetails;
    }

    @Override
    protected DorviRaDataBean createInfo(long id) {
        return new SongBean(id);
    }

    private Song(long id) {
        super(id);
    }

    public Song(@NotNull SongBean details) {
        super(details);
    }

    public Song(@NotNull Song data) {
        super(data);
    }

    public Song(long id, int dBId) {
        super(id, dBId);
    }

    @Override
    protected DorviRaTable createDatabaseTable() {
        return new SongTable(this);
    }

    @Override
    protected DorviRaTable databaseTable() {
        return mDBTable;
    }

    /**
     * Wraps the first TrackBean whose id matches in a new Track. Returns null when none match.
     */
    public @Nullable
    Track findTrack(long trackId) {
        Track trk = null;
        for (TrackBean track : info().mTracks) {
            if (track.id() == trackId) {
                trk = new Track(track);
                break;
            }
        }
        return trk;
    }

    /**
     * Exact, case-sensitive match on type. Returns false when the song has no tracks.
     */
    public boolean hasTrackFor(String type) {
        boolean rv = false;
        for (TrackBean track : info().mTracks) {
            if (track.type().compareTo(type) == 0) {
                rv = true;
                break;
            }
        }
        return rv;
    }

    // Return an observable Track with the specified type
    public @NotNull Observable<Track> fetchTrack(final String type) {
        // Make sure only one thread can access the tracks simultaneously
        synchronized (mFetchDetailsSyncObject) {
            // For each track...
            for (TrackBean track : info().mTracks) {
                // Does it have the type we are asking for?
                if (track.type().equals(type)) {
                    // Has the track already been fetched?
                    if (track.hasDetails()) {
                        // Return this track
                        return Observable.create(new Observable.OnSubscribeFunc<Track>() {
                            // Only the first track with the requested type is used, because the
                            // loop returns on the first match.
                            @Override
                            public Subscription onSubscribe(@NotNull Observer<? super Track> observer) {
                                // Each subscription gets its own new Track, linked back to this
                                // song.
                                Track trk = new Track(track);
                                trk.setSong(Song.this);
                                observer.onNext(trk);
                                observer.onCompleted();
                                return Subscriptions.empty();
                            }
                        });
                    } else {
                        // return an observable that fetches the track details first
                        // and then returns it when the fetch is complete
                        return Observable.create(new Observable.OnSubscribeFunc<Track>() {
                            @Override
                            public Subscription onSubscribe(@NotNull Observer<? super Track> observer) {
                                // The detail fetch starts once per subscription, not once per call
                                // to fetchTrack.
                                Track tr = new Track(track);
                                // Returning the inner subscription means unsubscribing also stops
                                // the detail fetch.
                                return tr.fetchDetails().subscribe(new Observer<Track>() {
                                    @Override
                                    public void onCompleted() {
                                        observer.onCompleted();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        observer.onError(e);
                                    }

                                    @Override
                                    public void onNext(Track trackWithDetails) {
                                        trackWithDetails.setSong(Song.this);
                                        observer.onNext(trackWithDetails);
                                    }
                                });
                            }
                        });
                    }
                }
            }

            // If the track wasn't found, return an observable that gives an error
            return Observable.create(new Observable.OnSubscribeFunc<Track>() {
                @Override
                public Subscription onSubscribe(@NotNull Observer<? super Track> observer) {
                    // The error is delivered at subscribe time rather than thrown here, so callers
                    // only see it through onError.
                    observer.onError(new Exception("Track not found"));
                    return Subscriptions.empty();
                }
            });
        }
    }

    // Fetch a song with the given id
    public static @NotNull Observable<Song> fetchSong(final long id) {
        // The lookup and the put below happen under one lock, so two callers asking for the same
        // id share one request.
        synchronized (mFetchSongSyncObject) {
            // Check if we are already fetching this song
            if (mSongObservables.containsKey(id)) {
                // We are. Return the observable that fetches the song
                // (and multiple observers might be subscribed to it)
                return mSongObservables.get(id);
            }

            // Create an observable that fetches song details
            Observable<Song> observable = Observable.create(new Observable.OnSubscribeFunc<Song>() {
                // With publish().refCount().cache() below, the request runs once and its items are
                // replayed to every later subscriber of this observable.
                @Override
                public Subscription onSubscribe(final Observer<? super Song> observer) {
                    String url = DorviRaEngine.engine().dorviRaAPIURL();
                    String key = DorviRaEngine.engine().dorviRaAPIKey();

                    return DorviRaEngine.engine().serverRequestManager()
                            .executeGet(url + "/songs?only=" + id + "&api_key=" + key)
                            .flatMap(new SongManager.JSONToSongs())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Observer<Song>() {
                                @Override
                                public void onCompleted() {
                                    // The entry is removed on both completion and error, so the
                                    // next fetchSong for this id starts a fresh request.
                                    observer.onCompleted();
                                    // We aren't fetching this song any more
                                    synchronized (mFetchSongSyncObject) {
                                        mSongObservables.remove(id);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    observer.onError(e);
                                    // We aren't fetching this song any more
                                    synchronized (mFetchSongSyncObject) {
                                        mSongObservables.remove(id);
                                    }
                                }

                                @Override
                                public void onNext(Song song) {
                                    observer.onNext(song);
                                }
                            });
                }
            }).publish().refCount().cache();
            // Add the observable to the map
            mSongObservables.put(id, observable);
            // return the observable
            return observable;
        }
    }

    // Download the preview and cover files if they are missing
    @Override
    public @NotNull Observable<Integer> fetchFiles() {
        // Returns an already completed observable, the shared in-flight one, or a new one that
        // downloads only the missing files. The map is shared by every song, so it is its own lock.
        synchronized (mFetchFilesObservables) {
            // Check if we are already fetching the files for this song
            if (mFetchFilesObservables.containsKey(id())) {
                // We are. Return the observable that fetches files
                // (and multiple observers might be subscribed to it)
                return mFetchFilesObservables.get(id());
            }

            // We aren't. Create a new observable that fetches the files

            // Initialise the preview and cover filenames if they are missing
            if (info().previewFilename() == null) {
                // Filenames are derived from the URLs; see setPreviewFilename and
                // setCoverFilename.
                setPreviewFilename();
            }
            if (info().coverFilename() == null) {
                setCoverFilename();
            }

            boolean previewToDownload = false, coverToDownload = false;
            // The two lists are parallel: the URL at index i is saved to the filename at index i.
            // The preview, when missing, comes first.
            final ArrayList<String> downloadURLs = new ArrayList<>();
            final ArrayList<String> destFilenames = new ArrayList<>();
            // Do we need to download the preview?
            if (!fileExists(info().previewFilename())) {
                previewToDownload = true;
                // Add the preview URL and filename to the arrays
                downloadURLs.add(info().previewUrl());
                destFilenames.add(info().previewFilename());
            }
            // Do we need to download the cover?
            if (!fileExists(info().coverFilename())) {
                coverToDownload = true;
                // Add the cover URL and filename to the arrays
                downloadURLs.add(info().coverUrl());
                destFilenames.add(info().coverFilename());
            }

            // Do we need to download anything?
            if (!previewToDownload && !coverToDownload) {
                // We don't, return a completed observer
                return Observable.create(new Observable.OnSubscribeFunc<Integer>() {
                    // Nothing is put in the map in this case, since there is no fetch to share.
                    @Override
                    public Subscription onSubscribe(@NotNull Observer<? super Integer> observer) {
                        // Notify the observers that this has been done successfully
                        observer.onCompleted();
                        return Subscriptions.empty();
                    }
                });
            }

            // Put the download URLs and filenames lists into an Observable
            Observable<Integer> observable = Observable
                    .create(new Observable.OnSubscribeFunc<Integer>() {
                        @Override
                        public Subscription onSubscribe(final Observer<? super Integer> observer) {
                            // Integer values from the download are forwarded unchanged.
                            return downloadAndDecryptFiles(downloadURLs, destFilenames)
                                    .subscribe(new Observer<Integer>() {
                                        // Removing the entry on success or failure makes the next
                                        // call check again which files exist.
                                        @Override
                                        public void onCompleted() {
                                            // Notify the observers that this has been done successfully
                                            observer.onCompleted();
                                            // We aren't fetching this any more
                                            synchronized (mFetchFilesObservables) {
                                                mFetchFilesObservables.remove(id());
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // Notify the observers that this has failed
                                            observer.onError(e);
                                            // We aren't fetching this any more
                                            synchronized (mFetchFilesObservables) {
                                                mFetchFilesObservables.remove(id());
                                            }
                                        }

                                        @Override
                                        public void onNext(Integer progress) {
                                            observer.onNext(progress);
                                        }
                                    });
                        }
                    }).publish().refCount().cache();
            // Store it in the map
            mFetchFilesObservables.put(id(), observable);
            // Return the observable
            return observable;
        }
    }

    /**
     * Any missing required key throws JSONException. Category is stored as given, status is always
     * "pay", and the song is marked validated.
     */
    public static @NotNull Song parseSong(@NotNull JSONObject jSong, String category)
            throws JSONException {
        Song song = new Song(jSong.getLong("id"));

        song.info().mSongTitle = jSong.getString("name");
        song.info().mArtistName = jSong.getString("artist");
        song.info().mPublishers = jSong.getString("publishers");
        // getString returns JSON null as the text "null"; that is stored as an empty string.
        if (song.info().mPublishers.compareTo("null") == 0) {
            song.info().mPublishers = "";
        }
        song.info().mWriters = jSong.getString("writers");
        if (song.info().mWriters.compareTo("null") == 0) {
            song.info().mWriters = "";
        }

        // Artist ID. If it is "null" then set it to 0
        if (jSong.getString("artist_id").compareTo("null") != 0) {
            // Only read as an int after the null check, because getInt throws on a JSON null. So
            // "artist_id": null gives 0.
            song.info().mArtistId = jSong.getInt("artist_id");
        } else {
            song.info().mArtistId = 0;
        }

        // Get the currency symbol
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // The default locale's currency symbol decides which single price field is read. The other
        // two price fields are not set here.
        String currencySymbol = numberFormat.getCurrency().getSymbol();

        // 	Get the price in the user's local currency (price, price_dollars or price_euros)
        if (currencySymbol.equals(("£"))) { // £ UK
            // Prices arrive in hundredths, so 499 becomes 4.99.
            song.info().mPricePounds = ((float) jSong.getDouble("price")) / 100;
        } else {
            if (currencySymbol.equals(("€"))) { // € Euro
                song.info().mPriceEuros = ((float) jSong.getDouble("price_euros")) / 100;
            } else { // $ USA and others
                // Any symbol other than £ or €, including $, reads price_dollars.
                song.info().mPriceDollar = ((float) jSong.getDouble("price_dollars")) / 100;
            }
        }

        song.info().mCoverUrl = jSong.getString("cover_url");
        song.info().mPreviewUrl = jSong.getString("preview_url");
        song.info().mRecordingCount = jSong.getString("recordings_count");
        song.info().mFeatured = jSong.getBoolean("featured");
        song.info().mListenCount = jSong.getString("listens_count");
        song.info().mCategory = category;
        song.info().mStatus = "pay";

        // Instruments are added in array order, and catalogueId depends on the first one.
        JSONArray jTracks = jSong.getJSONArray("instruments");
        for (int i = 0; i < jTracks.length(); i++) {
            Track track = Track.parseTrack(jTracks.getJSONObject(i), song);
            song.info().mTracks.add(track.info());
        }

        song.mIsValidated = true;
        return song;
    }

    /**
     * Returns whatever SongTable holds for this id, which may be null.
     */
    public static @Nullable Song getSong(long id) {
        return SongTable.get(id);
    }

    private void setPreviewFilename() {
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The substring starts at the last '/' and keeps it. For "a/b.mp3" it gives "/b.mp3",
        // which lands in the DorviRa/Songs folder on external storage.
        String strFilename = info().previewUrl().substring(info().previewUrl().lastIndexOf('/'),
                info().previewUrl().length());

        info().mPreviewFilename = dirPath + "/DorviRa/Songs" + strFilename;
    }

    private void setCoverFilename() {
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        String strFilename = info().coverUrl().substring(info().coverUrl().lastIndexOf('/'),
                info().coverUrl().length());

        // Covers go in a Covers subfolder of the songs folder.
        info().mCoverFilename = dirPath + "/DorviRa/Songs/Covers" + strFilename;
    }

    public @Nullable
    String previewFilename() {
        return info().previewFilename();
    }

    public @NotNull
    String artistName() {
        return info().artistName();
    }

    public @NotNull
    String songTitle() {
        return info().songTitle();
    }

    public float trackPrice() {
        return info().trackPrice();
    }

    public @NotNull
    String coverUrl() {
        return info().coverUrl();
    }

    public @Nullable
    String coverFilename() {
        return info().coverFilename();
    }

    public @NotNull
    String previewUrl() {
        return info().previewUrl();
    }

    public @NotNull
    String listenCount() {
        return info().listenCount();
    }

    public @NotNull
    String recordingCount() {
        return info().recordingCount();
    }

    public float priceEuro() {
        return info().priceEuro();
    }

    public float priceDollar() {
        return info().priceDollar();
    }

    public boolean featured() {
        return info().featured();
    }

    public int artistId() {
        return info().artistId();
    }

    public @NotNull
    String writers() {
        return info().writers();
    }

    public @NotNull
    String publishers() {
        return info().publishers();
    }

    public String category() {
        return info().category();
    }

    public String status() {
        return info().status();
    }

    public Boolean explicit() {
        return info().explicit();
    }

    /**
     * Needs at least one track in the list that parseSong filled.
     */
    public long catalogueId() {
        // Use the first track's id
        return info().mTracks.get(0).id();
    }
}
