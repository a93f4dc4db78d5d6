/*
 * Callback for the accurate-id request, given the id and a message.
 */
package cc.selvozo.linkaccount.callback;

public interface AccurateResultListener {

    /** id is empty when it could not be had; msg then says why. */
    void accurateId(String id, String msg);
}
