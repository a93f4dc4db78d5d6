/*
 * Shared constants: the intent that every SDK event is broadcast with, and the param and config
 * key strings sent to the server. mainIntent builds a new Intent on every call, with the fixed
 * action and the event code under "code". Callers can therefore add their own extras without
 * affecting other broadcasts. ConfigKey values are joined after "sdk/" to form request hosts.
 */
package cc.selvozo.linkaccount.util;

import android.content.Intent;

public class Keys {

    /** An event with its code, for the receiver LinkAccount registers. */
    public static Intent mainIntent(int code) {
        return new Intent("cc.linkedme.linkaccount.MAIN_ACTION").putExtra("code", code);
    }

    /** Names of the params the SDK sends. */
    public enum ParamKey {
        APP_KEY("app_key"),
        LOG_TYPE("log_type"),
        ACCESS_TYPE("access_type"),
        ACCESS_TOKEN("access_token"),
        MOBILE("mobile"),
        INSENSITIVE_NUMBER("insensitive_number"),
        OAID("oaid");

        private final String key;

        ParamKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Parts of the hosts that serve the app's config. */
    public enum ConfigKey {
        DOMAIN_IP("domain_ip"),
        CONFIG_INFO("config_info");

        private final String key;

        ConfigKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
