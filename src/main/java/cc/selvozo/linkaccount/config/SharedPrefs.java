/*
 * Thin wrapper over the private preferences file linkaccount. Every getInstance makes a new
 * wrapper, but all of them share that file. saveConfig and clearCache touch only the four text and
 * four flag keys of the server config; the OAID, first-run, network and auth-screen flags have
 * their own setters or are only read here. Writes use apply, so they are asynchronous but visible
 * at once to readers in the same process.
 */
package cc.selvozo.linkaccount.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** The SDK's SharedPreferences: the app's config from the server, the OAID and the SDK's flags. */
public class SharedPrefs {
    /**
     * These keys go through saveConfig and clearCache together, so a key added here is saved and
     * cleared with the rest.
     */
    private static final String[] CONFIG_TEXTS = {"app_key", "app_secret", "token", "sign"};
    private static final String[] CONFIG_FLAGS = {"cm_disabled", "cu_disabled", "ct_disabled", "auth_enabled"};

    private final SharedPreferences prefs;

    private SharedPrefs(Context context) {
        prefs = context.getSharedPreferences("linkaccount", Context.MODE_PRIVATE);
    }

    public static SharedPrefs getInstance(Context context) {
        return new SharedPrefs(context);
    }

    /** Keeps the config the server answered with. */
    public void saveConfig(JSONObject config) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : CONFIG_TEXTS) {
            // A key missing from the answer is written as an empty string or false, so it
            // overwrites whatever was saved before rather than keeping it.
            editor.putString(key, config.optString(key));
        }
        for (String key : CONFIG_FLAGS) {
            editor.putBoolean(key, config.optBoolean(key));
        }
        editor.apply();
    }

    public void clearCache() {
        // Removing the keys makes the getters fall back to their defaults: empty strings and
        // false.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : CONFIG_TEXTS) {
            editor.remove(key);
        }
        for (String key : CONFIG_FLAGS) {
            editor.remove(key);
        }
        editor.apply();
    }

    public String getAppKey() {
        return prefs.getString("app_key", "");
    }

    public String getAppSecret() {
        return prefs.getString("app_secret", "");
    }

    public String getToken() {
        return prefs.getString("token", "");
    }

    public String getAppSign() {
        return prefs.getString("sign", "");
    }

    public boolean isMobileDisabled() {
        return prefs.getBoolean("cm_disabled", false);
    }

    public boolean isUnicomDisabled() {
        return prefs.getBoolean("cu_disabled", false);
    }

    public boolean isTelecomDisabled() {
        return prefs.getBoolean("ct_disabled", false);
    }

    public boolean isAuthEnabled() {
        return prefs.getBoolean("auth_enabled", false);
    }

    public String getOaid() {
        return prefs.getString("oaid", "");
    }

    public void setOaid(String oaid) {
        prefs.edit().putString("oaid", oaid).apply();
    }

    /** Set once a pre-fetch over the mobile network has succeeded. */
    public void setMobileNetworkReady(boolean ready) {
        prefs.edit().putBoolean("mobile_network_ready", ready).apply();
    }

    public boolean isMobileNetworkReady() {
        return prefs.getBoolean("mobile_network_ready", false);
    }

    public boolean isDataAvailable() {
        return prefs.getBoolean("data_available", false);
    }

    /** True until the first config request has gone out: the cached config is not used before. */
    public boolean isFirstRun() {
        // Defaults to true, so a fresh install counts as a first run until setFirstRun(false) is
        // called.
        return prefs.getBoolean("first_run", true);
    }

    public void setFirstRun(boolean firstRun) {
        prefs.edit().putBoolean("first_run", firstRun).apply();
    }

    public boolean isCellularForced() {
        return prefs.getBoolean("cellular_forced", false);
    }

    public void setCarrierEnabled(boolean enabled) {
        prefs.edit().putBoolean("carrier_enabled", enabled).apply();
    }

    public void setUseDefaultAuthActivity(boolean value) {
        prefs.edit().putBoolean("use_default_auth_activity", value).apply();
    }

    /** Without the default auth screen, the pre-fetched number is ready for a direct login. */
    public boolean isSimReady() {
        // Inverted: with nothing saved, use_default_auth_activity reads true and this returns
        // false.
        return !prefs.getBoolean("use_default_auth_activity", true);
    }

    public boolean isSimChanged() {
        return prefs.getBoolean("sim_changed", false);
    }
}
