/*
 * Uploads one file as a multipart form field with an authenticated POST to the files endpoint and
 * returns the new file's ID. If the file cannot be opened, the error is reported at once and no
 * request is sent. Otherwise, each response shape that counts as failure leads to the same error
 * callback.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileNotFoundException;

import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFileService {
    private static final String TAG = UploadFileService.class.getSimpleName();

    private Context mContext;

    public interface UploadFileCallback {
        void onFileUploaded(String fileId);
        void onFileError();
    }

    public UploadFileService(Context context) {
        this.mContext = context;
    }

    public void uploadFile(File file, final UploadFileCallback callback) {
        RequestParams params = new RequestParams();
        try {
            // The part is always labelled image/png, whatever the file actually contains;
            // RequestParams throws FileNotFoundException when the file does not exist.
            params.put("file", file, "image/png");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "exception occurred", e);
            // This error callback runs synchronously on the caller's thread, before any network
            // activity; the return prevents the upload from starting.
            callback.onFileError();
            return;
        }

        String tokenID = LoginManager.getInstance(this.mContext).getTokenID();
        Header[] headersX = { new BasicHeader("X-Auth", tokenID) };

        // The query string access=mandant is part of the fixed path passed to EvoRestClient.
        EvoRestClient.post(this.mContext, "/api/native/files?access=mandant", headersX, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optString gives "" when the reply has no "_id", so callers receive an empty ID
                // rather than null.
                callback.onFileUploaded(response.optString("_id"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                callback.onFileError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                callback.onFileError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onFileError();
            }
        });
    }
}
