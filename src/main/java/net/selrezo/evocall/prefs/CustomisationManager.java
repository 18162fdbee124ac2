/*
 * Stores UI branding in the private "CustomisationPref" preferences file through one shared
 * instance: an on/off flag, main and background colours as hex strings, and a logo URL. The colour
 * getters fall back to the app's colour resources when nothing is stored. destroyCurrentSession
 * writes those resource colours back and turns customisation off. getInstance must run before any
 * getter so that the context used for resource lookups is set.
 */
package net.selrezo.evocall.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import net.selrezo.evocall.R;

public class CustomisationManager {
    private static CustomisationManager INSTANCE;
    private SharedPreferences mSharedPreferences;
    /**
     * One editor shared by all setters; each put is followed by apply, which updates memory at
     * once and writes to disk in the background.
     */
    private final SharedPreferences.Editor mEditor;
    /**
     * Replaced on every getInstance call and used only to resolve colour resources, while the
     * preferences file stays bound to the context of the first call.
     */
    private static Context mContext;


    private static final String KEY_CUSTOMISATION_ENABLED = "customisation_enabled_pref";
    private static final String KEY_MAIN_COLOR = "main_color_pref";
    private static final String KEY_BACKGROUND_COLOR = "background_color_pref";
    private static final String KEY_LOGO_URL = "logo_url_pref";

    private CustomisationManager(@NonNull Context context) {
        String preferenceKey = "CustomisationPref";
        mSharedPreferences = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    };

    public static CustomisationManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new CustomisationManager(context);
        }
        mContext = context;
        return INSTANCE;
    }

    public void setCustomisationStatus(boolean status) {
        mEditor.putBoolean(KEY_CUSTOMISATION_ENABLED, status);
        mEditor.apply();
    }

    public boolean getCustomisationStatus() {
        return mSharedPreferences.getBoolean(KEY_CUSTOMISATION_ENABLED, false);
    }

    public void setMainColor(String colorHexCode) {
        mEditor.putString(KEY_MAIN_COLOR, colorHexCode);
        mEditor.apply();
    }

    public String getMainColor() {
        // Integer.toHexString prints the ARGB int without padding, so an opaque colour such as
        // 0xFF3F51B5 becomes "#ff3f51b5", eight digits with alpha first.
        String colorPrimary = "#"+Integer.toHexString(ContextCompat.getColor(mContext, R.color.colorPrimary));
        return mSharedPreferences.getString(KEY_MAIN_COLOR, colorPrimary);
    }

    public void setBackgroundColor(String colorHexCode) {
        mEditor.putString(KEY_BACKGROUND_COLOR, colorHexCode);
        mEditor.apply();
    }

    public String getBackgroundColor() {
        String colorBackground = "#"+Integer.toHexString(ContextCompat.getColor(mContext, R.color.colorBackground));
        return mSharedPreferences.getString(KEY_BACKGROUND_COLOR, colorBackground);
    }

    public String getLogoUrl() {
        return mSharedPreferences.getString(KEY_LOGO_URL, null);
    }

    public void setLogoUrl(String logoUrl) {
        mEditor.putString(KEY_LOGO_URL, logoUrl);
        mEditor.apply();
    }
    /**
     * Writes the resource colours as stored values instead of removing the keys; the logo URL is
     * left as it was.
     */
    public void destroyCurrentSession() {
        String backgroundColor = "#"+Integer.toHexString(ContextCompat.getColor(mContext, R.color.colorBackground));
        String mainColor = "#"+Integer.toHexString(ContextCompat.getColor(mContext, R.color.colorPrimary));
        setBackgroundColor(backgroundColor);
        setMainColor(mainColor);
        setCustomisationStatus(false);
    }
}
