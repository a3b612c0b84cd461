/*
 * Exposes static entry points that the host app uses to open the module's screens, pass it
 * preferences, and call the DorviRa REST API. Every network method builds a fresh client through
 * getClientWithSsl, which loads the bundled BKS trust store. It then adds basic credentials that
 * are sent preemptively by a request interceptor, and replaces the process-wide java.net
 * Authenticator. Most methods read "user_id" and "token" from the "dorvira_app" shared preferences
 * and send them with the engine's API key. Each call blocks until the response arrives and reports
 * a boolean, an HTTP status, or a parsed object; follow and unfollow also update the local
 * FollowsBDD table.
 */
package com.dorvira.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.android.activities.ListenActivity;
import com.dorvira.android.activities.MyTracksActivity;
import com.dorvira.android.activities.StoreTrackActivity;
import com.dorvira.android.db.controllers.FollowsBDD;
import com.dorvira.android.db.models.Follow;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.utils.MySSLSocketFactory;
import com.dorvira.android.utils.ParseJSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so the state calls share is the shared preferences, the
 * default Authenticator and the local follows database.
 */
public class DorviRaApi {

	/**
	 * Returns an explicit Intent for MyTracksActivity without starting it; the caller launches it
	 * with its own Context.
	 */
	public static Intent getMyTracksModule(Context context){
		return new Intent(context, MyTracksActivity.class);
	}
	
	/**
	 * Same pattern as getMyTracksModule, aimed at ListenActivity.
	 */
	public static Intent getListenModule(Context context){
		return new Intent(context, ListenActivity.class);
	}
	
	/**
	 * Same pattern, aimed at StoreTrackActivity.
	 */
	public static Intent getStoreModule(Context context){
		return new Intent(context, StoreTrackActivity.class);
	}
	
	public static void setPreferences(Context context,List<BasicNameValuePair> preferences){
		// A null list is ignored silently and no stored preferences are touched; an empty list is
		// still passed on.
		if(preferences!=null){
			ModulePreferences.setPreferences(context, preferences);			
		}
	}
	
	/**
	 * Builds a new client per call with one plain scheme and one TLS scheme. The network methods
	 * below each call this and throw the client away afterwards, so no connection or auth state
	 * carries from one API call to the next.
	 */
	public static DefaultHttpClient getClientWithSsl(final Activity activity){
		
		// Plain http URLs connect on port 80 with no TLS.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
				
				// The https factory is built from the bundled trust store. loadTrustStore reports
				// failure as an AssertionError, which is an Error that none of the catch clauses
				// below take, so it leaves this method and the calling API method.
				SSLSocketFactory sf = new MySSLSocketFactory(loadTrustStore(activity));
		        // Hostnames are checked with browser-compatible rules, so a wildcard certificate
		        // name is matched the way web browsers match it.
		        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		        schemeRegistry.register(
                        new Scheme("https", sf, 443)); 
	        } catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}
        HttpParams params = new BasicHttpParams();
        // The pool limits of 30 total and 30 per route are passed in the same params object that
        // the connection manager and client receive.
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
        // With expect-continue off, the multipart body is sent straight after the headers instead
        // of waiting for a 100 Continue reply.
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // SingleClientConnManager holds one connection, so a response body must be read or
        // released before the same client can send again.
        ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
	}
	
	/**
	 * Opens the keystore from the raw resource and returns it for MySSLSocketFactory; any failure
	 * at all turns into an AssertionError.
	 */
	private static KeyStore loadTrustStore(Context context) {
	    try {
	        // BKS is the Bouncy Castle keystore format, which Android can read, unlike the JKS
	        // format.
	        KeyStore trusted = KeyStore.getInstance("BKS");
	        InputStream in = context.getResources().openRawResource(R.raw.dorvira);
	        try {
	            trusted.load(in, "dorvira".toCharArray());	            
	            // Fetching the "client" key with a null password makes a missing or unreadable
	            // entry fail here, inside the wrapping catch.
	            trusted.getKey("client", null);
	        } finally {
	            // The finally block closes the resource stream even when load throws.
	            in.close();
	        }

	        SSLSocketFactory sf = new SSLSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            
            return trusted;
	    } catch (Exception e) {
	        // Wrapping in AssertionError turns every checked exception into an unchecked error, so
	        // callers need no throws clause and can't recover through catch (Exception) in
	        // getClientWithSsl.
	        throw new AssertionError(e);
	    }
	}
	
	/**
	 * Sends a PUT that sets a recording public or private and returns true only for a response
	 * with a body and a status below 400.
	 */
	public static boolean setRecordingPrivacy(Activity activity,int recordingId,boolean share){

		boolean succes = false;
		SharedPreferences prefs = activity.getSharedPreferences("dorvira_app", Context.MODE_PRIVATE);
		// Both values are null until stored in the "dorvira_app" preferences. Concatenation then
		// puts the text "null" into URLs.
		String user_id = prefs.getString("user_id", null);
		String mUserToken = prefs.getString("token", null);
		// For recordingId 42 the target is the engine base URL followed by "/recordings/42".
		String dstURL = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings"+"/"+recordingId;
		
		final DefaultHttpClient mClient = getClientWithSsl(activity);
    	
    	// AuthScope(null, -1) matches any host and port, so it is the same scope as AuthScope.ANY,
    	// which the interceptor below uses to look these credentials up.
    	mClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword()));
    	
    	// Authenticator.setDefault replaces the JVM-wide default used by java.net connections, not
    	// by this Apache client. Each API method installs a new one, and the most recent call
    	// wins.
    	Authenticator.setDefault(new Authenticator() {
    	    @Override
    	    protected PasswordAuthentication getPasswordAuthentication() {	        
    	    	// Returning null for any host other than the API host means java.net connections
    	    	// to other servers get no credentials from here; case is ignored when comparing.
    	    	if (!Uri.parse(DorviRaEngine.engine().dorviRaAPIURL()).getHost().equalsIgnoreCase(getRequestingHost()))
    	    	    return null;
    	    	System.err.println("Feeding username and password for " + getRequestingScheme());
    	        return (new PasswordAuthentication(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword().toCharArray()));
    	    }
    	});
    	
    	// Index 0 places this interceptor ahead of the client's own ones, so the auth state is
    	// filled before the Authorization header would be generated.
    	mClient.addRequestInterceptor(new HttpRequestInterceptor() {

    	    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
    	        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

    	        // If no auth scheme avaialble yet, try to initialize it
    	        // preemptively
    	        if (authState.getAuthScheme() == null) {
    	            AuthScheme authScheme = new BasicScheme();
    	            CredentialsProvider credsProvider = (CredentialsProvider) context
    	                    .getAttribute(ClientContext.CREDS_PROVIDER);

    	            Credentials creds = credsProvider.getCredentials(AuthScope.ANY);
    	            if (creds == null) {
    	                // AbstractHttpClient.execute wraps an HttpException from an interceptor in
    	                // a ClientProtocolException, so this ends up in the
    	                // ClientProtocolException catch below and the method returns false.
    	                throw new HttpException();
    	            }
    	            // Setting a BasicScheme before any challenge makes the first request carry the
    	            // Authorization header, so no 401 round trip is needed.
    	            authState.setAuthScope(AuthScope.ANY);
    	            authState.setAuthScheme(authScheme);
    	            authState.setCredentials(creds);
    	        }
    	    }

    	}, 0);
		HttpPut mPut = new HttpPut(dstURL);
		// The vendor media type in Accept asks the server for version 1 of its JSON format; every
		// request in this class sends it.
		mPut.addHeader("Accept","application/vnd.dorvira-v1+json");
		HttpResponse mResponse = null;
		// BROWSER_COMPATIBLE mode writes part headers the way HTML form uploads do.
		MultipartEntity postEntityPair = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			
			postEntityPair.addPart("api_key", new StringBody(DorviRaEngine.engine().dorviRaAPIKey()));
			postEntityPair.addPart("user_token", new StringBody(mUserToken));		
			postEntityPair.addPart("new_id", new StringBody(user_id));
			postEntityPair.addPart("id", new StringBody(user_id));
			// The boolean travels as text, so share true is sent as "1" and false as "0".
			postEntityPair.addPart("recording[public]", new StringBody(share?"1":"0"));
			// Concatenating with an empty string gives the decimal text, for example 42 becomes
			// "42".
			postEntityPair.addPart("recording_id", new StringBody(recordingId+""));		

			
		} catch (UnsupportedEncodingException e) {
			Log.e("SocialNetShare", "UPLOAD: UnsupportedEncodingException");
			e.printStackTrace();
		}
	
		mPut.setEntity(postEntityPair);

		try {		

			// The call blocks the current thread until the status line and headers arrive, or
			// until an IOException is thrown.
			mResponse = mClient.execute(mPut);
			StatusLine statusLine = mResponse.getStatusLine();
	        int statusCode = statusLine.getStatusCode();	
	        Log.d("Sign up","HTTP Return Code: " + statusCode);
			HttpEntity resEntity = mResponse.getEntity();
	
			// Success means that a body came back with a status below 400, so an error page with a
			// body returns false.
			if (resEntity != null && statusCode < 400){
				// Reading the body to the end, even though the text is dropped, frees the single
				// managed connection.
				EntityUtils.toString(resEntity);
				resEntity.consumeContent();
				succes = true;
			}

		}catch(ClientProtocolException ce){
			ce.printStackTrace();
		} catch (IOException io){
			io.printStackTrace();
		}
		return succes;
	}
	
	/**
	 * Posts the user's fields and an optional avatar file. Returns the HTTP status of the reply,
	 * or -1 when the request couldn't be executed.
	 */
	public static int updateAvatar(Activity activity,String picture){

		int statusCode = -1;
		SharedPreferences prefs = activity.getSharedPreferences("dorvira_app", Context.MODE_PRIVATE);
		String user_id = prefs.getString("user_id", null);
		String mUserToken = prefs.getString("token", null);
		// For user_id "7" the target is the base URL followed by "/users/7/images".
		String dstURL = DorviRaEngine.engine().dorviRaAPIURL() + "/users"+"/"+user_id+"/images";
		
		final DefaultHttpClient mClient = getClientWithSsl(activity);
    	
    	// Credentials, Authenticator and preemptive basic auth are set up exactly as in
    	// setRecordingPrivacy.
    	mClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword()));
    	
    	Authenticator.setDefault(new Authenticator() {
    	    @Override
    	    protected PasswordAuthentication getPasswordAuthentication() {	        
    	    	if (!Uri.parse(DorviRaEngine.engine().dorviRaAPIURL()).getHost().equalsIgnoreCase(getRequestingHost()))
    	    	    return null;
    	    	System.err.println("Feeding username and password for " + getRequestingScheme());
    	        return (new PasswordAuthentication(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword().toCharArray()));
    	    }
    	});
    	
    	mClient.addRequestInterceptor(new HttpRequestInterceptor() {

    	    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
    	        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

    	        // If no auth scheme avaialble yet, try to initialize it
    	        // preemptively
    	        if (authState.getAuthScheme() == null) {
    	            AuthScheme authScheme = new BasicScheme();
    	            CredentialsProvider credsProvider = (CredentialsProvider) context
    	                    .getAttribute(ClientContext.CREDS_PROVIDER);

    	            Credentials creds = credsProvider.getCredentials(AuthScope.ANY);
    	            if (creds == null) {
    	                throw new HttpException();
    	            }
    	            authState.setAuthScope(AuthScope.ANY);
    	            authState.setAuthScheme(authScheme);
    	            authState.setCredentials(creds);
    	        }
    	    }

    	}, 0);
		// Unlike the privacy call, this uses POST, and the response body is parsed rather than
		// checked against a status range.
		HttpPost mPost = new HttpPost(dstURL);
		mPost.addHeader("Accept","application/vnd.dorvira-v1+json");
		HttpResponse mResponse = null;
		MultipartEntity postEntityPair = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			
			postEntityPair.addPart("api_key", new StringBody(DorviRaEngine.engine().dorviRaAPIKey()));
			postEntityPair.addPart("user_token", new StringBody(mUserToken));		
			postEntityPair.addPart("new_id", new StringBody(user_id));
			postEntityPair.addPart("id", new StringBody(user_id));
			// With a null picture path the avatar part is left out and the other four fields are
			// still posted.
			if(picture!=null){
				File userFile = new File(picture); 
				// The part is labelled image/jpeg whatever the file holds. The file is read only
				// while the entity is written during execute, so a missing path fails there as an
				// IOException and the method returns -1.
				ContentBody cbFile = new FileBody(userFile, "image/jpeg");
	        	postEntityPair.addPart("user[avatar]", cbFile); 
			}
			
			
		} catch (UnsupportedEncodingException e) {
			Log.e("SocialNetShare", "UPLOAD: UnsupportedEncodingException");
			e.printStackTrace();
		}
	
		mPost.setEntity(postEntityPair);

		try {		

			mResponse = mClient.execute(mPost);
			StatusLine statusLine = mResponse.getStatusLine();
	        // statusCode is stored before the body is parsed, so a later JSON or read failure
	        // doesn't change the value returned.
	        statusCode = statusLine.getStatusCode();		        
	        Log.d("Sign up","HTTP Return Code: " + statusCode);
			//TODO check the status code
			HttpEntity resEntity = mResponse.getEntity();
	
			if (resEntity != null){
	
				try {
					// The reply must be a JSON object with an "id" key. If parsing fails, or the
					// key is absent, the trace is printed and the status is still returned.
					JSONObject jObject = new JSONObject(EntityUtils.toString(resEntity));
					jObject.getString("id");
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				// consumeContent runs after parsing, and it also runs when parsing failed,
				// releasing the connection.
				resEntity.consumeContent();
			}

		}catch(ClientProtocolException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}
		// A server error such as 404 or 500 comes back as that code; -1 appears only when execute
		// threw.
		return statusCode;
	}
	
	/**
	 * Posts a rating for a recording and returns true on a reply with a body and a status below
	 * 400, as setRecordingPrivacy does.
	 */
	public static boolean rateRecording(Activity activity,long recordingId,float rate){
		boolean succes = false;
		SharedPreferences prefs = activity.getSharedPreferences("dorvira_app", Context.MODE_PRIVATE);
		String user_id = prefs.getString("user_id", null);
		String mUserToken = prefs.getString("token", null);
		// The key, the recording id and the rating go both in the query string and in the
		// multipart body. For recordingId 12 and rate 3.5f the path ends in
		// "/recordings/12/ratings?api_key=…&recording_id=12&rating=3.5".
		String dstURL = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings"+"/"+recordingId+"/ratings"
		+"?api_key="+DorviRaEngine.engine().dorviRaAPIKey()+"&recording_id="+recordingId+"&rating="+rate;
		
		final DefaultHttpClient mClient = getClientWithSsl(activity);
    	
    	mClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword()));
    	
    	// Installs its own Authenticator again, replacing whatever an earlier call set.
    	Authenticator.setDefault(new Authenticator() {
    	    @Override
    	    protected PasswordAuthentication getPasswordAuthentication() {	        
    	    	if (!Uri.parse(DorviRaEngine.engine().dorviRaAPIURL()).getHost().equalsIgnoreCase(getRequestingHost()))
    	    	    return null;
    	    	System.err.println("Feeding username and password for " + getRequestingScheme());
    	        return (new PasswordAuthentication(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword().toCharArray()));
    	    }
    	});
    	
    	// Preemptive basic auth, as in the methods above.
    	mClient.addRequestInterceptor(new HttpRequestInterceptor() {

    	    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
    	        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

    	        // If no auth scheme avaialble yet, try to initialize it
    	        // preemptively
    	        if (authState.getAuthScheme() == null) {
    	            AuthScheme authScheme = new BasicScheme();
    	            CredentialsProvider credsProvider = (CredentialsProvider) context
    	                    .getAttribute(ClientContext.CREDS_PROVIDER);

    	            Credentials creds = credsProvider.getCredentials(AuthScope.ANY);
    	            if (creds == null) {
    	                throw new HttpException();
    	            }
    	            authState.setAuthScope(AuthScope.ANY);
    	            authState.setAuthScheme(authScheme);
    	            authState.setCredentials(creds);
    	        }
    	    }

    	}, 0);
		HttpPost mPost = new HttpPost(dstURL);
		mPost.addHeader("Accept","application/vnd.dorvira-v1+json");
		HttpResponse mResponse = null;
		MultipartEntity postEntityPair = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			
			postEntityPair.addPart("api_key", new StringBody(DorviRaEngine.engine().dorviRaAPIKey()));
			postEntityPair.addPart("user_token", new StringBody(mUserToken));		
			postEntityPair.addPart("new_id", new StringBody(user_id));
			postEntityPair.addPart("id", new StringBody(user_id));
			// Float concatenation always keeps a decimal part, so a rating of 4f is sent as "4.0"
			// and 3.5f as "3.5".
			postEntityPair.addPart("rating", new StringBody(rate+""));
			postEntityPair.addPart("recording_id", new StringBody(recordingId+""));		

			
		} catch (UnsupportedEncodingException e) {
			Log.e("SocialNetShare", "UPLOAD: UnsupportedEncodingException");
			e.printStackTrace();
		}
	
		mPost.setEntity(postEntityPair);

		try {		

			mResponse = mClient.execute(mPost);
			StatusLine statusLine = mResponse.getStatusLine();
	        int statusCode = statusLine.getStatusCode();		        
	        Log.d("Sign up","HTTP Return Code: " + statusCode);
			HttpEntity resEntity = mResponse.getEntity();
	
			// A body with a status below 400 counts as success; a reply with no body counts as
			// failure, whatever its status.
			if (resEntity != null && statusCode < 400){
				EntityUtils.toString(resEntity);
				resEntity.consumeContent();
				succes = true;
			}

		}catch(ClientProtocolException ce){
			ce.printStackTrace();
		} catch (IOException io){
			io.printStackTrace();
		}
		return succes;
	}
	
	/**
	 * Asks the server to add the current user as a follower of user_id. Returns the HTTP status,
	 * or -1 when the request failed, and records the follow locally only on success.
	 */
	public static int follow(Activity activity,String user_id,String user_name){

		int statusCode = -1;
		SharedPreferences prefs = activity.getSharedPreferences("dorvira_app", Context.MODE_PRIVATE);
		String mUserToken = prefs.getString("token", null);
		// user_id here is the user being followed, not the stored one; the stored token identifies
		// the follower.
		String dstURL = DorviRaEngine.engine().dorviRaAPIURL() + "/users"+"/"+user_id+""+"/followers";
		
		final DefaultHttpClient mClient = getClientWithSsl(activity);
    	
    	mClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword()));
    	
    	Authenticator.setDefault(new Authenticator() {
    	    @Override
    	    protected PasswordAuthentication getPasswordAuthentication() {	        
    	    	if (!Uri.parse(DorviRaEngine.engine().dorviRaAPIURL()).getHost().equalsIgnoreCase(getRequestingHost()))
    	    	    return null;
    	    	System.err.println("Feeding username and password for " + getRequestingScheme());
    	        return (new PasswordAuthentication(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword().toCharArray()));
    	    }
    	});
    	
    	mClient.addRequestInterceptor(new HttpRequestInterceptor() {

    	    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
    	        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

    	        // If no auth scheme avaialble yet, try to initialize it
    	        // preemptively
    	        if (authState.getAuthScheme() == null) {
    	            AuthScheme authScheme = new BasicScheme();
    	            CredentialsProvider credsProvider = (CredentialsProvider) context
    	                    .getAttribute(ClientContext.CREDS_PROVIDER);

    	            Credentials creds = credsProvider.getCredentials(AuthScope.ANY);
    	            if (creds == null) {
    	                throw new HttpException();
    	            }
    	            authState.setAuthScope(AuthScope.ANY);
    	            authState.setAuthScheme(authScheme);
    	            authState.setCredentials(creds);
    	        }
    	    }

    	}, 0);
		HttpPost mPost = new HttpPost(dstURL);
		mPost.addHeader("Accept","application/vnd.dorvira-v1+json");
		HttpResponse mResponse = null;
		MultipartEntity postEntityPair = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			
			postEntityPair.addPart("api_key", new StringBody(DorviRaEngine.engine().dorviRaAPIKey()));
			postEntityPair.addPart("user_token", new StringBody(mUserToken));
			postEntityPair.addPart("user_id", new StringBody(user_id));
			
		} catch (Exception e) {
			Log.e("SocialNetShare", "UPLOAD: UnsupportedEncodingException");
			e.printStackTrace();
		}
	
		mPost.setEntity(postEntityPair);

		try {		

			mResponse = mClient.execute(mPost);
			StatusLine statusLine = mResponse.getStatusLine();
	        statusCode = statusLine.getStatusCode();		        
	        // Only 201 Created counts. A 200 reply from the server returns its code but leaves the
	        // local table unchanged.
	        if(statusCode==HttpStatus.SC_CREATED){ //201
	        	Follow follow = new Follow();
	        	// Integer.parseInt throws NumberFormatException for a null or non-numeric user_id.
	        	// That is not caught here, so it leaves the method after the server has already
	        	// accepted the follow.
	        	follow.setId(Integer.parseInt(user_id));
	        	follow.setUserName(user_name);
	        	FollowsBDD followsBDD = new FollowsBDD(activity);
	        	// The table is opened for this single insert and closed straight after; no handle
	        	// is kept between calls.
	        	followsBDD.open();
	        	followsBDD.insertFollowing(follow);
	        	followsBDD.close();
	        }	        

		}catch(ClientProtocolException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}
		return statusCode;
	}
	
	
	/**
	 * Deletes the stored user from user_id's followers. Returns the HTTP status, or -1 if execute
	 * threw, and removes the local row on 200.
	 */
	public static int unfollow(Activity activity,String user_id){

		int statusCode = -1;
		SharedPreferences prefs = activity.getSharedPreferences("dorvira_app", Context.MODE_PRIVATE);
		String mUserToken = prefs.getString("token", null);
		String myId = prefs.getString("user_id", null);
		// For user_id "7" and a stored id "3", the URL ends in
		// "/users/7/followers/3?api_key=…&user_token=…".
		String dstURL = DorviRaEngine.engine().dorviRaAPIURL() + "/users"+"/"+user_id+""+"/followers"+"/"+ myId
				+ "?api_key=" +DorviRaEngine.engine().dorviRaAPIKey() + "&user_token=" + mUserToken;
		
		final DefaultHttpClient mClient = getClientWithSsl(activity);
    	
    	mClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword()));
    	
    	Authenticator.setDefault(new Authenticator() {
    	    @Override
    	    protected PasswordAuthentication getPasswordAuthentication() {	        
    	    	if (!Uri.parse(DorviRaEngine.engine().dorviRaAPIURL()).getHost().equalsIgnoreCase(getRequestingHost()))
    	    	    return null;
    	    	System.err.println("Feeding username and password for " + getRequestingScheme());
    	        return (new PasswordAuthentication(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword().toCharArray()));
    	    }
    	});
    	
    	mClient.addRequestInterceptor(new HttpRequestInterceptor() {

    	    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
    	        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

    	        // If no auth scheme avaialble yet, try to initialize it
    	        // preemptively
    	        if (authState.getAuthScheme() == null) {
    	            AuthScheme authScheme = new BasicScheme();
    	            CredentialsProvider credsProvider = (CredentialsProvider) context
    	                    .getAttribute(ClientContext.CREDS_PROVIDER);

    	            Credentials creds = credsProvider.getCredentials(AuthScope.ANY);
    	            if (creds == null) {
    	                throw new HttpException();
    	            }
    	            authState.setAuthScope(AuthScope.ANY);
    	            authState.setAuthScheme(authScheme);
    	            authState.setCredentials(creds);
    	        }
    	    }

    	}, 0);
    	
		// HttpDelete in this library can't carry a body, which is why the key and token are put in
		// the query string above.
		HttpDelete mDelete = new HttpDelete(dstURL);
		mDelete.addHeader("Accept","application/vnd.dorvira-v1+json");
		HttpResponse mResponse = null;
		MultipartEntity postEntityPair = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			
			postEntityPair.addPart("api_key", new StringBody(DorviRaEngine.engine().dorviRaAPIKey()));
			postEntityPair.addPart("user_token", new StringBody(mUserToken));
			postEntityPair.addPart("user_id", new StringBody(user_id));
			postEntityPair.addPart("id",new StringBody(myId));
			
		} catch (Exception e) {
			Log.e("SocialNetShare", "UPLOAD: UnsupportedEncodingException");
			e.printStackTrace();
		}
	
		
		try {		
			
			mResponse = mClient.execute(mDelete);
			StatusLine statusLine = mResponse.getStatusLine();
	        statusCode = statusLine.getStatusCode();		        
	        // Only 200 removes the local row; a 204 No Content reply returns 204 and leaves it in
	        // place.
	        if(statusCode==HttpStatus.SC_OK){
	        	FollowsBDD followsBDD = new FollowsBDD(activity);
	        	followsBDD.open();
	        	// The numeric conversion happens after the server delete, so a non-numeric id
	        	// throws NumberFormatException once the unfollow has already taken effect
	        	// remotely.
	        	followsBDD.removeFollowWithId(Integer.parseInt(user_id));
	        	followsBDD.close();
	        }

		}catch(ClientProtocolException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}
		return statusCode;
	}
	
	/**
	 * Fetches the list of users the stored user follows and passes the JSON text to
	 * ParseJSON.parseFollowsJson.
	 */
	public static boolean getFollowers(Activity activity){
		SharedPreferences prefs = activity.getSharedPreferences("dorvira_app", Context.MODE_PRIVATE);
		String mUserToken = prefs.getString("token", null);
		String user_id = prefs.getString("user_id", null);
		// The endpoint is "/following" of the stored user, with the key and token in the query
		// string because a GET sends no body.
		String dstURL = DorviRaEngine.engine().dorviRaAPIURL() + "/users"+"/"+user_id+""+"/following"
				+"?api_key=" + DorviRaEngine.engine().dorviRaAPIKey() + "&user_token=" + mUserToken;
		final DefaultHttpClient mClient = getClientWithSsl(activity);
    	
		mClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword()));
		Authenticator.setDefault(new Authenticator() {
    	    @Override
    	    protected PasswordAuthentication getPasswordAuthentication() {	        
    	    	if (!Uri.parse(DorviRaEngine.engine().dorviRaAPIURL()).getHost().equalsIgnoreCase(getRequestingHost()))
    	    	    return null;
    	    	System.err.println("Feeding username and password for " + getRequestingScheme());
    	        return (new PasswordAuthentication(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword().toCharArray()));
    	    }
    	});
    	
    	mClient.addRequestInterceptor(new HttpRequestInterceptor() {

    	    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
    	        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

    	        // If no auth scheme avaialble yet, try to initialize it
    	        // preemptively
    	        if (authState.getAuthScheme() == null) {
    	            AuthScheme authScheme = new BasicScheme();
    	            CredentialsProvider credsProvider = (CredentialsProvider) context
    	                    .getAttribute(ClientContext.CREDS_PROVIDER);

    	            Credentials creds = credsProvider.getCredentials(AuthScope.ANY);
    	            if (creds == null) {
    	                throw new HttpException();
    	            }
    	            authState.setAuthScope(AuthScope.ANY);
    	            authState.setAuthScheme(authScheme);
    	            authState.setCredentials(creds);
    	        }
    	    }

    	}, 0);
    	
    	// The GET is sent without a body, so the request itself carries only the query string and
    	// the Accept header.
    	HttpGet mGet = new HttpGet(dstURL);
    	mGet.addHeader("Accept","application/vnd.dorvira-v1+json");
    	HttpResponse mResponse = null;
    	StringBuilder builder = new StringBuilder();
    	MultipartEntity postEntityPair = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    	try {
    		
    		postEntityPair.addPart("api_key", new StringBody(DorviRaEngine.engine().dorviRaAPIKey()));
    		postEntityPair.addPart("user_token", new StringBody(mUserToken));
    		postEntityPair.addPart("user_id", new StringBody(user_id));
    		
    	} catch (Exception e) {
    		Log.e("DorviRaApi","Getting following");
    		e.printStackTrace();
    	}
    	
    	try {		
			mResponse = mClient.execute(mGet);
			int statusCode = mResponse.getStatusLine().getStatusCode();
			
			// On any status other than 200 nothing is read, and the builder stays empty.
			if(statusCode == HttpStatus.SC_OK){
				InputStream content = mResponse.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine drops the line breaks, so the lines are joined without separators; JSON
				// remains parseable that way.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
					
				}
			}

		}catch(ClientProtocolException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}
    	// The full response body is printed to standard output.
    	System.out.println("JSON FOLLOWS:>>>>> "+builder.toString());
    	
		// Parsing runs even after a failed request, in which case the string passed is empty.
		ParseJSON.parseFollowsJson(activity.getApplicationContext(), builder.toString());
    	
		// The return is true whenever the method ends normally, whatever the status or parse
		// result was.
		return true;
	}
	
	/**
	 * Fetches one recording using only the API key, with no user token, and builds a Recording
	 * from the reply text.
	 */
	public static Recording getRecordingInfo(Activity activity,String trackId){
		String response = "";
		// For trackId "15" the URL is the base followed by "/recordings/15?api_key=…".
		String dstURL = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings"+"/"+trackId
				+"?api_key="+DorviRaEngine.engine().dorviRaAPIKey();
		final DefaultHttpClient mClient = getClientWithSsl(activity);
    	
    	mClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword()));
    	
    	Authenticator.setDefault(new Authenticator() {
    	    @Override
    	    protected PasswordAuthentication getPasswordAuthentication() {	        
    	    	if (!Uri.parse(DorviRaEngine.engine().dorviRaAPIURL()).getHost().equalsIgnoreCase(getRequestingHost()))
    	    	    return null;
    	    	System.err.println("Feeding username and password for " + getRequestingScheme());
    	        return (new PasswordAuthentication(DorviRaEngine.engine().dorviRaAPIUser(), DorviRaEngine.engine().dorviRaAPIPassword().toCharArray()));
    	    }
    	});
    	
    	mClient.addRequestInterceptor(new HttpRequestInterceptor() {

    	    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
    	        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

    	        // If no auth scheme avaialble yet, try to initialize it
    	        // preemptively
    	        if (authState.getAuthScheme() == null) {
    	            AuthScheme authScheme = new BasicScheme();
    	            CredentialsProvider credsProvider = (CredentialsProvider) context
    	                    .getAttribute(ClientContext.CREDS_PROVIDER);

    	            Credentials creds = credsProvider.getCredentials(AuthScope.ANY);
    	            if (creds == null) {
    	                throw new HttpException();
    	            }
    	            authState.setAuthScope(AuthScope.ANY);
    	            authState.setAuthScheme(authScheme);
    	            authState.setCredentials(creds);
    	        }
    	    }

    	}, 0);
		HttpGet mGet = new HttpGet(dstURL);
		mGet.addHeader("Accept","application/vnd.dorvira-v1+json");
		
		try {		

			// The response is local to the try block because only its body text is needed
			// afterwards.
			HttpResponse mResponse = mClient.execute(mGet);
			StatusLine statusLine = mResponse.getStatusLine();
	        int statusCode = statusLine.getStatusCode();	
	        Log.d("Sign up","HTTP Return Code: " + statusCode);
			//TODO check the status code
			HttpEntity resEntity = mResponse.getEntity();
	
			// With no entity, or after a caught exception, response keeps its initial empty
			// string.
			if (resEntity != null){
				
				response = EntityUtils.toString(resEntity);
				resEntity.consumeContent();
			}

		}catch(ClientProtocolException ce){
			ce.printStackTrace();
		} catch (IOException io){
			io.printStackTrace();
		}
		
		// The status is not checked, so an error body from the server is handed to the converter
		// just like a normal reply.
		return new Recording.JSONToRecording().call(response);
	}
	
}
