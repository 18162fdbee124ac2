/*
 * Sends a password change for the logged-in customer as one authenticated JSON POST and reports
 * the outcome through a callback. The stored token goes into the X-Auth header, and EvoRestClient
 * prefixes the stored host to the endpoint and sends the body as UTF-8 JSON. The reply body is
 * ignored in both outcomes.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.R;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to change password of customer.
 */
public class ChangePasswordService {

    private static final String TAG = "ChangePasswordService";

    private Context mContext = null;

    /**
     * Constructor of the class.
     *
     * @param context The current context.
     */
    public ChangePasswordService(Context context) {
        mContext = context;
    }

    /**
     * Use this method to change password
     *
     * @param oldPassword    The old password.
     * @param newPassword    The new password.
     * @param verifyPassword The new password repeated for verification.
     */
    public void changePassword(final String oldPassword, final String newPassword, final String verifyPassword, final ChangePasswordCallback callback) {
        // Read on each call, so the token of the current login is the one sent.
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};
        JSONObject params = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null password is left out of the body
            // rather than sent as null.
            params.put("currentPassword", oldPassword);
            params.put("newPassword", newPassword);
            params.put("verifyPassword", verifyPassword);
        } catch (JSONException e) {
            // The error is only logged; the request below is still sent with whatever fields were
            // put so far.
            Log.e(TAG, "exception occurred", e);
        }

        EvoRestClient.post(mContext, Constants.ENDPOINT_CHANGE_PASSWORD, headers, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Every failure, whatever its status or body, yields this same localized message.
                callback.onPasswordError(mContext.getString(R.string.msg_error_failed_to_change_password));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Reports the password the caller sent; nothing is read from the reply.
                callback.onPasswordChanged(newPassword);
            }
        });
    }

    public interface ChangePasswordCallback {
        public void onPasswordChanged(String newPassword);

        public void onPasswordError(String error);
    }
}
