/*
 * A plain mutable pair of an ApiRequest and its ResponseData, with no checks and no copying. Each
 * field stays null until its setter runs, so a reader on the main looper gets null for any side
 * that was never set.
 */
package cc.selvozo.linkaccount.request;

import cc.selvozo.linkaccount.request.requestcore.ApiRequest;
import cc.selvozo.linkaccount.request.requestcore.ResponseData;

/** A request with its answer, handed from the worker thread to the main looper. */
public class RequestResultHolder {
    private ApiRequest request;
    private ResponseData response;

    public ApiRequest getRequest() {
        return request;
    }

    public void setRequest(ApiRequest request) {
        this.request = request;
    }

    public ResponseData getResponse() {
        return response;
    }

    public void setResponse(ResponseData response) {
        this.response = response;
    }
}
