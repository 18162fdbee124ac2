/*
 * Fetches the metadata of one uploaded file by its id with an authenticated GET and returns it as
 * a FileInfo parsed by Gson. The token comes from LoginManager into the X-Auth header, and
 * EvoRestClient prefixes the stored host.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.model.FileInfo;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to retrieve the file info based on given unique file id.
 */
public class GetFileInfoService {

    private Context mContext = null;

    /**
     * Constructor of the class.
     *
     * @param context The current context.
     */
    public GetFileInfoService(Context context) {
        mContext = context;
    }

    /**
     * Use this method to get the file info based on given id.
     */
    public void getFileInfo(String id, final GetFileInfoCallback callback) {

        // Read on each call, so the token of the current login is the one sent.
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};

        // ENDPOINT_FILE_CONTENT already ends in a slash, so none is added: id "7" gives
        // "/api/native/files/7/info".
        final String requestUrl =  Constants.ENDPOINT_FILE_CONTENT + id + "/info";

        EvoRestClient.get(mContext, requestUrl, headers, null,  new JsonHttpResponseHandler() {
            // Only a JSON object success body reaches the callback, and Gson leaves fields absent
            // from it at their defaults.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Gson gson = new Gson();
                FileInfo fileInfo = gson.fromJson(response.toString(), FileInfo.class);

                callback.onFileInfoRetrieved(fileInfo);
            }

            // Each failure overload ends in onFileInfoError, dropping the status code and any
            // error body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onFileInfoError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onFileInfoError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFileInfoError();
            }
        });
    }

    /**
     * Failure carries no detail, so receivers choose their own message.
     */
    public interface GetFileInfoCallback {
        public void onFileInfoRetrieved(FileInfo fileInfo);

        public void onFileInfoError();
    }
}
