/*
 * Central logging under the LinkAccount tag. info, warn and printThrowable write only while debug
 * is on, while both report overloads always log at error level. The four-argument report also
 * broadcasts the failure as event 40207, with code, ability and message as extras. That broadcast
 * happens only once a LinkAccount instance exists.
 */
package cc.selvozo.linkaccount.util;

import android.content.Intent;
import android.util.Log;

import cc.selvozo.linkaccount.LinkAccount;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

import java.util.UUID;

public class Logger {
    private static final String TAG = "LinkAccount";
    /**
     * Volatile, so a change made by setDebugEnabled on one thread is seen by log calls on other
     * threads.
     */
    private static volatile boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void info(String msg) {
        if (debugEnabled) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        if (debugEnabled) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void printThrowable(Throwable e) {
        if (debugEnabled) {
            Log.w(TAG, e);
        }
    }

    /**
     * Returns a fresh random UUID on every call, so each JSON request sent through RequestBuilder
     * carries its own X-Request-Id.
     */
    public static String getRequestId() {
        return UUID.randomUUID().toString();
    }

    /** Logs a failure, whether or not debug is on. */
    public static void report(int code, String msg, Throwable e) {
        Log.e(TAG, code + " " + msg, e);
    }

    /** Logs a failure and hands it, through broadcast 40207, to the app's listener. */
    public static void report(int code, int ability, String msg, Throwable e) {
        report(code, msg, e);
        LinkAccount linkAccount = LinkAccount.getInstance();
        if (linkAccount != null) {
            Intent intent = Keys.mainIntent(40207)
                    .putExtra("broad_arg1", code).putExtra("broad_arg2", ability).putExtra("broad_object", msg);
            LocalBroadcastManager.getInstance(linkAccount.getApplicationContext()).sendBroadcast(intent);
        }
    }
}
