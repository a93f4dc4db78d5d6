/*
 * Immutable result handed to TokenResultListener.onSuccess. CarrierTokenHelper builds it from a
 * carrier answer with code 6666 and the answer's mobile and token, either of which is empty when
 * absent.
 */
package cc.selvozo.linkaccount.callback;

public class TokenResult {
    private final int resultCode;
    private final String mobile;
    private final String token;

    public TokenResult(int resultCode, String mobile, String token) {
        this.resultCode = resultCode;
        this.mobile = mobile;
        this.token = token;
    }

    /** 6666 on success. */
    public int getResultCode() {
        return resultCode;
    }

    /** The masked number, such as 138****8000. */
    public String getMobile() {
        return mobile;
    }

    /** The carrier's token, which the app's server exchanges for the number. */
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Includes the token in full, unlike PreFetchResult.toString.
        return "TokenResult{resultCode=" + resultCode + ", mobile=" + mobile + ", token=" + token + "}";
    }
}
