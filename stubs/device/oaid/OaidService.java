// Stand-in for the device's OAID service: gives the OAID that the system property device.oaid
// holds, empty when it is unset.
package device.oaid;

import android.content.Context;

public class OaidService {

    public static String getOaid(Context context) {
        return System.getProperty("device.oaid", "");
    }
}
