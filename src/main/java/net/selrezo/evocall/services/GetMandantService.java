/*
 * Fetches the current mandant's settings with the stored login token and reports them through the
 * callback in a fixed order: name, then language, then either custom colours and logo or a
 * no-customisation notice. Along the way the translate flag is saved in DataManager, and the
 * customisation status is saved as false when no custom style applies. A failed request, whatever
 * its error body, yields one localised error message instead of the other callbacks.
 */
package net.selrezo.evocall.services;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.selrezo.evocall.R;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.DataManager;
import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMandantService {
    private Context mContext;

    public GetMandantService(Context context) {
        mContext = context;
    }

    /**
     * On success onMandantInfo and onMandantLanguage come first, followed by either
     * onMandantCustomisation or onNoMandantCustomization; onMandantError is only used when the
     * request fails.
     */
    public interface GetMandantCallback {
        void onMandantInfo(String mandantName);
        void onMandantLanguage(String lang);
        void onMandantError(String error);
        void onMandantCustomisation(String mainClr, String lightClr, String logoUrl);
        void onNoMandantCustomization();
    }

    /**
     * Prefix placed in front of logo paths that the server gives relative to the site, that is,
     * paths starting with ".".
     */
    private static final String BASE_URL_PRODUCT_PICTURE = "https://dev.videoapp.example";

    // request mandant information
    public void getMandant(final GetMandantCallback callback) {
        String tokenId = LoginManager.getInstance(mContext).getTokenID();

        Header headers[] = new Header[1];
        // The token is read from LoginManager on each call, so the next request picks up a new
        // login.
        headers[0] = new BasicHeader("X-Auth", tokenId);

        EvoRestClient.get(
                mContext,
                "/api/native/mandant",
                headers,
                null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // optString returns an empty string for a missing key, so these callbacks
                        // receive "" rather than null.
                        callback.onMandantInfo(response.optString("name"));
                        callback.onMandantLanguage(response.optString("language"));

                        // obtain translation state (active/inactive)
                        JSONObject configObject = response.optJSONObject("config");
                        // A mandant without a config has neither translation nor a custom style.
                        if (configObject == null) {
                            configObject = new JSONObject();
                        }
                        // optBoolean defaults to false, so a missing "translate" key turns
                        // translation off.
                        boolean translateActive = configObject.optBoolean("translate");
                        DataManager.getInstance(mContext).setTranslateActive(translateActive);

                        boolean mandantCustomisation = configObject.optBoolean("customStyle");
                        if (mandantCustomisation) {
                            // The flag that enables the style sits inside "config", but the style
                            // values are read from the top-level "customStyle" object.
                            JSONObject customizationObject = response.optJSONObject("customStyle");
                            String mainColorHex = customizationObject.optString("mainColor");
                            String lightColorHex = customizationObject.optString("backgroundColor");

                            String logoUrl = customizationObject.optString("productLogoUrl");
                            // Worked cases: "./logo.png" becomes the prefix followed by
                            // "/logo.png"; a value starting with "https" is kept; a plain "http"
                            // value or a missing key (empty string) becomes null, so the receiver
                            // must handle a null logo.
                            if (logoUrl.startsWith(".")) {
                                logoUrl = BASE_URL_PRODUCT_PICTURE + logoUrl.substring(1);
                            } else if (!logoUrl.startsWith("https")) {
                                logoUrl = null;
                            }
                            callback.onMandantCustomisation(mainColorHex, lightColorHex, logoUrl);
                        } else {
                            // Only this branch writes the customisation status in this class.
                            CustomisationManager.getInstance(mContext).setCustomisationStatus(false);
                            callback.onNoMandantCustomization();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The three overloads cover an error body that parses as a JSON object, as
                        // a JSON array, or not as JSON at all; each maps to the same message.
                        callback.onMandantError(mContext.getString(R.string.msg_error_failed_load_mandant_info));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        callback.onMandantError(mContext.getString(R.string.msg_error_failed_load_mandant_info));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        callback.onMandantError(mContext.getString(R.string.msg_error_failed_load_mandant_info));
                    }
                }
        );
    }
}
