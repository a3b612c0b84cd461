/*
 * Wraps calls to the remote API in RxJava Observables that do nothing until subscribed. At that
 * point each builds an Apache HttpClient request, adds the shared credential, Accept and
 * user-agent headers, and hands it to executeRequest. executeRequest runs the call on the
 * subscribing thread. It records the first Set-Cookie value and maps the status and body onto
 * observer callbacks. The static fields headers, sessionCookie and xwsse are shared by every
 * instance and overwritten by each response, so concurrent requests see whichever response wrote
 * last.
 */
package com.dorvira.android.model.io;

import android.os.Build;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.ProgressiveEntity;
import com.dorvira.android.model.notification.UploadNotificationHandler;

import java.io.File;
import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

@SuppressWarnings("unused")
public class ServerRequestManager {
    /**
     * Headers of the most recent response, replaced on every executeRequest call.
     */
    private static Header[] headers;

    /**
     * Sent as the Accept header: the v1 type when the engine reports API version 1, the v2 type
     * for any other version.
     */
    private static final String kAcceptHeaderV1 = "application/vnd.dorvira-v1+json";
    private static final String kAcceptHeaderV2 = "application/vnd.dorvira-v2+json";

    /**
     * Queried at the start of each subscription except the genre search, so an offline device gets
     * an immediate onError instead of a socket timeout.
     */
    private final ConnectionDetector mConnectionDetector;

    /**
     * Holds only the name=value part of the first Set-Cookie header from the latest response that
     * carried one; it is left unchanged when a response has none.
     */
    @NotNull private static String sessionCookie = null;
    /**
     * Token taken from the "WSSE" field of a 200/201 JSON response, kept until another such
     * response replaces it.
     */
    @NotNull private static String xwsse = null;

    @NotNull public static String emailId = "";

    private static final String kUserAgentHeader;
    static {
        // Built once when the class loads, for example "App 1.2, Sub 4.4". DorviRaEngine.engine()
        // must be ready before this class is first used.
        kUserAgentHeader = DorviRaEngine.engine().appName() + " " + DorviRaEngine.engine().version() + ", " + DorviRaEngine.engine().appSubname() + " " + Build.VERSION.RELEASE;
    }

    /**
     * Composed once at class load, so a later change to the engine's API URL is not reflected
     * here.
     */
    @NotNull private static final String searchUrl = DorviRaEngine.engine().dorviRaAPIURL() + "/search";
    @NotNull public static String genereSearchUrl = DorviRaEngine.engine().dorviRaAPIURL() + "/genres";

    /**
     * Needs the engine's context, so the engine must already be set up before construction.
     */
    public ServerRequestManager()
	{
        mConnectionDetector = new ConnectionDetector(DorviRaEngine.engine().context());
	}

    /**
     * Runs the request synchronously and ends each path with one terminal call on the observer:
     * onError for transport, read or status failures, otherwise onNext then onCompleted (the error
     * branch at the "success" check also calls onCompleted). The HttpClient comes fresh from
     * getNewHttpClient on every call, so no connection pool is shared between requests.
     */
    private void executeRequest(@NotNull HttpRequestBase request, @NotNull Observer<? super String> observer) {
        HttpClient httpClient = getNewHttpClient();

        DorviRaLog.log(4, 4, "DorviRa SDK", "Request : " + request.getURI());

        //create properties variable
        HttpParams httpParameters = new BasicHttpParams();
        // These request-level parameters, in milliseconds, cap both connection setup and each
        // socket read at 3 seconds.
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 3000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        request.setParams(httpParameters);

        HttpResponse response;
        try
        {
            // A timeout or network failure surfaces here as IOException and goes to onError before
            // any shared state is touched.
            response = httpClient.execute(request);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            observer.onError(e);
            return;
        }

        headers = response.getAllHeaders();

        // Only the first Set-Cookie header is used; for example "sid=abc; Path=/; HttpOnly"
        // becomes "sid=abc", and any later Set-Cookie headers are ignored.
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].getName().equalsIgnoreCase("Set-Cookie")) {
                sessionCookie = headers[i].getValue();
                // keep only the name=value part, dropping cookie attributes
                int end = sessionCookie.indexOf(";");
                if (end >= 0) {
                    sessionCookie = sessionCookie.substring(0, end);
                }
                break;
            }
        }

        // The status is read before the body is consumed, but the body is read for every status so
        // the error path can pass it to ServiceRequestException.
        int status = response.getStatusLine().getStatusCode();
        DorviRaLog.log(4, 4, "DorviRa SDK", "Response : " + status);

        String responseString;
        try {
            responseString = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            e.printStackTrace();
            observer.onError(e);
            return;
        }

        // Only 200 and 201 count as success; any other code, including other 2xx codes such as
        // 204, takes the default branch.
        switch (status) {
            case 200:
            case 201:

                if (responseString == null) {
                    observer.onError(new Exception("Status is success but result is null"));
                    break;
                }

                // Guards against a body that is the literal text null, which the JSONObject
                // constructor would otherwise reject.
                if (responseString.equals("null")) {
                    observer.onError(new Exception("Status is success but result contains null"));
                    break;
                }

                // An empty body is a valid success and is emitted as the empty string.
                if (responseString.equals("")) {
                    observer.onNext(responseString);
                    observer.onCompleted();
                    break;
                }

                JSONObject obj;
                try {
                    // A body that is not a JSON object, such as a JSON array or plain text, throws
                    // here and is emitted unchanged as a success.
                    obj = new JSONObject(responseString);
                } catch (JSONException e) {
                    observer.onNext(responseString);
                    observer.onCompleted();
                    break;
                }

                try {
                    if (obj != null) {
                        // A WSSE response is the one case where the body is not emitted: the token
                        // is stored in xwsse and subscribers receive the literal "success".
                        if (obj.has("WSSE")) {
                            xwsse = obj.getString("WSSE");
                            observer.onNext("success");
                            observer.onCompleted();

                        } else if (obj.has("success")) {

                            // getString also converts a boolean, so both {"success":false} and
                            // {"success":"error"} end in onError carrying the JSON text, while
                            // {"success":true} is emitted as normal.
                            if (obj.getString("success").equals("error") || obj.getString("success").equals("false")) {
                                observer.onError(new Exception(obj.toString()));
                                observer.onCompleted();
                            } else {
                                observer.onNext(responseString);
                                observer.onCompleted();
                            }

                        } else if (obj.has("comments")) {
                            observer.onNext(responseString);
                            observer.onCompleted();

                        } else if (obj.has("id")) {
                            observer.onNext(responseString);
                            observer.onCompleted();

                        } else {
                            observer.onNext(responseString);
                            observer.onCompleted();
                        }
                    } else {
                        observer.onError(new Exception("Fallthrough"));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    observer.onError(e);
                }

                break;

            // Non-success statuses go to ServiceRequestException, which turns the status and body
            // into a short message.
            default:
                observer.onError(new ServiceRequestException(status, responseString));
                break;
        }
    }

    /**
     * Each subscription issues a new request; the returned Subscriptions.empty() means
     * unsubscribing does not abort an in-flight call.
     */
    public Observable<String> executeGet(final String url) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
                if (!mConnectionDetector.hasConnection()) {
                    observer.onError(new Exception("No internet connection"));
                    return Subscriptions.empty();
                }

                HttpGet myGet = new HttpGet(url);
                setDefaultHeadersForGet(myGet);
                executeRequest(myGet, observer);

                return Subscriptions.empty();
            }
        });
    }

    public Observable<String> executePut(final String url) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
                if (!mConnectionDetector.hasConnection()) {
                    observer.onError(new Exception("No internet connection"));
                    return Subscriptions.empty();
                }

                HttpPut httpput = new HttpPut(url);
                setDefaultHeadersForPut(httpput);
                executeRequest(httpput, observer);

                return Subscriptions.empty();
            }
        });
    }

    /**
     * Sends every pair as a multipart text part typed multipart/form-data; list is iterated
     * directly, so it must not be null.
     */
    public Observable<String> executePut(final String url, final List<NameValuePair> list) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
                if (!mConnectionDetector.hasConnection()) {
                    observer.onError(new Exception("No internet connection"));
                    return Subscriptions.empty();
                }

                HttpPut httpput = new HttpPut(url);

                MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                for (NameValuePair nvp: list) {
                    entity.addTextBody(nvp.getName(), nvp.getValue(), ContentType.MULTIPART_FORM_DATA);
                }
                httpput.setEntity(entity.build());

                setDefaultHeadersForPut(httpput);
                executeRequest(httpput, observer);

                return Subscriptions.empty();
            }
        });
    }

    public Observable<String> executePost(final String url) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
                if (!mConnectionDetector.hasConnection()) {
                    observer.onError(new Exception("No internet connection"));
                    return Subscriptions.empty();
                }

                HttpPost myPost = new HttpPost(url);
                setDefaultHeadersForPost(myPost);
                executeRequest(myPost, observer);

                return Subscriptions.empty();
            }
        });
    }

    /**
     * Same as the full overload with no file part and a null upload handler.
     */
    public Observable<String> executePost(final String url, final List<NameValuePair> list) {
        return executePost(url, list, null, null, null);
    }

    /**
     * Text pairs are added with the builder's default text content type. A file part named
     * fileParameter is added only when fileLocation is non-null. The built form is wrapped in
     * ProgressiveEntity together with uploadNotificationHandler, which may be null when called
     * from the two-argument overload.
     */
    public Observable<String> executePost(final String url, final List<NameValuePair> list, final String fileParameter, final String fileLocation, final UploadNotificationHandler uploadNotificationHandler) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
                if (!mConnectionDetector.hasConnection()) {
                    observer.onError(new Exception("No internet connection"));
                    return Subscriptions.empty();
                }

                HttpPost myPost = new HttpPost(url);
                MultipartEntityBuilder form_data = MultipartEntityBuilder.create();
                form_data.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                for (NameValuePair nvp: list) {
                    form_data.addTextBody(nvp.getName(), nvp.getValue());
                }
                if(fileLocation != null) {
                    File file = new File(fileLocation);
                    if(file !=null) {
                        form_data.addPart(fileParameter,new FileBody(file));
                    }
                }

                HttpEntity formEntity = form_data.build();
                ProgressiveEntity myEntity = new ProgressiveEntity(formEntity, uploadNotificationHandler);

                myPost.setEntity(myEntity);

                setDefaultHeadersForPost(myPost);
                executeRequest(myPost, observer);

                return Subscriptions.empty();
            }
        });
    }

    public Observable<String> executeDelete(final String url) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
                if (!mConnectionDetector.hasConnection()) {
                    observer.onError(new Exception("No internet connection"));
                    return Subscriptions.empty();
                }

                HttpDelete myDelete = new HttpDelete(url);
                setDefaultHeadersForDelete(myDelete);
                executeRequest(myDelete, observer);

                return Subscriptions.empty();
            }
        });
    }

    /**
     * The query and API key are URL-encoded as UTF-8; for example the query "rock pop" becomes
     * "?query=rock+pop&api_key=" followed by the encoded key.
     */
    public Observable<String> getSearchQueryResults(final String searchQuery) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
                if (!mConnectionDetector.hasConnection()) {
                    observer.onError(new Exception("No internet connection"));
                    return Subscriptions.empty();
                }

                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("query", searchQuery));
                params.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

                String reqUrl = searchUrl + "?" + URLEncodedUtils.format(params, "utf-8");
                HttpGet myGet = new HttpGet(reqUrl);

                setDefaultHeadersForGet(myGet);
                executeRequest(myGet, observer);

                return Subscriptions.empty();
            }
        });
    }

    /**
     * Adds genre_id to the same search; it skips the connectivity check, so an offline failure
     * reaches the observer as the IOException from execute.
     */
    public Observable<String> getSearchQueryResults(final String searchQuery, final String genere_id) {
        return Observable.create(new Observable.OnSubscribeFunc<String>() {
            @Override
            public Subscription onSubscribe(@NotNull Observer<? super String> observer) {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("query", searchQuery));
                params.add(new BasicNameValuePair("genre_id", genere_id));
                params.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));

                String reqUrl = searchUrl + "?" + URLEncodedUtils.format(params, "utf-8");
                HttpGet myGet = new HttpGet(reqUrl);

                setDefaultHeadersForGet(myGet);
                executeRequest(myGet, observer);

                return Subscriptions.empty();
            }
        });
    }

    /**
     * Builds an HTTP/1.1 client with a UTF-8 content charset, plain sockets on port 80 and the
     * default SSL socket factory on port 443. Any exception during setup falls back to a
     * DefaultHttpClient with library defaults.
     */
    @NotNull HttpClient getNewHttpClient() {
        DefaultHttpClient ret;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            ret = new DefaultHttpClient();
        }
        return ret;
    }

    /**
     * Credentials are read from the engine on every call, so changes to them apply to the next
     * request. The four setters add identical headers and differ only in parameter type.
     */
    void setDefaultHeadersForGet(@NotNull HttpGet request) {
        request.addHeader("http-user", DorviRaEngine.engine().dorviRaAPIUser());
        request.addHeader("http-password", DorviRaEngine.engine().dorviRaAPIPassword());
        request.addHeader("Accept", (DorviRaEngine.engine().dorviRaAPIVersion() == 1) ? kAcceptHeaderV1 : kAcceptHeaderV2);
        request.addHeader("user-agent", kUserAgentHeader);
    }

    void setDefaultHeadersForPut(@NotNull HttpPut request) {
        request.addHeader("http-user", DorviRaEngine.engine().dorviRaAPIUser());
        request.addHeader("http-password", DorviRaEngine.engine().dorviRaAPIPassword());
        request.addHeader("Accept", (DorviRaEngine.engine().dorviRaAPIVersion() == 1) ? kAcceptHeaderV1 : kAcceptHeaderV2);
        request.addHeader("user-agent", kUserAgentHeader);
    }

    void setDefaultHeadersForDelete(@NotNull HttpDelete request) {
        request.addHeader("http-user", DorviRaEngine.engine().dorviRaAPIUser());
        request.addHeader("http-password", DorviRaEngine.engine().dorviRaAPIPassword());
        request.addHeader("Accept", (DorviRaEngine.engine().dorviRaAPIVersion() == 1) ? kAcceptHeaderV1 : kAcceptHeaderV2);
        request.addHeader("user-agent", kUserAgentHeader);
    }

    void setDefaultHeadersForPost(@NotNull HttpPost request) {
        request.addHeader("http-user", DorviRaEngine.engine().dorviRaAPIUser());
        request.addHeader("http-password", DorviRaEngine.engine().dorviRaAPIPassword());
        request.addHeader("Accept", (DorviRaEngine.engine().dorviRaAPIVersion() == 1) ? kAcceptHeaderV1 : kAcceptHeaderV2);
        request.addHeader("user-agent", kUserAgentHeader);
    }
}
