/*
 * Posts chat text to the chat message endpoint and reads the resulting chat id from the reply. The
 * two overloads differ in what the caller gets back: the plain one returns the caller's own text
 * with the chat id, while the support session one also parses the server's "message" object into
 * Chat.ChatMessage. A reply without the expected keys is reported as an error, even though the
 * request itself succeeded.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.model.Chat;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SendChatMessageService {
    private static final String TAG = SendChatMessageService.class.getSimpleName();
    private Context mContext;

    public SendChatMessageService(Context context) {
        mContext = context;
    }

    /**
     * onMessageSent receives the same text the caller sent, not text read from the server.
     */
    public interface SendChatMesssageCallback {
        void onMessageSent(String message, String chatId);
        void onMessageError();
    }

    /**
     * onMessageSent receives the message as the server returned it, mapped by Gson onto
     * Chat.ChatMessage.
     */
    public interface SendChatMesssageCallbackJson {
        void onMessageSent(Chat.ChatMessage message, String chatId);
        void onMessageError();
    }

    // send message to participant
    public void sendMessage(String participantId, final String chatMessage,
                            final SendChatMesssageCallback callback) {
        // Body: {"to": participantId, "text": chatMessage}; a JSONException here is only logged
        // and the request still goes out.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("to", participantId);
            jsonMessage.put("text", chatMessage);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        String tokenId = LoginManager.getInstance(mContext).getTokenID();
        Header headers[] = new Header[1];
        headers[0] = new BasicHeader("X-Auth", tokenId);

        EvoRestClient.post(mContext, "/api/native/chats/message", headers,
                jsonMessage, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        try {
                            // Example: the reply {"chat": {"_id": "c1"}} yields chatId "c1"; a
                            // reply that is not valid JSON or lacks "chat" or its "_id" throws
                            // JSONException and becomes onMessageError.
                            JSONObject json = new JSONObject(response);
                            String chatId = json.getJSONObject("chat").getString("_id");

                            // chatMessage is the final parameter captured from the enclosing call
                            // and is echoed back unchanged.
                            callback.onMessageSent(chatMessage, chatId);
                        } catch (JSONException e) {
                            Log.e(TAG, "exception occurred", e);
                            callback.onMessageError();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        callback.onMessageError();
                    }
                });
    }

    // send message to participant (during support session)
    public void sendMessage(String participantId, final String chatMessage,
                            String supportSessionId, final SendChatMesssageCallbackJson callback) {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("to", participantId);
            jsonMessage.put("text", chatMessage);
            // The "supportSession" key is the only difference from the body the plain overload
            // sends.
            jsonMessage.put("supportSession", supportSessionId);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        String tokenId = LoginManager.getInstance(mContext).getTokenID();
        Header headers[] = new Header[1];
        headers[0] = new BasicHeader("X-Auth", tokenId);

        EvoRestClient.post(mContext, "/api/native/chats/message", headers,
                jsonMessage, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String chatId = json.getJSONObject("chat").getString("_id");

                            // The reply must hold both "chat._id" and a "message" object; if
                            // either is missing, JSONException is thrown and the caller gets
                            // onMessageError instead.
                            JSONObject jsonMessage = json.getJSONObject("message");
                            Chat.ChatMessage chatMsg = new Gson().
                                    fromJson(jsonMessage.toString(), Chat.ChatMessage.class);

                            callback.onMessageSent(chatMsg, chatId);
                        } catch (JSONException e) {
                            Log.e(TAG, "exception occurred", e);
                            callback.onMessageError();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        callback.onMessageError();
                    }
                });
    }
}
