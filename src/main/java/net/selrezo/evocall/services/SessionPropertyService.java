/*
 * Changes one property of a session by sending a PUT with an {action, value} JSON body and the
 * X-Auth token. The value is sent either as a nested JSON object or as a plain string, depending
 * on the caller's flag. The callback learns only whether the request succeeded or failed.
 */
package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionPropertyService {
    private static final String TAG = SessionPropertyService.class.getSimpleName();

    private Context mContext;

    public interface SessionPropertyCallback {
        void onPropertySet();
        void onPropertyError();
    }

    public SessionPropertyService(Context context) {
        this.mContext = context;
    }

    /**
     * When isJSONObject is true, value must be JSON object text; for example, {"a":1} becomes a
     * nested object. When it is false, the same text is sent as a quoted string.
     */
    public void setProperty(String sessionID, String action, String value, boolean isJSONObject, final SessionPropertyCallback callback) {

        String tokenID = LoginManager.getInstance(this.mContext).getTokenID();

        Header[] headersX = { new BasicHeader("X-Auth", tokenID) };

        JSONObject jo = new JSONObject();
        try {
            jo.put("action",action);
            if(isJSONObject) {
                jo.put("value", new JSONObject(value));
            } else {
                jo.put("value", value);
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        // The body is sent as the serialized string of jo, not as a JSON object argument.
        EvoRestClient.put(this.mContext, "/api/native/sessions/" + sessionID, headersX, jo.toString(), new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // res can be null when there is no response text; string concatenation then logs
                // "null".
                Log.e(TAG, "onFailure" + res);
                callback.onPropertyError();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                callback.onPropertySet();
            }
        });
    }
}
