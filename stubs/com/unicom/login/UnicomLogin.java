// Stand-in for China Unicom's one-tap login SDK (see carrier.login.SimLoginSdk): answers on a
// China Unicom SIM.
package com.unicom.login;

import android.content.Context;

import carrier.login.SimLoginSdk;

public class UnicomLogin extends SimLoginSdk {

    public UnicomLogin(Context context) {
        super(context, 1);
    }
}
