package net.selrezo.evocall.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Gson model of a planned session (an invitation to a call at a planned date). Dates are UTC
 * strings "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", as SendPlannedSessionService sends them.
 */
public class PlannedSession {

    private static final String TAG = PlannedSession.class.getSimpleName();

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @SerializedName("_id")
    private String id;

    /** user id of the creator */
    private String from;

    /** the participants, the creator first */
    @SerializedName("participants")
    private List<SessionParticipant> to;

    private String title;

    private String message;

    private String onDate;

    private String created;

    private String sessionRole;

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public List<SessionParticipant> getTo() {
        return to;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getSessionRole() {
        return sessionRole;
    }

    public void setSessionRole(String sessionRole) {
        this.sessionRole = sessionRole;
    }

    public Date getPlannedDate() {
        return parse(onDate);
    }

    public Date getCreatedDate() {
        return parse(created);
    }

    private static Date parse(String date) {
        // a new formatter per call: Gson must not see a SimpleDateFormat field
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            Log.e(TAG, "exception occurred", e);
            return null;
        }
    }
}
