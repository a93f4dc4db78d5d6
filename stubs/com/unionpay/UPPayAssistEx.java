// Stand-in for the UnionPay SDK's UPPayAssistEx: finds the wallet app and starts it for its
// result. It never pays: the pay result reaches the host only as the wallet's reply through the
// host activity's onActivityResult.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class UPPayAssistEx {
    public static final String WALLET_PACKAGE = "com.unionpay";
    public static final int REQUEST_CODE = 10;

    public static boolean checkWalletInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WALLET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Mode "00" is the production environment, "01" the test one. */
    public static void startPay(Activity activity, String spId, String sysProvider, String orderId, String mode) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(WALLET_PACKAGE);
        intent.putExtra("tn", orderId);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
