/*
 * Marks one notification as read on the server by posting an empty parameter set to a path built
 * from the notification's type and id, then reports success or failure through the callback.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.model.Notification;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationReadService {
    private Context mContext;

    public NotificationReadService(Context context) {
        mContext = context;
    }

    /**
     * The error method always receives an empty string, so a caller that needs text must supply
     * its own.
     */
    public interface NotificationReadCallback {
        void onNotificationMarkedRead();
        void onNotificationMarkedReadError(String error);
    }

    // mark notification as "read"
    public void markNotificationRead(Notification notification, final NotificationReadCallback callback) {
        String path = "/api/native/";
        String notificationType = notification.getType();

        // The type picks the resource: "chat" maps to chats, "expiringFile" and "recording" both
        // to recordings, "invite" to plannedsessions; any other type adds no segment. Example: a
        // chat with id "42" posts to "/api/native/chats/read/42".
        if (notificationType.equals("chat")) {
            path += "chats";
        } else if (notificationType.equals("expiringFile") ||
                    notificationType.equals("recording")) {
            path += "recordings";
        } else if (notificationType.equals("invite")) {
            path += "plannedsessions";
        }

        path += "/read/" + notification.getId();

        String tokenId = LoginManager.getInstance(mContext).getTokenID();
        Header headers[] = new Header[1];
        headers[0] = new BasicHeader("X-Auth", tokenId);

        // The new RequestParams has no entries, so only the path and the X-Auth header identify
        // the action.
        EvoRestClient.post(mContext, path, headers, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.onNotificationMarkedRead();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                callback.onNotificationMarkedReadError("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onNotificationMarkedReadError("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onNotificationMarkedReadError("");
            }
        });
    }
}
