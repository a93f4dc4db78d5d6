/*
 * Builds the JSON that describes a token result and sends it two ways. report broadcasts it to
 * LinkAccount as event 40220 with the code as broad_arg1, and dispatch also hands it to the
 * listener's onFailed. CarrierTokenHelper uses report for successes and dispatch for failures.
 */
package cc.selvozo.linkaccount.carrier;

import android.content.Intent;

import cc.selvozo.linkaccount.LinkAccount;
import cc.selvozo.linkaccount.callback.TokenResultListener;
import cc.selvozo.linkaccount.util.Keys;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultDispatcher {

    public static void dispatch(int code, int ability, TokenResultListener listener, String msg) {
        // With no operator given, operatorType is 0.
        dispatch(code, ability, listener, msg, 0);
    }

    /** Hands a failure to the listener, when there is one, as a JSON message. */
    public static void dispatch(int code, int ability, TokenResultListener listener, String msg, int operatorType) {
        JSONObject result = report(code, ability, listener, msg, operatorType);
        if (listener != null) {
            listener.onFailed(ability, result.toString());
        }
    }

    /** Tells LinkAccount, through event 40220, of a result given to the listener. */
    static JSONObject report(int code, int ability, TokenResultListener listener, String msg, int operatorType) {
        JSONObject result = new JSONObject();
        try {
            // msg is stored under both originMsg and result. With org.json a null msg drops those
            // two keys instead of storing null.
            result.put("code", code).put("originMsg", msg).put("result", msg).put("abilityType", ability)
                    .put("operatorType", operatorType).put("listenerHash", listener == null ? -1 : listener.hashCode());
        } catch (JSONException ignored) {
        }
        LinkAccount linkAccount = LinkAccount.getInstance();
        // Before LinkAccount exists nothing is broadcast, but the JSON is still returned and the
        // listener is still called.
        if (linkAccount != null) {
            Intent intent = Keys.mainIntent(40220)
                    .putExtra("broad_arg1", code).putExtra("broad_object", result.toString());
            LocalBroadcastManager.getInstance(linkAccount.getApplicationContext()).sendBroadcast(intent);
        }
        return result;
    }
}
