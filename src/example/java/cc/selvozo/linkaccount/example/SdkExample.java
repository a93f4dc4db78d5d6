/*
 * Drives the SDK end to end inside Robolectric. It starts SdkServer, points the SDK at the
 * server's URL through a system property, and gives the shadowed telephony service a SIM, a line
 * number and mobile data. One listener appends every result to a shared list, and each call is
 * followed by runUntil, which pumps the main looper until the list has grown by one entry, so the
 * steps run strictly one after another. The login step opens LoginAuthActivity from the intent the
 * SDK started and clicks its button. At the end the list is printed and the server stopped.
 */
package cc.selvozo.linkaccount.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cc.selvozo.linkaccount.LinkAccount;
import cc.selvozo.linkaccount.LoginAuthActivity;
import cc.selvozo.linkaccount.callback.TokenResult;
import cc.selvozo.linkaccount.callback.TokenResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/**
 * An app on a China Mobile SIM using the SDK against the server stand-in: pre-login, a login
 * token through the auth screen, a mobile code and the accurate id, each result printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Filled by the token listener and by the accurate-id callback. Its size is the only progress
     * signal runUntil checks, so a success and a failure both count as one finished step.
     */
    private final List<String> results = new ArrayList<>();
    private ConnectivityManager connectivity;

    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer("example-app-key");
        System.setProperty("linkaccount.host", server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("46000");
        shadowOf(telephony).setLine1Number("13800138000");
        shadowOf(telephony).setDataEnabled(true);

        LinkAccount linkAccount = LinkAccount.getInstance(app, "example-app-key");
        linkAccount.setTokenResultListener(new TokenResultListener() {
            @Override
            public void onSuccess(int ability, TokenResult result, String authLogId) {
                results.add("onSuccess(" + ability + ", " + result + ")");
            }

            @Override
            public void onFailed(int ability, String msg) {
                results.add("onFailed(" + ability + ", " + msg + ")");
            }
        });
        linkAccount.preLogin(3000);
        runUntil(() -> results.size() == 1);

        linkAccount.getLoginToken(3000);
        // The intent the SDK started carries the mobile and operatorType extras. Building the
        // activity from it runs onCreate, which reads them to fill the screen.
        Intent screen = shadowOf(app).getNextStartedActivity();
        LoginAuthActivity activity = Robolectric.buildActivity(LoginAuthActivity.class, screen).setup().get();
        // The content frame's only child is the LinearLayout given to setContentView. Its children
        // are title, number, slogan, login button and loading indicator, in that order, so index 3
        // is the button.
        ViewGroup views = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("auth screen shows " + screen.getStringExtra("mobile") + "; tapping its login button");
        views.getChildAt(3).performClick();
        runUntil(() -> results.size() == 2);
        // Called only after the login token result is recorded, so the screen stays open while the
        // request is in flight.
        linkAccount.quitAuthActivity();

        linkAccount.getMobileCode(3000);
        runUntil(() -> results.size() == 3);

        // This callback writes into the same list, so the fourth entry marks the end whether an id
        // or an error comes back.
        linkAccount.getAccurateId((id, msg) -> results.add("accurateId(" + id + ", " + msg + ")"));
        runUntil(() -> results.size() == 4);
        for (String result : results) {
            System.out.println(result);
        }
        server.stop();
    }

    /** Runs the app's main looper, the system granting each request for a cellular network. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of about 10 ms each, roughly five seconds. If the condition never
        // holds, the loop just stops and the next step runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Iterates over a copy because a callback may register or unregister callbacks while
            // it runs, which would change the live list in the middle of the loop.
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
            // Runs whatever has been posted to the main thread since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
