/*
 * Holds the sign-in result as Gson reads it from JSON: the user's id taken from "_id", profile
 * fields, and a nested AuthToken whose id also comes from "_id". Fields missing from the JSON stay
 * null, or false for serverSessionPossible, so getAuthToken() can return null. The class has only
 * getters, so nothing changes after parsing.
 */
package net.selrezo.evocall.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the body of POST /api/auth/signin and GET /api/connect/{token}.
 */
public class LoginResponse {

    /**
     * The JSON key "_id" fills this field.
     */
    @SerializedName("_id")
    private String id;

    private String displayName;

    /**
     * Nested object; it is null when the body has no authToken.
     */
    private AuthToken authToken;

    private boolean serverSessionPossible;

    private String mandant;

    private String profileImageURL;

    private String firstName;

    private String lastName;

    private String email;

    private String language;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public boolean isServerSessionPossible() {
        return serverSessionPossible;
    }

    public String getMandant() {
        return mandant;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The auth token; its id is sent as X-Auth with every later request.
     */
    public static class AuthToken {

        @SerializedName("_id")
        private String id;

        public String getId() {
            return id;
        }
    }
}
