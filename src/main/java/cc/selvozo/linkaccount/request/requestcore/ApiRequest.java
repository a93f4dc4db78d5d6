/*
 * Describes one call to the SDK server: its host path, its params and whether it is a mobile
 * request. The mobile flag decides both how getUrl builds the address and what needsMobileNetwork
 * answers. Requests built in RequestFactory may override handleResponse to act on a 200 answer,
 * while handleLocally diverts the request into RequestCache when no network is connected. cancel
 * is package-private, so only code in requestcore can mark a request cancelled.
 */
package cc.selvozo.linkaccount.request.requestcore;

import android.content.Context;
import android.net.Network;
import android.net.Uri;

import cc.selvozo.linkaccount.LinkAccount;
import cc.selvozo.linkaccount.util.Logger;
import cc.selvozo.linkaccount.util.NetworkUtils;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * A request to the SDK's server. A mobile request posts its params as JSON and waits for a
 * cellular network; any other request carries its params in its url.
 */
public class ApiRequest {
    private final String host;
    private final boolean mobileRequest;
    private final JSONObject rawParams;
    /**
     * Starts as the very same object as rawParams, so until setParams swaps it, a change made
     * through either reference shows in both.
     */
    private JSONObject params;
    private boolean cancelled = false;

    public ApiRequest(String host, JSONObject params, boolean mobileRequest) {
        this.host = host;
        this.rawParams = params;
        this.params = params;
        this.mobileRequest = mobileRequest;
    }

    public String getHost() {
        return host;
    }

    /**
     * The url is the base url plus host, and a mobile request's url stops there because its params
     * travel in the POST body. Otherwise each param is appended through optString as a
     * percent-encoded query parameter; for example, host log/event with params {"a":1} gives the
     * base url followed by log/event?a=1.
     */
    public String getUrl() {
        String url = RequestFactory.getBaseUrl() + host;
        if (mobileRequest) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            builder.appendQueryParameter(key, params.optString(key));
        }
        return builder.build().toString();
    }

    /** The params as the caller gave them. */
    public JSONObject getRawParams() {
        return rawParams;
    }

    /** The params that go out, encoded for token requests. */
    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    /** Requests that are not mobile go out over the default network. */
    public Network getNetwork() {
        return null;
    }

    public boolean isMobileRequest() {
        return mobileRequest;
    }

    /**
     * Gives the same answer as isMobileRequest, since every mobile request is one that needs
     * cellular.
     */
    public boolean needsMobileNetwork() {
        return mobileRequest;
    }

    /** No kind of request reruns the token fetch. */
    public boolean isRetry() {
        return false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void cancel() {
        cancelled = true;
    }

    /** Without a network the request is kept in the RequestCache instead of being sent. */
    public boolean handleLocally(Context context) {
        // Only the active network is checked. If any network is connected, it returns false and
        // the caller sends the request itself. Otherwise the request is queued and true tells the
        // caller to skip sending.
        if (NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        RequestCache.getInstance(context).add(this);
        return true;
    }

    /** Called with a 200 answer. */
    public void handleResponse(ResponseData response, LinkAccount linkAccount) {
        Logger.info(host + ": " + response.getBody());
    }
}
