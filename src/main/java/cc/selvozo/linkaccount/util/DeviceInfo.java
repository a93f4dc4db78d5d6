/*
 * Collects the device fields the SDK reports and keeps them in a single lazily created instance.
 * putInto therefore copies the values captured at the last refresh, not live ones. Construction
 * runs loadDeviceInfo, which fills the build and app fields first and the network fields second,
 * and callers can refresh either half on its own. Only isMobileDataEnabled asks the system each
 * time it is called.
 */
package cc.selvozo.linkaccount.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** What the SDK reports of the device, kept until it is refreshed. */
public class DeviceInfo {
    private static DeviceInfo instance;

    private final Context context;
    private String brand;
    private String model;
    private String osVersion;
    private String appVersion;
    private String networkType;
    private String simOperator;

    private DeviceInfo(Context context) {
        this.context = context;
        loadDeviceInfo();
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the long-lived singleton holds no
            // shorter-lived context such as an activity.
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    public void loadDeviceInfo() {
        refreshDeviceInfo(context);
        refreshNetworkInfo(context);
    }

    public void refreshDeviceInfo(Context context) {
        brand = Build.BRAND;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found leaves appVersion empty instead of failing
            // construction.
            appVersion = "";
        }
    }

    public void refreshNetworkInfo(Context context) {
        // Wi-Fi is checked first. Any other connected active network counts as mobile, and no
        // connection gives none.
        networkType = NetworkUtils.isWifiConnected(context) ? "wifi" : NetworkUtils.isNetworkAvailable(context) ? "mobile" : "none";
        simOperator = NetworkUtils.getTelephonyManager(context).getSimOperator();
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean isMobileDataEnabled() {
        return NetworkUtils.isMobileNetworkEnabled(context);
    }

    /** Adds the device's info to the params of a request. */
    public void putInto(JSONObject params) throws JSONException {
        // Writes the six fields under fixed keys and overwrites any the params already hold. A
        // null field is left out, because JSONObject.put with a null value removes the key.
        params.put("brand", brand).put("model", model).put("os_version", osVersion).put("app_version", appVersion)
                .put("network_type", networkType).put("sim_operator", simOperator);
    }
}
