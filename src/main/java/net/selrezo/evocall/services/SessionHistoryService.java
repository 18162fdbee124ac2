/*
 * Fetches the current user's session history with a token-authenticated GET and converts the
 * returned JSON array into SessionHistory objects with Gson. Only the JSONArray success overload
 * is overridden here, so a success reply in another shape does not reach the callback through this
 * code. Each of the three failure overloads reports the same localized message, so callers cannot
 * tell a server error from a network failure.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.List;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.SessionHistory;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionHistoryService {
    private Context mContext;

    /**
     * Receives either the parsed history list or a message that is ready to display.
     */
    public interface SessionHistoryCallback {
        void onSessionHistoryList(List<SessionHistory> historyList);
        void onSessionHistoryError(String msg);
    }

    public SessionHistoryService(Context context) {
        this.mContext = context;
    }

    public void getSessionHistory(final SessionHistoryCallback callback) {
        String tokenID = LoginManager.getInstance(this.mContext).getTokenID();
        Header[] headersX = { new BasicHeader("X-Auth", tokenID) };

        // null params means the request carries only the path and the auth header.
        EvoRestClient.get(this.mContext, "/api/native/history", headersX, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type List<SessionHistory>
                // that erasure would otherwise drop. Without it, Gson would build generic maps
                // instead of SessionHistory elements.
                List<SessionHistory> historyList = gson.fromJson(res.toString(), new TypeToken<List<SessionHistory>>() {}.getType());
                callback.onSessionHistoryList(historyList);
            }

            // The three failure overloads cover an error body parsed as a JSON object, as a JSON
            // array, or left as raw text.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                callback.onSessionHistoryError(mContext.getString(R.string.msg_error_failed_load_session_history));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                callback.onSessionHistoryError(mContext.getString(R.string.msg_error_failed_load_session_history));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onSessionHistoryError(mContext.getString(R.string.msg_error_failed_load_session_history));
            }
        });
    }
}
