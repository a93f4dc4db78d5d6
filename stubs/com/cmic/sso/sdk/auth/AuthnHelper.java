// Stand-in for China Mobile's one-tap login SDK (see carrier.login.SimLoginSdk): answers on a
// China Mobile SIM; in debug mode it logs each answer.
package com.cmic.sso.sdk.auth;

import android.content.Context;

import carrier.login.SimLoginSdk;

public class AuthnHelper extends SimLoginSdk {
    private static boolean debugMode = false;

    private AuthnHelper(Context context) {
        super(context, 0);
    }

    public static AuthnHelper getInstance(Context context) {
        return new AuthnHelper(context.getApplicationContext());
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    @Override
    protected boolean isDebug() {
        return debugMode;
    }
}
