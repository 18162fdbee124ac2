/*
 * Gson model of a session record: id, title, flags, session type, start and finish times as text,
 * and lists of participants, recordings and files whose elements are non-static inner classes.
 * JSON keys differ from field names for the ids ("_id", or "user" for a participant), the title
 * ("name") and guaranteedSession ("isGuaranteedSession"). getCreatedDate and getFinishedDate share
 * one transient UTC formatter that turns the stored texts into Dates, and each returns null when
 * its text does not match. Most setters return the object for chaining; setFiles returns void.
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

public class SessionHistory {

    private static final String TAG = SessionHistory.class.getSimpleName();

    @SerializedName("_id")
    private String id;

    /**
     * Read from "isGuaranteedSession"; a missing key leaves it false.
     */
    @SerializedName("isGuaranteedSession")
    private boolean guaranteedSession;

    /**
     * Filled from the JSON key "name" and exposed through getTitle.
     */
    @SerializedName("name")
    private String title;

    private boolean established;

    private boolean active;

    private String sessionType;

    /**
     * Both timestamps are kept as received and turned into Dates only on request, using the UTC
     * pattern of DATE_FORMAT.
     */
    private String created;

    private String finished;

    /**
     * The participant, recording and file lists stay null when their keys are absent;
     * getRecordings and getFiles are marked nullable to match.
     */
    private List<SessionParticipant> participants;

    private List<SessionRecording> recordings;

    private List<FileItem> files;

    public class SessionParticipant {

        /**
         * The participant's id is read from the "user" key.
         */
        @SerializedName("user")
        private String id;

        private String sessionRole;

        private String deviceType;

        public String getId() {
            return id;
        }

        public SessionParticipant setId(String id) {
            this.id = id;
            return this;
        }

        public String getSessionRole() {
            return sessionRole;
        }

        public SessionParticipant setSessionRole(String sessionRole) {
            this.sessionRole = sessionRole;
            return this;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public SessionParticipant setDeviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }
    }

    /**
     * Non-static inner class holding one recording's id, duration, filename, persistence flag and
     * creation text; created stays unparsed here.
     */
    public class SessionRecording {

        @SerializedName("_id")
        private String id;

        private int duration;

        private String filename;

        private boolean persistent;

        private String created;

        public String getId() {
            return id;
        }

        public SessionRecording setId(String id) {
            this.id = id;
            return this;
        }

        public int getDuration() {
            return duration;
        }

        public SessionRecording setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public String getFilename() {
            return filename;
        }

        public SessionRecording setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public boolean isPersistent() {
            return persistent;
        }

        public SessionRecording setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public String getCreated() {
            return created;
        }

        public SessionRecording setCreated(String created) {
            this.created = created;
            return this;
        }
    }


    /**
     * A separate class from Chat.ChatMessage.FileItem, with only three type constants; a
     * non-static inner class may hold these static fields because they are compile-time constants.
     */
    public class FileItem {

        public static final String ITEM_TYPE_IMAGE = "image";

        public static final String ITEM_TYPE_PDF = "pdf";

        public static final String ITEM_TYPE_VIDEO = "video";

        @SerializedName("_id")
        private String id;

        private String type;

        public String getId() {
            return id;
        }

        public FileItem setId(String id) {
            this.id = id;
            return this;
        }

        public String getType() {
            return type;
        }

        public FileItem setType(String type) {
            this.type = type;
            return this;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * transient keeps Gson from reading or writing the formatter, so only the data fields take
     * part in JSON. The field initialiser creates it before the constructor sets its zone.
     */
    private final transient SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public SessionHistory() {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public SessionHistory setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public SessionHistory setTitle(String title) {
        this.title = title;
        return this;
    }

    public boolean isGuaranteedSession() {
        return guaranteedSession;
    }

    public SessionHistory setGuaranteedSession(boolean guaranteedSession) {
        this.guaranteedSession = guaranteedSession;
        return this;
    }

    public boolean isEstablished() {
        return established;
    }

    public SessionHistory setEstablished(boolean established) {
        this.established = established;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public SessionHistory setActive(boolean active) {
        this.active = active;
        return this;
    }

    public String getSessionType() {
        return sessionType;
    }

    public SessionHistory setSessionType(String sessionType) {
        this.sessionType = sessionType;
        return this;
    }

    public String getCreated() {
        return created;
    }

    public SessionHistory setCreated(String created) {
        this.created = created;
        return this;
    }

    public String getFinished() {
        return finished;
    }

    public SessionHistory setFinished(String finished) {
        this.finished = finished;
        return this;
    }

    public List<SessionParticipant> getParticipants() {
        return participants;
    }

    public SessionHistory setParticipants(List<SessionParticipant> participants) {
        this.participants = participants;
        return this;
    }

    @Nullable
    public Date getCreatedDate() {
        try {
            // If created does not match the pattern, the error is logged and null is returned.
            return DATE_FORMAT.parse(created);
        } catch (ParseException e) {
            Log.e(TAG, "exception occurred", e);
            return null;
        }
    }

    @Nullable
    public Date getFinishedDate() {
        try {
            // Same handling for finished: callers get null whenever the text cannot be parsed.
            return DATE_FORMAT.parse(finished);
        } catch (ParseException e) {
            Log.e(TAG, "exception occurred", e);
            return null;
        }
    }

    @Nullable
    public List<SessionRecording> getRecordings() {
        return recordings;
    }

    public SessionHistory setRecordings(List<SessionRecording> recordings) {
        this.recordings = recordings;
        return this;
    }

    @Nullable
    public List<FileItem> getFiles() {
        return files;
    }

    public void setFiles(List<FileItem> files) {
        this.files = files;
    }
}
