/*
 * China Unicom helper: a new UnicomLogin with operator type 2 and access type cu. Unlike the other
 * carriers, login passes an access code on to the carrier SDK, while mobileCode passes null; both
 * use the caller's timeout.
 */
package cc.selvozo.linkaccount.carrier;

import android.content.Context;

import cc.selvozo.linkaccount.callback.TokenResultListener;

import com.unicom.login.UnicomLogin;

/** China Unicom, through its login SDK. */
public class UnicomTokenHelper extends CarrierTokenHelper {

    private UnicomTokenHelper(Context context) {
        super(context, new UnicomLogin(context), 2, "cu");
    }

    public static UnicomTokenHelper getInstance(Context context) {
        return new UnicomTokenHelper(context.getApplicationContext());
    }

    /** Unicom's login takes the token of the pre-fetch as its access code. */
    public void login(String accessCode, TokenResultListener listener, int timeout) {
        request(1, accessCode, listener, timeout);
    }

    public void mobileCode(TokenResultListener listener, int timeout) {
        request(2, null, listener, timeout);
    }
}
