/*
 * Drives the singing screens end to end under Robolectric against a local test backend. The flow
 * covers choosing a purchased track, singing over the backing track with lyrics, microphone level
 * and camera, stopping a take into the mix screen, then playing, mixing and uploading it. Each
 * test starts from setUp, which registers a fresh user owning track 11 and logs in, so every
 * screen sees exactly that one track. Screens opened through show are recorded so closeScreens can
 * tear them down, then fail the test if any thread threw an uncaught exception. The Microphone
 * shadow replaces the platform recorder in every test, and every media player created is collected
 * so tests can look it up by the file it plays.
 */
package com.dorvira.android.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.Film;
import com.dorvira.android.R;
import com.dorvira.android.TestBackend;
import com.dorvira.android.activities.MenuActivity;
import com.dorvira.android.activities.MixRecordedSongActivity;
import com.dorvira.android.activities.MyTracksActivity;
import com.dorvira.android.activities.AudioActivity;
import com.dorvira.android.activities.RecordSongActivity;
import com.dorvira.android.activities.StoreTrackActivity;
import com.dorvira.android.controls.BarLevelDrawable;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.track.TrackBean;
import com.dorvira.android.model.data.track.TrackTable;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.model.karaoke.mix.DorviRaMixRecordingEngine;
import com.dorvira.android.model.karaoke.record.DorviRaRecordingEngine;
import com.dorvira.android.model.karaoke.mix.UploadRecordingService;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPlayer;
import com.dorvira.android.model.view.CameraSurfaceView;
import com.dorvira.android.model.view.ManagedSurfaceView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static com.dorvira.android.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Microphone shadow applies to every test here; tests that play filmed takes add the Film
 * shadow through their own Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordTest.Microphone.class)
public class RecordTest
{
	/** The device's microphone: it hears a singer, leaves a stopped take in the output file and, like a device's recorder, throws when used out of turn. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder
	{
		/**
		 * Set by stop to the recorder that just finished, so a test can read the output path,
		 * video source and camera the screen gave it. It is static and is not reset in setUp, so
		 * only tests that stop a take read it.
		 */
		static Microphone sLastTake;
		/** While set, a take's start (made off the main thread, unlike the level meter's) waits for it: a device slow to start recording. */
		static volatile CountDownLatch sSlowStart;
		/**
		 * Set just before an off-main-thread start blocks on sSlowStart, so a test can wait until
		 * a take is really inside start before acting. It is volatile because the recording thread
		 * writes it while the test thread polls it.
		 */
		static volatile boolean sStarting;
		/** Another app holds the microphone: starting a recorder fails. */
		static boolean sBusy;
		/** The last recorder whose level was read while it recorded. */
		static Microphone sHeard;

		/**
		 * The slow-start latch is checked before the busy flag, so a delayed start can still fail
		 * afterwards. Only when both pass does the recorder enter its recording state through the
		 * superclass.
		 */
		@Implementation
		@Override
		protected void start()
		{
			try {
				// The main-thread check keeps the level meter's recorder, started on the main
				// looper, from blocking there, which would stall the looper the whole test runs
				// on.
				if (sSlowStart != null && !Looper.getMainLooper().isCurrentThread()) {
					sStarting = true;
					sSlowStart.await();
				}
			}
			catch (InterruptedException e) { throw new RuntimeException(e); }
			if (sBusy)
				throw new IllegalStateException("start failed.");
			super.start();
		}

		/**
		 * Behaves like a loud, steady voice: it returns 20000 while recording and 0 when prepared
		 * or stopped, and the tests expect the meter to show 0.5 for it. Reading before setup or
		 * after release throws, as a device recorder does, so a meter left polling a released
		 * recorder surfaces as an uncaught exception if nothing catches it.
		 */
		@Implementation
		protected int getMaxAmplitude()
		{
			if (getState() == STATE_INITIAL || getState() == STATE_RELEASED)
				throw new IllegalStateException("getMaxAmplitude called in an invalid state: " + getState());
			// Only a read made while recording counts as heard, so sHeard proves the meter is
			// reading a live recorder, not just any recorder.
			if (getState() == STATE_RECORDING)
				sHeard = this;
			return getState() == STATE_RECORDING ? 20000 : 0;
		}

		/**
		 * Only a recording recorder may stop; a second stop, or a stop before start, throws. After
		 * stopping, it records itself as sLastTake and writes the bytes of "sung" to its output
		 * path, so a file handed on to the mix screen can be checked by its content.
		 */
		@Implementation
		@Override
		protected void stop()
		{
			if (getState() != STATE_RECORDING)
				throw new IllegalStateException("stop called in an invalid state: " + getState());
			super.stop();
			sLastTake = this;
			// The output file is overwritten rather than appended to, so its content is exactly
			// "sung" whatever the path held before.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) { out.write("sung".getBytes()); }
			catch (IOException e) { throw new RuntimeException(e); }
		}
	}

	/** What would end the app on a device: an exception no thread catches. */
	static Throwable sCrash;

	/**
	 * The freshly registered user for this test, logged in by setUp.
	 */
	User mUser;
	/**
	 * The one track the user owns after setUp, with its details fetched; sing and mix hand its
	 * info to the screens.
	 */
	Track mTrack;
	/**
	 * Shadows of every media player created since setUp or since the last clear, in creation
	 * order. The player method searches this list by data source, and several tests read its last
	 * element as the newest player.
	 */
	final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
	/**
	 * Every controller opened through show, torn down in closeScreens; a test that destroys one
	 * itself removes it from here first.
	 */
	final List<ActivityController<?>> mScreens = new ArrayList<>();

	/**
	 * The Microphone statics and sCrash are class-wide, so they are reset here to keep one test's
	 * values from leaking into the next.
	 */
	@Before
	public void setUp() throws Exception
	{
		TestBackend.pointApp(RuntimeEnvironment.getApplication());
		sCrash = null;
		Microphone.sSlowStart = null;
		Microphone.sStarting = false;
		Microphone.sBusy = false;
		// An exception escaping any thread is kept rather than ending the run, so closeScreens can
		// fail the test with it. Only the last such exception is kept.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> sCrash = e);
		// Every file a player opens reports a length of 20000 ms and prepares with no delay,
		// unless a test installs its own provider.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
		// A session left by an earlier test is ended first, so this test's signup and login start
		// from no user.
		if (UserManager.isUserLoggedIn())
			UserManager.logout().toBlockingObservable().single();
		// The nanosecond suffix gives each test its own address, so signup never collides with a
		// user created earlier on the same backend. The at sign is percent-encoded because the
		// address travels in a query string.
		String email = "singer" + System.nanoTime() + "%40example.com";
		String token = post("/users?user%5Bname%5D=Singer&user%5Bemail%5D=" + email + "&user%5Bpassword%5D=secret").getString("token");
		// Buying track 11 for the new user makes My Tracks show exactly one row and makes the
		// screens receive track 11.
		post("/purchases?purchase%5Btracks%5D%5B%5D=11&user_token=" + token);
		// Login takes the plain address, so the encoded at sign is turned back.
		mUser = UserManager.login(email.replace("%40", "@"), "secret").toBlockingObservable().single();
		// Joins the tracks fetch the login started.
		mTrack = mUser.fetchTracks(true).toBlockingObservable().single();
	}

	/** The backend stand-in's own API. */
	static JSONObject post(String pathAndQuery) throws Exception
	{
		// The key is appended with an ampersand, so pathAndQuery must already carry a query. A
		// non-success status makes getInputStream throw, failing setUp. The body must be a JSON
		// object.
		HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.url() + pathAndQuery + "&api_key=dorvira-android-key").openConnection();
		c.setRequestMethod("POST");
		return new JSONObject(new String(c.getInputStream().readAllBytes()));
	}

	/**
	 * Tears down every screen in the order it was opened, so players, recorders and timers stop
	 * before the next test. Clearing the default handler first means exceptions after this point
	 * no longer reach sCrash.
	 */
	@After
	public void closeScreens()
	{
		for (ActivityController<?> screen : mScreens)
			screen.pause().stop().destroy();
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Fails the test if any thread threw uncaught during it, even when the test's own
		// assertions passed.
		assertNull(sCrash);
	}

	<T extends Activity> T show(Class<T> screen, Intent intent)
	{
		// setup runs create, start, post-create and resume and makes the window visible, so the
		// returned screen is fully on show. Registering the controller before setup means it is
		// torn down even if a later step of the test fails.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		mScreens.add(controller);
		return controller.setup().get();
	}

	RecordSongActivity sing()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordSongActivity.class).putExtra("track", mTrack.info());
		RecordSongActivity sing = show(RecordSongActivity.class, intent);
		// The track counts as loaded once playback is enabled and a title is shown; tests press
		// buttons only after that.
		waitFor(() -> sing.findViewById(R.id.playback_button).isEnabled() && ((TextView) sing.findViewById(R.id.song_title)).length() > 0);
		return sing;
	}

	/** The mix screen for a take already on the device, ready to play. */
	MixRecordedSongActivity mix(File take)
	{
		// The orientation is given as portrait, as if the take had been filmed upright, and
		// recording_name is the take's full path.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MixRecordedSongActivity.class).putExtra("track", mTrack.info())
				.putExtra("recording_name", take.getPath()).putExtra("recording_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MixRecordedSongActivity mix = show(MixRecordedSongActivity.class, intent);
		// Returns only once playback is enabled, which
		// theMixIsReadyOnlyOnceTheBackingTrackIsPreparedToo ties to the backing track being
		// prepared as well.
		waitFor(() -> mix.findViewById(R.id.playback_button).isEnabled());
		return mix;
	}

	/**
	 * Writes the given text as a take into the temporary recordings folder on external storage,
	 * replacing any file of the same name.
	 */
	static File take(String file, String sung) throws IOException
	{
		File take = new File(Environment.getExternalStorageDirectory(), "DorviRa/Temporary Recordings/" + file);
		// The folder does not exist on fresh storage. The result of mkdirs is ignored because it
		// is false when the folder already exists.
		take.getParentFile().mkdirs();
		Files.writeString(take.toPath(), sung);
		return take;
	}

	/** Presses upload and OK, and runs the upload service with the intent the screen sent, as the device passes it on. */
	static UploadRecordingService upload(MixRecordedSongActivity mix)
	{
		mix.findViewById(R.id.upload_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the OK click posted to the main looper, so the started service and the next
		// screen are recorded before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Writing the intent to a parcel and reading it back means the service receives copies of
		// the extras rather than the objects the screen put in. An extra that cannot be parcelled
		// fails here.
		Parcel parcel = Parcel.obtain();
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts at the intent just written.
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		// The service is created through the controller, but onStartCommand is called directly
		// with start id 1, so the test holds the instance while it works.
		UploadRecordingService service = Robolectric.buildService(UploadRecordingService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		return service;
	}


	/**
	 * Registers one front-facing camera as id 0 with a sensor orientation of 270, so the singing
	 * screen finds a camera to show.
	 */
	static void addFrontCamera()
	{
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, front);
	}

	/** The engine a screen drives, for what no button of it reaches. */
	static <T> T engine(AudioActivity screen) throws Exception
	{
		// mEngine is declared on AudioActivity, so the field is looked up there rather than on the
		// screen's own class. The cast is unchecked, so asking for the wrong engine type fails at
		// the caller's assignment.
		Field engine = AudioActivity.class.getDeclaredField("mEngine");
		engine.setAccessible(true);
		return (T) engine.get(screen);
	}

	/**
	 * Returns the first collected player whose data source is the given path, or null if none
	 * opened it. Because the first match wins, tests that open the same file more than once clear
	 * mPlayers in between.
	 */
	ShadowMediaPlayer player(String file)
	{
		for (ShadowMediaPlayer player : mPlayers)
			if (DataSource.toDataSource(file).equals(player.getDataSource()))
				return player;
		return null;
	}

	@Test
	public void pickingOneOfMyTracksOpensItForSinging()
	{
		MyTracksActivity tracks = show(MyTracksActivity.class, null);
		ListView list = tracks.findViewById(R.id.mylist);
		// One row, since the user from setUp owns only track 11.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);

		list.getChildAt(0).performClick();
		waitFor(() -> shadowOf(tracks).peekNextStartedActivityForResult() != null);

		Intent sing = shadowOf(tracks).getNextStartedActivityForResult().intent;
		assertEquals(RecordSongActivity.class.getName(), sing.getComponent().getClassName());
		assertEquals(11, ((TrackBean) sing.getSerializableExtra("track")).id());
	}

	@Test
	public void myTracksOpenedWithNoUserLoggedInDropsItsLoadingDialog()
	{
		// With the stored preferences cleared as well, the screen loads with no user at all; the
		// test passes once its loading dialog is gone.
		UserManager.setFacebookLoggedOut();
		DorviRaEngine.engine().sharedPreferences().edit().clear().commit();
		MyTracksActivity tracks = show(MyTracksActivity.class, null);

		waitFor(() -> !tracks.progressDialogIsShowing());
	}

	@Test
	public void aUserWithNoTracksIsToldSoAndOfferedTheStore() throws Exception
	{
		// The user from setUp is replaced by a new one who has bought nothing, so the list comes
		// back empty.
		UserManager.logout().toBlockingObservable().single();
		UserManager.signup("Newcomer", "newcomer" + System.nanoTime() + "@example.com", "secret", null).toBlockingObservable().single();
		MyTracksActivity tracks = show(MyTracksActivity.class, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !tracks.progressDialogIsShowing());

		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You don't have tracks yet. You can downloads tracks from the store.", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the OK click's posted work before the started store screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StoreTrackActivity.class.getName(), shadowOf(tracks).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPreviewStillPlayingWhenMyTracksClosesStopsThoughTheListWasFetchedAgain()
	{
		// Built directly rather than through show, because this test destroys the screen itself
		// and closeScreens must not tear it down a second time.
		ActivityController<MyTracksActivity> shown = Robolectric.buildActivity(MyTracksActivity.class).setup();
		ListView list = shown.get().findViewById(R.id.mylist);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.play_button).performClick();
		// The newest player is the preview that the row's play button opened.
		waitFor(() -> !mPlayers.isEmpty() && mPlayers.get(mPlayers.size() - 1).isReallyPlaying());
		ShadowMediaPlayer preview = mPlayers.get(mPlayers.size() - 1);

		// Pausing and resuming fetches the list again and replaces its rows; the preview started
		// from the old rows must still stop when the screen closes.
		shown.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 1);
		shown.pause().stop().destroy();
		waitFor(() -> !preview.isReallyPlaying());
	}

	@Test
	public void singingPlaysTheBackingTrackWithLyricsInTimeTheMicLevelAndTheCamera() throws Exception
	{
		addFrontCamera();
		RecordSongActivity sing = sing();
		CameraSurfaceView camera = Film.shown(sing, R.id.camera_view);

		sing.findViewById(R.id.playback_button).performClick();
		TextView line = sing.findViewById(R.id.text2);
		// Holds the backing track's position at the last poll before the line appeared. It is an
		// array so the lambda can write to it.
		int[] notYet = {0};
		waitFor(() -> {
			boolean shown = "Lights along the glass harbour".equals(line.getText().toString());
			if (!shown && player(mTrack.backingTrackFilename()) != null)
				notYet[0] = player(mTrack.backingTrackFilename()).getCurrentPositionRaw();
			return shown;
		});

		// The line starts at 2000 ms, so at the last poll before it showed, the player must have
		// been past 1000 ms and short of 2000 ms: shown a little early, but never late.
		assertTrue("the line beginning at 0:02 comes up in the second before", notYet[0] > 1000 && notYet[0] < 2000);
		assertEquals(ShadowMediaPlayer.State.STARTED, player(mTrack.backingTrackFilename()).getState());
		Field level = BarLevelDrawable.class.getDeclaredField("mLevel");
		level.setAccessible(true);
		// 0.5 is the level the meter shows for the Microphone's constant reading of 20000.
		assertEquals(0.5f, level.getFloat(sing.findViewById(R.id.bar_level_drawable_view)), 0);
		assertEquals(View.VISIBLE, camera.getVisibility());
		// The front camera added as id 0 is the one opened.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void cyclingTheCamerasShowsWhetherOneIsOn() throws Exception
	{
		// A back camera as id 0 and a front camera as id 1.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		RecordSongActivity sing = sing();
		Film.shown(sing, R.id.camera_view);
		ImageButton cycle = sing.findViewById(R.id.cycle_camera);

		// The first press opens camera 0 and shows the on icon; the second press shows the off
		// icon.
		cycle.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(R.drawable.video_on, shadowOf(cycle.getDrawable()).getCreatedFromResId());
		cycle.performClick();
		assertEquals(R.drawable.video_off, shadowOf(cycle.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void stoppingATakeOpensTheMixWithTheFilmedRecording() throws Exception
	{
		addFrontCamera();
		// A 480p profile for camera 0, so the screen can set up filmed recording with MPEG-4
		// output.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		RecordSongActivity sing = sing();
		Film.shown(sing, R.id.camera_view);
		View record = sing.findViewById(R.id.rec_button);
		record.performClick();
		// Once recording has started, the button is enabled again and its label reads "  Stop",
		// leading spaces included.
		waitFor(() -> record.isEnabled() && "  Stop".equals(((TextView) sing.findViewById(R.id.recordText)).getText().toString()));
		record.performClick();
		waitFor(() -> shadowOf(sing).peekNextStartedActivity() != null);

		Intent mix = shadowOf(sing).getNextStartedActivity();
		assertEquals(MixRecordedSongActivity.class.getName(), mix.getComponent().getClassName());
		assertEquals(11, ((TrackBean) mix.getSerializableExtra("track")).id());
		// The mix receives the very file the recorder wrote, an MP4 because the take was filmed,
		// together with the singing screen's orientation.
		assertEquals(Microphone.sLastTake.getOutputPath(), mix.getStringExtra("recording_name"));
		assertTrue(mix.getStringExtra("recording_name").endsWith(".mp4"));
		assertEquals(DorviRaEngine.engine().getScreenOrientation(sing), mix.getIntExtra("recording_orientation", -1));
		assertEquals(MediaRecorder.VideoSource.CAMERA, Microphone.sLastTake.getVideoSource());
		assertTrue(Microphone.sLastTake.getCamera() != null);
		assertTrue(sing.isFinishing());
	}

	@Test
	public void listeningToTheMixPlaysTheRecording() throws Exception
	{
		File take = take("take.aac", "sung");
		MixRecordedSongActivity mix = mix(take);

		mix.findViewById(R.id.playback_button).performClick();
		// Both the take and the backing track must be playing, not just one of them.
		waitFor(() -> mix.findViewById(R.id.stop_btn).isEnabled() && player(take.getPath()).getState() == ShadowMediaPlayer.State.STARTED
				&& player(mTrack.backingTrackFilename()).getState() == ShadowMediaPlayer.State.STARTED);
		assertTrue(((TextView) mix.findViewById(R.id.song_title)).getText().toString().contains("Glass Harbour"));
	}

	@Test
	@Config(shadows = Film.class)
	public void aFilmedTakePlaysWithItsPictureInTheMix() throws Exception
	{
		File take = take("take.mp4", "filmed");
		MixRecordedSongActivity mix = mix(take);
		ManagedSurfaceView picture = Film.shown(mix, R.id.video_view);

		mix.findViewById(R.id.playback_button).performClick();
		waitFor(() -> mix.findViewById(R.id.stop_btn).isEnabled() && player(take.getPath()).getState() == ShadowMediaPlayer.State.STARTED);
		// The take's player must hold the holder of the mix screen's video view.
		assertEquals(picture.getHolder(), ((Film) player(take.getPath())).mDisplay);
	}

	/** Plays the mix of a take over the backing track, each lasting as given, and tells whether the screen showed it stopped before both had ended; it shows it stopped once they have. */
	boolean mixStopsEarly(File take, int takeLength, int backingLength)
	{
		// Cleared so that player finds this mix's players rather than those of an earlier call.
		mPlayers.clear();
		// The take lasts takeLength and every other file, the backing track included, lasts
		// backingLength.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(DataSource.toDataSource(take.getPath())) ? takeLength : backingLength, 0));
		MixRecordedSongActivity mix = mix(take);
		View stop = mix.findViewById(R.id.stop_btn);
		mix.findViewById(R.id.playback_button).performClick();
		waitFor(stop::isEnabled);
		boolean[] early = {false};
		// Polls until both players have completed. At any earlier poll, a disabled stop button
		// means the screen already showed playback as over, and once set the flag stays set. For
		// example, with take 1000 and backing 2500, between 1000 and 2500 ms only the take has
		// completed, so a disabled stop then counts as early.
		waitFor(() -> {
			boolean ended = player(take.getPath()).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED
					&& player(mTrack.backingTrackFilename()).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
			early[0] |= !ended && !stop.isEnabled();
			return ended;
		});
		// After both have ended, the screen must show a stopped state: stop disabled and playback
		// enabled again.
		waitFor(() -> !stop.isEnabled() && mix.findViewById(R.id.playback_button).isEnabled());
		return early[0];
	}

	@Test
	public void theMixPlaysUntilBothTheTakeAndTheBackingTrackHaveEnded() throws Exception
	{
		assertFalse("stopped when the take ended", mixStopsEarly(take("short.aac", "sung"), 1000, 2500));
		assertFalse("stopped when the backing track ended", mixStopsEarly(take("long.aac", "sung"), 2500, 1000));
	}

	@Test
	@Config(shadows = Film.class)
	public void aFilmedMixPlaysUntilBothTheTakeAndTheBackingTrackHaveEnded() throws Exception
	{
		assertFalse("stopped when the take ended", mixStopsEarly(take("short.mp4", "filmed"), 1000, 2500));
		assertFalse("stopped when the backing track ended", mixStopsEarly(take("long.mp4", "filmed"), 2500, 1000));
	}

	@Test
	@Config(shadows = Film.class)
	public void theMixIsReadyOnlyOnceTheBackingTrackIsPreparedToo() throws Exception
	{
		// Every file lasts 20000 ms, but the backing track takes 1500 ms to prepare, so a screen
		// that waited only for the take would enable playback too soon.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, source.equals(DataSource.toDataSource(mTrack.backingTrackFilename())) ? 1500 : 0));
		for (File take : new File[] {take("take.aac", "sung"), take("take.mp4", "filmed")})
		{
			mPlayers.clear();
			mix(take);
			// mix returned only once playback was enabled, so by then the backing track must
			// already be prepared.
			assertEquals(ShadowMediaPlayer.State.PREPARED, player(mTrack.backingTrackFilename()).getState());
		}
	}

	@Test
	@Config(shadows = Film.class)
	public void stoppingAndLeavingTheMixStopsAndReleasesTheBackingTrackToo() throws Exception
	{
		for (File take : new File[] {take("take.aac", "sung"), take("take.mp4", "filmed")})
		{
			mPlayers.clear();
			MixRecordedSongActivity mix = mix(take);
			mix.findViewById(R.id.playback_button).performClick();
			ShadowMediaPlayer backing = player(mTrack.backingTrackFilename());
			waitFor(() -> mix.findViewById(R.id.stop_btn).isEnabled() && backing.getState() == ShadowMediaPlayer.State.STARTED);

			mix.findViewById(R.id.stop_btn).performClick();
			// Stopping returns the backing player to PREPARED rather than releasing it.
			waitFor(() -> backing.getState() == ShadowMediaPlayer.State.PREPARED);
			// Removed from mScreens so closeScreens does not destroy it twice; leaving must
			// release the backing player, which then reaches END.
			mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
			waitFor(() -> backing.getState() == ShadowMediaPlayer.State.END);
		}
	}

	@Test
	@Config(qualifiers = "w320dp-mdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMixersUploadLabelShowsWholeOnANarrowScreen() throws Exception
	{
		MixRecordedSongActivity mix = mix(take("take.aac", "sung"));
		ViewGroup row = (ViewGroup) mix.findViewById(R.id.upload_btn).getParent();
		// The label is the last child of the row that holds the upload button.
		TextView upload = (TextView) row.getChildAt(row.getChildCount() - 1);

		// w320dp at mdpi gives 320 pixels, and native graphics measure the text for real, so the
		// one-line check reflects actual wrapping.
		assertEquals(320, mix.getWindow().getDecorView().getWidth());
		assertEquals("Upload", upload.getText().toString());
		assertEquals(1, upload.getLineCount());
	}

	@Test
	public void uploadingTheMixPostsItWithProgressAndReturnsToTheMenu() throws Exception
	{
		File take = take("take.aac", "sung");
		MixRecordedSongActivity mix = mix(take);

		UploadRecordingService service = upload(mix);
		assertEquals(MenuActivity.class.getName(), shadowOf(mix).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mix.isFinishing());
		// The service stops itself once its work has ended.
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		// A successful upload deletes the take from the device.
		assertFalse(take.exists());
		Recording recording = mUser.fetchRecordings(true).toBlockingObservable().single();
		assertEquals(11, recording.trackId());
		assertTrue(recording.isPublic());
		try (InputStream in = new URL(recording.recordingUrl()).openStream()) { assertEquals("sung", new String(in.readAllBytes())); }
		// Reads the stored recording back from the backend to check the mix levels it was sent.
		JSONObject mixed = new JSONObject(new String(new URL(TestBackend.url() + "/recordings/" + recording.id() + "?api_key=dorvira-android-key").openStream().readAllBytes())).getJSONObject("mix");
		// Both levels are 1.0, since no volume was changed before uploading.
		assertEquals("1.0 1.0", mixed.getString("backing_level") + " " + mixed.getString("vocal_level"));
		Notification sent = shadowOf((NotificationManager) mix.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
		assertEquals("Recording sent", sent.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void recordingWhileTheBackingTrackPlaysStopsItAndRecordsFromTheStart() throws Exception
	{
		RecordSongActivity sing = sing();
		sing.findViewById(R.id.playback_button).performClick();
		ShadowMediaPlayer listening = player(mTrack.backingTrackFilename());
		// Listens until the backing track is past 2000 ms, so a restart can be told apart from
		// playing on.
		waitFor(() -> listening.getCurrentPositionRaw() > 2000);

		int listened = listening.getCurrentPositionRaw();
		View record = sing.findViewById(R.id.rec_button);
		record.performClick();
		waitFor(() -> record.isEnabled() && "  Stop".equals(((TextView) sing.findViewById(R.id.recordText)).getText().toString()));

		// The listening player is released and a new one is created for the take; a position below
		// the listened one shows it began again.
		assertEquals(ShadowMediaPlayer.State.END, listening.getState());
		ShadowMediaPlayer underTheTake = mPlayers.get(mPlayers.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, underTheTake.getState());
		assertTrue(underTheTake.getCurrentPositionRaw() < listened);
		assertFalse(sing.findViewById(R.id.playback_button).isEnabled());
	}

	@Test
	public void aTakeAfterListeningShowsTheLyricsFromTheTopOnce() throws Exception
	{
		RecordSongActivity sing = sing();
		sing.findViewById(R.id.playback_button).performClick();
		TextView[] rows = {sing.findViewById(R.id.text1), sing.findViewById(R.id.text2), sing.findViewById(R.id.text3)};
		Supplier<String> shown = () -> "[" + rows[0].getText() + "] [" + rows[1].getText() + "] [" + rows[2].getText() + "]";
		// Listens until this line reaches the bottom row.
		waitFor(() -> shown.get().endsWith("[I keep a lantern in the window]"));

		View record = sing.findViewById(R.id.rec_button);
		record.performClick();
		waitFor(() -> record.isEnabled() && "  Stop".equals(((TextView) sing.findViewById(R.id.recordText)).getText().toString()));
		// Recording restarts the lyrics from the top: the first line sits in the bottom row and
		// the rows above are empty.
		assertEquals("[] [] [Lights along the glass harbour]", shown.get());
		waitFor(() -> shown.get().endsWith("[Boats that never leave the shore]"));
		// The next line pushes the first up one row, so each line is shown once and in order.
		assertEquals("[] [Lights along the glass harbour] [Boats that never leave the shore]", shown.get());
	}

	@Test
	public void anUploadTheServerRefusesKeepsTheTakeAndTellsTheSinger() throws Exception
	{
		// The take is written with empty content.
		File take = take("take.aac", "");
		UploadRecordingService service = upload(mix(take));
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		// The failure shows the upload error text as a toast, posts no notification, and keeps the
		// take on the device.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upload_err), ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertTrue(take.exists());
	}

	@Test
	public void myTrackReadBackFromTheDatabaseStaysUnlockable()
	{
		assertTrue(mTrack.unlockable());
		// Round trip: a track that could be unlocked must stay so after being inserted and read
		// back by id.
		assertTrue(new TrackTable(mTrack).insert());
		assertTrue(TrackTable.get(mTrack.id()).unlockable());
	}

	@Test
	public void aTrackWhoseDetailsLackAKeyFailsToFetchItsFiles() throws Exception
	{
		// Points the app at a server answering with status 200 and track details that lack a key
		// the app needs.
		HttpServer server = TestBackend.pointAppAt(RuntimeEnvironment.getApplication(), 200, "{\"id\":7,\"song_id\":1,\"instrument\":\"vocals\"}");
		Throwable[] failed = new Throwable[1];
		new Track(7).fetchFiles().subscribe(progress -> {}, e -> failed[0] = e);

		// Waiting on sCrash as well ends the wait if the error escapes to a thread instead of
		// reaching the subscriber.
		waitFor(() -> failed[0] != null || sCrash != null);
		server.stop(0);
		assertEquals("Track details missing", failed[0].getMessage());
	}

	/**
	 * Robolectric opens no started screen by itself, so each next screen is opened by hand from
	 * the intent the previous one sent, and results are handed back with receiveResult.
	 */
	@Test
	public void goingBackFromSingingShowsOneMyTracksFromWhichHomeReachesTheMenu()
	{
		MenuActivity menu = show(MenuActivity.class, null);
		menu.findViewById(R.id.menu_record).performClick();
		IntentForResult toTracks = shadowOf(menu).getNextStartedActivityForResult();
		MyTracksActivity tracks = show(MyTracksActivity.class, toTracks.intent);
		ListView list = tracks.findViewById(R.id.mylist);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		waitFor(() -> shadowOf(tracks).peekNextStartedActivityForResult() != null);
		IntentForResult toSing = shadowOf(tracks).getNextStartedActivityForResult();
		RecordSongActivity sing = show(RecordSongActivity.class, toSing.intent);

		sing.onBackPressed();
		assertTrue(sing.isFinishing());
		// My Tracks opens in its place; with one below, the phone clears down to it instead of stacking another.
		Intent back = shadowOf(sing).getNextStartedActivity();
		assertEquals(MyTracksActivity.class.getName(), back.getComponent().getClassName());
		int clearDown = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Both flags must be set; other flags may be set too.
		assertEquals(clearDown, back.getFlags() & clearDown);
		// My Tracks receives the singing screen's result and must stay open.
		shadowOf(tracks).receiveResult(toSing.intent, shadowOf(sing).getResultCode(), null);
		assertFalse(tracks.isFinishing());

		// Home finishes My Tracks, and the menu, given its result, must stay open.
		tracks.findViewById(R.id.home).performClick();
		assertTrue(tracks.isFinishing());
		shadowOf(menu).receiveResult(toTracks.intent, shadowOf(tracks).getResultCode(), null);
		assertFalse(menu.isFinishing());
	}

	@Test
	public void goingBackFromTheMixDropsTheTakeAndSingsAgain() throws Exception
	{
		File take = take("take.aac", "sung");
		MixRecordedSongActivity mix = mix(take);

		// Back must delete the take and start the singing screen again for the same track.
		mix.onBackPressed();

		Intent sing = shadowOf(mix).getNextStartedActivity();
		assertEquals(RecordSongActivity.class.getName(), sing.getComponent().getClassName());
		assertEquals(11, ((TrackBean) sing.getSerializableExtra("track")).id());
		assertFalse(take.exists());
		assertTrue(mix.isFinishing());
	}

	@Test
	public void homeFromTheMixDropsTheTakeAndReachesTheMenu() throws Exception
	{
		File take = take("take.aac", "sung");
		MixRecordedSongActivity mix = mix(take);

		// The action bar's home item.
		shadowOf(mix).clickMenuItem(android.R.id.home);

		assertEquals(MenuActivity.class.getName(), shadowOf(mix).getNextStartedActivity().getComponent().getClassName());
		assertFalse(take.exists());
		assertTrue(mix.isFinishing());
	}

	@Test
	@Config(shadows = Film.class)
	public void theMixersRecordingAndBackingTrackVolumesEachSetTheirOwnTrack() throws Exception
	{
		for (File take : new File[] {take("take.aac", "sung"), take("take.mp4", "filmed")})
		{
			mPlayers.clear();
			MixRecordedSongActivity mix = mix(take);
			mix.findViewById(R.id.playback_button).performClick();
			waitFor(() -> mix.findViewById(R.id.stop_btn).isEnabled() && player(take.getPath()).getState() == ShadowMediaPlayer.State.STARTED);
			// Each setter must reach only its own player: the take at 0.25 and the backing track
			// at 0.5. The mixer must also report the recording volume it was given.
			DorviRaMixRecordingEngine mixer = engine(mix);

			mixer.setRecordingVolume(0.25f);
			mixer.setBackingTrackVolume(0.5f);
			assertEquals(0.25f, player(take.getPath()).getLeftVolume(), 0);
			assertEquals(0.5f, player(mTrack.backingTrackFilename()).getLeftVolume(), 0);
			assertEquals(0.25f, mixer.recordingVolume(), 0);
		}
	}

	/**
	 * Reflection failures are rethrown unchecked so the helper can be used inside waitFor lambdas.
	 */
	static float micLevel(RecordSongActivity sing)
	{
		try
		{
			Field level = BarLevelDrawable.class.getDeclaredField("mLevel");
			level.setAccessible(true);
			return level.getFloat(sing.findViewById(R.id.bar_level_drawable_view));
		}
		catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
	}

	/**
	 * java.util.Timer names its threads "Timer-" followed by a number, so this picks out the live
	 * timer threads in the JVM.
	 */
	static Set<Thread> timers()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void leavingTheSingingScreenStopsMeasuringTheMic()
	{
		Set<Thread> before = timers();
		sing();
		Set<Thread> measuring = timers();
		// Removing the timers that existed before leaves only those the screen started.
		measuring.removeAll(before);
		assertFalse(measuring.isEmpty());

		// The screen is only paused and stopped, not destroyed, so its timer threads must already
		// end at stop.
		mScreens.get(0).pause().stop();
		waitFor(() -> measuring.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void theMicLevelComesBackEachTimeTheSingingScreenStartsAgainThoughTheMicWasBusyAtFirst() throws Exception
	{
		// The screen's first start finds the microphone taken; the flag is cleared straight after,
		// so later starts succeed.
		Microphone.sBusy = true;
		RecordSongActivity sing = sing();
		Microphone.sBusy = false;
		for (int start = 0; start < 2; start++)
		{
			// Each round stops and restarts the screen. sHeard is cleared after the restart, so
			// only a read of a recording recorder made since then counts, and the meter must show
			// 0.5 again. Two rounds show the level comes back on every restart.
			mScreens.get(0).pause().stop().restart().resume();
			Microphone.sHeard = null;
			waitFor(() -> Microphone.sHeard != null);
			waitFor(() -> micLevel(sing) == 0.5f);
		}
	}

	@Test
	public void stoppingATakeThatIsStillStartingStopsItOnceItHasStarted() throws Exception
	{
		RecordSongActivity sing = sing();
		DorviRaRecordingEngine engine = engine(sing);
		waitFor(engine::isPrepared);
		// Record is pressed only once the engine is prepared, and the latch then makes the take's
		// start block off the main thread.
		Microphone.sSlowStart = new CountDownLatch(1);
		sing.findViewById(R.id.rec_button).performClick();
		waitFor(() -> Microphone.sStarting);

		// Presses stop on the engine while the take's start is still blocked.
		engine.pressPlayPause();
		// Releasing the latch lets start finish; the requested stop must follow it.
		Microphone.sSlowStart.countDown();
		waitFor(() -> shadowOf(sing).peekNextStartedActivity() != null);
		Intent mix = shadowOf(sing).getNextStartedActivity();
		assertEquals(MixRecordedSongActivity.class.getName(), mix.getComponent().getClassName());
		// Only Microphone.stop writes "sung", so this content shows the recorder was stopped after
		// starting rather than skipped.
		assertEquals("sung", Files.readString(new File(mix.getStringExtra("recording_name")).toPath()));
	}

	@Test
	public void aPlayerStartedAndStoppedAtOnceStartsFirstAndTellsItsListenerInThatOrder() throws Exception
	{
		// A copy-on-write list, because callbacks may arrive on other threads while the test reads
		// it.
		List<String> heard = new CopyOnWriteArrayList<>();
		CountDownLatch stopped = new CountDownLatch(1);
		DorviRaPlayer player = DorviRaEngine.engine().mediaEngine().createPlayer(new DorviRaMediaObject.Listener()
		{
			@Override public void onPrepared() { heard.add("prepared"); }
			// A listener still busy with the start when the stop comes.
			@Override public void onStarted() { try { stopped.await(500, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { } heard.add("started"); }
			// Counting the latch down lets a waiting onStarted go on. If stop were reported while
			// onStarted still waited, the list would read stopped before started.
			@Override public void onStopped(boolean completed) { heard.add("stopped"); stopped.countDown(); }
			// Errors are added by their message, so any error breaks the expected list.
			@Override public void onError(int code, String message) { heard.add(message); }
		}, MediaEngine.AudioFormat.AAC, take("take.aac", "sung").getPath());
		player.prepare();
		waitFor(() -> heard.contains("prepared"));

		// Start and stop are issued back to back, with no wait between them.
		player.start();
		player.stop();
		waitFor(() -> heard.size() == 3);
		assertEquals(List.of("prepared", "started", "stopped"), heard);
		player.release();
	}
}
