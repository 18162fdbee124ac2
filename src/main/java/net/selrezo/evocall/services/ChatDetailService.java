/*
 * Loads, deletes or clears one chat session on the server, each by an authenticated request whose
 * path ends in the session guid. All three read the token from LoginManager into an X-Auth header
 * and hand a relative path to EvoRestClient, which prefixes the stored host. loadChat turns a JSON
 * object reply into a Chat with Gson, while delete and clear share ChatDeleteCallback and ignore
 * the reply body. Each failure path, whatever its status, collapses into a single error call.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.model.Chat;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatDetailService {

    /**
     * Used both for the token lookup and as the request context passed to the shared HTTP client.
     */
    private Context mContext;


    /**
     * Constructor of the class.
     *
     * @param context The current context.
     */

    public ChatDetailService(Context context) {
        mContext = context;
    }

    /**
     * Use this method to load the Chat with given session guid.
     *
     * @param sessionId The session guid.
     */
    public void loadChat(final String sessionId, final ChatDetailCallback callback) {
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};

        // For sessionId "abc" this gives "/api/native/chats/abc"; a null id is concatenated as the
        // text null.
        final String requestUrl = Constants.ENDPOINT_CHAT + "/" + sessionId;

        EvoRestClient.get(mContext, requestUrl, headers, null, new JsonHttpResponseHandler() {
            // Only the JSON object overload is overridden, so the callback fires only when the
            // success body parses as a JSON object.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Gson gson = new Gson();
                // Gson ignores JSON fields that Chat lacks and leaves fields absent from the reply
                // at their defaults.
                Chat chat = gson.fromJson(response.toString(), Chat.class);
                callback.onChatsRetrieved(chat);
            }

            // Each of the three failure overloads ends in onChatError, so the status code and any
            // error body are dropped.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onChatError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onChatError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onChatError();
            }
        });

    }

    /**
     * Use this method to delete Chat with given session guid of a customer.
     *
     * @param sessionId The session guid.
     */
    public void deleteChat(final String sessionId, final ChatDeleteCallback callback) {
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};

        // Same shape as loadChat, but a DELETE on the delete endpoint, for example
        // "/api/native/chats/delete/abc".
        final String requestUrl = Constants.ENDPOINT_CHAT_DELETE + "/" + sessionId;

        EvoRestClient.delete(mContext, requestUrl, headers, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The reply content is not used; reaching this overload is what counts as deleted.
                callback.onChatsDeleted();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onChatError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onChatError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onChatError();
            }
        });

    }

    /**
     * Use this method to clear the Chat with given session guid of a customer.
     *
     * @param sessionId The session guid.
     */
    public void clearChat(final String sessionId, final ChatDeleteCallback callback) {
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};

        // Differs from deleteChat only in the endpoint, and callers get the same onChatsDeleted on
        // success.
        final String requestUrl = Constants.ENDPOINT_CHAT_CLEAR + "/" + sessionId;

        EvoRestClient.delete(mContext, requestUrl, headers, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.onChatsDeleted();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onChatError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onChatError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onChatError();
            }
        });
    }

    public interface ChatDetailCallback {
        public void onChatsRetrieved(Chat chat);

        public void onChatError();
    }


    /**
     * Shared by deleteChat and clearChat, so a receiver cannot tell from the call alone which of
     * the two succeeded.
     */
    public interface ChatDeleteCallback {
        public void onChatsDeleted();

        public void onChatError();
    }

}
