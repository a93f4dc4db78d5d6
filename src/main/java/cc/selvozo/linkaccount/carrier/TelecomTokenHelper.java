/*
 * China Telecom helper: a new TelecomLogin with operator type 3 and access type ct. login and
 * mobileCode pass the caller's timeout through and no access code.
 */
package cc.selvozo.linkaccount.carrier;

import android.content.Context;

import cc.selvozo.linkaccount.callback.TokenResultListener;

import com.telecom.login.TelecomLogin;

/** China Telecom, through its login SDK. */
public class TelecomTokenHelper extends CarrierTokenHelper {

    private TelecomTokenHelper(Context context) {
        super(context, new TelecomLogin(context), 3, "ct");
    }

    public static TelecomTokenHelper getInstance(Context context) {
        // Each call makes a new helper and a new TelecomLogin.
        return new TelecomTokenHelper(context.getApplicationContext());
    }

    public void login(TokenResultListener listener, int timeout) {
        request(1, null, listener, timeout);
    }

    public void mobileCode(TokenResultListener listener, int timeout) {
        request(2, null, listener, timeout);
    }
}
