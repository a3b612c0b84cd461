/*
 * Calls the test backend's HTTP API directly, as another user's device would, to create the users,
 * takes and follows that the tests then see in the app. Every call goes through http, which adds
 * the API key and, for POST, a multipart body holding the take. signUp and upload return what the
 * server answers: a user's JSON or a recording id.
 */
package com.dorvira.android.listen;

import com.dorvira.android.TestBackend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/** The backend stand-in's own HTTP API, for the other singers and their takes. */
final class Backend {
	static String http(String method, String pathAndQuery, byte[] take) throws IOException {
		return http(method, pathAndQuery, take, "take.aac");
	}

	static String http(String method, String pathAndQuery, byte[] take, String file) throws IOException {
		// pathAndQuery must already contain a ?, since the key is appended with &; that is why
		// callers pass paths such as /recordings/5?.
		HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.url() + pathAndQuery + "&api_key=dorvira-android-key").openConnection();
		c.setRequestMethod(method);
		if (method.equals("POST")) {
			// Every POST carries a data part named by file, empty when take is null; GET sends no
			// body.
			HttpEntity data = MultipartEntityBuilder.create().addBinaryBody("data", take == null ? new byte[0] : take, ContentType.DEFAULT_BINARY, file).build();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", data.getContentType().getValue());
			data.writeTo(c.getOutputStream());
		}
		// For an error status, getInputStream throws an IOException, so a failed call surfaces in
		// the test.
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	static JSONObject signUp(String name) throws IOException, JSONException {
		// nanoTime makes each address unique, and spaces become dots: Fan A gives
		// Fan.A<nanos>@example.com before encoding.
		String email = URLEncoder.encode(name.replace(' ', '.') + System.nanoTime() + "@example.com", "UTF-8");
		return new JSONObject(http("POST", "/users?user%5Bname%5D=" + URLEncoder.encode(name, "UTF-8") + "&user%5Bemail%5D=" + email + "&user%5Bpassword%5D=secret", null));
	}

	/** A take of track 11 ("Glass Harbour", vocals). */
	static long upload(String token, boolean isPublic) throws IOException, JSONException {
		// The take is public unless isPublic is false, which adds private=true. The id comes from
		// the JSON the server answers with.
		return new JSONObject(http("POST", "/recordings?track_id=11&user_token=" + token + (isPublic ? "" : "&private=true"), "sung".getBytes())).getLong("id");
	}

	/** A filmed take of track 11. */
	static long uploadFilm(String token) throws IOException, JSONException {
		// Differs from upload only in the uploaded bytes and the file name take.mp4.
		return new JSONObject(http("POST", "/recordings?track_id=11&user_token=" + token, "filmed".getBytes(), "take.mp4")).getLong("id");
	}
}
