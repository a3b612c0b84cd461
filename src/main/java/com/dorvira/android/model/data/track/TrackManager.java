/*
 * Turns a server response holding a JSON array of tracks into an Observable that emits one parsed
 * Track per array element. Each track is saved to the database right after it is emitted.
 */
package com.dorvira.android.model.data.track;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Func1;

public class TrackManager
{
	public static TrackList getTracksBySongId(long songId)
	{
		return new TrackList();
	}

    public static class JSONToTracks implements Func1<String, Observable<Track>>
    {
        @Override
        public Observable<Track> call(final String responseBody)
        {
            // Parsing happens on each subscription, on the subscribing thread, so every subscriber
            // parses the response again.
            return Observable.create(new Observable.OnSubscribeFunc<Track>() {
                @Override
                public Subscription onSubscribe(@NotNull Observer<? super Track> observer) {
                    try {
                        JSONArray jsonarray = new JSONArray(responseBody);

                        Track track = null;
                        // Tracks are emitted as they are parsed. For example, in a three-element
                        // array whose second element lacks "name", the first track is emitted and
                        // saved and then onError ends the stream.
                        for (int i = 0; i < jsonarray.length(); i++) {
                            track = Track.parseTrack(jsonarray.getJSONObject(i));
                            observer.onNext(track);

                            track.addToDatabase();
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
}
