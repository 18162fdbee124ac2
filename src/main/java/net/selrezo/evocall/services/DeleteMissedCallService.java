/*
 * Deletes one missed call on the server with an authenticated DELETE and reports the outcome
 * through a callback. The reply is read as plain text and ignored, so only whether the success or
 * the failure path runs matters.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.R;
import net.selrezo.evocall.prefs.LoginManager;

/**
 * This class is used to delete one missed call.
 */
public class DeleteMissedCallService {

    private Context mContext = null;

    /**
     * Constructor of the class.
     *
     * @param context The current context.
     */
    public DeleteMissedCallService(Context context) {
        mContext = context;
    }

    /**
     * Use this method to delete missed call based on given id.
     */
    public void deleteMissedCall(final String id, final DeleteMissedCallCallback callback) {
        // Read on each call, so the token of the current login is the one sent.
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};

        // ENDPOINT_DELETE_MISSED_CALL has no trailing slash, so one is added: id "42" gives
        // "/api/native/missed/42", to which EvoRestClient prefixes the stored host.
        final String requestUrl = Constants.ENDPOINT_DELETE_MISSED_CALL + "/" + id;
        EvoRestClient.delete(mContext, requestUrl, headers, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Any failure, whatever its status, yields this one localized message.
                callback.onMissedCallError(mContext.getString(R.string.msg_error_failed_delete_missed_call));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onMissedCallDeleted();

            }
        });


    }

    /**
     * Success carries no data, and errors carry display text.
     */
    public interface DeleteMissedCallCallback {
        public void onMissedCallDeleted();

        public void onMissedCallError(String error);
    }
}
