package com.dorvira.android.model.data.genre;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.DorviRaDataManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Func1;

public class GenreManager extends DorviRaDataManager {

  /**
   * Set by the first fetch that completes and then reused by every later call for the life of the
   * process.
   */
  @Nullable private static volatile GenreList mGenres = null;

  public static Observable<Genre> fetchGenres()  {

    // The cache is checked when fetchGenres is called, not when the result is subscribed.
    return mGenres != null ?

      Observable.create(new Observable.OnSubscribeFunc<Genre>() {
        @Override public Subscription onSubscribe(@NotNull Observer<? super Genre> observer) {
          for (Genre genre : mGenres) observer.onNext(genre);
          observer.onCompleted();
          return Subscriptions.empty();
        }
      }) :

      Observable.create(new Observable.OnSubscribeFunc<Genre>() {
        @Override public Subscription onSubscribe(@NotNull final Observer<? super Genre> observer) {
          // The cache is set only once every genre has arrived, so a call made while this fetch
          // is still running, or after it failed, fetches again.
          final GenreList genres = new GenreList();
          String apiUrl = DorviRaEngine.engine().dorviRaAPIURL();
          String apiKey = DorviRaEngine.engine().dorviRaAPIKey();
          // Returns the request's subscription, so unsubscribing cancels the underlying GET.
          return DorviRaEngine.engine().serverRequestManager()
            .executeGet(apiUrl + "/genres?api_key=" + apiKey)
            .flatMap(new JSONToGenres())
            .subscribeOn(Schedulers.io())
            .subscribe( new Observer<Genre>() {
              @Override public void onCompleted() { mGenres = genres; observer.onCompleted(); }
              @Override public void onError(Throwable e)
              {
                observer.onError(e);
              }

              @Override public void onNext(Genre genre) {
                // The "All" genre goes first, ahead of the fetched genres
                if (genres.size() == 0) {
                  // "All" uses dorvira id 0 and is inserted just before the first fetched genre,
                  // so an empty response yields no "All" entry.
                  genres.add(0, new Genre(0L, "All"));
                  observer.onNext(genres.get(0));
                }
                genres.add(genre);
                observer.onNext(genre);
              }
            }
          );
        }
      });
  }

  private static class JSONToGenres implements Func1<String, Observable<Genre>> {

    @Override
    public Observable<Genre> call(final String responseBody) {
      return Observable.create(new Observable.OnSubscribeFunc<Genre>() {
                                 @Override
                                 public Subscription onSubscribe(@NotNull Observer<? super Genre> observer) {
                                   try {
                                     // The body must be a JSON array; an element that is not an
                                     // object ends the stream with onError after the earlier
                                     // genres were already emitted.
                                     JSONArray json = new JSONArray(responseBody);
                                     for (int i = 0; i < json.length(); i++) {
                                       Genre genre = Genre.parseGenre(json.getJSONObject(i));
                                       observer.onNext(genre);
                                     }
                                     observer.onCompleted();
                                   } catch (JSONException e) {
                                     e.printStackTrace();
                                     observer.onError(e);
                                   }
                                   return Subscriptions.empty();
                                 }
                               }
      );
    }
  }

}
