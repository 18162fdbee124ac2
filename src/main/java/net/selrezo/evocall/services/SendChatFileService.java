/*
 * Shares an already uploaded file in a chat by posting a message to the chat message endpoint that
 * names the recipient and the file's id and type. One overload serves an ordinary chat; the other
 * also tags the message with a support session id. The response body is ignored, so the callback
 * learns only whether the request succeeded.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SendChatFileService {
    private static final String TAG = SendChatFileService.class.getSimpleName();
    private Context mContext;

    public SendChatFileService(Context context) {
        mContext = context;
    }

    /**
     * Neither method carries details: onFileError gets no status or message.
     */
    public interface SendChatFileCallback {
        void onFileSent();
        void onFileError();
    }

    // send file to participant
    public void sendFile(String participantId, String fileId, String fileType,
                         final SendChatFileCallback callback) {
        // The body has the shape {"to": participantId, "file": {"_id": fileId, "type": fileType}}.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("to", participantId);
            JSONObject fileObject = new JSONObject();
            fileObject.put("_id", fileId);
            fileObject.put("type", fileType);
            jsonMessage.put("file", fileObject);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, which literal keys and string
            // values rule out; the request is sent either way.
            Log.e(TAG, "exception occurred", e);
        }

        String tokenId = LoginManager.getInstance(mContext).getTokenID();
        Header headers[] = new Header[1];
        headers[0] = new BasicHeader("X-Auth", tokenId);

        EvoRestClient.post(mContext, "/api/native/chats/message", headers,
                jsonMessage, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {

                        callback.onFileSent();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        callback.onFileError();
                    }
                });
    }

    // send file to participant (during support session)
    public void sendFile(String participantId, String fileId, String fileType,
                         String supportSessionId, final SendChatFileCallback callback) {
        // Same body as the first overload plus a top-level "supportSession" key; it goes to the
        // same endpoint with the same callback contract.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("to", participantId);
            jsonMessage.put("supportSession", supportSessionId);

            JSONObject fileObject = new JSONObject();
            fileObject.put("_id", fileId);
            fileObject.put("type", fileType);
            jsonMessage.put("file", fileObject);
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

                        callback.onFileSent();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        callback.onFileError();
                    }
                });
    }
}
