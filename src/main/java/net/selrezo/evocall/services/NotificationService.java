/*
 * Downloads the user's notifications as a JSON array and turns each element into a model object:
 * elements of type "invite" are built field by field as NotificationInvitation with their
 * participant list, and other elements are mapped by Gson onto Notification. The list keeps the
 * server's order and is delivered whole, or not at all if any element fails to convert. Request
 * failures and conversion failures both produce the same localised error message.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.Notification;
import net.selrezo.evocall.model.NotificationInvitation;
import net.selrezo.evocall.model.SessionParticipant;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService {
    private static final String TAG = NotificationService.class.getSimpleName();
    private Context mContext;

    public NotificationService(Context context) {
        mContext = context;
    }

    /**
     * onNotificationList receives an empty list when the server returns an empty array.
     */
    public interface NotificationCallback {
        void onNotificationList(List<Notification> notifications);
        void onNotificationListError(String error);
    }

    // request available notifications
    public void getNotifications(final NotificationCallback callback) {
        String tokenId = LoginManager.getInstance(mContext).getTokenID();

        Header headers[] = new Header[1];
        headers[0] = new BasicHeader("X-Auth", tokenId);

        EvoRestClient.get(
                mContext,
                "/api/native/notifications",
                headers,
                null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // One Gson instance serves every non-invite element in the loop.
                        Gson gson = new Gson();
                        List<Notification> notifList = new ArrayList<>();

                        // Any exception stops the loop, for example an element that is not an
                        // object or lacks "type", and is reported as an error instead of a
                        // partial list.
                        try {
                            for (int index = 0; index < response.length(); ++index) {
                                JSONObject object = (JSONObject) response.get(index);

                                // The match is exact and case-sensitive, so only "invite" takes
                                // the manual path; for example "Invite" is mapped by Gson as a
                                // plain Notification.
                                if (object.getString("type").equals("invite")) {
                                    // The manual path turns the "participants" array into
                                    // SessionParticipant objects held in the invitation's
                                    // participant list.
                                    notifList.add(createNotificationInvitation(object));
                                } else {
                                    notifList.add(gson.fromJson(object.toString(), Notification.class));
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "exception occurred", e);
                            callback.onNotificationListError(mContext.getString(R.string.msg_error_failed_load_notifications));
                            // Returning here keeps onNotificationList from also running after the
                            // error callback.
                            return;
                        }

                        callback.onNotificationList(notifList);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        callback.onNotificationListError(mContext.getString(R.string.msg_error_failed_load_notifications));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        callback.onNotificationListError(mContext.getString(R.string.msg_error_failed_load_notifications));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        callback.onNotificationListError(mContext.getString(R.string.msg_error_failed_load_notifications));
                    }
                }
        );
    }

    /**
     * Requires "participants", "_id", "text", "created" and "type". A missing key throws
     * JSONException, which the caller reports as an error.
     */
    private NotificationInvitation createNotificationInvitation(JSONObject object) throws JSONException {
        // Participants keep the order of the "participants" array.
        List<SessionParticipant> sessionParticipants = new ArrayList<>();

        JSONArray array = object.getJSONArray("participants");
        for (int idx=0; idx < array.length(); ++idx) {
            // getString returns each element's text form, so an object element is turned back into
            // JSON text and then parsed by a new Gson instance per participant.
            SessionParticipant participant = new Gson().
                    fromJson(array.getString(idx), SessionParticipant.class);
            sessionParticipants.add(participant);
        }

        NotificationInvitation notification = new NotificationInvitation();
        notification.setParticipantsList(sessionParticipants);

        // The server's "_id" becomes the notification id, the value NotificationReadService later
        // puts into the read path.
        notification.setId(object.getString("_id"));
        notification.setText(object.getString("text"));
        notification.setCreated(object.getString("created"));
        notification.setType(object.getString("type"));

        return notification;
    }
}
