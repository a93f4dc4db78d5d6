/*
 * Receives the outcome of one cellular network request; NetworkCallbackManager calls at most one
 * of these methods per register.
 */
package cc.selvozo.linkaccount.util;

import android.net.Network;

/** The answer to a request for a cellular network. */
public interface NetworkCallback {

    void onAvailable(Network network);

    void onUnavailable();
}
