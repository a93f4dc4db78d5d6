/*
 * Base of the three carrier helpers. A subclass fixes the carrier SDK object, its operator type
 * and its access type, and all its public methods go through request with an ability index.
 * request reads the app key and secret from SharedPrefs on every call and passes a callback to the
 * carrier SDK. The answer comes back in handleAnswer, which turns it into a listener call, a
 * report to LinkAccount through ResultDispatcher, and the local broadcasts LinkAccount acts on.
 */
package cc.selvozo.linkaccount.carrier;

import android.content.Context;

import carrier.login.SimLoginSdk;

import cc.selvozo.linkaccount.callback.TokenResult;
import cc.selvozo.linkaccount.callback.TokenResultListener;
import cc.selvozo.linkaccount.config.OperatorCodes;
import cc.selvozo.linkaccount.config.SharedPrefs;
import cc.selvozo.linkaccount.util.Keys;
import cc.selvozo.linkaccount.util.Logger;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * What the carrier helpers share: each runs its carrier SDK's calls (ability 0 pre-fetch, 1 login
 * token, 2 mobile code) with the app's credentials from the config, and hands the answers to the
 * listener and to LinkAccount.
 */
public abstract class CarrierTokenHelper {
    /**
     * Indexed by ability, so only 0, 1 and 2 are valid; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] KINDS = {SimLoginSdk.PRE_FETCH, SimLoginSdk.LOGIN, SimLoginSdk.MOBILE_CODE};

    private final Context context;
    private final SimLoginSdk sdk;
    private final int operatorType;
    private final String accessType;

    CarrierTokenHelper(Context context, SimLoginSdk sdk, int operatorType, String accessType) {
        this.context = context;
        this.sdk = sdk;
        this.operatorType = operatorType;
        this.accessType = accessType;
    }

    public void preFetch(TokenResultListener listener, int timeout) {
        request(0, null, listener, timeout);
    }

    void request(final int ability, String accessCode, final TokenResultListener listener, int timeout) {
        // Read fresh on each call, so a config saved after the helper was made is used. Before any
        // config is saved, key and secret are empty strings.
        SharedPrefs prefs = SharedPrefs.getInstance(context);
        sdk.request(KINDS[ability], prefs.getAppKey(), prefs.getAppSecret(), accessCode, timeout, new SimLoginSdk.Callback() {
            @Override
            public void onResult(JSONObject answer) {
                handleAnswer(ability, listener, answer);
            }
        });
    }

    /**
     * A pre-fetch broadcasts its result (40201) when it succeeds and its end (40215) either way; a
     * login token is handed on for the access-token request (40214).
     */
    private void handleAnswer(int ability, TokenResultListener listener, JSONObject answer) {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        String msg = answer.optString("msg");
        // A missing code reads as -1, so only an explicit 0 counts as success.
        boolean success = answer.optInt("code", -1) == 0;
        if (success) {
            TokenResult result = new TokenResult(6666, answer.optString("mobile"), answer.optString("token"));
            if (ability == 0) {
                PreFetchResult preFetchResult = new PreFetchResult(operatorType, result.getMobile(), result.getToken());
                broadcasts.sendBroadcast(Keys.mainIntent(40201).putExtra("broad_object", preFetchResult));
            }
            // The report goes out before the listener is called, and the 40214 hand-off only after
            // the listener returns.
            ResultDispatcher.report(6666, ability, listener, msg, operatorType);
            if (listener != null) {
                listener.onSuccess(ability, result, Logger.getRequestId());
            }
            if (ability == 1) {
                broadcasts.sendBroadcast(Keys.mainIntent(40214).putExtra("broad_arg1", accessType).putExtra("broad_object", result.getToken()));
            }
        } else {
            // The failure code depends only on the ability, for example 10006 for a failed login
            // token; the carrier's msg goes along as originMsg.
            ResultDispatcher.dispatch(OperatorCodes.fromAbility(ability), ability, listener, msg, operatorType);
        }
        if (ability == 0) {
            broadcasts.sendBroadcast(Keys.mainIntent(40215).putExtra("broad_arg1", success));
        }
    }
}
