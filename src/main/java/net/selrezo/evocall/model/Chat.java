/*
 * Gson data model for a chat and its messages; JSON keys match the field names except "_id", which
 * maps to id. Chat holds participants, a message list and the count, start index and limit values
 * that go with it. Each ChatMessage has a sender, text, an unread list, an optional FileItem and a
 * creation time kept as text. setCreated and getCreatedDate convert between a Date and that text
 * through a per-message UTC formatter. Every setter except setSupportSession returns its object,
 * so calls can be chained.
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

public class Chat {

    /**
     * Also used by the nested ChatMessage, whose date parsing logs under this tag.
     */
    private static final String TAG = Chat.class.getSimpleName();

    @SerializedName("_id")
    private String id;

    private String supportSession;

    private List<String> participants;

    private int messageCount;

    private List<ChatMessage> messages;

    private int startMessageIndex;

    private int messageLimit;

    public static class ChatMessage {

        /**
         * Returns null for a message without an attachment, that is, when no file was set or read
         * from JSON.
         */
        @Nullable
        public FileItem getFile() {
            return file;
        }

        /**
         * The type constants are strings for comparing with getType; setType accepts any string
         * and nothing here checks it against them.
         */
        public static class FileItem {
            public static final String ITEM_TYPE_IMAGE = "image";
            public static final String ITEM_TYPE_PDF = "pdf";
            public static final String ITEM_TYPE_VIDEO = "video";
            public static final String ITEM_TYPE_ARCHIVE = "archive";
            public static final String ITEM_TYPE_DOCUMENT = "document";
            public static final String ITEM_TYPE_PRESENTATION = "presentation";
            public static final String ITEM_TYPE_SPREADSHEET = "spreadsheet";
            public static final String ITEM_TYPE_TEXT = "text";
            public static final String ITEM_TYPE_APK = "apk";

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

        @SerializedName("_id")
        private String id;

        private String from;

        private String text;

        private List<String> unread;

        private String created;

        private FileItem file;

        public String getId() {
            return id;
        }

        /**
         * DATE_FORMAT is declared below, but Java runs field initialisers before the constructor
         * body, so the formatter already exists here; setting UTC makes format and parse treat the
         * text as UTC.
         */
        public ChatMessage() {
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public ChatMessage setFile(FileItem file) {
            this.file = file;
            return this;
        }

        public ChatMessage setId(String id) {
            this.id = id;
            return this;
        }

        public String getFrom() {
            return from;
        }

        public ChatMessage setFrom(String from) {
            this.from = from;
            return this;
        }

        public String getText() {
            return text;
        }

        public ChatMessage setText(String text) {
            this.text = text;
            return this;
        }

        public List<String> getUnread() {
            return unread;
        }

        public ChatMessage setUnread(List<String> unread) {
            this.unread = unread;
            return this;
        }

        public String getCreated() {
            return created;
        }

        /**
         * Stores the Date as text in the UTC pattern, with milliseconds and a trailing literal Z.
         */
        public ChatMessage setCreated(Date created) {
            this.created = DATE_FORMAT.format(created);
            return this;
        }

        /**
         * Each message owns its formatter, so SimpleDateFormat's mutable state is not shared
         * between instances. Because Z is quoted it is matched as a plain letter, and the zone
         * always comes from the formatter, not from the text.
         */
        private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");


        @Nullable
        public Date getCreatedDate() {
            try {
                // Text that does not match the pattern is logged and gives null instead of an
                // exception.
                return DATE_FORMAT.parse(this.created);
            } catch (ParseException e) {
                Log.e(TAG, "exception occurred", e);
                return null;
            }
        }
    }

    public String getId() {
        return id;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public Chat setId(String id) {
        this.id = id;
        return this;
    }

    public Chat setParticipants(List<String> participants) {
        this.participants = participants;
        return this;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public Chat setMessageCount(int messageCount) {
        this.messageCount = messageCount;
        return this;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public Chat setMessages(List<ChatMessage> messages) {
        this.messages = messages;
        return this;
    }

    public int getStartMessageIndex() {
        return startMessageIndex;
    }

    public Chat setStartMessageIndex(int startMessageIndex) {
        this.startMessageIndex = startMessageIndex;
        return this;
    }

    public int getMessageLimit() {
        return messageLimit;
    }

    public Chat setMessageLimit(int messageLimit) {
        this.messageLimit = messageLimit;
        return this;
    }

    public String getSupportSession() {
        return supportSession;
    }

    public void setSupportSession(String supportSession) {
        this.supportSession = supportSession;
    }
}
