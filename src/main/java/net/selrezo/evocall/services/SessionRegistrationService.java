/*
 * Registers a new session on the server and returns its ID. register builds a body from a
 * local-date title, the session type and the two participants, with the caller's participant
 * first. It posts this body with the X-Auth token. On success the callback gets the "_id" field
 * and the full response; on failure it gets only the HTTP status code.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.selrezo.evocall.model.SessionParticipant;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionRegistrationService {
    private static final String TAG = SessionRegistrationService.class.getSimpleName();
    /**
     * No time zone is set on this formatter, so the title uses the device's default zone, unlike
     * the UTC title in SendPlannedSessionService.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    private Context mContext;

    public interface SessionRegistrationCallback {
        void onSessionRegistered(String sessionID, JSONObject jsonSession);
        void onSessionError(int errorCode);
    }

    public SessionRegistrationService(Context context) {
        this.mContext = context;
    }

    /**
     * Roles and streaming rights are not derived here; the caller must fill both participants, and
     * neither may be null, because toJSONObject is called on each.
     */
    public void register(SessionParticipant me, SessionParticipant partner, String sessionType, final SessionRegistrationCallback callback) {
        JSONObject json = new JSONObject();

        // use current Timestamp on date and format 'DD.MM.YYYY'
        Date now = new Date();
        // The pattern gives a two-digit day, a two-digit month and a four-digit year, joined by
        // dots.
        String timestamp = DATE_FORMAT.format(now);

        String title = "Session " + timestamp;

        try {
            json.put("name", title);
            json.put("type", sessionType);
            JSONArray participants = new JSONArray();
            participants.put(me.toJSONObject());
            participants.put(partner.toJSONObject());
            json.put("participants", participants);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        String tokenID = LoginManager.getInstance(this.mContext).getTokenID();
        Header[] headersX = { new BasicHeader("X-Auth", tokenID) };

        EvoRestClient.post(this.mContext, "/api/native/sessions", headersX, json, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optString returns an empty string when "_id" is missing, so the callback can
                // receive "" but not null.
                callback.onSessionRegistered(response.optString("_id"), response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                // The status code is the only error detail passed on; the error body and the
                // Throwable are dropped.
                callback.onSessionError(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                callback.onSessionError(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onSessionError(statusCode);
            }
        });
    }
}
