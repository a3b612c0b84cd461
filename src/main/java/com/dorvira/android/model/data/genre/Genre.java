/*
 * Genre model built from API JSON, from a database row or from a name, which loads its song and
 * recording lists on demand. parseGenre fills the id and name from one list entry. fetchDetails
 * requests the genre's detail JSON only while the bean's mHasDetails flag is unset, and parses the
 * response through ParseGenreDetails into the three list fields. The flag is set once that parsing
 * completes, and the getters return those fields.
 */
package com.dorvira.android.model.data.genre;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.DorviRaDataBean;
import com.dorvira.android.model.data.database.DorviRaAudioDBData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.database.DorviRaUniqueDBData;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.recording.RecordingList;
import com.dorvira.android.model.data.recording.RecordingsManager;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.song.SongManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Func1;

/**
 * Holds details of a Dorvira genre object
 */

public class Genre extends DorviRaUniqueDBData {

  /**
   * These three fields are filled only by ParseGenreDetails and stay null until a details fetch
   * has parsed a response.
   */
  private RecordingList mRecordings;
  private SongList      mTopSongs;
  private SongList      mAllSongs;


  public Genre(GenreBean details) { super(details); }
  private Genre(long dorviraId)  { super(dorviraId); }
  /**
   * GenreManager builds its synthetic "All" entry with this constructor, using id 0.
   */
  public Genre(long dorviraId, String name) { super(dorviraId); info().mName = name; }
  public Genre(long dorviraId, int dbId) { super(dorviraId, dbId); }  // For Database

  /**
   * Narrows the base bean to GenreBean so that this class can reach mName and mHasDetails.
   */
  @Override public  GenreBean info() { return (GenreBean) mDetails; }
  @Override protected DorviRaDataBean createInfo(long dorviraId) { return new GenreBean(dorviraId); }

  @Override protected DorviRaTable      createDatabaseTable() { return new GenreTable(this);   }
  @Override protected DorviRaTable databaseTable()            { return mDBTable; }

  //region Parsing

  /**
   *
   * @param jsonGenre (<code>JSONObject</code>)
   * @return Genre
   */
  @Nullable
  public static Genre parseGenre(@NotNull JSONObject jsonGenre)  {
    // Any missing or mistyped "id" or "name" field returns null instead of throwing. For example,
    // {"id": 7, "name": "Jazz"} yields a validated Genre with id 7 named Jazz.
    Genre genre;
    try {
      genre = new Genre(jsonGenre.getLong("id"));
      genre.info().mName = jsonGenre.getString("name");
      genre.mIsValidated = true;
    } catch (JSONException e)  {
      e.printStackTrace();
      genre = null;
    }
    return genre;
  }

  @Override
  public Observable<Genre> fetchDetails() {
    // Neither branch emits a Genre. When details are already loaded, the Observable completes at
    // once; otherwise it completes or errors after the request, so subscribers learn only the
    // outcome.
    return (info().hasDetails() ?

      Observable.create(new Observable.OnSubscribeFunc<Genre>() {
        @Override
        public Subscription onSubscribe(@NotNull Observer<? super Genre> observer) {
          observer.onCompleted();
          return Subscriptions.empty();
        }
      }) :

      Observable.create(new Observable.OnSubscribeFunc<Genre>() {
        @Override
        public Subscription onSubscribe(@NotNull final Observer<? super Genre> observer) {
          String         apiURL          = DorviRaEngine.engine().dorviRaAPIURL();
          long           genreId         = info().id();
          String         apiKey          = DorviRaEngine.engine().dorviRaAPIKey();
          // The request and parsing run on the io scheduler while this method returns an empty
          // subscription at once, so unsubscribing does not reach the request.
          DorviRaEngine.engine().serverRequestManager()
            .executeGet(apiURL + "/genres/" + genreId + "?api_key=" + apiKey)
            .subscribeOn(Schedulers.io())
            .flatMap(new ParseGenreDetails())
            .subscribe( new Observer<DorviRaAudioDBData>() {
              // The flag is set only on completion, so after an error the next fetchDetails() call
              // requests again. Parsed items are ignored in onNext because they are already stored
              // in the list fields.
              @Override public void onCompleted()             { info().mHasDetails = true; observer.onCompleted(); }
              @Override public void onError(Throwable e)      { observer.onError(e); }
              @Override public void onNext(DorviRaAudioDBData dbData)  {}
            });

          return Subscriptions.empty();
        }
      }));
  }

  /**
   * Turns a details response into a stream of the genre's songs and recordings. It replaces each
   * list field with a new list before parsing its JSON string, in this order: top_songs,
   * recordings, then all_songs.
   */
  private class ParseGenreDetails implements Func1<String, Observable<DorviRaAudioDBData>>  {

    @Override
    public Observable<DorviRaAudioDBData> call(final String genreDetailsResponse) {

      return Observable.create(new Observable.OnSubscribeFunc<DorviRaAudioDBData>() {
        @Override
        public Subscription onSubscribe(@NotNull final Observer<? super DorviRaAudioDBData> observer) {
          try {
            JSONObject jsonGenre  = new JSONObject(genreDetailsResponse);

            mTopSongs   = new SongList();

            // Each of the three nested subscriptions uses the current-thread scheduler and
            // forwards its items and errors. Only the all_songs one forwards onCompleted, so the
            // outer stream completes when that last list is done.
            Observable.from(jsonGenre.getString("top_songs"))
              .flatMap(new SongManager.JSONToSongs())
              .subscribeOn(Schedulers.currentThread())
              .observeOn(Schedulers.currentThread())
              .subscribe( new Observer<Song>()  {
                @Override public void onCompleted()          {}
                @Override public void onError(Throwable e)   { observer.onError(e); }

                @Override public void onNext(Song song)      {
                  mTopSongs.add(song);
                  observer.onNext(song);
                }
              });

            mRecordings = new RecordingList();

            Observable.from(jsonGenre.getString("recordings"))
              .flatMap(new RecordingsManager.JSONToRecordings())
              .subscribeOn(Schedulers.currentThread())
              .observeOn(Schedulers.currentThread())
              .subscribe( new Observer<Recording>() {
                @Override public void onCompleted()             {}
                @Override public void onError(Throwable e)      { observer.onError(e); }

                @Override public void onNext(Recording recording) {
                  mRecordings.add(recording);
                  observer.onNext(recording);
                }
              });

            mAllSongs = new SongList();

            Observable.from(jsonGenre.getString("all_songs"))
              .flatMap(new SongManager.JSONToSongs())
              .subscribeOn(Schedulers.currentThread())
              .observeOn(Schedulers.currentThread())
              .subscribe( new Observer<Song>()  {
                @Override public void onCompleted()          { observer.onCompleted(); }
                @Override public void onError(Throwable e)   { observer.onError(e); }

                @Override public void onNext(Song song)      {
                  mAllSongs.add(song);
                  observer.onNext(song);
                }
              });

          } catch (JSONException e) {
            e.printStackTrace();
            // A malformed body or a missing top_songs, recordings or all_songs field ends the
            // stream with onError.
            observer.onError(e);
          }
          return Subscriptions.empty();
        }

      });
    }
  }


  //endregion

  //region Genre details

  public String name() { return info().name(); }

  public boolean hasDetails() { return info().hasDetails(); }

  public SongList topSongs() { return mTopSongs; }

  public RecordingList recordings() { return mRecordings; }

  public SongList allSongs() { return mAllSongs; }



  //endregion


}
