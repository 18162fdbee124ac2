package net.selrezo.evocall.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONObject;

/**
 * REST client. Used to communicate with the REST Web service at a low level.
 */
public class EvoRestClient {

    public static final String SERVICE_BASE_URL = "https://app.vendor.example";

    private static final String TAG = "EvoRestClient";

    /**
     * The timeout is in milliseconds: 20 * 1000 = 20000, which is 20 seconds.
     */
    public static final int DEFAULT_TIME_OUT = 20 * 1000;//20 seconds

    /**
     * The client.
     */
    protected static AsyncHttpClient client = createClient();

    /**
     * Cancels all active requests.
     */
    public static void cancelAllRequests() {
        // Passing true lets running requests be interrupted. The client is one static instance, so
        // this cancels requests from every caller.
        client.cancelAllRequests(true);
    }

    /**
     * Constructor.
     */
    private EvoRestClient() {
        // Empty.
    }

    /**
     * This changes the shared client, so the timeout (in milliseconds) applies to all later
     * requests app-wide until it is set again.
     */
    public static void setTimeout(int timeout) {
        client.setTimeout(timeout);
    }

    /**
     * GET method.
     *
     * @param url             URL.
     * @param params          Parameters.
     * @param uiResponseBack  UI response back.
     */
    static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler uiResponseBack) {
        // This passes null headers, so no X-Auth token is sent.
        client.get(context, getAbsoluteUrl(context, url) ,null, params, uiResponseBack);
    }

    /**
     * GET method.
     *
     * @param url             URL.
     * @param headers         Http headers.
     * @param params          Parameters.
     * @param uiResponseBack  UI response back.
     */
    public static void get(Context context, String url, Header[] headers, RequestParams params, AsyncHttpResponseHandler uiResponseBack) {
        client.get(context, getAbsoluteUrl(context, url), headers, params, uiResponseBack);

    }

    /**
     * Get absolute URL (add the host of the login if the given parameter is not starting with a scheme).
     *
     * @param url The URL.
     * @return The (maybe new) URL.
     */
    private static String getAbsoluteUrl(Context context, String url) {
        String retVal = "";
        // The scheme check is case-sensitive. Full URLs pass through without the login host; any
        // other path gets that host prepended.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            retVal = url;
        } else {
            if (TextUtils.isEmpty(retVal)) {
                // Host and path are joined as is, with no separator added, so the path must supply
                // the leading "/". Example: host plus "/api/native/chats".
                retVal = LoginManager.getInstance(context).getHost() + url;
            } else {
                retVal += url;
            }
        }
        return retVal;
    }

    /**
     * Create async http client for API requests.
     *
     * @return async http client.
     */
    private static AsyncHttpClient createClient() {
        // The default socket factory verifies server certificates and host names.
        client = new AsyncHttpClient();
        // This applies the 20000 ms default before any request is made.
        client.setTimeout(DEFAULT_TIME_OUT);//set default timeout
        return client;
    }

    /**
     * POST method for uploading binary data.
     *
     * @param bytes              bytes.
     * @param responseViewer     response viewer.
     */
    static void post(Context context, String url, byte[] bytes, String contentType, JsonHttpResponseHandler responseViewer) {
        // The raw bytes are sent with the caller's content type and no headers, so no X-Auth token
        // is sent.
        client.post(context, getAbsoluteUrl(context, url), new ByteArrayEntity(bytes), contentType, responseViewer);
    }

    /**
     * POST method with parameters.
     *
     * @param params             parameters.
     * @param responseViewer     response viewer.
     */
    static void post(Context context, String url, JSONObject params, TextHttpResponseHandler responseViewer) {
        StringEntity bodyEntity;
        try {
            // UTF-8, as in the header overload below, so that non-ASCII characters in the JSON
            // are sent unchanged.
            bodyEntity = new StringEntity(params.toString(), "application/json", "UTF-8");
            client.post(context, getAbsoluteUrl(context, url), bodyEntity, "application/json", responseViewer);
        } catch (UnsupportedEncodingException e) {
            // If the entity cannot be built, nothing is sent and the handler is never called.
            Log.e(TAG, "exception occurred", e);
        }
    }

    /**
     * POST method with parameters.
     *
     * @param headers        headers.
     * @param params         parameters.
     * @param responseViewer response viewer.
     */
    static void post(Context context, String url, Header[] headers, RequestParams params, AsyncHttpResponseHandler responseViewer) {
        // A null content type leaves it to the library to pick one from the RequestParams.
        client.post(context, getAbsoluteUrl(context, url), headers, params, null, responseViewer);
    }

    /**
     * POST method with parameters.
     *
     * @param headers        headers.
     * @param params         parameters.
     * @param responseViewer response viewer.
     */
    public static void post(Context context, String url, Header[] headers, JSONObject params, AsyncHttpResponseHandler responseViewer) {
        StringEntity bodyEntity;
        // UTF-8 is set explicitly so that non-ASCII characters in the JSON are sent unchanged.
        bodyEntity = new StringEntity(params.toString(), Charset.forName("UTF-8"));
        client.post(context, getAbsoluteUrl(context, url), headers, bodyEntity, "application/json", responseViewer);
    }

    /**
     * Async PUT method for updating existing data.
     *
     * @param headers             the headers
     * @param params              params.
     * @param responseViewer      response viewer.
     */
    public static void put(Context context, String url, Header[] headers, String params, TextHttpResponseHandler responseViewer) {
        StringEntity bodyEntity;
        // The caller passes JSON that is already serialized; the string is sent as is, encoded as
        // UTF-8.
        bodyEntity = new StringEntity(params, Charset.forName("UTF-8"));
        client.put(context, getAbsoluteUrl(context, url), headers, bodyEntity, "application/json", responseViewer);
    }

    /**
     * Async DELETE method for deleting existing data.
     *
     * @param headers             the headers
     * @param uiResponseBack      UI response back.
     */
    public static void delete(Context context, String url, Header[] headers, RequestParams requestParams, TextHttpResponseHandler uiResponseBack) {
        // JsonHttpResponseHandler callers fit this parameter because that handler extends
        // TextHttpResponseHandler.
        client.delete(context, getAbsoluteUrl(context, url), headers, requestParams, uiResponseBack);
    }

}
