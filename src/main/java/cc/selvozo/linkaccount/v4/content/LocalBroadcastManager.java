/*
 * An in-process event bus. Receivers register with an IntentFilter; sendBroadcast picks those
 * whose filter matches the intent's action and calls them later on the main looper. The targets
 * are fixed at send time under the lock, so a receiver registered or removed afterwards does not
 * change who gets that broadcast. Only the action is matched; the rest of the filter is ignored.
 */
package cc.selvozo.linkaccount.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Broadcasts within the process, delivered on the main looper to the receivers whose filter matches. */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by receiver, so registering the same receiver again replaces its filter. LinkedHashMap
     * keeps delivery in registration order.
     */
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public void sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                if (entry.getValue().matchAction(intent.getAction())) {
                    targets.add(entry.getKey());
                }
            }
        }
        // Always posted, even from the main thread, so no receiver ever runs inside sendBroadcast;
        // delivery happens only after the current message finishes.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    receiver.onReceive(appContext, intent);
                }
            }
        });
    }
}
