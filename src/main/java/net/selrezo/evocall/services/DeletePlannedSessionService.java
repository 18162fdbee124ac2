/*
 * Deletes either one planned session or one invitation with an authenticated DELETE whose path
 * ends in the given id. Both methods build the same X-Auth header from the LoginManager token and
 * use a plain-text handler whose body is ignored. Both report through the same callback type with
 * the same error text.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.R;
import net.selrezo.evocall.prefs.LoginManager;

/**
 * This class is used to delete one planned session or
 * one invitation.
 */
public class DeletePlannedSessionService {

    private Context mContext = null;

    /**
     * Constructor of the class.
     *
     * @param context The current context.
     */
    public DeletePlannedSessionService(Context context) {
        mContext = context;
    }


    /**
     * Use this method to delete planned session based on given id.
     */
    public void deletePlannedSession(final String id, final DeletePlannedSessionCallback callback) {
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};

        // The constant lacks a trailing slash, so one is added: id "42" gives
        // "/api/native/plannedsessions/42" before EvoRestClient prefixes the host.
        final String requestUrl = Constants.ENDPOINT_DELETE_PLANNED_SESSION + "/" + id;
        EvoRestClient.delete(mContext, requestUrl, headers, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Every failure, whatever its status, gives this one localized message.
                callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_delete_planned_session));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onPlannedSessionDeleted();

            }
        });


    }

    /**
     * Use this method to delete invitation based on given id.
     */
    public void deleteInvitation(final String id, final DeletePlannedSessionCallback callback) {
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};

        // Only the endpoint differs from deletePlannedSession: id "42" gives
        // "/api/native/invitations/42".
        final String requestUrl = Constants.ENDPOINT_DELETE_INVITATIONS + "/" + id;
        EvoRestClient.delete(mContext, requestUrl, headers, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Reuses the planned-session message, so invitation failures show the same text.
                callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_delete_planned_session));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The callback cannot tell an invitation deletion from a planned-session deletion.
                callback.onPlannedSessionDeleted();

            }
        });


    }

    /**
     * Shared by both methods; success carries no data and errors carry display text.
     */
    public interface DeletePlannedSessionCallback {
        public void onPlannedSessionDeleted();

        public void onPlannedSessionError(String error);
    }
}
