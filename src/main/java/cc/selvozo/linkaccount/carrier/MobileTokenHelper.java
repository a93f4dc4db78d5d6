/*
 * China Mobile helper: binds AuthnHelper's instance with operator type 1 and access type cm.
 * getInstance makes a new helper on the application context on every call, and login and
 * mobileCode always pass the fixed 5000 ms, never a caller's timeout.
 */
package cc.selvozo.linkaccount.carrier;

import android.content.Context;

import cc.selvozo.linkaccount.callback.TokenResultListener;

import com.cmic.sso.sdk.auth.AuthnHelper;

/** China Mobile, through its login SDK. */
public class MobileTokenHelper extends CarrierTokenHelper {
    /** China Mobile's SDK takes no timeout for a login or a mobile code: its own. */
    private static final int SDK_TIMEOUT = 5000;

    private MobileTokenHelper(Context context) {
        super(context, AuthnHelper.getInstance(context), 1, "cm");
    }

    public static MobileTokenHelper getInstance(Context context) {
        return new MobileTokenHelper(context.getApplicationContext());
    }

    public void login(TokenResultListener listener) {
        request(1, null, listener, SDK_TIMEOUT);
    }

    public void mobileCode(TokenResultListener listener) {
        request(2, null, listener, SDK_TIMEOUT);
    }
}
