/*
 * Signs a user in by posting username and password as JSON to the sign-in endpoint, then maps the
 * whole response object onto LoginResponse with Gson for the callback. No X-Auth header is sent,
 * since this request is what obtains a token; every failure produces the same localised login
 * error.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.LoginResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {
    private static final String TAG = LoginService.class.getSimpleName();
    private Context mContext;

    public LoginService(Context context) {
        mContext = context;
    }

    /**
     * The success method receives the mapped response as is; this class stores nothing from it.
     */
    public interface LoginCallback {
        void onUserLoggedIn(LoginResponse loginResponse);
        void onUserLoginError(String error);
    }

    // login user
    public void login(String username, String password, final LoginCallback callback) {
        JSONObject jsonLogin = new JSONObject();
        // put only throws for a null key or a non-finite number, which literal keys and string
        // values rule out; if it did throw, the request would still go out with whatever keys were
        // already set.
        try {
            jsonLogin.put("username", username);
            jsonLogin.put("password", password);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        EvoRestClient.post(mContext, "/api/auth/signin", null, jsonLogin, new JsonHttpResponseHandler() {

            // Only a JSON object body reaches this overload; Gson copies its fields onto the
            // matching LoginResponse fields.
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
