/*
 * Stand-in for the Twitter service as twitter4j reaches it: the OAuth hand-shake and status updates
 * are answered in memory and never reach a network. The user grants every authorisation and every
 * tweet goes out unless a test sets failing; tweets keeps each status sent, in order.
 */
package twitter4j;

import java.util.ArrayList;
import java.util.List;

public class Twitter {

	public static final List<String> tweets = new ArrayList<String>();
	public static boolean failing = false;

	private Token mAccessToken;

	public Twitter(String consumerKey, String consumerSecret) {
	}

	public Token getOAuthRequestToken() throws TwitterException {
		check();
		return new Token("request-" + System.nanoTime(), "request-secret");
	}

	/** The user authorises the request token, which is then exchanged for an access token. */
	public Token getOAuthAccessToken(Token requestToken) throws TwitterException {
		check();
		// No user step, verifier or network call is involved, and the token is built from the
		// request token's string.
		return new Token("access-" + requestToken.getToken(), "access-secret");
	}

	public void setOAuthAccessToken(Token accessToken) {
		mAccessToken = accessToken;
	}

	public void updateStatus(String status) throws TwitterException {
		check();
		// Any non-empty token passes, and statuses are not length-checked or refused as duplicates
		// as the service does.
		if (mAccessToken == null || mAccessToken.getToken().length() == 0)
			throw new TwitterException("401: Could not authenticate you");
		synchronized (tweets) {
			tweets.add(status);
		}
	}

	private static void check() throws TwitterException {
		if (failing)
			throw new TwitterException("503: Service Unavailable");
	}

	public static class Token {
		private final String mToken, mSecret;

		public Token(String token, String secret) {
			mToken = token;
			mSecret = secret;
		}

		public String getToken() {
			return mToken;
		}

		public String getTokenSecret() {
			return mSecret;
		}
	}

	public static class TwitterException extends Exception {
		public TwitterException(String message) {
			super(message);
		}
	}
}
