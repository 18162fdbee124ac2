/*
 * Gson model for one entry in a chat list: chat id, participants, a count of unread messages and
 * the most recent message. The keys "_id", "unread_messages" and "latest_message" are mapped
 * explicitly; all other keys match the field names. Setters return the object so they can be
 * chained.
 */
package net.selrezo.evocall.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatOverview {

    @SerializedName("_id")
    private String id;

    private List<String> participants;

    /**
     * A plain count; when the key is absent it stays at 0.
     */
    @SerializedName("unread_messages")
    private int unreadMessages;

    /**
     * Null when the JSON has no "latest_message" entry, so callers must check before reading from
     * it.
     */
    @SerializedName("latest_message")
    private LastMessage latestMessage;

    public String getId() {
        return id;
    }

    public ChatOverview setId(String id) {
        this.id = id;
        return this;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public ChatOverview setParticipants(List<String> participants) {
        this.participants = participants;
        return this;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public ChatOverview setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
        return this;
    }

    public LastMessage getLatestMessage() {
        return latestMessage;
    }

    public ChatOverview setLatestMessage(LastMessage latestMessage) {
        this.latestMessage = latestMessage;
        return this;
    }

    /**
     * Non-static inner class; unlike Chat.ChatMessage it keeps created only as raw text and offers
     * no Date conversion.
     */
    public class LastMessage {

        @SerializedName("_id")
        private String id;

        private String from;

        private String text;

        private List<String> unread;

        /**
         * Kept exactly as received; callers must parse it themselves if they need a time value.
         */
        private String created;

        public String getId() {
            return id;
        }

        public LastMessage setId(String id) {
            this.id = id;
            return this;
        }

        public String getFrom() {
            return from;
        }

        public LastMessage setFrom(String from) {
            this.from = from;
            return this;
        }

        public String getText() {
            return text;
        }

        public LastMessage setText(String text) {
            this.text = text;
            return this;
        }

        public List<String> getUnread() {
            return unread;
        }

        public LastMessage setUnread(List<String> unread) {
            this.unread = unread;
            return this;
        }

        public String getCreated() {
            return created;
        }

        public LastMessage setCreated(String created) {
            this.created = created;
            return this;
        }
    }
}
