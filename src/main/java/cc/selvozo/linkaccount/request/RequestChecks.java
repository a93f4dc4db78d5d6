/*
 * Static tests on an ApiRequest's host and raw params. They tell the config request and the
 * access-token request apart and, for the latter, which carrier's token it carries.
 */
package cc.selvozo.linkaccount.request;

import cc.selvozo.linkaccount.request.requestcore.ApiRequest;
import cc.selvozo.linkaccount.request.requestcore.RequestFactory;
import cc.selvozo.linkaccount.util.Keys;

/** What kind a request is. */
public class RequestChecks {

    /** The config request, which the cached config can stand in for. */
    public static boolean needsCarrierCheck(ApiRequest request) {
        // A substring match, so any host that contains the config key counts.
        return request.getHost().contains(Keys.ConfigKey.CONFIG_INFO.getKey());
    }

    /** The access-token request, which carries a carrier's token. */
    public static boolean needsTokenCheck(ApiRequest request) {
        return RequestFactory.ACCESS_TOKEN.equals(request.getHost());
    }

    public static boolean isTelecomRequest(ApiRequest request) {
        return isAccessType(request, "ct");
    }

    public static boolean isUnicomRequest(ApiRequest request) {
        return isAccessType(request, "cu");
    }

    private static boolean isAccessType(ApiRequest request, String accessType) {
        // ct and cu are the access types the Telecom and Unicom helpers put in the 40214
        // broadcast. A missing param reads as empty and matches neither.
        return needsTokenCheck(request) && accessType.equals(request.getRawParams().optString(Keys.ParamKey.ACCESS_TYPE.getKey()));
    }
}
