package net.selrezo.evocall.services;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to edit the profile data of customer.
 */
public class EditProfileService {

    private static final String TAG = "EditProfileService";

    private Context mContext = null;

    /**
     * Constructor of the class.
     *
     * @param context The current context.
     */
    public EditProfileService(Context context) {
        mContext = context;
    }

    /**
     * Use this method to save the profile data
     *
     * @param firstName The first name of the customer.
     * @param lastName The last name of the customer.
     * @param email   The email of the customer.
     * @param language The language of the customer.
     */
    public void saveProfile(final String firstName, final String lastName, final String email, final String language,
                            final EditProfileCallback callback) {

        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};
        // Null arguments remove their key instead of storing it, so the body only carries the
        // non-null fields.
        JSONObject params = new JSONObject();
        try {
            params.put("firstName", firstName);
            params.put("lastName", lastName);
            params.put("email", email);
            params.put("language", language);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        // ENDPOINT_CHANGE_PROFILE ends in "/" and nothing is appended, so the PUT goes to
        // "/api/native/users/". The body is sent as an already serialized string.
        EvoRestClient.put(mContext, Constants.ENDPOINT_CHANGE_PROFILE, headers, params.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The email value comes from the response's "username" key. optString turns
                // missing keys into empty strings.
                callback.onProfileEdited(response.optString("firstName"), response.optString("lastName"),
                        response.optString("username"), response.optString("language"));
            }

            // Object, array and raw-text failures all end in onProfileError with no status or
            // detail.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onProfileError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onProfileError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onProfileError();
            }
        });
    }


    /**
     * onProfileEdited receives the values the server returned, not the values that were sent.
     */
    public interface EditProfileCallback {
        public void onProfileEdited(String firstName, String lastName, String email, String language);

        public void onProfileError();
    }
}
