/*
 * Posts a planned session to the server and passes the parsed result to a callback. sendInvitation
 * reads the auth token and current user ID from LoginManager. It builds two participant records
 * whose roles and streaming rights mirror each other, adds a UTC-dated title and an ISO timestamp,
 * and posts the body through EvoRestClient. A JSON object response is mapped by Gson to a
 * PlannedSession. Each of the three failure overloads reports the same localized message, so
 * callers cannot tell failure kinds apart.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.model.SessionParticipant;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPlannedSessionService {
    private static final String TAG = SendPlannedSessionService.class.getSimpleName();

    private Context mContext;

    /**
     * Receives the outcome of sendInvitation: success gets the server's reply as a PlannedSession,
     * and errors get a message that is ready to display.
     */
    public interface SendPlannedSessionCallback {
        void onPlannedSessionSendSuccess(PlannedSession psession);
        void onPlannedSessionError(String msg);
    }

    public SendPlannedSessionService(Context context) {
        this.mContext = context;
    }

    /**
     * sessionRole must be non-null. With "expert", the current user is the non-streaming expert
     * and the partner is the streaming field client; any other value swaps the roles.
     */
    public void sendInvitation(String partnerId, String message, String sessionRole, boolean plannedCall, Date setTime, final SendPlannedSessionCallback callback) {

        String tokenID = LoginManager.getInstance(this.mContext).getTokenID();

        // The session token goes in the X-Auth header, the same way every authenticated call in
        // these services sends it.
        Header[] headersX = { new BasicHeader("X-Auth", tokenID) };

        // planned date as session title
        SimpleDateFormat sdfs = new SimpleDateFormat("dd.MM.yyyy");
        // The title date is taken in UTC, not local time, so it can differ from the user's
        // calendar day; for example, 00:30 local time in a UTC+2 zone is 22:30 UTC, so the title
        // shows the previous day.
        sdfs.setTimeZone(TimeZone.getTimeZone("UTC"));

        String title="Session " + sdfs.format(setTime);

        String connectionType = plannedCall ? "p2p" : "server";

        SessionParticipant p1 = new SessionParticipant();
        p1.setUser(LoginManager.getInstance(this.mContext).getUserID());
        p1.setDeviceType("mobile");

        // Only the exact string "expert" denies the current user streaming; any other role, such
        // as "fieldclient", allows it. A null sessionRole throws NullPointerException here.
        p1.setAllowedToStream(!sessionRole.equals("expert"));
        p1.setSessionRole(sessionRole);

        SessionParticipant p2 = new SessionParticipant();
        p2.setUser(partnerId);
        p2.setDeviceType("desktop");
        // The partner always gets the opposite role and streaming right, so exactly one of the two
        // participants is allowed to stream.
        if(sessionRole.equals("expert")) {
            p2.setSessionRole("fieldclient");
            p2.setAllowedToStream(true);
        } else {
            p2.setSessionRole("expert");
            p2.setAllowedToStream(false);
        }

        JSONObject sessionJson = new JSONObject();

        JSONArray pa = new JSONArray();

        // The 'Z' suffix is a quoted literal, so the text is a true UTC instant only because the
        // next line fixes the zone to UTC.
        SimpleDateFormat sdfs_planned = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdfs_planned.setTimeZone(TimeZone.getTimeZone("UTC"));

        // If any put fails, the exception is only logged, and the partly filled body is still
        // posted below.
        try {
            pa.put(p1.toJSONObject());
            pa.put(p2.toJSONObject());
            sessionJson.put("participants",pa);
            sessionJson.put("message",message);
            sessionJson.put("title",title);
            sessionJson.put("direction","in");
            sessionJson.put("onDate", sdfs_planned.format(setTime));
            // streamStartBy is always the current user, whichever role that user has.
            sessionJson.put("streamStartBy", LoginManager.getInstance(mContext).getUserID());
            sessionJson.put("sessionType", connectionType);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        EvoRestClient.post(mContext, "/api/native/plannedsessions", headersX, sessionJson, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Gson gson = new Gson();
                PlannedSession psession = gson.fromJson(response.toString(), PlannedSession.class);

                callback.onPlannedSessionSendSuccess(psession);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_send_planned_session));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_send_planned_session));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_send_planned_session));
            }
        });

    }
}
