/*
 * Gson model for a notification: id, participant ids, text, type, device type, session role and a
 * creation time kept as text. The TYPE_ constants list the type strings that getType can be
 * compared with. getCreatedDate turns the stored text into a Date with a UTC formatter and returns
 * null when the text does not parse. NotificationInvitation extends this class and overrides every
 * accessor except those for participants.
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

public class Notification {

    /**
     * Strings for comparing with type; NotificationInvitation redeclares the first three with the
     * same values.
     */
    public static final String TYPE_CALL = "call";
    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_INVITE = "invite";
    public static final String TYPE_RECORDING = "recording";
    public static final String TYPE_EXPIRING_FILE = "expiringFile";

    private static final String TAG = Notification.class.getSimpleName();

    @SerializedName("_id")
    private String id;

    private List<String> participants;

    private String text;

    private String created;

    private String type;

    private String deviceType;

    private String sessionRole;

    public String getId() {
        return id;
    }

    /**
     * Public and per instance; the constructor sets its zone to UTC, and because Z is quoted the
     * zone is never read from the text.
     */
    public final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * The field initialiser has already created DATE_FORMAT by the time this body runs.
     */
    public Notification() {
        this.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public Notification setId(String id) {
        this.id = id;
        return this;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public Notification setParticipants(List<String> participants) {
        this.participants = participants;
        return this;
    }

    public String getText() {
        return text;
    }

    public Notification setText(String text) {
        this.text = text;
        return this;
    }

    public String getCreated() {
        return created;
    }

    public Notification setCreated(String created) {
        this.created = created;
        return this;
    }

    public String getType() {
        return type;
    }

    public Notification setType(String type) {
        this.type = type;
        return this;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public Notification setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public String getSessionRole() {
        return sessionRole;
    }

    public Notification setSessionRole(String sessionRole) {
        this.sessionRole = sessionRole;
        return this;
    }

    /**
     * A created value that does not match the pattern is logged and gives null.
     */
    @Nullable
    public Date getCreatedDate() {
        try {
            return this.DATE_FORMAT.parse(this.created);
        } catch (ParseException e) {
            Log.e(TAG, "exception occurred", e);
            return null;
        }
    }
}
