package net.selrezo.evocall.services;

/**
 * Paths relative to the LoginManager host. EvoRestClient prefixes that host to every path that
 * does not start with "http:" or "https:". For paths without a trailing slash, the caller adds "/"
 * and an id, so ENDPOINT_CHAT with "abc" gives "/api/native/chats/abc". ENDPOINT_FILE_CONTENT and
 * ENDPOINT_CHANGE_PROFILE end in a slash, so anything appended goes on directly.
 * ENDPOINT_PLANNED_SESSION and ENDPOINT_DELETE_PLANNED_SESSION hold the same path. Only
 * ENDPOINT_FILE_CONTENT is public; the rest are package-private.
 */
public class Constants {

    /**
     * URL to login to get an authentication token.
     */
    static final String ENDPOINT_LOGIN = "/api/auth/signin";

    /**
     * URL to login to get an authentication token
     * using the session GUID.
     */
    static final String ENDPOINT_LOGIN_TOKEN = "/api/connect/";

    /**
     * Endpoint to register for business support. This request
     * creates the session between the customer and a business agent.
     */
    static final String ENDPOINT_SESSION_REGISTRATION = "/api/native/sessions";

    /**
     * Endpoint to get the session history.
     */
    static final String ENDPOINT_SESSION_HISTORY = "/api/native/history";

    /**
     * Endpoint to retrieve a list of planned sessions.
     */
    static final String ENDPOINT_PLANNED_SESSION = "/api/native/plannedsessions";

    /**
     * Endpoint to delete one planned session.  Note that constant has no
     * trailing slash. The caller must append the session GUID.
     */
    static final String ENDPOINT_DELETE_PLANNED_SESSION = "/api/native/plannedsessions";

    /**
     * Endpoint to delete one invitation.
     */
    static final String ENDPOINT_DELETE_INVITATIONS = "/api/native/invitations";

    /**
     * Endpoint to delete one missed call.
     */
    static final String ENDPOINT_DELETE_MISSED_CALL = "/api/native/missed";

    /**
     * Endpoint to retrieve a list of chats currently associated with the customer.
     */
    static final String ENDPOINT_CHAT = "/api/native/chats";

    /**
     * Endpoint to retrieve a list of users.
     */
    static final String ENDPOINT_USER_LIST = "/api/users/native";

    /**
     * Endpoint to update the customer profile.
     */
    static final String ENDPOINT_CHANGE_PROFILE = "/api/native/users/";

    /**
     * Endpoint to change password.
     */
    static final String ENDPOINT_CHANGE_PASSWORD = "/api/native/users/password";

    /**
     * Endpoint to retrieve notifications.
     */
    static final String ENDPOINT_NOTIFICATION = "/api/native/notifications";

    /**
     * Endpoint to retrieve the mandant information.
     */
    static final String ENDPOINT_GET_MANDANT = "/api/native/mandant";

    /**
     * Endpoint to upload a file.
     */
    static final String ENDPOINT_UPLOAD_FILE = "/api/native/files";

    /**
     * Request the file if the id is known. The caller appends the file id.
     */
    public static final String ENDPOINT_FILE_CONTENT = "/api/native/files/";

    /**
     * Used to send messages to the chat.
     */
    static final String ENDPOINT_SEND_MESSAGE = "/api/native/chats/message";

    /**
     * Translates the chat text.
     */
    static final String ENDPOINT_TRANSLATE_CHAT_MESSAGE = "/api/native/chats/translate/";

    /**
     * ICE Servers for WebRTC
     */
    static final String ENDPOINT_ICE_SERVER = "/api/native/webrtc/ice";

    /**
     * Load the chat of a given session for a Customer.
     */
    static final String ENDPOINT_CHAT_HISTORY = "/api/native/chats/session";

    /**
     * Clear a given chat for a Customer.
     */
    static final String ENDPOINT_CHAT_CLEAR = "/api/native/chats/clear";

    /**
     * Delete a given chat for a Customer.
     */
    static final String ENDPOINT_CHAT_DELETE = "/api/native/chats/delete";

}
