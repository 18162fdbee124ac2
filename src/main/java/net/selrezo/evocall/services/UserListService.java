/*
 * Loads a list of users for a given user ID and maps the returned JSON array to User objects with
 * Gson. Unlike the other services here, it sends no X-Auth header and reads nothing from
 * LoginManager. Each failure overload reports the same localized message.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListService {
    private Context mContext;

    public interface UserListCallback {
        void onUserListFetched(List<User> userList);
        void onUserListError(String msg);
    }

    public UserListService(Context context) {
        this.mContext = context;
    }

    public void getUserList(String userId, final UserListCallback callback) {
        // This uses the get overload that takes no header array; userId is appended to the path as
        // is.
        EvoRestClient.get(this.mContext, "/api/users/native/" + userId, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                Gson gson = new Gson();
                // The TypeToken keeps the element type User, so the list holds User objects rather
                // than generic maps.
                List<User> userList = gson.fromJson(res.toString(),new TypeToken<List<User>>() {}.getType());
                callback.onUserListFetched(userList);
            }

            // Error bodies parsed as an object, as an array or as raw text all produce the same
            // message for the caller.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                callback.onUserListError(mContext.getString(R.string.msg_error_failed_load_user_list));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                callback.onUserListError(mContext.getString(R.string.msg_error_failed_load_user_list));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onUserListError(mContext.getString(R.string.msg_error_failed_load_user_list));
            }
        });
    }
}
