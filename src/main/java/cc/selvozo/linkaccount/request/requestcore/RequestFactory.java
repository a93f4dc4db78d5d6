/*
 * Builds each kind of ApiRequest the SDK sends, fixing its host path and whether it is a mobile
 * request (posting JSON) or a log request (carrying its params in the url). The init request
 * overrides handleResponse to save the config and then broadcast. The device-info request has its
 * params filled in before it is returned. getBaseUrl is read on every getUrl call, so changing the
 * system property redirects requests that were built earlier too.
 */
package cc.selvozo.linkaccount.request.requestcore;

import android.content.Context;

import cc.selvozo.linkaccount.LinkAccount;
import cc.selvozo.linkaccount.config.SharedPrefs;
import cc.selvozo.linkaccount.request.AccurateIdRequest;
import cc.selvozo.linkaccount.util.DeviceInfo;
import cc.selvozo.linkaccount.util.Keys;
import cc.selvozo.linkaccount.util.Logger;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {
    private static final String DEFAULT_HOST = "https://sdk-host.example/";
    public static final String ACCESS_TOKEN = "sdk/access_token";
    public static final String ACCURATE_ID = "sdk/accurate_id";

    /** The SDK server's address: the system property linkaccount.host when it is set. */
    public static String getBaseUrl() {
        // The property is read on each call and never cached, so setting it takes effect for the
        // next url any request builds.
        return System.getProperty("linkaccount.host", DEFAULT_HOST);
    }

    /** Asks for the app's config; once it is saved, 40210 and 40211 follow. */
    public static ApiRequest createInitRequest(JSONObject params, Context context) {
        return new ApiRequest("sdk/" + Keys.ConfigKey.CONFIG_INFO.getKey(), params, true) {
            @Override
            public void handleResponse(ResponseData response, LinkAccount linkAccount) {
                Context appContext = linkAccount.getApplicationContext();
                try {
                    // A body that is not JSON leaves the stored config untouched. The raw body is
                    // reported with code 10000, and neither broadcast is sent.
                    SharedPrefs.getInstance(appContext).saveConfig(new JSONObject(response.getBody()));
                } catch (JSONException e) {
                    Logger.report(10000, 3, response.getBody(), e);
                    return;
                }
                LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(appContext);
                // Sent only after saveConfig has returned, so receivers running later on the main
                // looper already find the new config.
                broadcasts.sendBroadcast(Keys.mainIntent(40210));
                broadcasts.sendBroadcast(Keys.mainIntent(40211));
            }
        };
    }

    public static ApiRequest createNetInfoRequest(JSONObject params, Context context) {
        return new ApiRequest("sdk/" + Keys.ConfigKey.DOMAIN_IP.getKey(), params, true);
    }

    public static ApiRequest createLocalRequest(JSONObject params, Context context) {
        return new ApiRequest("sdk/local", params, true);
    }

    public static ApiRequest createPersonaRequest(Context context, JSONObject params) {
        return new ApiRequest("sdk/persona", params, true);
    }

    /** Its params go out encoded, and only while the config enables auth. */
    public static ApiRequest createAccessTokenRequest(Context context, JSONObject params) {
        return new ApiRequest(ACCESS_TOKEN, params, true);
    }

    public static AccurateIdRequest createAccurateIdRequest(Context context, JSONObject params) {
        return new AccurateIdRequest(params);
    }

    /**
     * Log requests are not mobile: their params become query parameters and they go over the
     * default network.
     */
    public static ApiRequest createLogRequest(Context context, JSONObject params) {
        return new ApiRequest("log/usage", params, false);
    }

    public static ApiRequest createBizLogRequest(Context context, JSONObject params) {
        return new ApiRequest("log/biz", params, false);
    }

    public static ApiRequest createLifecycleRequest(Context context, JSONObject params) {
        return new ApiRequest("log/lifecycle", params, false);
    }

    public static ApiRequest createEventLogRequest(Context context, JSONObject params) {
        return new ApiRequest("log/event", params, false);
    }

    /** Adds the device's info to the params; a request whose params cannot be made is cancelled. */
    public static ApiRequest createDeviceInfoRequest(JSONObject params, Context context) {
        ApiRequest request = new ApiRequest("log/device", params, false);
        try {
            // params is the same object the request already holds, so fields written into it after
            // construction still reach the url.
            DeviceInfo.getInstance(context).putInto(params);
        } catch (JSONException e) {
            // On failure the request is still returned, not null, and callers see the failure only
            // through isCancelled.
            request.cancel();
        }
        return request;
    }
}
