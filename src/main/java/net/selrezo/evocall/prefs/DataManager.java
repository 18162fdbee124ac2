/*
 * Keeps call-related state in the private "DataPref" preferences file through one shared instance.
 * It holds lists of planned sessions and ICE servers stored as Gson JSON strings, the time the ICE
 * servers were saved, and the translate and call-active flags. Lists are serialised whole on every
 * set and parsed fresh on every get, so each get returns a new list, and edits to it are not
 * stored until it is set again. destroyCurrentSession wipes every key in the file.
 */
package net.selrezo.evocall.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.selrezo.evocall.model.IceServer;
import net.selrezo.evocall.model.PlannedSession;

public class DataManager {
    private static DataManager INSTANCE;
    private SharedPreferences mSharedPreferences;
    private final SharedPreferences.Editor mEditor;


    private static final String KEY_ICE_SERVER = "ice_server_pref";
    private static final String KEY_ICE_SERVER_TIMESTAMP = "ice_server_timestamp_pref";
    private static final String KEY_TRANSLATE_ACTIVE = "translate_active_pref";
    private static final String KEY_PLANNED_SESSION = "planned_session_pref";
    private static final String KEY_CALL_ACTIVE = "call_active_pref";

    private DataManager(@NonNull Context context) {
        String preferenceKey = "DataPref";
        mSharedPreferences = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static DataManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DataManager(context);
        }

        return INSTANCE;
    }

    public void setPlannedSessions(List<PlannedSession> plannedSessions) {
        Gson gson = new Gson();
        // A null list serialises to "null", which getPlannedSessions then parses back to null
        // rather than to an empty list.
        String jsonPlannedSessions = gson.toJson(plannedSessions);
        mEditor.putString(KEY_PLANNED_SESSION, jsonPlannedSessions);
        mEditor.apply();
    }
    public List<PlannedSession> getPlannedSessions() {
        // The "[]" default makes a key that was never written, or was cleared, parse to an empty
        // list.
        String jsonString = mSharedPreferences.getString(KEY_PLANNED_SESSION, "[]");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // PlannedSession objects rather than untyped maps.
        Type type = new TypeToken<List<PlannedSession>>() {}.getType();
        return gson.fromJson(jsonString, type);
    }

    public void setIceServers(List<IceServer> iceServerList) {
        Gson gson = new Gson();
        String jsonIceServers = gson.toJson(iceServerList);
        mEditor.putString(KEY_ICE_SERVER, jsonIceServers);
        mEditor.apply();
    }

    public List<IceServer> getIceServers() {
        String jsonString = mSharedPreferences.getString(KEY_ICE_SERVER, "[]");
        Gson gson = new Gson();
        Type type = new TypeToken<List<IceServer>>() {}.getType();
        return gson.fromJson(jsonString, type);
    }

    public void setTranslateActive(boolean isActive) {
        mEditor.putBoolean(KEY_TRANSLATE_ACTIVE, isActive);
        mEditor.apply();
    }

    public boolean isTranslateActive() {
        return mSharedPreferences.getBoolean(KEY_TRANSLATE_ACTIVE, false);
    }

    /**
     * Returns 0 until setIceServerTimeMillis has been called, and again after
     * destroyCurrentSession.
     */
    public Long getIceServerTimeMillis() {
        return mSharedPreferences.getLong(KEY_ICE_SERVER_TIMESTAMP, 0L);
    }

    public void setIceServerTimeMillis(long iceServerTimeMillis) {
        mEditor.putLong(KEY_ICE_SERVER_TIMESTAMP, iceServerTimeMillis);
        mEditor.apply();
    }

    public boolean isCallActive() {
        return mSharedPreferences.getBoolean(KEY_CALL_ACTIVE, false);
    }
    public void setCallActive(boolean isActive) {
        mEditor.putBoolean(KEY_CALL_ACTIVE, isActive);
        mEditor.apply();
    }

    /**
     * clear followed by apply removes every key in "DataPref", so afterwards the lists read as
     * empty and the flags as false.
     */
    public void destroyCurrentSession() {
        mEditor.clear();
        mEditor.apply();
    }
}
