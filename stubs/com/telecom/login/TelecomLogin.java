// Stand-in for China Telecom's one-tap login SDK (see carrier.login.SimLoginSdk): answers on a
// China Telecom SIM.
package com.telecom.login;

import android.content.Context;

import carrier.login.SimLoginSdk;

public class TelecomLogin extends SimLoginSdk {

    public TelecomLogin(Context context) {
        super(context, 2);
    }
}
