/*
 * Fetches every chat overview of the logged-in customer with one authenticated GET and returns
 * them as a list parsed by Gson. The X-Auth token is read from LoginManager on each call, and
 * EvoRestClient prefixes the stored host to ENDPOINT_CHAT.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.List;

import net.selrezo.evocall.model.ChatOverview;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatListService {

    private Context mContext;


    /**
     * Constructor of the class.
     *
     * @param context The current context.
     */

    public ChatListService(Context context) {
        mContext = context;
    }

    /**
     * Use this method to load all Chats of a customer.
     */
    public void loadChats(final ChatListCallback callback) {
        final String tokenID = LoginManager.getInstance(mContext).getTokenID();
        Header[] headers = {new BasicHeader("X-Auth", tokenID)};

        EvoRestClient.get(mContext, Constants.ENDPOINT_CHAT, headers, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the element type at runtime, which a
                // plain List.class could not convey because of erasure.
                List<ChatOverview> chats = gson.fromJson(response.toString(), new TypeToken<List<ChatOverview>>() {
                }.getType());
                callback.onChatsRetrieved(chats);
            }

            // Every failure overload collapses into onChatsError with no detail.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onChatsError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onChatsError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onChatsError();
            }
        });

    }


    public interface ChatListCallback {
        public void onChatsRetrieved(List<ChatOverview> chats);

        public void onChatsError();
    }

}
