/*
 * Models one track that loads its details from the server, downloads the backing-track and lyrics
 * files it needs to external storage, and uploads a user's recording of it. Each fetch method
 * returns an RxJava Observable that does nothing until it is subscribed to. Requests still in
 * progress are kept so that concurrent callers share one request: fetchTrack and fetchFiles keep
 * them in static maps keyed by track id, and fetchDetails keeps its request in an instance field.
 * Each entry is removed when its request completes or fails. Parsed JSON is written into the
 * TrackBean that info() returns, and its hasDetails flag controls whether file paths can be
 * derived and files downloaded; fetchFiles therefore runs fetchDetails first when the flag is
 * false.
 */
package com.dorvira.android.model.data.track;

import android.os.Environment;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.DorviRaDataBean;
import com.dorvira.android.model.data.database.DorviRaAudioDBData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.model.notification.UploadNotificationHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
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

@SuppressWarnings("ConstantConditions")
public class Track extends DorviRaAudioDBData
{
	/**
	 * Holds file-download observables that are still in progress, keyed by track id, and is shared
	 * by every Track instance. Two instances with the same id therefore share one download; the
	 * entry is removed when that download completes or fails.
	 */
	private static final Map<Long, Observable<Integer>> mFetchFilesObservables = new HashMap<Long, Observable<Integer>>();
	/**
	 * Holds fetchTrack requests that are still in progress, keyed by id. Lookups and insertions
	 * happen under mFetchTrackSyncObject, and an entry is removed once its request completes or
	 * fails.
	 */
	private static Map<Long, Observable<Track>> mTrackObservables = new HashMap<Long, Observable<Track>>();
	
	@NotNull protected static final Object mFetchTrackSyncObject = new Object();
	/**
	 * This lock is static, so fetchSong calls on all tracks take turns.
	 */
	protected static final Object mFetchSongSyncObject = new Object();
	/**
	 * Holds this track's details request while it is in progress and is null otherwise. It is
	 * reset on completion or error, so the next call either returns at once because details are
	 * present or starts a new request.
	 */
	private Observable<Track> mFetchDetailsObservable;
	
	/**
	 * Set by the bean constructor, by setSong or by fetchSong; it stays null until one of them
	 * runs.
	 */
	private Song mSong;

	public Track(@NotNull TrackBean details)
	{
		super(details);
		
		// A Song is built only when the bean already carries song data.
		if(details.song() != null)
			mSong = new Song(details.song());
	}

	public Track(long trackId)
	{
		super(trackId);
	}

	public Track(long trackId, int dbId)
	{
		super(trackId, dbId);
	}
	
	@Override
	public TrackBean info()
	{
		return (TrackBean) mDetails;
	}

	@Override
	protected DorviRaDataBean createInfo(long id)
	{
		// createInfo returns a TrackBean, which matches the cast in info().
		return new TrackBean(id);
	}

	@Override
	protected DorviRaTable createDatabaseTable()
	{
		return new TrackTable(this);
	}

	@Override
	protected DorviRaTable databaseTable()
	{
		return mDBTable;
	}

	@NotNull
	public static Track parseTrack(@NotNull JSONObject jTrack, @NotNull Song song) throws JSONException
	{
		// The song and its id are attached before parsing. If the JSON has an "unlockable" key,
		// parseDetails then overwrites mSongId from "song_id".
		Track track = new Track(jTrack.getLong("id"));
		track.setSong(song);
		track.info().mSongId = song.info().id();

		return parseTrack(track, jTrack);
	}
	
	/**
	 * Returns the shared observable for an id while its request is in progress. For example, two
	 * calls to fetchTrack(42) made before the first completes receive the same object and cause
	 * one GET, and cache() replays the track to the later subscriber. Once the request completes
	 * the entry is removed, so a later call sends a new GET.
	 */
	@NotNull
	public static Observable<Track> fetchTrack(final long id)
	{
		synchronized(mFetchTrackSyncObject)
		{
			Observable<Track> trackObservable;
			if(mTrackObservables.containsKey(id))
			{
				trackObservable = mTrackObservables.get(id);
			}
			else
			{
				trackObservable = Observable.create(new Observable.OnSubscribeFunc<Track>() {
					@Override
					public Subscription onSubscribe(final Observer<? super Track> observer) {
						// The GET runs on the IO scheduler. JSONToTrack parses the response into a
						// new Track and stores it in the database, and the map entry is removed
						// after the result or error has been forwarded.
						return DorviRaEngine.engine().serverRequestManager().executeGet(DorviRaEngine.engine().dorviRaAPIURL() + "/tracks/" + id + "?api_key=" + DorviRaEngine.engine().dorviRaAPIKey())
								.map(new JSONToTrack()).subscribeOn(Schedulers.io())
								.subscribe(new Observer<Track>() {
									@Override
									public void onCompleted() {
										observer.onCompleted();

										mTrackObservables.remove(id);
									}

									@Override
									public void onError(Throwable throwable) {
										observer.onError(throwable);

										mTrackObservables.remove(id);
									}

									@Override
									public void onNext(@NotNull Track track) {
										observer.onNext(track);
									}
								});
					}
				}).publish().refCount().cache();
				
				mTrackObservables.put(id, trackObservable);
			}

			return trackObservable;
		}
	}

	/**
	 * If the song is already known, it is emitted at once on the subscribing thread. Otherwise the
	 * song is fetched by mSongId. A new observable is built on every call, so it is shared only
	 * among subscribers of the same returned instance.
	 */
	@NotNull
	public Observable<Song> fetchSong()
	{
		synchronized(mFetchSongSyncObject)
		{
			Observable<Song> fetchSongObservable;
			if(song() != null)
			{
				fetchSongObservable = Observable.create(new Observable.OnSubscribeFunc<Song>() {
					@Override public Subscription onSubscribe(@NotNull Observer<? super Song> observer)
					{
						observer.onNext(song());
						observer.onCompleted();

						return Subscriptions.empty();
					}
				});
			}
			else
			{
				fetchSongObservable = Observable.create(new Observable.OnSubscribeFunc<Song>() {
					@Override
					public Subscription onSubscribe(@NotNull final Observer<? super Song> observer)
					{
						return Song.fetchSong(info().mSongId).subscribe(new Observer<Song>()
						{
							@Override public void onCompleted()
							{
								observer.onCompleted();
							}

							@Override public void onError(Throwable throwable)
							{
								observer.onError(throwable);
							}

							@Override public void onNext(@NotNull Song song)
							{
								// These two lines keep mSong and the bean's song data in step, as
								// setSong does.
								mSong = song;
								info().mSongBean = song.info();
								
								observer.onNext(song);
							}
						});
					}
				}).publish().refCount().cache();
			}
			
			return fetchSongObservable;
		}
	}

	/**
	 * Handles three cases. If details are present, this track is emitted at once. If a request is
	 * in progress, the same observable is returned. Otherwise a new GET is built, its parsed
	 * result is written into this instance, and this instance is emitted. mFetchDetailsSyncObject
	 * is inherited.
	 */
	@Override
	@NotNull
	public Observable<Track> fetchDetails()
	{
		synchronized(mFetchDetailsSyncObject)
		{
			Observable<Track> fetchDetailsObservable;
			if(info().hasDetails())
			{
				fetchDetailsObservable = Observable.create(new Observable.OnSubscribeFunc<Track>() {
					@Override
					public Subscription onSubscribe(@NotNull Observer<? super Track> observer)
					{
						observer.onNext(Track.this);
						observer.onCompleted();

						return Subscriptions.empty();
					}
				});
			}
			else
			{
				if(mFetchDetailsObservable == null)
				{
					mFetchDetailsObservable = Observable.create(new Observable.OnSubscribeFunc<Track>() {
						@Override
						public Subscription onSubscribe(final Observer<? super Track> observer) {
							return DorviRaEngine.engine().serverRequestManager().executeGet(DorviRaEngine.engine().dorviRaAPIURL() + "/tracks/" + info().id() + "?api_key=" + DorviRaEngine.engine().dorviRaAPIKey())
									.subscribeOn(Schedulers.io()).map(new Func1<String, Track>() {
								@Override
								public Track call(String responseBody) {

									// A JSON error is only printed, and this track is still
									// emitted with hasDetails false. Callers such as fetchFiles
									// therefore check hasDetails after completion instead of
									// relying on onNext.
									try {
										JSONObject json = new JSONObject(responseBody);
										Track.this.parseDetails(json);
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									return Track.this;
								}
							}).subscribe(new Observer<Track>()
							{
								@Override
								public void onCompleted()
								{
									observer.onCompleted();

									mFetchDetailsObservable = null;
								}

								@Override
								public void onError(Throwable e)
								{
									observer.onError(e);

									mFetchDetailsObservable = null;
								}

								@Override
								public void onNext(Track track)
								{
									observer.onNext(track);
								}
							});
						}
					}).publish().refCount().cache();
				}

				fetchDetailsObservable = mFetchDetailsObservable;
			}

			return fetchDetailsObservable;
		}
	}

	/**
	 * Emits the Integer values that downloadAndDecryptFiles produces. It first returns an entry
	 * already in the map for this id. Without details it defers to fetchDetails. With details it
	 * derives local paths, checks which files exist and downloads only the missing ones.
	 */
	@Override
	@NotNull
	public Observable<Integer> fetchFiles()
	{
		// The map is shared by every track, so it is its own lock.
		synchronized(mFetchFilesObservables)
		{
			Observable<Integer> fetchFilesObservable;
			if(mFetchFilesObservables.containsKey(id()))
			{
				fetchFilesObservable = mFetchFilesObservables.get(id());
			}
			else
			{
				// This observable is stored in the map but is not cached. Each subscriber runs
				// fetchDetails, which already shares its own request, and the emitted Track is
				// ignored because details are written into this instance.
				if(!info().hasDetails())
				{
					fetchFilesObservable = Observable.create(new Observable.OnSubscribeFunc<Integer>()
					{
						@Override
						public Subscription onSubscribe(@NotNull final Observer<? super Integer> observer)
						{
							fetchDetails().subscribe(new Observer<Track>()
							{
								@Override
								public void onCompleted()
								{
									// Drop the pending entry so the next call sets up the actual download
									synchronized(mFetchFilesObservables)
									{
										mFetchFilesObservables.remove(id());
									}

									// With details now present, the observer is subscribed to
									// the real download or to an immediate completion; details
									// the answer lacked end it in an error instead.
									if(info().hasDetails())
										fetchFiles().subscribe(observer);
									else
										observer.onError(new Exception("Track details missing"));
								}

								@Override
								public void onError(Throwable throwable)
								{
									synchronized(mFetchFilesObservables)
									{
										mFetchFilesObservables.remove(id());
									}

									observer.onError(throwable);
								}

								@Override
								public void onNext(Track track)
								{

								}
							});

							return Subscriptions.empty();
						}
					});

					mFetchFilesObservables.put(id(), fetchFilesObservable);
				}
				else
				{
					// The backing track is always checked. Exactly one of the XML lyrics or the
					// video is checked, chosen by hasXmlLyrics.
					boolean downloadBackingTrack = false;
					// Local filenames are derived from the URLs the first time they are needed and
					// are then kept in the bean.
					if(info().backingTrackFilename() == null)
						setBackingTrackFilename();

					File backingTrackFile = new File(info().backingTrackFilename());
					if(!backingTrackFile.exists())
						downloadBackingTrack = true;

					boolean downloadXmlLyrics = false;
					boolean downloadVideoLyrics = false;

					if(info().hasXmlLyrics())
					{
						if(info().xmlLyricsFilename() == null)
							setXmlLyricsFilename();

						File xmlLyricsFile = new File(info().xmlLyricsFilename());
						if(!xmlLyricsFile.exists())
							downloadXmlLyrics = true;
					}
					else
					{
						if(info().videoFilename() == null)
							setVideoFilename();

						File videoFile = new File(info().videoFilename());
						if(!videoFile.exists())
							downloadVideoLyrics = true;
					}

					if(downloadBackingTrack || downloadXmlLyrics || downloadVideoLyrics)
					{
						// urlStrings and filenames are parallel lists, so the URL at index i is
						// saved to the filename at index i. For example, if only the backing track
						// is missing, each list holds a single entry.
						final List<String> urlStrings = new ArrayList<String>();
						final List<String> filenames = new ArrayList<String>();
						if(downloadBackingTrack)
						{
							urlStrings.add(info().backingTrackUrl());
							filenames.add(info().backingTrackFilename());
						}
						if(downloadXmlLyrics)
						{
							urlStrings.add(info().xmlLyricsUrl());
							filenames.add(info().xmlLyricsFilename());
						}
						if(downloadVideoLyrics)
						{
							urlStrings.add(info().videoUrl());
							filenames.add(info().videoFilename());
						}

						fetchFilesObservable = Observable.create(new Observable.OnSubscribeFunc<Integer>() {
							@Override
							public Subscription onSubscribe(final Observer<? super Integer> observer) {
								return downloadAndDecryptFiles(urlStrings, filenames).subscribe(new Observer<Integer>() {
									@Override
									public void onCompleted() {
										observer.onCompleted();

										synchronized(mFetchFilesObservables) {
											mFetchFilesObservables.remove(id());
										}
									}

									@Override
									public void onError(Throwable throwable) {
										observer.onError(throwable);

										synchronized(mFetchFilesObservables) {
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

						if(mFetchFilesObservables.get(id()) != null)
							mFetchFilesObservables.remove(id());

						mFetchFilesObservables.put(id(), fetchFilesObservable);
					}
					else
					{
						// When every file already exists, the observable completes without
						// emitting anything. Nothing is stored in the map, so each call checks the
						// files again.
						if(mFetchFilesObservables.get(id()) != null)
							mFetchFilesObservables.remove(id());

						fetchFilesObservable = Observable.create(new Observable.OnSubscribeFunc<Integer>()
						{
							@Override
							public Subscription onSubscribe(@NotNull Observer<? super Integer> observer)
							{
								observer.onCompleted();

								return Subscriptions.empty();
							}
						});
					}
				}
			}

			return fetchFilesObservable;
		}
	}

	/**
	 * Checks the login when subscribed to, not when called, and fails at once if no user is logged
	 * in. Otherwise it builds form fields, shows an upload notification, POSTs the recording file
	 * under the field "data" on the IO scheduler, and maps the response to a Recording.
	 */
	public Observable<Recording> uploadRecording(final float backingTrackVolume, final float recordingVolume, final String recordingFilename,
												 final boolean headsetPluggedIn, final boolean makePublic)
	{
		return Observable.create(new Observable.OnSubscribeFunc<Recording>() {
			@Override
			public Subscription onSubscribe(final Observer<? super Recording> observer)
			{
				if(!UserManager.isUserLoggedIn())
				{
					observer.onError(new Exception("User must be logged in to upload a recording"));
					return Subscriptions.empty();
				}
				else
				{
					// Prepare POST body
					StringBuilder sb = new StringBuilder();
					sb.append(DorviRaEngine.engine().dorviRaAPIURL()).append("/recordings");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("track_id", Long.toString(id())));
					// Float.toString turns a volume of 0.8f into "0.8".
					nameValuePairs.add(new BasicNameValuePair("backing_level", Float.toString(backingTrackVolume)));
					nameValuePairs.add(new BasicNameValuePair("vocal_level", Float.toString(recordingVolume)));
					nameValuePairs.add(new BasicNameValuePair("headset_plugged_in", Boolean.toString(headsetPluggedIn)));
					nameValuePairs.add(new BasicNameValuePair("user_token", UserManager.loggedInUser().token()));
					nameValuePairs.add(new BasicNameValuePair("loopback", "1"));
					// "private" is sent only when makePublic is false; public uploads leave the
					// field out.
					if(!makePublic)
						nameValuePairs.add(new BasicNameValuePair("private", "true"));

					String url = sb.toString();

					// Here the API key goes in the POST body, whereas the GET requests in this
					// class put it in the query string.
					nameValuePairs.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

					UploadNotificationHandler handler = new UploadNotificationHandler(DorviRaEngine.engine().context());
					// The notification is shown before the request starts, and the same handler is
					// passed to executePost.
					handler.showUploadNotification(id());

					return DorviRaEngine.engine().serverRequestManager().executePost(url, nameValuePairs, "data", recordingFilename, handler).
							subscribeOn(Schedulers.io()).
							map(new Recording.JSONToRecording()).subscribe(observer);
				}
			}
		});
	}
	// Getters

	public void setSong(@NotNull Song song)
	{
		// setSong keeps mSong and the bean's song data in step, as fetchSong does.
		mSong = song;
		info().mSongBean = song.info();
	}
	
	public boolean hasDetails()
	{
		return info().mHasDetails;
	}
	
	public String type()
	{
		return info().mType;
	}
	
	public long songId()
	{
		return info().mSongId;
	}
	
	public Song song()
	{
		return mSong;
	}
	
	public boolean isOriginalVersion()
	{
		return info().mIsOriginalVersion;
	}
	
	public boolean unlockable()
	{
		return info().mUnlockable;
	}
	
	/**
	 * recordingsCount and listensCount return strings because parseDetails reads both counts with
	 * getString.
	 */
	public String recordingsCount()
	{
		return info().mRecordingsCount;
	}
	
	public String listensCount()
	{
		return info().mListenCount;
	}
	
	public String xmlLyricsFilename()
	{
		return info().mXmlLyricsFilename;
	}
	
	public String backingTrackFilename()
	{
		return info().mBackingTrackFilename;
	}
	
	public String videoFilename()
	{
		return info().mVideoFilename;
	}
	
	public String xmlLyricsUrl()
	{
		return info().mXmlLyricsUrl;
	}
	
	public String backingTrackUrl()
	{
		return info().mBackingTrackUrl;
	}
	
	public String videoUrl()
	{
		return info().mVideoUrl;
	}
	
	public boolean hasXmlLyrics()
	{
		return info().mHasXmlLyrics;
	}
	
	private void setBackingTrackFilename()
	{
		if(info().hasDetails())
		{
			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

			// The filename keeps the last path segment without its extension. For example,
			// ".../files/abc123.enc" becomes "/abc123", giving "<storage>/DorviRa/Songs/abc123".
			// The URL needs a '.' after its last '/'; otherwise substring throws.
			String fileSuffix = info().mBackingTrackUrl.substring(info().mBackingTrackUrl.lastIndexOf('/'), info().mBackingTrackUrl.lastIndexOf('.'));

			info().mBackingTrackFilename = storagePath + "/DorviRa/Songs" + fileSuffix;
		}
	}

	private void setXmlLyricsFilename()
	{
		if(info().hasDetails())
		{
			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

			// For a URL ending in ".../lyr9.xml.enc", lastIndexOf('.') finds the final dot, so the
			// suffix is "/lyr9.xml" and the path is "<storage>/DorviRa/Songs/Lyrics/lyr9.xml".
			String fileSuffix = info().mXmlLyricsUrl.substring(info().mXmlLyricsUrl.lastIndexOf('/'), info().mXmlLyricsUrl.lastIndexOf('.'));

			info().mXmlLyricsFilename = storagePath + "/DorviRa/Songs/Lyrics" + fileSuffix;
		}
	}

	private void setVideoFilename()
	{
		if(info().hasDetails())
		{
			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

			String fileSuffix = info().mVideoUrl.substring(info().mVideoUrl.lastIndexOf('/'), info().mVideoUrl.lastIndexOf('.'));

			// Video files go in the same Lyrics directory as XML lyrics. Any two URLs that end in
			// the same last segment map to the same local path, so fetchFiles finds that file
			// present and skips the download.
			info().mVideoFilename = storagePath + "/DorviRa/Songs/Lyrics" + fileSuffix;
		}
	}

	// Parsing
	
	@NotNull
	static Track parseTrack(@NotNull JSONObject jTrack) throws JSONException
	{
		// Used by TrackManager.JSONToTracks. It builds a bare track from "id" and leaves the song
		// unset unless "song_id" is present in the details.
		Track track = new Track(jTrack.getLong("id"));
		return parseTrack(track, jTrack);
	}

	@NotNull
	private static Track parseTrack(@NotNull Track track, @NotNull JSONObject jTrack) throws JSONException {
		// "name" is required, and getString throws if it is missing. parseDetails later replaces
		// this value with "instrument" when details are present.
		track.info().mType = jTrack.getString("name");

		// Full details are parsed only when the object has an "unlockable" key. Summary objects
		// without it leave hasDetails false.
		if(jTrack.has("unlockable"))
			track.parseDetails(jTrack);

		track.mIsValidated = true;

		return track;
	}
	
	/**
	 * Keys are read one at a time, so a missing key stops parsing at that point. The fields
	 * already read stay set, but mHasDetails, which is assigned last, stays false. For example, if
	 * "encrypted_video_url" is absent, the fields up to the XML URL are filled but hasDetails
	 * remains false.
	 */
	private void parseDetails(@NotNull JSONObject jDetails)
	{
		try
		{
			info().mSongId = jDetails.getLong("song_id");
			info().mType = jDetails.getString("instrument");
			info().mRecordingsCount = jDetails.getString("recordings_count");
			info().mListenCount = jDetails.getString("listens_count");
			info().mHasXmlLyrics = jDetails.getBoolean("xml");
			info().mBackingTrackUrl = jDetails.getString("encrypted_backing_url");
			info().mXmlLyricsUrl = jDetails.getString("encrypted_xml_url");
			info().mVideoUrl = jDetails.getString("encrypted_video_url");
			info().mUnlockable = jDetails.getBoolean("unlockable");

			info().mHasDetails = true;
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if "id" is missing. If a later key is missing, it returns the bare Track that
	 * was already constructed, which has not been stored. Only a fully parsed track is added to
	 * the database.
	 */
	private static class JSONToTrack implements Func1<String, Track> {
		@Override
		@Nullable
		public Track call(String responseBody)
		{
			Track track = null;
			try
			{
				JSONObject json = new JSONObject(responseBody);

				track = new Track(json.getLong("id"));
				track = parseTrack(track, json);

				track.addToDatabase();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			return track;
		}
	}
}
