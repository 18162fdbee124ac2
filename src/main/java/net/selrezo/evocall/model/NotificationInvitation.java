/*
 * Notification subtype whose participants are SessionParticipant objects rather than plain ids. It
 * redeclares every field of Notification under the same names. Its overriding accessors read and
 * write only these copies, so values set through them never reach the superclass fields.
 * Participants go through getParticipantsList and setParticipantsList, while the inherited
 * getParticipants still returns the superclass's string list. Dates are parsed with the subclass's
 * own UTC formatter.
 */
package net.selrezo.evocall.model;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class NotificationInvitation extends Notification {

    /**
     * Same strings as in Notification; for code that names this class, these hide the inherited
     * constants.
     */
    public static final String TYPE_CALL = "call";
    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_INVITE = "invite";

    private static final String TAG = NotificationInvitation.class.getSimpleName();

    @SerializedName("_id")
    private String id;

    @SerializedName("participants")
    private List<SessionParticipant> participants;

    private String text;

    private String created;

    private String type;

    private String deviceType;

    private String sessionRole;

    @Override
    public String getId() {
        return id;
    }

    /**
     * Private and separate from the public DATE_FORMAT inherited from Notification; the super
     * constructor sets that one to UTC before this constructor sets this one.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public NotificationInvitation() {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public NotificationInvitation setId(String id) {
        this.id = id;
        return this;
    }

    public List<SessionParticipant> getParticipantsList() {
        return participants;
    }


    public NotificationInvitation setParticipantsList(List<SessionParticipant> participants) {
        this.participants = participants;
        return this;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public NotificationInvitation setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public String getCreated() {
        return created;
    }

    @Override
    public NotificationInvitation setCreated(String created) {
        this.created = created;
        return this;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public NotificationInvitation setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public NotificationInvitation setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    @Override
    public String getSessionRole() {
        return sessionRole;
    }

    @Override
    public NotificationInvitation setSessionRole(String sessionRole) {
        this.sessionRole = sessionRole;
        return this;
    }

    @Override
    @Nullable
    public Date getCreatedDate() {
        try {
            // Parses this class's created field, not the superclass's; text that does not match is
            // logged and gives null.
            return DATE_FORMAT.parse(created);
        } catch (ParseException e) {
            Log.e(TAG, "exception occurred", e);
            return null;
        }
    }
}
