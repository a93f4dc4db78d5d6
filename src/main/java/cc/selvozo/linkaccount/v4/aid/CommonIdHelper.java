/*
 * Fetches the OAID synchronously from OaidService and passes it straight to the listener on the
 * calling thread, so getOAID returns only after the listener has run.
 */
package cc.selvozo.linkaccount.v4.aid;

import android.content.Context;

import device.oaid.OaidService;

/** Asks the device's OAID service for the OAID; empty when the device gives none. */
public class CommonIdHelper {
    private final CommonIdObtainListener listener;

    public CommonIdHelper(CommonIdObtainListener listener) {
        this.listener = listener;
    }

    public void getOAID(Context context) {
        listener.OnIdObtain(OaidService.getOaid(context));
    }
}
