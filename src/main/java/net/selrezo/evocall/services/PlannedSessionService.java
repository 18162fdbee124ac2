/*
 * Loads two lists of PlannedSession for the logged-in user, both sorted newest first.
 * getPlannedSessions reads a JSON array from the planned sessions endpoint and orders it by
 * creation date; getInvitations reads the "invitations" array from the connect response for the
 * stored token and orders it by planned date. Both report through the same callback interface with
 * the same error message, so the receiver cannot tell from the call which list arrived.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlannedSessionService {
    private static final String TAG = PlannedSessionService.class.getSimpleName();
    private Context mContext;

    public PlannedSessionService(Context context) {
        mContext = context;
    }

    public interface PlannedSessionCallback {
        void onPlannedSessionList(List<PlannedSession> plannedSessions);
        void onPlannedSessionError(String error);
    }

    // request available planned sessions
    public void getPlannedSessions(final PlannedSessionCallback callback) {
        String tokenId = LoginManager.getInstance(mContext).getTokenID();

        Header headers[] = new Header[1];
        headers[0] = new BasicHeader("X-Auth", tokenId);

        EvoRestClient.get(
                mContext,
                "/api/native/plannedsessions",
                headers,
                null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        List<PlannedSession> plannedSessions = new Gson().fromJson(
                                response.toString(),
                                new TypeToken<List<PlannedSession>>() {
                                }.getType());

                        // sort data by date of creation
                        Collections.sort(plannedSessions, new Comparator<PlannedSession>() {
                            @Override
                            public int compare(PlannedSession lhs, PlannedSession rhs) {
                                // Returning 1 when lhs is earlier puts later dates first. Example:
                                // created times 100 and 200 give compare(100, 200) = 1, so the 200
                                // session comes before the 100 one; equal times return 0 and keep
                                // their relative order, since Collections.sort is stable.
                                Date t1 = lhs.getCreatedDate();
                                Date t2 = rhs.getCreatedDate();
                                // Comparing the long values directly rather than subtracting them
                                // avoids overflow when the difference is narrowed to an int.
                                if (t1.getTime() == t2.getTime()) {
                                    return 0;
                                }
                                if (t1.getTime() < t2.getTime()) {
                                    return 1;
                                }
                                return -1;
                            }
                        });

                        callback.onPlannedSessionList(plannedSessions);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_load_planned_sessions));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_load_planned_sessions));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_load_planned_sessions));
                    }
                }
        );
    }

    // request invitations to the session
    public void getInvitations(final PlannedSessionCallback callback) {
        String tokenId = LoginManager.getInstance(mContext).getTokenID();

        Header headers[] = new Header[1];
        headers[0] = new BasicHeader("X-Auth", tokenId);

        // The stored token appears both in the X-Auth header and in the path; this is the same
        // connect path LoginTokenService uses for token login, read here for its "invitations"
        // array.
        EvoRestClient.get(
                mContext,
                "/api/connect/" + tokenId,
                headers,
                null,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        try {
                            JSONObject objectResponse = new JSONObject(response);
                            // If the body is not a JSON object with an "invitations" array, the
                            // JSONException is logged and reported as an error.
                            JSONArray objectArray = objectResponse.getJSONArray("invitations");
                            // An empty "invitations" array yields an empty list, which is still
                            // sorted and delivered through onPlannedSessionList.
                            List<PlannedSession> plannedSessions = new Gson().fromJson(
                                    objectArray.toString(),
                                    new TypeToken<List<PlannedSession>>() {
                                    }.getType());

                            // sort data by planned date
                            Collections.sort(plannedSessions, new Comparator<PlannedSession>() {
                                @Override
                                public int compare(PlannedSession lhs, PlannedSession rhs) {
                                    // Same newest-first order as getPlannedSessions, keyed by
                                    // planned date: sessions planned for later appear first.
                                    Date t1 = lhs.getPlannedDate();
                                    Date t2 = rhs.getPlannedDate();
                                    if (t1.getTime() == t2.getTime()) {
                                        return 0;
                                    }
                                    if (t1.getTime() < t2.getTime()) {
                                        return 1;
                                    }
                                    return -1;
                                }
                            });

                            callback.onPlannedSessionList(plannedSessions);
                        } catch (JSONException e) {
                            Log.e(TAG, "exception occurred", e);
                            callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_load_planned_sessions));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        // The raw error body arrives as a string here and is not read; the caller
                        // gets the same message as for a parse failure.
                        callback.onPlannedSessionError(mContext.getString(R.string.msg_error_failed_load_planned_sessions));
                    }
                }
        );
    }
}
