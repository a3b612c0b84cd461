/*
 * Builds Observables of Recording objects from the server API. Each fetch method defers all of its
 * work to subscription. At that point it reads the base URL and API key from the engine and calls
 * executeGet. It then flat-maps the response body through a parser and subscribes on the io
 * scheduler. List endpoints use JSONToRecordings, which emits one Recording per array element and
 * then completes. The single-recording endpoint uses JSONToSingleRecording. Nothing is cached, so
 * each subscription calls executeGet again.
 */
package com.dorvira.android.model.data.recording;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.DorviRaDataManager;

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

public class RecordingsManager extends DorviRaDataManager {

    public static Observable<Recording> fetchRecommendedRecordings() {
        return Observable.create(new Observable.OnSubscribeFunc<Recording>() {
            @Override
            public Subscription onSubscribe(Observer<? super Recording> observer) {
                // Read inside onSubscribe, so every subscription uses the engine's current URL and
                // key, not the values present when the Observable was built.
                String url = DorviRaEngine.engine().dorviRaAPIURL();
                String key = DorviRaEngine.engine().dorviRaAPIKey();

                // The inner chain's Subscription is returned, so unsubscribing from the outer
                // Observable also unsubscribes from the request chain.
                return DorviRaEngine.engine().serverRequestManager()
                        .executeGet(url + "/recordings/recommended?api_key=" + key)
                        .flatMap(new JSONToRecordings())
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }
        });
    }

    /**
     * Every parameter is optional: a null or empty filter or timeperiod, and a genreId of 0, are
     * left out of the query string.
     */
    public static Observable<Recording> fetchRecordings(@Nullable final String filter,
                                                        @Nullable final String timeperiod, final long genreId) {
        return Observable.create(new Observable.OnSubscribeFunc<Recording>() {
            @Override
            public Subscription onSubscribe(Observer<? super Recording> observer) {
                StringBuilder sb = new StringBuilder();
                // Records whether a parameter has been written yet, so that each later one, and
                // the API key, is preceded by "&".
                boolean queryStarted = false;

                sb.append(DorviRaEngine.engine().dorviRaAPIURL());
                sb.append("/recordings");
                sb.append("?");

                if (filter != null && filter.compareTo("") != 0) {
                    queryStarted = true;
                    sb.append("filter=");
                    sb.append(filter);
                }
                if (timeperiod != null && timeperiod.compareTo("") != 0) {
                    if (queryStarted) {
                        sb.append("&");
                    }
                    queryStarted = true;
                    sb.append("period=");
                    sb.append(timeperiod);
                }
                if (genreId != 0) {
                    if (queryStarted) {
                        sb.append("&");
                    }
                    queryStarted = true;
                    sb.append("genre_id=");
                    sb.append(genreId);
                }

                // Example: with filter "top", timeperiod null and genreId 5, the URL is
                // "<base>/recordings?filter=top&genre_id=5&api_key=<key>". With no parameters, it
                // is "<base>/recordings?api_key=<key>". Values are appended as given, without URL
                // encoding.
                if (queryStarted) {
                    sb.append("&");
                }
                sb.append("api_key=");
                sb.append(DorviRaEngine.engine().dorviRaAPIKey());

                return DorviRaEngine.engine().serverRequestManager().executeGet(sb.toString())
                        .flatMap(new JSONToRecordings())
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }
        });
    }

    /**
     * The id becomes a path segment: id 7 requests "<base>/recordings/7?api_key=<key>".
     */
    public static Observable<Recording> fetchRecording(final long recordingId) {
        return Observable.create(new Observable.OnSubscribeFunc<Recording>() {
            @Override
            public Subscription onSubscribe(Observer<? super Recording> observer) {
                String url = DorviRaEngine.engine().dorviRaAPIURL();
                String key = DorviRaEngine.engine().dorviRaAPIKey();

                return DorviRaEngine.engine().serverRequestManager()
                        .executeGet(url + "/recordings/" + recordingId + "?api_key=" + key)
                        .flatMap(new JSONToSingleRecording())
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }
        });
    }

    /**
     * Parses a JSON array body. Recordings are emitted in array order, and an empty array produces
     * only onCompleted.
     */
    public static class JSONToRecordings implements Func1<String, Observable<Recording>> {
        @Override
        public Observable<Recording> call(final String responseBody) {
            return Observable.create(new Observable.OnSubscribeFunc<Recording>() {
                @Override
                public Subscription onSubscribe(@NotNull Observer<? super Recording> observer) {
                    try {
                        JSONArray jsonarray = new JSONArray(responseBody);

                        // Each element is parsed and emitted before the next one is read, so a
                        // subscriber receives recordings while parsing is still going on.
                        for (int i = 0; i < jsonarray.length(); i++) {
                            Recording recording = Recording.parseRecording(jsonarray.getJSONObject(i));
                            observer.onNext(recording);
                        }

                        observer.onCompleted();
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                        observer.onError(exception);
                    }
                    // All emission is finished before this returns, so an empty Subscription
                    // leaves nothing to cancel.
                    return Subscriptions.empty();
                }
            });
        }
    }

    /**
     * Expects a JSON object, not an array. It emits one Recording and completes, or it reports the
     * JSONException through onError.
     */
    private static class JSONToSingleRecording implements Func1<String, Observable<Recording>> {
        @Override
        public Observable<Recording> call(final String responseBody) {
            return Observable.create(new Observable.OnSubscribeFunc<Recording>() {
                @Override
                public Subscription onSubscribe(@NotNull Observer<? super Recording> observer) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);

                        Recording recording = Recording.parseRecording(jsonObject);
                        observer.onNext(recording);

                        observer.onCompleted();
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                        observer.onError(exception);
                    }
                    return Subscriptions.empty();
                }
            });
        }
    }
}
