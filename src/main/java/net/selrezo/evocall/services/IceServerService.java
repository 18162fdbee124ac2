/*
 * Supplies the ICE server list for WebRTC calls, either from the copy held in DataManager while
 * that copy is under 12 seconds old, or from the server otherwise. A fetched list is decoded from
 * the response's "iceServers" array with Gson and handed to the callback; a missing array or a
 * failed request yields one localised error message.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.List;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.IceServer;
import net.selrezo.evocall.prefs.DataManager;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class IceServerService {
    private Context mContext;

    public IceServerService(Context context) {
        mContext = context;
    }

    /**
     * When the cached copy is used, onIceServerList runs synchronously inside fetchIceServers
     * before it returns; otherwise a callback runs later from the response handler.
     */
    public interface IceServerCallback {
        void onIceServerList(List<IceServer> iceServers);
        void onIceServerError(String error);
    }

    // request available ice servers
    public void fetchIceServers(final IceServerCallback callback) {
        String tokenId = LoginManager.getInstance(mContext).getTokenID();
        // The header is built before the cache check and is only used on the network path.
        Header headers[] = new Header[1];
        headers[0] = new BasicHeader("X-Auth", tokenId);

        // check in data manager
        if (DataManager.getInstance(mContext).getIceServerTimeMillis()
                + 12000L > System.currentTimeMillis()) {
            // get ice servers from cache
            List<IceServer> iceServers = DataManager.getInstance(mContext).getIceServers();
            // The list is passed on as DataManager returns it; this path makes no network call.
            callback.onIceServerList(iceServers);
        } else {
            // get ice servers from API
            EvoRestClient.get(
                    mContext,
                    "/api/native/webrtc/ice",
                    headers,
                    null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            JSONArray currentArray = response.optJSONArray("iceServers");
                            if (currentArray != null) {
                                // Gson maps each "iceServers" element onto IceServer through a
                                // TypeToken, since a generic List type cannot be given as a plain
                                // class; the list goes only to the callback and is not written to
                                // DataManager here.
                                List<IceServer> iceServers = new Gson().fromJson(
                                        currentArray.toString(),
                                        new TypeToken<List<IceServer>>() {
                                        }.getType());
                                // emit list
                                callback.onIceServerList(iceServers);
                            } else {
                                // A response object without an "iceServers" array is reported like
                                // a failed request.
                                callback.onIceServerError(mContext.getString(R.string.msg_error_failed_load_ice_servers));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            callback.onIceServerError(mContext.getString(R.string.msg_error_failed_load_ice_servers));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            callback.onIceServerError(mContext.getString(R.string.msg_error_failed_load_ice_servers));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                            callback.onIceServerError(mContext.getString(R.string.msg_error_failed_load_ice_servers));
                        }
                    }
            );
        }
    }
}
