/*
 * Robolectric tests of the screens for finding and listening to other singers' recordings, run
 * against the test backend. Each test gets a fresh listener signed up through the app and a singer
 * signed up through Backend, uploads takes as that singer, then builds screens and waits with
 * TestBackend.waitFor while the app's requests finish on io threads. Players are Robolectric
 * shadows. setUp gives every source the same three-second length and records each shadow as it is
 * created, and tests configured with Film read the surface each player was given.
 */
package com.dorvira.android.listen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.Film;
import com.dorvira.android.R;
import com.dorvira.android.TestBackend;
import com.dorvira.android.activities.BrowsePacksActivity;
import com.dorvira.android.activities.BrowseTrackActivity;
import com.dorvira.android.activities.ListenActivity;
import com.dorvira.android.activities.ListenSongListActivity;
import com.dorvira.android.activities.ShareRecordingActivity;
import com.dorvira.android.activities.VideoPlayerActivity;
import com.dorvira.android.db.controllers.FollowsBDD;
import com.dorvira.android.db.controllers.RateBDD;
import com.dorvira.android.db.models.Rate;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.recording.RecordingBean;
import com.dorvira.android.model.data.recording.RecordingsManager;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.model.karaoke.playback.DorviRaVideoRecordingPlaybackEngine;
import com.dorvira.android.model.karaoke.playback.DorviRaVideoRecordingPlaybackEngine.VideoRecordingPlaybackListener;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.media.interfaces.DorviRaVideoPlayer;
import com.dorvira.android.model.view.ManagedSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListenTest {
	/**
	 * The listener created through UserManager.signup, whose token and id the tests pass to
	 * Backend.
	 */
	User mMe;
	/**
	 * The singer's signup answer from the backend, holding name, id and token.
	 */
	JSONObject mSinger;
	String mSingerName, mSingerToken;
	/**
	 * Every shadow player created during the test, oldest first; tests take the last one as the
	 * player just started.
	 */
	final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestBackend.pointApp(RuntimeEnvironment.getApplication());
		// MediaInfo(3000, 0) means every source lasts 3000 ms and is ready with no delay, whatever
		// its path.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
		// nanoTime makes each address unique, so runs against the same server never reuse one.
		mMe = UserManager.signup("Listener", "listener" + System.nanoTime() + "@example.com", "secret", null).toBlockingObservable().single();
		mSinger = Backend.signUp("Singer " + System.nanoTime());
		mSingerName = mSinger.getString("name");
		mSingerToken = mSinger.getString("token");
		// The shown-surfaces list is static, so it is emptied here as well as by Film.gone after
		// each test.
		Film.sShown.clear();
	}

	/** The video screens' surfaces go with the test, so the video manager they share keeps none of them. */
	@After
	public void surfacesGo() {
		Film.gone();
	}

	static JSONObject onServer(long recording) {
		// The trailing ? lets Backend.http append its api_key. Checked exceptions are rethrown
		// unchecked so the call fits inside waitFor lambdas.
		try { return new JSONObject(Backend.http("GET", "/recordings/" + recording + "?", null)); }
		catch (Exception e) { throw new RuntimeException(e); }
	}

	static boolean follows(User me, int singer) {
		// Looks for the singer's id followed by a comma in the following list, so id 12 does not
		// match an entry for 123.
		try { return Backend.http("GET", "/users/" + me.id() + "/following?", null).contains("\"id\":" + singer + ","); }
		catch (Exception e) { throw new RuntimeException(e); }
	}

	static RecordingBean recording(long id) {
		// Fetches the recording through the app's own manager and returns the info bean the
		// screens take as an extra.
		return RecordingsManager.fetchRecording(id).toBlockingObservable().single().info();
	}

	static ShareRecordingActivity open(long recording) {
		// Builds the screen for one recording, passed as the recording_obj extra, through create,
		// start and resume.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareRecordingActivity.class).putExtra("recording_obj", recording(recording));
		return Robolectric.buildActivity(ShareRecordingActivity.class, intent).setup().get();
	}

	/** A player of the recording on the screen, with a listener that hears everything and does nothing. */
	static DorviRaVideoRecordingPlaybackEngine player(Activity screen, long recording) {
		Object quiet = Proxy.newProxyInstance(ListenTest.class.getClassLoader(), new Class<?>[] {VideoRecordingPlaybackListener.class}, (proxy, method, args) -> null);
		return new DorviRaVideoRecordingPlaybackEngine(screen, (VideoRecordingPlaybackListener) quiet, RecordingsManager.fetchRecording(recording).toBlockingObservable().single(), false);
	}

	static ListView list(String filter) {
		// Opens the song list with the given filter, where null means the featured list, and waits
		// only until its adapter is set.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListenSongListActivity.class).putExtra("filter", filter);
		ListView rows = Robolectric.buildActivity(ListenSongListActivity.class, intent).setup().get().findViewById(R.id.reclist);
		TestBackend.waitFor(() -> rows.getAdapter() != null);
		return rows;
	}

	static List<String> texts(ListView rows, int... ids) {
		// For each row laid out as a child, joins the texts of the given view ids with a comma and
		// a space: username and rating give Singer 123, 1 rating. Rows that are not laid out are
		// not read.
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			String text = "";
			for (int id : ids)
				text += (text.isEmpty() ? "" : ", ") + ((TextView) rows.getChildAt(i).findViewById(id)).getText();
			texts.add(text);
		}
		return texts;
	}

	static Intent tap(Activity activity, ListView rows, int row) {
		// Clicks the row and returns the intent it started. The row must start its screen with
		// startActivityForResult, since only those intents are read here.
		rows.getChildAt(row).performClick();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void theCategoriesOpenTheirLists() {
		ListenActivity listen = Robolectric.buildActivity(ListenActivity.class).setup().get();
		ListView rows = listen.findViewById(R.id.mylist);
		// The rows come in this order, and the indexes tapped below depend on it.
		assertEquals(Arrays.asList("Featured Recordings", "My Recordings", "Recent Uploads", "Popular Recordings", "Browse"), texts(rows, R.id.category));

		Intent featured = tap(listen, rows, 0);
		assertEquals(ListenSongListActivity.class.getName(), featured.getComponent().getClassName());
		// Featured sends no filter at all, which is why list(null) stands for it elsewhere.
		assertEquals(null, featured.getStringExtra("filter"));
		assertEquals("user", tap(listen, rows, 1).getStringExtra("filter"));
		Intent browse = tap(listen, rows, 4);
		assertEquals(BrowsePacksActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals("listen", browse.getStringExtra("mode"));
	}

	@Test
	public void aListedRecordingPlaysInItsRow() throws Exception {
		Backend.upload(mSingerToken, true);
		ListView rows = list("recent");
		// The recent list puts this new take first, so row 0 is the singer's.
		View row = rows.getChildAt(0);
		assertEquals(mSingerName, texts(rows, R.id.username).get(0));

		row.findViewById(R.id.play_button).performClick();
		// Stop must be both shown and enabled before the player's state is checked.
		TestBackend.waitFor(() -> row.findViewById(R.id.stop_button).getVisibility() == View.VISIBLE && row.findViewById(R.id.stop_button).isEnabled());
		assertEquals(ShadowMediaPlayer.State.STARTED, mPlayers.get(mPlayers.size() - 1).getState());
	}

	@Test
	public void browsingOpensThePickedArtistsSongs() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowsePacksActivity.class).putExtra("mode", "listen");
		BrowsePacksActivity packs = Robolectric.buildActivity(BrowsePacksActivity.class, intent).setup().get();
		ListView rows = packs.findViewById(R.id.mylist);
		// The three artists come from the backend in no fixed order, so the row is found by name.
		TestBackend.waitFor(() -> rows.getChildCount() == 3);
		List<String> artists = texts(rows, R.id.pack_name);
		assertTrue(artists.containsAll(Arrays.asList("The Paper Lanterns", "Mira Solano", "Northbound Static")));

		Intent picked = tap(packs, rows, artists.indexOf("The Paper Lanterns"));
		assertEquals(BrowseTrackActivity.class.getName(), picked.getComponent().getClassName());
		ListView songs = Robolectric.buildActivity(BrowseTrackActivity.class, picked).setup().get().findViewById(R.id.mylist);
		TestBackend.waitFor(() -> songs.getChildCount() == 2);
		assertEquals(Arrays.asList("Glass Harbour", "Paper Moon Parade"), texts(songs, R.id.song_title));
	}

	@Test
	public void aRecordingPlayedToTheEndCountsAPlay() throws Exception {
		long id = Backend.upload(mSingerToken, true);
		ShareRecordingActivity screen = open(id);
		View play = screen.findViewById(R.id.playback_button);
		TestBackend.waitFor(play::isEnabled);

		play.performClick();
		TestBackend.waitFor(() -> screen.findViewById(R.id.stop_btn).getVisibility() == View.VISIBLE);
		// Moves the looper clock past the 3000 ms every source lasts, so the player completes and
		// the finished play is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		TestBackend.waitFor(() -> onServer(id).optInt("play_count") == 1);
		assertEquals(View.VISIBLE, play.getVisibility());
	}

	@Test
	@Config(shadows = Film.class)
	public void aVideoRecordingOpenedFromAListPlaysWithItsPicture() throws Exception {
		Backend.uploadFilm(mSingerToken);
		ListView rows = list("recent");
		// The row's tap intent opens the screen a user would see; the Film shadow makes the
		// picture size known.
		ShareRecordingActivity screen = Robolectric.buildActivity(ShareRecordingActivity.class, tap((Activity) rows.getContext(), rows, 0)).setup().get();
		// The surface must exist before play is pressed, so the player has somewhere to show its
		// picture.
		ManagedSurfaceView picture = Film.shown(screen, R.id.video_view);
		View play = screen.findViewById(R.id.playback_button);
		TestBackend.waitFor(play::isEnabled);

		play.performClick();
		// Config(shadows = Film.class) makes every player's shadow a Film, so the last one created
		// is the one play started.
		Film film = (Film) mPlayers.get(mPlayers.size() - 1);
		TestBackend.waitFor(() -> film.getState() == ShadowMediaPlayer.State.STARTED && play.isEnabled());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.stop_btn).getVisibility());
		assertEquals(picture.getHolder(), film.mDisplay);
	}

	@Test
	@Config(shadows = Film.class)
	public void theVideoPlayerPlaysTheVideoRecordingItIsGiven() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("recording", recording(Backend.uploadFilm(mSingerToken)));
		VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		ManagedSurfaceView picture = Film.shown(screen, R.id.surfaceView);
		// Taken as the film's player: it is the first player created in this test.
		Film film = (Film) mPlayers.get(0);
		// Waits until the player has been given the shown surface's holder.
		TestBackend.waitFor(() -> picture.getHolder().equals(film.mDisplay));

		playFromTheControls(screen, film);
	}

	@Test
	@Config(shadows = Film.class)
	public void theVideoPlayerShowsThePictureAndItsControlsWhenTheSurfaceComesAfterTheVideoIsReady() throws Exception {
		// A video that takes half a second to get ready, after the screen is laid out.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("recording", recording(Backend.uploadFilm(mSingerToken)));
		VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		// The test relies on the player existing as soon as the screen is set up, before its
		// surface is shown.
		Film film = (Film) mPlayers.get(0);
		TestBackend.waitFor(() -> film.getState() == ShadowMediaPlayer.State.PREPARED);
		// Only now is the surface created, after the player has reported PREPARED.
		ManagedSurfaceView picture = Film.shown(screen, R.id.surfaceView);
		TestBackend.waitFor(() -> picture.getHolder().equals(film.mDisplay));

		playFromTheControls(screen, film);
	}

	/** Presses play on the player's own controls, shown over the picture, and waits for the film to play. */
	static void playFromTheControls(VideoPlayerActivity screen, Film film) {
		// The controls are the framework's media controller, whose play/pause button has the
		// system id pause. The controller sits in a window of its own, so every window the window
		// manager holds is searched.
		int pause = Resources.getSystem().getIdentifier("pause", "id", "android");
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews())
			if (window.findViewById(pause) != null)
				window.findViewById(pause).performClick();
		// At least one window must hold the button, or the film never starts and waitFor fails.
		TestBackend.waitFor(() -> film.getState() == ShadowMediaPlayer.State.STARTED);
	}

	/** The picture of a filmed recording in the video player, once it is shown. */
	ManagedSurfaceView videoPlayerPicture() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("recording", recording(Backend.uploadFilm(mSingerToken)));
		VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		ManagedSurfaceView picture = Film.shown(screen, R.id.surfaceView);
		Film film = (Film) mPlayers.get(0);
		TestBackend.waitFor(() -> picture.getHolder().equals(film.mDisplay));
		return picture;
	}

	@Test
	@Config(shadows = Film.class, qualifiers = "w1280dp-h800dp-land-mdpi")
	public void theVideoPlayerGrowsThePictureToFillAWideScreensHeight() throws Exception {
		ManagedSurfaceView picture = videoPlayerPicture();
		// The surface's parent is the screen area the picture is scaled into.
		View screenArea = (View) picture.getParent();
		// With a 640x480 video, the height fills the area and the width follows at 4:3: an area
		// 750 px high needs a width of 1000, give or take 1 for rounding. mdpi makes dp and px
		// equal.
		assertEquals(screenArea.getHeight(), picture.getLayoutParams().height);
		assertEquals(screenArea.getHeight() * 4 / 3, picture.getLayoutParams().width, 1);
	}

	@Test
	@Config(shadows = Film.class, qualifiers = "w320dp-h240dp-land-mdpi")
	public void theVideoPlayerShrinksThePictureToFitASmallScreensHeight() throws Exception {
		ManagedSurfaceView picture = videoPlayerPicture();
		View screenArea = (View) picture.getParent();
		// Same rule on a screen shorter than the 480-pixel picture, so the picture is scaled down
		// instead of up.
		assertEquals(screenArea.getHeight(), picture.getLayoutParams().height);
		assertEquals(screenArea.getHeight() * 4 / 3, picture.getLayoutParams().width, 1);
	}

	/** A surface of the video manager's, made current and created. */
	static ManagedSurfaceView shownSurface(DorviRaVideoManager manager) {
		// Built from the application context and never attached to a screen; the fake callbacks
		// below act out its surface being made.
		ManagedSurfaceView surface = new ManagedSurfaceView(RuntimeEnvironment.getApplication());
		manager.addView(surface);
		manager.setCurrentView(surface);
		// Fires surfaceCreated on every callback registered on the surface's holder.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		return surface;
	}

	/** A video player given to the manager and prepared, as a playback engine does. */
	Film preparedFilm(DorviRaVideoManager manager) throws Exception {
		// The listener ignores everything. The path need not exist, because setUp's media info
		// provider answers for any source.
		DorviRaVideoPlayer player = DorviRaEngine.engine().mediaEngine().createVideoPlayer(new DorviRaMediaObject.Listener() {
			@Override public void onStarted() { }
			@Override public void onPrepared() { }
			@Override public void onStopped(boolean success) { }
			@Override public void onError(int errorCode, String message) { }
		}, MediaEngine.AudioFormat.MP4, "/sdcard/film.mp4", manager);
		// The manager gets the player before prepare, in the order a playback engine hands it
		// over.
		manager.setPlayer(player);
		player.prepare();
		TestBackend.waitFor(player::isPrepared);
		// The cast needs the Film shadow or a subclass of it.
		return (Film) mPlayers.get(mPlayers.size() - 1);
	}

	@Test
	@Config(shadows = Film.class)
	public void theVideoManagerShowsANewPlayerOnTheSurfaceTheOldOneShowed() throws Exception {
		DorviRaVideoManager manager = DorviRaEngine.engine().mediaEngine().createVideoManager();
		ManagedSurfaceView surface = shownSurface(manager);
		Film first = preparedFilm(manager);
		assertEquals(surface.getHolder(), first.mDisplay);

		Film second = preparedFilm(manager);
		// The old player's display is reset to null, and the new player is put on the same
		// surface.
		assertEquals(null, first.mDisplay);
		assertEquals(surface.getHolder(), second.mDisplay);
	}

	@Test
	@Config(shadows = Film.class)
	public void theVideoManagerTakesControlsAndAPictureBeforeItHasAListener() throws Exception {
		DorviRaVideoManager manager = DorviRaEngine.engine().mediaEngine().createVideoManager();
		shownSurface(manager);
		// Controls are shown, and a second surface made current, while the manager still has no
		// listener; the player must end up on the later surface.
		manager.showControls(DorviRaVideoManager.MediaControlsStatus.ESticky);
		ManagedSurfaceView surface = shownSurface(manager);

		assertEquals(surface.getHolder(), preparedFilm(manager).mDisplay);
	}

	@Test
	@Config(shadows = Film.class)
	public void theVideoManagersListenerCanBeClearedWhileAPictureIsShown() throws Exception {
		DorviRaVideoManager manager = DorviRaEngine.engine().mediaEngine().createVideoManager();
		ManagedSurfaceView surface = shownSurface(manager);
		Film film = preparedFilm(manager);

		// Clearing the listener must leave the picture where it is.
		manager.setListener(null);
		assertEquals(surface.getHolder(), film.mDisplay);
	}

	/** A device's player of a video file that reports a 0x0 picture before it is prepared and learns its size (640x480) only after. */
	@Implements(MediaPlayer.class)
	public static class SizeAfterPrepared extends Film {
		@RealObject MediaPlayer mMediaPlayer;
		/**
		 * Its own listener field, because this class's setOnVideoSizeChangedListener overrides
		 * Film's. Film's listener therefore stays null, and Film's early 640x480 call inside
		 * super.invokePreparedListener never happens.
		 */
		MediaPlayer.OnVideoSizeChangedListener mListener;
		/**
		 * Both are 0 until preparation, so the size reads 0x0 before prepared and 640x480 after.
		 */
		int mWidth, mHeight;

		@Implementation
		protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) { mListener = listener; }
		@Implementation
		protected int getVideoWidth() { return mWidth; }
		@Implementation
		protected int getVideoHeight() { return mHeight; }

		@Override
		public void invokePreparedListener() {
			// Expects the app to have set a size listener before preparing. The 0x0 report comes
			// first, then prepared, then the real size.
			mListener.onVideoSizeChanged(mMediaPlayer, 0, 0);
			super.invokePreparedListener();
			mWidth = 640;
			mHeight = 480;
			mListener.onVideoSizeChanged(mMediaPlayer, 640, 480);
		}
	}

	@Test
	@Config(shadows = SizeAfterPrepared.class)
	public void theVideoManagerShowsAPlayerThatLearnsItsSizeAfterItIsPrepared() throws Exception {
		DorviRaVideoManager manager = DorviRaEngine.engine().mediaEngine().createVideoManager();
		ManagedSurfaceView surface = shownSurface(manager);

		// The player must still be put on the surface when its real size arrives after
		// preparation.
		assertEquals(surface.getHolder(), preparedFilm(manager).mDisplay);
	}

	@Test
	public void ratingARecordingReachesTheServerAndMyOwnRowInTheRatesTable() throws Exception {
		long id = Backend.upload(mSingerToken, true);
		RateBDD rates = new RateBDD(RuntimeEnvironment.getApplication());
		rates.open();
		// Another user's row for the same recording, rated 5, must survive the listener's own
		// rating.
		Rate someoneElses = new Rate();
		someoneElses.setUserId(mSinger.getInt("id") + 1000);
		someoneElses.setTrackId((int) id);
		someoneElses.setRate(5);
		rates.insertRate(someoneElses);
		RatingBar bar = open(id).findViewById(R.id.rate);
		// The rating bar appears once the screen has loaded.
		TestBackend.waitFor(() -> bar.getVisibility() == View.VISIBLE);

		// A rating set in code must still be sent, just as a user's touch would send it.
		bar.setRating(4);
		TestBackend.waitFor(() -> onServer(id).optInt("rating_count") == 1);
		assertEquals(4, onServer(id).getDouble("rating"), 0);
		// The local row is keyed by recording id and the listener's id, and the other user's 5 is
		// left alone.
		assertEquals(4, rates.getRateByTrackIdAndUserId((int) id, (int) mMe.id()).getRate());
		assertEquals(5, rates.getRateByTrackIdAndUserId((int) id, mSinger.getInt("id") + 1000).getRate());
		rates.close();
	}

	@Test
	public void followingThenUnfollowingTheSingerFromTheScreen() throws Exception {
		ShareRecordingActivity screen = open(Backend.upload(mSingerToken, true));
		View follow = screen.findViewById(R.id.follow), unfollow = screen.findViewById(R.id.unfollow);
		// Follow shows once the screen knows the singer is not followed.
		TestBackend.waitFor(() -> follow.getVisibility() == View.VISIBLE);

		follow.performClick();
		TestBackend.waitFor(() -> unfollow.getVisibility() == View.VISIBLE);
		assertTrue(follows(mMe, mSinger.getInt("id")));
		unfollow.performClick();
		// Both buttons are checked, so one cannot hide without the other showing.
		TestBackend.waitFor(() -> follow.getVisibility() == View.VISIBLE && unfollow.getVisibility() != View.VISIBLE);
		assertTrue(!follows(mMe, mSinger.getInt("id")));
	}

	@Test
	public void theLastLocalPageOfASingersFollowersAndFollowedEndsWithTheList() throws Exception {
		int singer = mSinger.getInt("id");
		// Each fan follows the singer and the singer follows each fan; with the listener added
		// below, both lists hold three users.
		for (JSONObject other : new JSONObject[] { Backend.signUp("Fan A"), Backend.signUp("Fan B") }) {
			Backend.http("POST", "/users/" + singer + "/followers?user_token=" + other.getString("token"), null);
			Backend.http("POST", "/users/" + other.getInt("id") + "/followers?user_token=" + mSingerToken, null);
		}
		Backend.http("POST", "/users/" + singer + "/followers?user_token=" + mMe.token(), null);
		Backend.http("POST", "/users/" + mMe.id() + "/followers?user_token=" + mSingerToken, null);
		User user = User.fetchUser(singer).toBlockingObservable().single();
		// Both lists are fetched fully from the server first, and last() waits for the whole
		// stream.
		user.fetchFollowers(0, 0, true).toBlockingObservable().last();
		user.fetchFollowing(true).toBlockingObservable().last();

		// Three users in pages of two leave one on the second page, and the local read must stop
		// there.
		assertEquals(1, user.fetchFollowers(2, 2, false).toList().toBlockingObservable().single().size());
		assertEquals(1, user.fetchFollowing(2, 2, false).toList().toBlockingObservable().single().size());
	}

	@Test
	public void anotherSingersProfileHoldsNoneOfMyTracks() throws Exception {
		// The listener buys track 11; the timeout makes a hung purchase fail after 10 s instead of
		// blocking the test.
		mMe.purchase(11, true).timeout(10, TimeUnit.SECONDS).toBlockingObservable().single();
		// The singer's profile must not show the listener's purchase.
		assertEquals(0, User.fetchUser(mSinger.getInt("id")).toBlockingObservable().single().tracks().size());
	}

	@Test
	public void aSingersRecordingsLoadWhileNobodyIsLoggedIn() throws Exception {
		long id = Backend.upload(mSingerToken, true);
		User singer = User.fetchUser(mSinger.getInt("id")).toBlockingObservable().single();
		// Logging out comes after the singer is fetched, so only the recordings request runs with
		// nobody logged in.
		UserManager.setFacebookLoggedOut();
		assertEquals(id, singer.fetchRecordings(true).timeout(10, TimeUnit.SECONDS).toBlockingObservable().single().id());
	}

	@Test
	public void followingTheSingerFromARowReachesTheServerAndTheFollowsTable() throws Exception {
		Backend.upload(mSingerToken, true);
		ListView rows = list("recent");
		View row = rows.getChildAt(0);

		// The follow button in the row itself, not the one on the recording screen.
		row.findViewById(R.id.list_follow).performClick();
		TestBackend.waitFor(() -> row.findViewById(R.id.list_unfollow).getVisibility() == View.VISIBLE);
		assertTrue(follows(mMe, mSinger.getInt("id")));
		FollowsBDD table = new FollowsBDD(RuntimeEnvironment.getApplication());
		table.open();
		// The local follows table holds the singer under the singer's id, with the singer's name.
		assertEquals(mSingerName, table.getItemById(mSinger.getInt("id")).getUserName());
		table.close();
	}

	@Test
	public void onlyMyOwnRecordingCanBeMadePrivate() throws Exception {
		ShareRecordingActivity someoneElses = open(Backend.upload(mSingerToken, true));
		// Waiting for the rating bar makes sure the screen has finished loading before
		// toggleLayout is checked.
		TestBackend.waitFor(() -> someoneElses.findViewById(R.id.rate).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, someoneElses.findViewById(R.id.toggleLayout).getVisibility());
		long id = Backend.upload(mMe.token(), true);
		ShareRecordingActivity screen = open(id);
		View toggle = screen.findViewById(R.id.toggleLayout);
		TestBackend.waitFor(() -> toggle.getVisibility() == View.VISIBLE);

		// Clicking the toggle on a public take must make it private on the server, after which
		// toggleNo shows.
		toggle.performClick();
		TestBackend.waitFor(() -> !onServer(id).optBoolean("public"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.toggleNo).getVisibility());
	}

	@Test
	public void eachFilterFetchesItsOwnList() throws Exception {
		// A private take of the listener's own, which the user filter lists.
		Backend.upload(mMe.token(), false);
		long first = Backend.upload(mSingerToken, true), second = Backend.upload(mSingerToken, true);
		// Three plays make first the most played, and second gets the only rating.
		for (int i = 0; i < 3; i++)
			Backend.http("POST", "/recordings/" + first + "/plays?", null);
		Backend.http("POST", "/recordings/" + second + "/ratings?rating=5&user_token=" + mMe.token(), null);
		String rated = mSingerName + ", 1 rating", unrated = mSingerName + ", 0 ratings";

		assertEquals(Arrays.asList("Listener, 0 ratings"), texts(list("user"), R.id.username, R.id.rating));
		// Recent lists newest first: second, which is rated, then first.
		assertEquals(Arrays.asList(rated, unrated), texts(list("recent"), R.id.username, R.id.rating).subList(0, 2));
		// Popular puts first, with its three plays, on top.
		assertEquals(unrated, texts(list("popular"), R.id.username, R.id.rating).get(0));
		List<String> featured = texts(list(null), R.id.username, R.id.rating);
		// Featured shows the rated take first and never the unrated one.
		assertEquals(rated, featured.get(0));
		assertTrue(!featured.contains(unrated));
	}

	@Test
	public void aPageOfASingersRecordingsComesInTheFiltersOrder() throws Exception {
		long first = Backend.upload(mSingerToken, true), second = Backend.upload(mSingerToken, true);
		Backend.http("POST", "/recordings/" + first + "/plays?", null);
		User singer = User.fetchUser(mSinger.getInt("id")).toBlockingObservable().single();
		// Page 1 of up to 10 in popular order: first has one play and second has none.
		List<Recording> page = singer.fetchRecordings(1, 10, "popular", true).toList().timeout(10, TimeUnit.SECONDS).toBlockingObservable().single();
		assertEquals(Arrays.asList(first, second), Arrays.asList(page.get(0).id(), page.get(1).id()));
	}

	@Test
	public void aFollowMadeElsewhereShowsOnTheRowAndTheScreen() throws Exception {
		long id = Backend.upload(mSingerToken, true);
		// The follow is made on the server only, before the list is opened.
		Backend.http("POST", "/users/" + mSinger.getInt("id") + "/followers?user_token=" + mMe.token(), null);

		ListView rows = list("recent");
		// Checked right after the list loads, so the follow state must arrive with the list
		// itself.
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.list_unfollow).getVisibility());
		ShareRecordingActivity screen = open(id);
		TestBackend.waitFor(() -> screen.findViewById(R.id.unfollow).getVisibility() == View.VISIBLE);
		assertTrue(screen.findViewById(R.id.follow).getVisibility() != View.VISIBLE);
	}

	@Test
	public void aRowOfASingerWithNoAvatarShowsTheDefaultIconInAViewThatShowedAnAvatar() throws Exception {
		File picture = File.createTempFile("avatar", ".png");
		// An 8x8 PNG, uploaded as the listener's avatar.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
		mMe.updateAvatar(picture.getPath()).toBlockingObservable().single();
		Backend.upload(mSingerToken, true);
		// Uploaded last, the listener's take tops the recent list, so row 0 shows the avatar.
		Backend.upload(mMe.token(), true);
		ListView rows = list("recent");
		ImageView avatar = rows.getChildAt(0).findViewById(R.id.user_icon);
		TestBackend.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);

		// Rebinds row 0's view to the singer's row 1, as a list recycling its views would; the
		// singer has no avatar.
		rows.getAdapter().getView(1, rows.getChildAt(0), rows);
		shadowOf(Looper.getMainLooper()).idle();
		// After the looper has run, any late avatar load has had its chance, and the view must
		// show the default icon rather than the old avatar.
		assertEquals(R.drawable.default_user_icon, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aPlayerWhoseListenerIsClearedBeforeTheSongAndSingerArriveStillPrepares() throws Exception {
		long id = Backend.upload(mSingerToken, true);
		DorviRaVideoRecordingPlaybackEngine player = player(open(id), id);

		// The listener is cleared before any song or singer data has arrived.
		player.setListener(null);
		player.preparePlayback();
		int[] idles = {0};
		// idles counts only once prepared is true, so waitFor keeps running the looper for five
		// more rounds. Work posted after preparation thus runs, and it must not fail without a
		// listener.
		TestBackend.waitFor(() -> player.isPrepared() && ++idles[0] > 5);
	}

	@Test
	public void aPlayerWhoseListenerIsClearedWhileACommentIsSentStillSendsIt() throws Exception {
		long id = Backend.upload(mSingerToken, true);
		DorviRaVideoRecordingPlaybackEngine player = player(open(id), id);

		// The comment is sent and the listener dropped straight away, while the request is still
		// running.
		player.comment("Lovely harbour");
		player.setListener(null);
		int[] idles = {0};
		// Waits until the server has the comment, then runs five more rounds for any callback that
		// would meet the cleared listener.
		TestBackend.waitFor(() -> comments(id).contains("Lovely harbour") && ++idles[0] > 5);
	}

	static String comments(long recording) {
		// The recording's comment list as raw text, which the test searches for the comment.
		try { return Backend.http("GET", "/recordings/" + recording + "/comments?", null); }
		catch (Exception e) { throw new RuntimeException(e); }
	}
}
