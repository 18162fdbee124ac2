/*
 * Persists login and profile data in the private "LoginPref" preferences file through one shared
 * instance: token, user, mandant and profile fields, credentials, host, language and a
 * server-session flag. Each setter writes through a shared editor and applies at once, and each
 * getter reads back with a fixed default. destroyCurrentSession clears the whole file, after which
 * every getter returns its default again. The constructor is private, so getInstance is the only
 * way in.
 */
package net.selrezo.evocall.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class LoginManager {
    private static LoginManager INSTANCE;
    private SharedPreferences mSharedPreferences;
    /**
     * Shared by every setter; apply updates memory immediately and writes to disk asynchronously,
     * so a get right after a set sees the new value.
     */
    private final SharedPreferences.Editor mEditor;

    private static final String KEY_TOKEN_ID = "token_id_pref";
    private static final String KEY_USERNAME = "username_pref";
    private static final String KEY_PASSWORD = "password_pref";
    private static final String KEY_HOST = "host_pref";
    private static final String KEY_USER_ID = "user_id_pref";
    private static final String KEY_SERVER_SESSION_POSSIBLE = "server_session_possible_pref";
    private static final String KEY_MANDANT_ID = "mandant_id_pref";
    private static final String KEY_LANGUAGE = "language_pref";
    private static final String KEY_PROFILE_IMAGE_URL = "profile_image_url_pref";
    private static final String KEY_DISPLAY_NAME = "display_name_pref";
    private static final String KEY_FIRST_NAME = "first_name_pref";
    private static final String KEY_LAST_NAME = "last_name_pref";
    private static final String KEY_EMAIL = "email_pref";

    private LoginManager(@NonNull Context context) {
        String preferenceKey = "LoginPref";
        mSharedPreferences = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Only the first call's context opens the preferences file; contexts passed later are ignored.
     */
    public static LoginManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LoginManager(context);
        }

        return INSTANCE;
    }

    public void setTokenID(String token) {
        mEditor.putString(KEY_TOKEN_ID, token);
        mEditor.apply();
    }

    /**
     * Returns an empty string, not null, when no token is stored; the user, mandant, profile
     * image, name and email getters use the same default.
     */
    public String getTokenID() {
        return mSharedPreferences.getString(KEY_TOKEN_ID, "");
    }

    public void setServerSessionPossible(boolean serverSessionPossible) {
        mEditor.putBoolean(KEY_SERVER_SESSION_POSSIBLE, serverSessionPossible);
        mEditor.apply();
    }

    public boolean isServerSessionPossible() {
        // False until a value is stored.
        return mSharedPreferences.getBoolean(KEY_SERVER_SESSION_POSSIBLE, false);
    }

    public void setUserID(String userId) {
        mEditor.putString(KEY_USER_ID, userId);
        mEditor.apply();
    }

    public String getUserID() {
        return mSharedPreferences.getString(KEY_USER_ID, "");
    }

    public void setMandantID(String mandantId) {
        mEditor.putString(KEY_MANDANT_ID, mandantId);
        mEditor.apply();
    }

    public String getMandantID() {
        return mSharedPreferences.getString(KEY_MANDANT_ID, "");
    }

    public String getLanguage() {
        // Unlike most getters this one returns null when unset, as getUsername and getPassword do,
        // so an unset value can be told apart from an empty one.
        return mSharedPreferences.getString(KEY_LANGUAGE, null);
    }

    public void setLanguage(String language) {
        mEditor.putString(KEY_LANGUAGE, language);
        mEditor.apply();
    }

    public void setProfileImageUrl(String profileImageUrl) {
        mEditor.putString(KEY_PROFILE_IMAGE_URL, profileImageUrl);
        mEditor.apply();
    }

    public String getProfileImageUrl() {
        return mSharedPreferences.getString(KEY_PROFILE_IMAGE_URL, "");
    }

    public void setDisplayName(String displayName) {
        mEditor.putString(KEY_DISPLAY_NAME, displayName);
        mEditor.apply();
    }

    public String getDisplayName() {
        return mSharedPreferences.getString(KEY_DISPLAY_NAME, "");
    }

    public void setFirstName(String firstName) {
        mEditor.putString(KEY_FIRST_NAME, firstName);
        mEditor.apply();
    }

    public String getFirstName() {
        return mSharedPreferences.getString(KEY_FIRST_NAME, "");
    }

    public void setLastName(String lastName) {
        mEditor.putString(KEY_LAST_NAME, lastName);
        mEditor.apply();
    }

    public String getLastName() {
        return mSharedPreferences.getString(KEY_LAST_NAME, "");
    }

    public void setEmail(String eMail) {
        mEditor.putString(KEY_EMAIL, eMail);
        mEditor.apply();
    }

    public String getEmail() {
        return mSharedPreferences.getString(KEY_EMAIL, "");
    }

    public void setUsername(String username) {
        mEditor.putString(KEY_USERNAME, username);
        mEditor.apply();
    }

    public String getUsername() {
        // Null when no username is stored, including after destroyCurrentSession.
        return mSharedPreferences.getString(KEY_USERNAME, null);
    }

    public void setPassword(String password) {
        mEditor.putString(KEY_PASSWORD, password);
        mEditor.apply();
    }

    public String getPassword() {
        return mSharedPreferences.getString(KEY_PASSWORD, null);
    }

    public void setHost(String host) {
        mEditor.putString(KEY_HOST, host);
        mEditor.apply();
    }

    public String getHost() {
        // Returns the built-in default host whenever no host is stored, including after
        // destroyCurrentSession.
        return mSharedPreferences.getString(KEY_HOST, "https://app.service.example");
    }

    public void destroyCurrentSession() {
        // clear applies before any puts in the same edit, so every login key is removed and each
        // getter falls back to its default.
        mEditor.clear();
        mEditor.apply();
    }
}
