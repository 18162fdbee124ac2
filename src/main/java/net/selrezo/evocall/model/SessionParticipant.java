/*
 * Holds one participant of a session (user, device type, role and a streaming permission flag) as
 * plain mutable fields, and turns them into a JSON object that uses the same four key names.
 */
package net.selrezo.evocall.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionParticipant {
    private static final String TAG = SessionParticipant.class.getSimpleName();

    private String user;
    private String deviceType;
    private String sessionRole;
    /**
     * A primitive, so it is false until set and can never be left out of the JSON the way a null
     * string field can.
     */
    private boolean allowedToStream;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getSessionRole() {
        return sessionRole;
    }

    public void setSessionRole(String sessionRole) {
        this.sessionRole = sessionRole;
    }

    public boolean isAllowedToStream() {
        return allowedToStream;
    }

    public void setAllowedToStream(boolean allowedToStream) {
        this.allowedToStream = allowedToStream;
    }

    /**
     * Null string fields are missing from the result, because org.json's put with a null value
     * drops the key instead of storing JSON null.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user", this.user);
            jsonObject.put("deviceType", this.deviceType);
            jsonObject.put("sessionRole", this.sessionRole);
            jsonObject.put("allowedToStream", this.allowedToStream);
        } catch(JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }
        return jsonObject;
    }
}
