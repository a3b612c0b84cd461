/*
 * Keeps the one current user of the whole app in static fields and changes it through server calls
 * for login, Facebook login, signup, logout and account deletion. Each network method returns an
 * Observable that sends nothing until it is subscribed. On subscription it builds the request,
 * runs it on the io scheduler and maps the reply to a User. An inner Observer then updates the
 * static state before passing each event on to the caller's observer. Login and signup store the
 * user through setUserLoggedIn, while logout clears stored preferences and installs a placeholder
 * free user. Separately, a one-time free track is tracked by a marker file on external storage
 * that holds the Base64 of the redeemed track id.
 */
package com.dorvira.android.model.data.user;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Environment;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.billing.Base64;
import com.dorvira.android.model.billing.Base64DecoderException;
import com.dorvira.android.model.data.DorviRaDataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Action1;
import rx.util.functions.Func1;

/**
 * This class is in charge of managing logged in/out for the user.<br />
 * User is logged in like this : 
 * <pre><code>
 * Observable<User> user = UserManager.login("e-mail", "password");
 * 
 * where<br />
 * "e-mail" is the user e-mail address and password is the password
 * </code></pre> 
 * User is logged in to Facebook by using a token from a Facebook session.
 * This class is also in charge of setting up a free user.
 */
public class UserManager extends DorviRaDataManager {
	
	/**
	 * The current user, shared by every static method. Null means there is no user at all; the
	 * placeholder set by setFreeUser still counts as logged in.
	 */
	@Nullable private static User mLoggedInUser = null;
	/**
	 * Cleared by redeemFreeTrack when nobody is logged in; hasFreeTrack decides from the marker
	 * file alone.
	 */
	private static boolean mHasFreeTrack  = true;
	/**
	 * Set true only when loginWithFacebookDetails succeeds; login, signup, logout and
	 * setFacebookLoggedOut reset it.
	 */
	private static boolean mLoggedInWithFacebook = false;
	private static Boolean songAdded = false;

	public static @Nullable User loggedInUser() {
		return mLoggedInUser;
	}

	/**
	 * Returns true for the free-user placeholder too; use isLoggedInUserId to test for a real
	 * account.
	 */
	public static boolean isUserLoggedIn() {
		return (mLoggedInUser != null);
	}
	
	public static boolean isUserLoggedInWithFacebook() {
		return (isUserLoggedIn() && mLoggedInWithFacebook);
	}
	
	public static boolean isLoggedInUserId(long id)
	{
		// The free-user test comes before the id comparison, so the placeholder with id 0 never
		// matches a request for id 0. Short-circuiting also keeps loggedInUser() from being
		// dereferenced when it is null.
		return (isUserLoggedIn() && !UserManager.loggedInUser().isAFreeUser() && UserManager.loggedInUser().id() == id);		
	}

	/**
	 * This function is used to determine if a free trial of a track is left.
	 * It checks for a marker file on external storage.
	 *  
	 * @return
	 */
	public static boolean hasFreeTrack(){
		File root = Environment.getExternalStorageDirectory();
		String pathToFile = root.getAbsolutePath();
		File trackLogFile = new File(pathToFile + "/DorviRa", "freetrack.txt");
		// Only the file's existence is tested; an empty or unreadable marker file still means the
		// free track has been used.
		if (trackLogFile.exists()){
			return false;
		}
		return true;
	}

	/**
	 * Sets the free trail redeemed for the current user.
	 * @param trackId
	 */
	public static void redeemFreeTrack(long trackId){
		// With no user the static flag records the redemption; otherwise the User object records
		// it.
		if (isUserLoggedIn() == false){
			mHasFreeTrack = false;
		} else {
			mLoggedInUser.redeemFreeTrack();
		}
		String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DorviRa";
		try {
			File trackLogFile = new File(pathName, "freetrack.txt");
			// createNewFile returns false when the file exists, and FileWriter then overwrites it,
			// so a later redemption replaces the stored id. If the DorviRa directory is missing,
			// an IOException is thrown here, which skips both the file write and the preference
			// update.
			trackLogFile.createNewFile();
			FileWriter writer = new FileWriter(trackLogFile);
			// The id is stored as Base64 of its decimal text in UTF-8; for example, 42 becomes the
			// two bytes of "42" before encoding. getFreeTrackId reverses exactly these steps.
			byte bytes[] = String.valueOf(trackId).getBytes("UTF-8");
			writer.write(Base64.encode(bytes));
			writer.close();
			SharedPreferences preferences = DorviRaEngine.engine().sharedPreferences();
			SharedPreferences.Editor edit = preferences.edit();
			// Stored as the string "false", not as a boolean preference.
			edit.putString("free_track", "false");
			edit.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		// Runs even if the write failed. It tells the Android backup service that app data
		// changed, so a backup may be scheduled.
		BackupManager bm = new BackupManager(DorviRaEngine.engine().context());
		bm.dataChanged();
	}
	
	/**
	 * This function is used to log in a user. The request runs on the io scheduler.
	 * The logged in user is cached as the global logged in user and is persisted.
	 * 
	 * @param email
	 * @param password
	 * @return
	 */
	public static Observable<User> login(String email, String password){
		// Each subscription sends a fresh POST to /sessions with the email, password and API key
		// as form pairs.
		return Observable.
				create(new Observable.OnSubscribeFunc<User>() {		
			@Override
			public Subscription onSubscribe(@NotNull final Observer<? super User> observer) {
				StringBuilder url = new StringBuilder();
				
				url.append(DorviRaEngine.engine().dorviRaAPIURL());
				url.append("/sessions");
				List<NameValuePair> nameValuePairs = 
						new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("session[email]", email));
				nameValuePairs.add(new BasicNameValuePair("session[password]", password));
				nameValuePairs.add(new BasicNameValuePair("api_key", 
						DorviRaEngine.engine().dorviRaAPIKey()));
				
				// The inner Subscription is returned, so when the caller unsubscribes, the request
				// chain underneath is unsubscribed as well.
				return 
				DorviRaEngine.engine().serverRequestManager().
						executePost(url.toString(), nameValuePairs).map(new User.JSONToUser()).subscribeOn(Schedulers.io()).
						subscribe(new Observer<User>(){
					@Override
					public void onCompleted() {
						observer.onCompleted();
					}

					@Override
					public void onError(Throwable e) {
						observer.onError(e);
					}

					@Override
					public void onNext(User user) {
						// The user is stored before the caller's onNext, so code in that callback
						// already sees it through loggedInUser().
						mLoggedInWithFacebook = false;
						setUserLoggedIn(user, password);
						observer.onNext(user);
					}					
				});
			}
		});
	}
	
	/**
	 * This function is used to log out a user from facebook.
	 */
	public static void setFacebookLoggedOut(){
		// Unlike logout, this leaves stored preferences alone and installs no free user, so
		// mLoggedInUser stays null afterwards.
		mLoggedInUser = null;
		mLoggedInWithFacebook = false;		
	}

	/**
	 * This function is used to log out a user and sets up the free user of the 
	 * application.
	 * 
	 * @return
	 */
	public static Observable<String> logout(){
		// Checked when logout() is called, not at subscription. With no user, subscribing fails at
		// once with "No user logged in". The free-user placeholder passes this check.
		if (isUserLoggedIn() == false){
			return Observable.create(new Observable.OnSubscribeFunc<String>() {				
				@Override
				public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
					observer.onError(new Exception("No user logged in"));
					return Subscriptions.empty();
				}
			});
		}
		
		return Observable.
				create(new Observable.OnSubscribeFunc<String>() {		
			@Override
			public Subscription onSubscribe(@NotNull final Observer<? super String> observer) {
				 
				// The id and token are read at subscription time, so the URL names whoever is
				// logged in at that moment.
				String addressUrl = DorviRaEngine.engine().dorviRaAPIURL() + "/sessions/" + mLoggedInUser.id() + 
						"?user_token=" + mLoggedInUser.token() + "&api_key=" + DorviRaEngine.engine().dorviRaAPIKey();
				return 
				DorviRaEngine.engine().serverRequestManager().
						executeDelete(addressUrl)
						.subscribeOn(Schedulers.io())//This will insure that the function returns immediately 
						.subscribe(new Observer<String>(){
					@Override
					public void onCompleted() {
						observer.onCompleted();
					}

					@Override
					public void onError(Throwable e) {
						observer.onError(e);
					}

					@Override
					public void onNext(String string) {
						// Local state changes only after the DELETE returns a response. On error
						// the current user is kept.
						mLoggedInUser = null;
						mLoggedInWithFacebook = false;		
						SharedPreferences sharedPreferences = DorviRaEngine.engine().sharedPreferences();
						SharedPreferences.Editor edit = sharedPreferences.edit();
						// clear() removes every key in these preferences, including the
						// "free_track" flag written by redeemFreeTrack, not just the session data.
						edit.clear();
						edit.commit();
						// Installing the placeholder means mLoggedInUser is never null after a
						// successful logout.
						UserManager.setFreeUser();
						observer.onNext(string);
					}					
				});
			}
		});		
	}
	
	
	/**
	 * This function is used to signup a user. Fetches the user details after signing up.
	 * The signed in user is cached as the logged in user and is persisted.
	 * 
	 * @param username
	 * @param email
	 * @param password
	 * @param avatarPath
	 * @return
	 */
	public static Observable<User> signup(
			final String username, 
			final String email, 
			final String password, 
			final String avatarPath){
		return Observable.
				create(new Observable.OnSubscribeFunc<User>() {		
			@Override
			public Subscription onSubscribe(@NotNull final Observer<? super User> observer) {
				StringBuilder url = new StringBuilder();
				
				url.append(DorviRaEngine.engine().dorviRaAPIURL());
				url.append("/users");
				// The name and email are percent-encoded into the query string, while the password
				// is sent only in the POST body.
				url.append("?");
				try {
					url.append(URLEncoder.encode("user[name]", "UTF-8"))
					   .append("=").append(URLEncoder.encode(username, "UTF-8"));
					url.append("&").append(URLEncoder.encode("user[email]", "UTF-8"))
					   .append("=").append(URLEncoder.encode(email, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every Java platform must support, so this catch is not
					// expected to run; if it did, the name and email parameters would be left out.
					e.printStackTrace();
				}
				
				// Comes from the device's default Locale, for example "US". It is an empty string
				// when the locale has no country.
				url.append("&").append("country_code=").append(Locale.getDefault().getCountry());								
				
				url.append("&").append("api_key=").append(DorviRaEngine.engine().dorviRaAPIKey());
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("user[password]", password));
				
				return 
				DorviRaEngine.engine().serverRequestManager().
						executePost(url.toString(), nameValuePairs).map(new User.JSONToUser()).subscribeOn(Schedulers.io()).
						subscribeOn(Schedulers.currentThread()).
						subscribe(new Observer<User>(){
					@Override
					public void onCompleted() {
						observer.onCompleted();
					}

					@Override
					public void onError(Throwable e) {
						observer.onError(e);
					}

					@Override
					public void onNext(User user) {
						mLoggedInWithFacebook = false;
						// As in login, the user is stored and persisted before the caller's onNext
						// runs.
						setUserLoggedIn(user, password);
						observer.onNext(user);
					}					
				});
			}
		});
	}
	
	/** 
	 * Sets the user data in the database when signing or logging in. Then fetches the logged inuser details.
	 * 
	 * @param user
	 * @param password
	 */
	static void setUserLoggedIn(User user, String password){
		// The user is stored and persisted first, so it is current even if the detail fetch fails.
		// The fetch runs on io; its result is ignored here and errors are only printed.
		updateLoggedInUser(user, password);
		Observable<User> fetchDetails = user.fetchDetails();
		fetchDetails.subscribeOn(Schedulers.io()).subscribe(new Action1<User>() {
			@Override
			public void call(User fetchedUser) {
			}			
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				throwable.printStackTrace();
			}
		});
		
	}

	/** 
	 * Updates the logged in user and persists it.
	 * 
	 * @param user
	 * @param password
	 */
	static void updateLoggedInUser(User user, String password){
		// The assignment comes before persist, so memory already holds the new user if persist
		// throws.
		mLoggedInUser = user;
		user.persist(password);
	}
	
	
	/**
	 * Deletes the logged in user through the server.
	 * 
	 * @return observable with the server response.
	 */
	public static Observable<String> deleteUser(){		
		// Same check as in logout: it runs at call time, and the free placeholder passes it.
		if (isUserLoggedIn() == false){
			return Observable.create(new Observable.OnSubscribeFunc<String>() {				
				@Override
				public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
					observer.onError(new Exception("No user logged in"));
					return Subscriptions.empty();
				}
			});
		}
		
		return Observable.
				create(new Observable.OnSubscribeFunc<String>() {		
			@Override
			public Subscription onSubscribe(@NotNull final Observer<? super String> observer) {
				 
				String addressUrl = DorviRaEngine.engine().dorviRaAPIURL() + "/users/" + mLoggedInUser.id() + 
						"?user_token=" + mLoggedInUser.token() + "&api_key=" + DorviRaEngine.engine().dorviRaAPIKey();
				return DorviRaEngine.engine().serverRequestManager().executeDelete(addressUrl).subscribeOn(Schedulers.io())
					.subscribe(new Observer<String>(){
					@Override
					public void onCompleted() {
						// Unlike logout, the user is cleared on onCompleted rather than onNext.
						// Preferences are kept and no free user is set, so mLoggedInUser is null
						// afterwards.
						mLoggedInUser = null;
						observer.onCompleted();
					}
					@Override
					public void onError(Throwable e) {
						observer.onError(e);
					}
					@Override
					public void onNext(String result) {
						observer.onNext(result);
					}					
				});
			}
		});
	}

	/**
	 * This function is used to login a user given an accessToken from Facebook.
	 * 
	 * @param accessToken
	 * @return observable with user.
	 */
	public static Observable<User> loginWithFacebookDetails(String accessToken){
		return Observable.
				create(new Observable.OnSubscribeFunc<User>() {		
			@Override
			public Subscription onSubscribe(@NotNull final Observer<? super User> observer) { 
				StringBuilder url = new StringBuilder();
				
				url.append(DorviRaEngine.engine().dorviRaAPIURL());
				url.append("/sessions");
				url.append("?");
				
				try {
					// Only the parameter name is percent-encoded; the access token is appended as
					// given.
					url.append(URLEncoder.encode("session[facebook_token]", "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url.append("=").append(accessToken);
				url.append("&").append("api_key=").append(DorviRaEngine.engine().dorviRaAPIKey());
				List<NameValuePair> nameValuePairs = 
						new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("session[facebook_token]", 
						accessToken));
				nameValuePairs.add(new BasicNameValuePair("api_key", 
							DorviRaEngine.engine().dorviRaAPIKey()));
				return
						DorviRaEngine.engine().serverRequestManager().
						executePost(url.toString()).map(new User.JSONToUser()).subscribeOn(Schedulers.io()).
						subscribe(new Observer<User>(){
					@Override
					public void onCompleted() {
						observer.onCompleted();
					}

					@Override
					public void onError(Throwable e) {
						observer.onError(e);
					}

					@Override
					public void onNext(User user) {
						// Set before setUserLoggedIn, so isUserLoggedInWithFacebook is already
						// true when the user is persisted. An empty string takes the place of the
						// password.
						mLoggedInWithFacebook = true;
						setUserLoggedIn(user, "");
						observer.onNext(user);
					}					
				});
			}
		});
	}
	
	/**
	 * This function is facilitates the logIn of a user automatically 
	 * given their details exist in the shared preferences.
	 */
	public static void automaticLogIn(){
		SharedPreferences sharedPreferences = DorviRaEngine.engine().sharedPreferences();
		// Meant to follow a true result from canLoginAutomatically. Without a stored "user_id" the
		// id defaults to 0 and email and token are null. A non-numeric "user_id" makes parseLong
		// throw NumberFormatException out of this method.
		UserBean bean = new UserBean(Long.parseLong(sharedPreferences.getString("user_id", "0")));
		bean.mEmail = sharedPreferences.getString("email", null);
		bean.mName = sharedPreferences.getString("username", null);
		bean.mToken = sharedPreferences.getString("token", null);
		// No request is made; the user is rebuilt only from the stored fields.
		mLoggedInUser = new User(bean);
	}
	
	/**
	 * This function is used to check if {@link User} details exits in the shared preferences.
	 * 
	 * @return
	 */
	public static boolean canLoginAutomatically(){
		SharedPreferences sharedPreferences = DorviRaEngine.engine().sharedPreferences();
		// The username is not required. The three keys only need to be present, so even empty
		// strings pass. After logout's clear() this returns false.
		if (sharedPreferences.getString("user_id", null) != null && 
		    sharedPreferences.getString("email", null) != null && 
		    sharedPreferences.getString("token", null) != null ){
			return true;
		}
		
		return false;
	}
	
	/**
	 * This function is used to provide a user with no credentials. The purpose of
	 * having a free user is that the server call can still go through. 
	 */
	public static void setFreeUser(){	
		// Id 0 together with the free flag; isLoggedInUserId excludes this user.
		UserBean bean = new UserBean(0L);
		bean.mName = "Free User";
		User user = new User(bean);
		user.setFreeUser(true);
		mLoggedInUser = user;
	}
	
	/**
	 * This function is used to get the track id from the phone memory.
	 * 
	 * @return
	 */
	public static long getFreeTrackId() {
		StringBuilder fileName = new StringBuilder();
		fileName.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		fileName.append("/DorviRa");
		// The same path that hasFreeTrack and redeemFreeTrack use.
		fileName.append("/freetrack.txt");
		try {
			FileInputStream inputStream = new FileInputStream(new File(fileName.toString()));
			String realReadString = "";
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				// Lines are joined with no separator, so Base64 text that is wrapped across
				// several lines is rejoined into one string.
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				
				realReadString = stringBuilder.toString();
			}
			
			byte[] decodedBytes = Base64.decode(realReadString);

			// If the decoded text is not a number, Long.valueOf throws NumberFormatException,
			// which none of the catches below handle.
			return Long.valueOf(new String(decodedBytes,"UTF-8"));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file, a read error or invalid Base64 all give 0.
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} catch (Base64DecoderException e) {
			e.printStackTrace();
			return 0;
		}
	}	
	
	/**
	 * Maps JSON in the string to user details
	 */
	public static class JSONToUsers implements Func1<String, Observable<User>> {
				
		public JSONToUsers() {			
		}

		/**
		 * Used as a mapping function: turns a JSON array string into an Observable that emits one
		 * User per element, in array order, then completes. An empty array completes without any
		 * onNext.
		 */
		@Override
		public @Nullable Observable<User> call(final String string) {
			return Observable.
					create(new Observable.OnSubscribeFunc<User>() {		
				@Override
				public Subscription onSubscribe(@NotNull final Observer<? super User> observer) {
					try {
						// Parsing runs synchronously on the subscribing thread.
						// Subscriptions.empty() is returned only after the loop ends, so
						// unsubscribing cannot stop it.
						JSONArray jsonarray = new JSONArray(string);
						for (int i = 0; i < jsonarray.length(); i++){
							User user = User.parseUser(jsonarray.getJSONObject(i));
							// Each user is emitted before addToDatabase, so subscribers see it
							// before it is stored. A JSONException partway through leaves earlier
							// users emitted and stored, then ends with onError.
							observer.onNext(user);
							user.addToDatabase();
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
