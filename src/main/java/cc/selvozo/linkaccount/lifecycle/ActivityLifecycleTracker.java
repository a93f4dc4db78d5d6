/*
 * Lifecycle callbacks that turn activity events into local broadcasts for LinkAccount; only the
 * started and resumed events are used, and the others are empty.
 */
package cc.selvozo.linkaccount.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cc.selvozo.linkaccount.util.Keys;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

/** Tells LinkAccount when the app's first activity starts (40213) and when an activity resumes (40212). */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Kept per tracker and never reset, so 40213 goes out once for each registered tracker, even
     * when all activities stop and a new one starts later.
     */
    private boolean started = false;

    @Override
    public void onActivityStarted(Activity activity) {
        if (!started) {
            started = true;
            send(activity, 40213);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Sent on every resume, the first one included. That first resume follows the start, so
        // 40213 comes before it.
        send(activity, 40212);
    }

    private static void send(Activity activity, int code) {
        Intent intent = Keys.mainIntent(code);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
