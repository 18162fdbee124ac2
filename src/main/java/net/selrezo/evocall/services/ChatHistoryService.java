/*
 * Fetches the chat of one session with an authenticated GET and hands it back as a Chat parsed by
 * Gson. The X-Auth token comes from LoginManager, and EvoRestClient prefixes the stored host to
 * the relative path.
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

public class ChatHistoryService {

    private Context mContext;


    /**
     * Constructor of the class.
     *
     * @param context The current context.
     */

    public ChatHistoryService(Context context) {
        mContext = context;
    }

    /**
     * Use this method to load the Chat of the given session.
     *
     * @param sessionId the sessionID.
     */
    public void loadChat(String sessionId, final ChatHistoryCallback callback) {
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};

        // For sessionId "s1" this is "/api/native/chats/session/s1"; a null id becomes the text
        // null.
        final String requestUrl = Constants.ENDPOINT_CHAT_HISTORY + "/" + sessionId;

        EvoRestClient.get(mContext, requestUrl, headers, null, new JsonHttpResponseHandler() {
            // Only a JSON object success body reaches the callback; an array or text body falls to
            // the handler's own overloads.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Gson gson = new Gson();
                Chat chat = gson.fromJson(response.toString(), Chat.class);
                callback.onChatsRetrieved(chat);
            }

            // Each failure overload ends in onChatError, so neither the status code nor the error
            // body is passed on.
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
     * Has the same two methods as ChatDetailService.ChatDetailCallback, but is a separate type.
     */
    public interface ChatHistoryCallback {
        public void onChatsRetrieved(Chat chat);

        public void onChatError();
    }

}
