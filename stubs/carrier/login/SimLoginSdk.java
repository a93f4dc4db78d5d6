// Common part of the stand-ins for the carriers' one-tap login SDKs (China Mobile's AuthnHelper,
// UnicomLogin, TelecomLogin). No carrier gateway can be reached here, so each answers from the
// device: TelephonyManager.getSimOperator() says whose SIM it is, getLine1Number() gives the
// number. Tokens are computed from the app's credentials, the number and the kind of call. On
// another carrier's SIM the carrier's gateway can't be reached, so the failure comes only once the
// caller's timeout has passed.
package carrier.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class SimLoginSdk {
    public static final String PRE_FETCH = "prefetch";
    public static final String LOGIN = "login";
    public static final String MOBILE_CODE = "code";

    private static final String[][] CARRIERS = {
            {"移动", "46000", "46002", "46004", "46007", "46008"},
            {"联通", "46001", "46006", "46009"},
            {"电信", "46003", "46005", "46011"}};

    private final Context context;
    private final int carrier;

    /** carrier: 0 China Mobile, 1 China Unicom, 2 China Telecom. */
    protected SimLoginSdk(Context context, int carrier) {
        this.context = context;
        this.carrier = carrier;
    }

    public interface Callback {
        void onResult(JSONObject answer);
    }

    /**
     * Answers on the main thread with code 0, the masked number and a token of the kind asked for,
     * or with code 1 and a message. An access code, when given, must be the pre-fetch token of
     * this number.
     */
    public void request(String kind, String appId, String appKey, String accessCode, int timeout, final Callback callback) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = carrierOf(telephony.getSimOperator());
        String number = telephony.getLine1Number();
        final JSONObject answer = new JSONObject();
        boolean ownSim = CARRIERS[carrier][0].equals(sim);
        try {
            if (!ownSim) {
                answer.put("code", 1).put("msg", "认证网关无响应，当前为" + sim + "卡");
            } else if (number == null || number.length() < 7) {
                answer.put("code", 1).put("msg", "无法获取本机号码");
            } else if (accessCode != null && !accessCode.equals(token(appId, appKey, number, PRE_FETCH))) {
                answer.put("code", 1).put("msg", "accessCode无效");
            } else {
                answer.put("code", 0).put("msg", "success").put("token", token(appId, appKey, number, kind))
                        .put("mobile", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
            }
        } catch (JSONException ignored) {
        }
        if (isDebug()) {
            Log.d(getClass().getSimpleName(), kind + ": " + answer);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onResult(answer);
            }
        }, ownSim ? 0 : timeout);
    }

    protected boolean isDebug() {
        return false;
    }

    private static String carrierOf(String simOperator) {
        for (String[] carrier : CARRIERS) {
            for (int i = 1; i < carrier.length; i++) {
                if (carrier[i].equals(simOperator)) {
                    return carrier[0];
                }
            }
        }
        return "未知";
    }

    private static String token(String... parts) {
        byte[] seed = String.join(":", parts).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(seed).toString().replace("-", "");
    }
}
