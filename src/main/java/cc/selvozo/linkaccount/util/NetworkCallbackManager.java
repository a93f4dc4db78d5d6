/*
 * Requests a cellular network with internet capability from ConnectivityManager and relays the
 * outcome to a NetworkCallback at most once. Each register adds a system callback to pending. The
 * first of onAvailable, onUnavailable or release to reach that callback removes it, and answered
 * lets only that first one proceed. A late answer after a release or a timeout is therefore
 * dropped. The single instance holds the application context's ConnectivityManager.
 */
package cc.selvozo.linkaccount.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

/** Asks the system for a cellular network and forwards its first answer. */
public class NetworkCallbackManager {
    /**
     * If no cellular network turns up within 5000 ms, the system calls onUnavailable.
     */
    private static final int TIMEOUT_MS = 5000;
    private static NetworkCallbackManager instance;

    private final ConnectivityManager connectivityManager;
    /**
     * System callbacks still waiting for an answer; every access synchronizes on this list,
     * because release and the system's answers may arrive on different threads.
     */
    private final List<ConnectivityManager.NetworkCallback> pending = new ArrayList<>();

    private NetworkCallbackManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized NetworkCallbackManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkCallbackManager(context.getApplicationContext());
        }
        return instance;
    }

    public void register(final NetworkCallback callback) {
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        ConnectivityManager.NetworkCallback systemCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The callback sends on this thread, so the network is released once it returns.
                if (answered(this)) {
                    callback.onAvailable(network);
                    connectivityManager.unregisterNetworkCallback(this);
                }
            }

            @Override
            public void onUnavailable() {
                // The system has already released a request that found no network.
                if (answered(this)) {
                    callback.onUnavailable();
                }
            }
        };
        synchronized (pending) {
            pending.add(systemCallback);
        }
        // The callback is added to pending before requestNetwork is called, so an answer that
        // arrives at once still finds it there and is not dropped.
        connectivityManager.requestNetwork(request, systemCallback, TIMEOUT_MS);
    }

    /** Unregisters the requests still waiting for a network. */
    public void release() {
        synchronized (pending) {
            // Unregistering stops the system from answering these callbacks, so the callers of
            // released requests get neither onAvailable nor onUnavailable.
            for (ConnectivityManager.NetworkCallback callback : pending) {
                connectivityManager.unregisterNetworkCallback(callback);
            }
            pending.clear();
        }
    }

    /**
     * Returns true only for the caller that actually removes the callback. For example, when
     * onAvailable races release, the loser sees false and does nothing.
     */
    private boolean answered(ConnectivityManager.NetworkCallback callback) {
        synchronized (pending) {
            return pending.remove(callback);
        }
    }
}
