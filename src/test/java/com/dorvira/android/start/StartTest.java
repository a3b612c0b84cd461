/*
 * Drives the start of the app under Robolectric: the splash screen's first-run work and automatic
 * login, sign-up with the terms screen, login by e-mail, token or Facebook, the menu, settings,
 * the help pages and the rating prompt, then the error paths. Each test talks either to the
 * TestBackend server set up in setUp or to a local HttpServer it starts itself, and makes accounts
 * through account(). Screens built separately are linked by hand: the started intent is fetched
 * with Wait.started or getNextStartedActivityForResult, the next screen is built from it, and its
 * result is passed back with receiveResult. Asynchronous work is awaited with TestBackend.waitFor
 * or by idling the main looper.
 */
package com.dorvira.android.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.android.TestBackend;
import com.dorvira.android.activities.AboutActivity;
import com.dorvira.android.activities.AppRaterActivity;
import com.dorvira.android.activities.ListenActivity;
import com.dorvira.android.activities.MenuActivity;
import com.dorvira.android.activities.MyTracksActivity;
import com.dorvira.android.activities.SearchResultsActivity;
import com.dorvira.android.activities.SettingsActivity;
import com.dorvira.android.activities.SignUpActivity;
import com.dorvira.android.activities.SplashScreenActivity;
import com.dorvira.android.activities.StoreTrackActivity;
import com.dorvira.android.activities.TCActivity;
import com.dorvira.android.db.controllers.ArtistBDD;
import com.dorvira.android.model.data.song.SongManager;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.AppGlobals;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Points the app at the backend and drops any login and any cached featured songs, because
		// UserManager and AppGlobals keep them at class level across tests.
		TestBackend.pointApp(app);
		UserManager.setFacebookLoggedOut();
		AppGlobals.featuredSongs = null;
	}

	/** A new account on the backend stand-in, logged in; stored or else forgotten. */
	private String account(boolean loggedIn, boolean stored)
	{
		// The nanoTime suffix keeps every e-mail new, so a sign-up never meets an account made by
		// an earlier test. Signing up leaves the account logged in and stored; loggedIn false logs
		// it out, and stored false wipes the engine's preferences, which hold the stored e-mail.
		String email = "singer" + System.nanoTime() + "@example.com";
		UserManager.signup("Singer", email, "secret", null).toBlockingObservable().single();
		if (!loggedIn) UserManager.setFacebookLoggedOut();
		if (!stored) DorviRaEngine.engine().sharedPreferences().edit().clear().commit();
		return email;
	}

	private static void type(Activity screen, int field, String text)
	{
		((EditText) screen.findViewById(field)).setText(text);
	}

	private SharedPreferences prefs(String file)
	{
		return app.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	// Jobs

	@Test
	public void theAppDoesItsFirstRunWorkLogsInWithTheStoredCredentialsAndOpensTheStore() throws Exception
	{
		// Logged out but stored, so the splash has to log in from the stored credentials on its
		// own.
		String email = account(false, true);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();

		// Wait.started discards other starts on its way, so the store must start before the menu
		// for both waits to succeed.
		Wait.started(StoreTrackActivity.class);
		Wait.started(MenuActivity.class);
		assertEquals(email, UserManager.loggedInUser().email());
		assertFalse(AppGlobals.featuredSongs.isEmpty());
		// The AsyncTasks run one after another: once the artists are cached, the device registration
		// is done, and a refused one would have dropped the registration id.
		TestBackend.waitFor(() -> prefs("dorvira_app").getBoolean("hasCache", false));
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		ArtistBDD artists = new ArtistBDD(app);
		artists.open();
		assertFalse(artists.getAllItems().isEmpty());
	}

	@Test
	public void aStoredLoginDoneBeforeTheStoreSongsArriveWaitsForThem() throws Exception
	{
		account(false, true);
		// The splash joins a fetch of the store's songs already under way, from a server that answers when let.
		CountDownLatch answer = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back through getAddress. Each
		// request is held until the latch opens, then its path with the /api prefix removed is
		// fetched from TestBackend and returned. The answer is therefore right but late: for
		// example, /api/x is served from TestBackend.url() + /x.
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		slow.createContext("/", exchange -> {
			try { answer.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
			byte[] songs = new URL(TestBackend.url() + exchange.getRequestURI().toString().substring("/api".length())).openStream().readAllBytes();
			exchange.sendResponseHeaders(200, songs.length);
			exchange.getResponseBody().write(songs);
			exchange.close();
		});
		slow.start();
		// Only this fetch goes through the slow server: api_url points at it while
		// fetchRecommendedSongs starts, and then pointApp sends everything else back to the usual
		// backend.
		prefs("dorvira_settings").edit().putString("api_url", "http://localhost:" + slow.getAddress().getPort() + "/api").commit();
		SongManager.fetchRecommendedSongs().subscribe(song -> {});
		TestBackend.pointApp(app);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		TestBackend.waitFor(UserManager::isUserLoggedIn);
		// The sleep and the idle let the splash act on the finished login while the songs are
		// still held back; only then is the answer released, so the store must wait for the songs
		// rather than open without them.
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		answer.countDown();

		Wait.started(StoreTrackActivity.class);
		assertFalse(AppGlobals.featuredSongs.isEmpty());
		slow.stop(0);
	}

	@Test
	public void anOlderDatabaseFileIsRebuiltAndTakesTheArtists() throws Exception
	{
		File file = app.getDatabasePath("dorvira_app.db");
		file.getParentFile().mkdirs();
		// Builds an old file by hand, with five tables holding only ID and name columns and marked
		// as version 3, so the artists can only be stored once the app has rebuilt the database.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String table : new String[] { "packs", "tracks", "rates", "follows", "artists" })
			old.execSQL("CREATE TABLE " + table + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		old.setVersion(3);
		old.close();
		account(false, true);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();

		TestBackend.waitFor(() -> prefs("dorvira_app").getBoolean("hasCache", false));
		ArtistBDD artists = new ArtistBDD(app);
		artists.open();
		assertFalse(artists.getAllItems().isEmpty());
	}

	@Test
	public void aNewUserSignsUpAcceptingTheTerms() throws Exception
	{
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		splash.get().findViewById(R.id.splash_signup).performClick();
		Intent intent = Wait.started(SignUpActivity.class);
		// The default of true means a missing login extra fails this check, not only a true one.
		assertFalse(intent.getBooleanExtra("login", true));
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
		String email = "new" + System.nanoTime() + "@example.com";
		type(signUp, R.id.edit_screen_name, "New Singer");
		type(signUp, R.id.signin_email, email);
		type(signUp, R.id.signin_password, "secret");
		signUp.findViewById(R.id.signin).performClick();

		// The click starts the terms screen for a result; that screen is built from the intent,
		// and its result is handed back with receiveResult, since separately built activities are
		// not linked.
		IntentForResult terms = shadowOf(signUp).getNextStartedActivityForResult();
		TCActivity tc = Robolectric.buildActivity(TCActivity.class, terms.intent).setup().get();
		assertEquals("file:///android_asset/tc.html", shadowOf((WebView) tc.findViewById(R.id.tc_browser)).getLastLoadedUrl());
		tc.findViewById(R.id.accept).performClick();
		shadowOf(signUp).receiveResult(terms.intent, shadowOf(tc).getResultCode(), shadowOf(tc).getResultIntent());
		TestBackend.waitFor(signUp::isFinishing);

		assertEquals("New Singer", UserManager.loggedInUser().name());
		assertEquals(email, DorviRaEngine.engine().sharedPreferences().getString("email", null));
		// The store start is expected only after the splash has been paused and resumed with the
		// new login in place.
		splash.pause().resume();
		Wait.started(StoreTrackActivity.class);
	}

	@Test
	public void aUserLogsIn() throws Exception
	{
		// Neither logged in nor stored, so the splash waits for the login button instead of
		// logging in.
		String email = account(false, false);
		Robolectric.buildActivity(SplashScreenActivity.class).setup().get().findViewById(R.id.splash_login).performClick();
		SignUpActivity logIn = Robolectric.buildActivity(SignUpActivity.class, Wait.started(SignUpActivity.class)).setup().get();
		// In login mode the screen-name field is hidden.
		assertEquals(View.GONE, logIn.findViewById(R.id.edit_screen_name).getVisibility());
		type(logIn, R.id.signin_email, email);
		type(logIn, R.id.signin_password, "secret");
		logIn.findViewById(R.id.signin).performClick();

		TestBackend.waitFor(logIn::isFinishing);
		assertEquals(email, UserManager.loggedInUser().email());
	}

	@Test
	public void signingUpAndLoggingInKeepThePasswordOutOfTheRequestLines() throws Exception
	{
		// The timestamp makes the password unique, so it can only turn up in a request line if the
		// app put it there; both the sign-up and the login requests are checked.
		String email = "singer" + System.nanoTime() + "@example.com", password = "secret" + System.nanoTime();
		UserManager.signup("Singer", email, password, null).toBlockingObservable().single();
		UserManager.setFacebookLoggedOut();
		assertEquals(email, UserManager.login(email, password).toBlockingObservable().single().email());
		for (String line : TestBackend.requestLines())
			assertFalse(line, line.contains(password));
	}

	@Test
	public void theStoredAccountLogsInAutomaticallyWithItsToken() throws Exception
	{
		// account keeps the session logged in, so the token is read before logging out;
		// automaticLogIn must bring back that same token.
		String email = account(true, true), token = UserManager.loggedInUser().token();
		UserManager.setFacebookLoggedOut();
		assertTrue(UserManager.canLoginAutomatically());
		UserManager.automaticLogIn();
		assertEquals(email, UserManager.loggedInUser().email());
		assertEquals(token, UserManager.loggedInUser().token());
	}

	@Test
	public void aUserLogsInWithFacebook() throws Exception
	{
		// With login set to true the screen is in login mode, and the Facebook button alone must
		// log in and close it.
		SignUpActivity logIn = Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("login", true)).setup().get();
		logIn.findViewById(R.id.signin_facebook).performClick();

		TestBackend.waitFor(logIn::isFinishing);
		assertTrue(UserManager.isUserLoggedInWithFacebook());
	}

	@Test
	public void theMainMenuOpensEachModuleAndBackLeavesTheApp() throws Exception
	{
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The three arrays are matched by index: button i must start screens[i], with modes[i] as
		// the mode extra (null when there is none), for a result with request code 10. The help
		// and about buttons both open AboutActivity and differ only in that extra.
		int[] buttons = { R.id.menu_record, R.id.menu_listen, R.id.menu_store, R.id.menu_help, R.id.textabout, R.id.user_icon };
		Class<?>[] screens = { MyTracksActivity.class, ListenActivity.class, StoreTrackActivity.class, AboutActivity.class, AboutActivity.class, SettingsActivity.class };
		String[] modes = { null, null, null, "help", "about", null };
		for (int i = 0; i < buttons.length; i++)
		{
			menu.findViewById(buttons[i]).performClick();
			IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(modes[i], started.intent.getStringExtra("mode"));
			assertEquals(10, started.requestCode);
		}
		// The share button shows a dialog instead of starting a screen.
		menu.findViewById(R.id.menu_share).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void settingsSaveTheProfileAndAvatarSendAPasswordResetAndLogOut() throws Exception
	{
		String email = account(true, true);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(email, ((EditText) settings.findViewById(R.id.signin_email)).getText().toString());
		type(settings, R.id.edit_screen_name, "Renamed");
		settings.findViewById(R.id.update_but).performClick();
		TestBackend.waitFor(() -> "Renamed".equals(UserManager.loggedInUser().name()));

		// An 8 by 8 PNG written to a temp file is returned as the picked image's Uri, the way a
		// picker result would arrive.
		File picture = File.createTempFile("avatar", ".png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
		settings.findViewById(R.id.change_photo).performClick();
		IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		TestBackend.waitFor(() -> "Your avatar is saved.".equals(ShadowToast.getTextOfLatestToast()));
		// The avatar URL must move off the default once the upload is saved.
		assertFalse(UserManager.loggedInUser().avatarUrl().contains("default_large_mob_avatar"));

		settings.findViewById(R.id.textinfo).performClick();
		TestBackend.waitFor(() -> "A password reset e-mail is on its way.".equals(ShadowToast.getTextOfLatestToast()));

		// Logging out must restart the splash on a cleared task, turn the user into a free user
		// and remove the stored e-mail.
		settings.findViewById(R.id.LoginButton).performClick();
		Intent splash = Wait.started(SplashScreenActivity.class);
		assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(UserManager.loggedInUser().isAFreeUser());
		assertNull(DorviRaEngine.engine().sharedPreferences().getString("email", null));
	}

	@Test
	public void aPasswordResetReachesTheServerForAnEmailWithAPlus() throws Exception
	{
		// The plus sign must survive the trip for the reset to succeed. The test waits for any
		// toast and then checks its text, so a failure toast fails the assertion instead of timing
		// out.
		UserManager.signup("Singer", "singer+" + System.nanoTime() + "@example.com", "secret", null).toBlockingObservable().single();
		Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.textinfo).performClick();
		TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("A password reset e-mail is on its way.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterLoggingOutAndInAgainASearchShowsItsResults() throws Exception
	{
		String email = account(true, true);
		// Logs out from settings, then logs in again through the restarted splash and the login
		// screen, as a user would.
		Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.LoginButton).performClick();
		Robolectric.buildActivity(SplashScreenActivity.class, Wait.started(SplashScreenActivity.class)).setup().get().findViewById(R.id.splash_login).performClick();
		SignUpActivity logIn = Robolectric.buildActivity(SignUpActivity.class, Wait.started(SignUpActivity.class)).setup().get();
		type(logIn, R.id.signin_email, email);
		type(logIn, R.id.signin_password, "secret");
		logIn.findViewById(R.id.signin).performClick();
		TestBackend.waitFor(logIn::isFinishing);

		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "moon");
		ListView results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get().findViewById(R.id.mylist);
		TestBackend.waitFor(() -> results.getAdapter() != null);
		// After logging back in, the search for moon must fill the list with one result, and the
		// device must still hold a registration id.
		assertEquals(1, results.getAdapter().getCount());
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
	}

	@Test
	public void settingsAskedToCloseLogInAndReturnTheStoredAccount() throws Exception
	{
		String email = account(false, false);
		// With the close extra, settings acts as a login screen: after a successful login it must
		// finish with RESULT_OK and store the username and token in dorvira_app.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("close", true)).setup().get();
		type(settings, R.id.signin_email, email);
		type(settings, R.id.edit_password, "secret");
		settings.findViewById(R.id.update_but).performClick();

		TestBackend.waitFor(settings::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals("Singer", prefs("dorvira_app").getString("username", null));
		assertNotNull(prefs("dorvira_app").getString("token", null));
	}

	@Test
	public void everyHelpAboutAndTermsPageIsBundled() throws Exception
	{
		String[] modes = { "help", "about", "tc", "helpSettings", "helpStorePacks", "helpListen", "HelpListenBrowsePacks", "HelpListenBrowseTracks",
				"HelpListenMyRecordings", "HelpListenFeatured", "HelpListenRecent", "HelpListenPopular", "helpStoreTracks", "HelpAuditionRecording",
				"HelpRecordStudio", "HelpRecordKaraoke", "HelpRecordMixdown" };
		for (String mode : modes)
		{
			AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class).putExtra("mode", mode)).setup().get();
			String url = shadowOf((WebView) about.findViewById(R.id.tc_browser)).getLastLoadedUrl();
			app.getAssets().open(url.substring("file:///android_asset/".length())).close();
		}
	}

	@Test
	public void aUserWithoutAFreeTrackIsAskedToRateTheAppThenReachesTheMenu() throws Exception
	{
		account(true, true);
		UserManager.loggedInUser().redeemFreeTrack();
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// A one-element array lets the lambda keep the intent it polls for; with the free track
		// already redeemed, the splash must start the rating screen with request code 1.
		IntentForResult[] rater = new IntentForResult[1];
		TestBackend.waitFor(() -> (rater[0] = shadowOf(splash.get()).getNextStartedActivityForResult()) != null);
		assertEquals(AppRaterActivity.class.getName(), rater[0].intent.getComponent().getClassName());
		assertEquals(1, rater[0].requestCode);

		AppRaterActivity rate = Robolectric.buildActivity(AppRaterActivity.class, rater[0].intent).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content view holds a group of buttons; the third is the reminder button,
		// which is checked by its text before it is clicked.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.rate_reminder), ((Button) buttons.getChildAt(2)).getText());
		buttons.getChildAt(2).performClick();
		assertTrue(rate.isFinishing());
		// The rater's result is handed back by hand, and idling the main looper for three seconds
		// runs any work the splash posted with a delay up to that long, after which it must open
		// the menu and finish.
		shadowOf(splash.get()).receiveResult(rater[0].intent, shadowOf(rate).getResultCode(), null);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

		Wait.started(MenuActivity.class);
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void aUserWhoRatedTheAppIsNotAskedAgain() throws Exception
	{
		// The second button rates the app. The reset clears the recorded dialog, so the null check
		// below only sees a dialog shown by the second rater screen, which must finish at once
		// without showing one.
		Robolectric.buildActivity(AppRaterActivity.class).setup();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.rate_it), ((Button) buttons.getChildAt(1)).getText());
		buttons.getChildAt(1).performClick();
		ShadowDialog.reset();

		assertTrue(Robolectric.buildActivity(AppRaterActivity.class).setup().get().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void goingHomeFromAScreenEndsOnTheMenu() throws Exception
	{
		ActivityController<MenuActivity> shown = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = shown.get();
		// The close preference is set before settings opens, and the menu is paused as it would be
		// beneath the new screen.
		prefs("dorvira_user_prefs").edit().putBoolean("close", true).commit();
		menu.findViewById(R.id.user_icon).performClick();
		IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		shown.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();

		// The home item must finish settings with result code 10. Once that result reaches the
		// menu and it resumes, the menu must stay open and close must be stored as false; reading
		// it with a default of true means a removed key fails too.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
		shadowOf(menu).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
		shown.resume();
		assertEquals(10, shadowOf(settings).getResultCode());
		assertFalse(menu.isFinishing());
		assertFalse(prefs("dorvira_user_prefs").getBoolean("close", true));
	}

	// Error paths

	@Test
	public void aWrongPasswordIsRefused() throws Exception
	{
		String email = account(false, false);
		SignUpActivity logIn = Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("login", true)).setup().get();
		type(logIn, R.id.signin_email, email);
		type(logIn, R.id.signin_password, "wrong");
		logIn.findViewById(R.id.signin).performClick();

		// The toast must carry the wrong-credentials text, while the screen stays open and no one
		// is logged in.
		TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Wrong credentials, please verify your details.", ShadowToast.getTextOfLatestToast());
		assertFalse(logIn.isFinishing());
		assertFalse(UserManager.isUserLoggedIn());
	}

	@Test
	public void aLogInToAServerThatNeverAnswersEndsInAnError() throws Exception
	{
		// The login talks to the server from pointAppAt(app, 0, null) and must still end in a
		// toast rather than hang; the server is stopped only after the toast, so the request meets
		// it while it is running.
		HttpServer silent = TestBackend.pointAppAt(app, 0, null);
		SignUpActivity logIn = Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("login", true)).setup().get();
		type(logIn, R.id.signin_email, "someone@example.com");
		type(logIn, R.id.signin_password, "secret");
		logIn.findViewById(R.id.signin).performClick();

		TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		silent.stop(0);
		assertEquals("Wrong credentials, please verify your details.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSignUpRefusedOverAnotherFieldStillShowsAReason() throws Exception
	{
		// The 422 body names an error on the name field only, and the toast must still give a
		// reason, which here is Unknown.
		HttpServer refusing = TestBackend.pointAppAt(app, 422, "{\"name\":[\"is too long\"]}");
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("login", false)).setup().get();
		type(signUp, R.id.edit_screen_name, "Singer");
		type(signUp, R.id.signin_email, "someone@example.com");
		type(signUp, R.id.signin_password, "secret");
		signUp.findViewById(R.id.signin).performClick();
		IntentForResult terms = shadowOf(signUp).getNextStartedActivityForResult();
		// The terms result is supplied directly as RESULT_OK with accepted set to true, without
		// building the terms screen.
		shadowOf(signUp).receiveResult(terms.intent, Activity.RESULT_OK, new Intent().putExtra("accepted", true));

		TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		refusing.stop(0);
		assertEquals("Could not sign up: Unknown", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signingUpNeedsEveryFieldAndTheTerms() throws Exception
	{
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("login", false)).setup().get();
		type(signUp, R.id.signin_email, "nameless" + System.nanoTime() + "@example.com");
		type(signUp, R.id.signin_password, "secret");
		// Without a screen name the click must only show a toast and start nothing. Once the name
		// is filled the terms screen appears, and discarding it must show a toast again and leave
		// no one logged in.
		signUp.findViewById(R.id.signin).performClick();
		assertEquals("Please fill in every field.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(signUp).getNextStartedActivityForResult());

		type(signUp, R.id.edit_screen_name, "Nameless");
		signUp.findViewById(R.id.signin).performClick();
		IntentForResult terms = shadowOf(signUp).getNextStartedActivityForResult();
		TCActivity tc = Robolectric.buildActivity(TCActivity.class, terms.intent).setup().get();
		tc.findViewById(R.id.discard).performClick();
		shadowOf(signUp).receiveResult(terms.intent, shadowOf(tc).getResultCode(), shadowOf(tc).getResultIntent());
		assertEquals("Please accept the terms to sign up.", ShadowToast.getTextOfLatestToast());
		assertFalse(UserManager.isUserLoggedIn());
	}

	@Test
	public void withoutAConnectionTheAppSaysSo() throws Exception
	{
		// A null active network makes the app see no connection. The splash then shows net_error
		// and finishes once its positive button is clicked and the looper is idled, and the login
		// screen must show the net_error toast right after the click, with no wait.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.net_error), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(splash.isFinishing());

		SignUpActivity logIn = Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("login", true)).setup().get();
		type(logIn, R.id.signin_email, "someone@example.com");
		type(logIn, R.id.signin_password, "secret");
		logIn.findViewById(R.id.signin).performClick();
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
	}
}
