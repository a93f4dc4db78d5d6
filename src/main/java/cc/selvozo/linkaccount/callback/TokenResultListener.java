/*
 * Receives the outcome of each ability; authLogId is the SDK's request id, taken from Logger when
 * the answer arrives.
 */
package cc.selvozo.linkaccount.callback;

/**
 * The app's listener. The first argument of both callbacks is the ability: 0 pre-login, 1 login
 * token, 2 mobile code.
 */
public interface TokenResultListener {

    void onSuccess(int ability, TokenResult result, String authLogId);

    /** msg is a JSON object: code, originMsg (the carrier's or the SDK's message) and more. */
    void onFailed(int ability, String msg);
}
