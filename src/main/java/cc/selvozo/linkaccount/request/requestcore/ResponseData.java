/*
 * The immutable result of one HTTP exchange as RequestBuilder builds it: status code, status
 * message and body text. A failed call gives code -1, the exception text as the message and an
 * empty body.
 */
package cc.selvozo.linkaccount.request.requestcore;

public class ResponseData {
    private final int code;
    private final String message;
    private final String body;

    public ResponseData(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    /** The HTTP status, or -1 when no answer came. */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }
}
