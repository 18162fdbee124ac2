/*
 * Deletes a server-side session by its ID with an authenticated DELETE and reports plain success
 * or failure. The response body is read as text and ignored, so any success response counts as a
 * deletion.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.prefs.LoginManager;

public class SessionDeleteService {
    private Context mContext;

    public interface SessionDeleteCallback {
        void onSessionDeleted();
        void onSessionError();
    }

    public SessionDeleteService(Context context) {
        this.mContext = context;
    }

    /**
     * sessionID is appended to the path as is; a null ID becomes the literal text "null" in the
     * URL.
     */
    public void deleteSession(String sessionID, final SessionDeleteCallback callback) {
        String tokenID = LoginManager.getInstance(this.mContext).getTokenID();
        Header[] headersX = { new BasicHeader("X-Auth", tokenID) };

        // Passing null for the params argument sends no extra request parameters.
        EvoRestClient.delete(this.mContext, "/api/native/sessions/" + sessionID, headersX, null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onSessionError();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                callback.onSessionDeleted();
            }
        });
    }
}
