/*
 * Logs in with a connect token instead of credentials: the token goes into the path of a GET
 * request, and the JSON object response is mapped onto LoginResponse with Gson, as the password
 * login does. Any failure produces the same localised login error.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.LoginResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginTokenService {
    private Context mContext;

    public LoginTokenService(Context context) {
        mContext = context;
    }

    public interface LoginTokenCallback {
        void onUserLoggedIn(LoginResponse loginResponse);
        void onUserLoginError(String error);
    }

    // request to login by token
    public void login(String token, final LoginTokenCallback callback) {
        // No header array is passed, so no X-Auth header is sent and the token in the path is the
        // only credential. Example: token "abc" requests "/api/connect/abc".
        // PlannedSessionService.getInvitations calls this same path with the stored token to read
        // invitations.
        EvoRestClient.get(mContext, "/api/connect/" + token, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // convert json string to model
                LoginResponse loginResponse = new Gson().fromJson(
                        response.toString(), LoginResponse.class);

                callback.onUserLoggedIn(loginResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onUserLoginError(mContext.getString(R.string.msg_error_failed_to_login));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onUserLoginError(mContext.getString(R.string.msg_error_failed_to_login));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                callback.onUserLoginError(mContext.getString(R.string.msg_error_failed_to_login));
            }
        });
    }
}
