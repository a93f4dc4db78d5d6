/*
 * An ApiRequest built for the ACCURATE_ID endpoint with the given params. When the response comes
 * back, handleResponse parses its body and calls the listener once.
 */
package cc.selvozo.linkaccount.request;

import cc.selvozo.linkaccount.LinkAccount;
import cc.selvozo.linkaccount.callback.AccurateResultListener;
import cc.selvozo.linkaccount.request.requestcore.ApiRequest;
import cc.selvozo.linkaccount.request.requestcore.RequestFactory;
import cc.selvozo.linkaccount.request.requestcore.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the server for the id of the masked number and the OAID; the answer goes to the listener. */
public class AccurateIdRequest extends ApiRequest {
    private AccurateResultListener listener;

    public AccurateIdRequest(JSONObject params) {
        super(RequestFactory.ACCURATE_ID, params, true);
    }

    public void setListener(AccurateResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleResponse(ResponseData response, LinkAccount linkAccount) {
        // With no listener set, the response is dropped unread.
        if (listener == null) {
            return;
        }
        try {
            JSONObject body = new JSONObject(response.getBody());
            // A body without id, or one that is not JSON, lands in the catch and gives an empty id
            // with a fixed message; a missing msg reads as an empty string.
            listener.accurateId(body.getString("id"), body.optString("msg"));
        } catch (JSONException e) {
            listener.accurateId("", "Json解析异常");
        }
    }
}
