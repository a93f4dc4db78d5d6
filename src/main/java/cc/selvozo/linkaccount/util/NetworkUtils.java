/*
 * Static helpers that read connectivity and telephony state from the system services of whatever
 * context is passed. Nothing is cached, so each call reflects the moment it runs. Availability and
 * Wi-Fi both come from the active network's NetworkInfo, while SIM and data state come from
 * TelephonyManager. Only getAppName takes its context from the LinkAccount singleton, so it needs
 * that instance to exist.
 */
package cc.selvozo.linkaccount.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cc.selvozo.linkaccount.LinkAccount;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // True only when the active network is both connected and Wi-Fi, so it is false while
        // Wi-Fi is up but another network is the active one.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean hasSimCard(Context context) {
        // Only a SIM in the ready state counts; an absent, locked or not-yet-ready SIM gives
        // false.
        return getTelephonyManager(context).getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** Whether mobile data is switched on. */
    public static boolean isMobileNetworkEnabled(Context context) {
        return getTelephonyManager(context).isDataEnabled();
    }

    public static String getAppName() {
        Context context = LinkAccount.getInstance().getApplicationContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
