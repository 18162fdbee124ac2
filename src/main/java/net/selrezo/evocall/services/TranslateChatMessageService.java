/*
 * Requests a translation of one chat message with an authenticated GET whose path holds the chat
 * ID and the message ID. The JSON object reply is mapped to a Chat.ChatMessage by Gson and passed
 * to the callback. Each failure overload calls the error callback, which takes no arguments, so no
 * status code or reason reaches the caller.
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

public class TranslateChatMessageService {
    private Context mContext;

    public interface TranslateChatMessageCallback {
        void onChatMessageTranslated(Chat.ChatMessage message);
        void onChatMessageTranslateError();
    }

    public TranslateChatMessageService(Context context) {
        this.mContext = context;
    }

    /**
     * The path is chats/translate/{chatId}/{messageId}; swapping the two arguments addresses a
     * different resource.
     */
    public void translateMessage(String chatId, String messageId, final TranslateChatMessageCallback callback) {
        String tokenID = LoginManager.getInstance(this.mContext).getTokenID();
        Header[] headersX = { new BasicHeader("X-Auth", tokenID) };

        EvoRestClient.get(this.mContext, "/api/native/chats/translate/" + chatId + "/" + messageId, headersX, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Gson gson = new Gson();
                // Gson fills fields by matching JSON names. Keys with no matching field are
                // skipped, and fields with no matching key keep their default values.
                Chat.ChatMessage message = gson.fromJson(response.toString(), Chat.ChatMessage.class);
                callback.onChatMessageTranslated(message);
            }

            // All three failure shapes (JSON object, JSON array, raw text) lead to the same error
            // callback.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                callback.onChatMessageTranslateError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                callback.onChatMessageTranslateError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onChatMessageTranslateError();
            }
        });
    }
}
