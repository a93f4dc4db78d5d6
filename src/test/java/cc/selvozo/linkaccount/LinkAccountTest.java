/*
 * Exercises the LinkAccount singleton on the fixture that SdkTestBase builds. It covers creation
 * and the errors logged on bad calls, environment checks reported to the listener, the debug
 * switch over the SDK's and AuthnHelper's logs, the release of cellular network requests on
 * destroy, and the lifecycle reports an activity sends. Every test starts from singletons that
 * setUpDevice has reset, so the tests do not depend on their order. Most tests create the SDK with
 * start() and then await() a listener message or a server request.
 */
package cc.selvozo.linkaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import cc.selvozo.linkaccount.config.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class LinkAccountTest extends SdkTestBase {

    /**
     * True when any log captured so far in this test under the tag contains the fragment. An
     * earlier message still counts unless ShadowLog.clear() has run since.
     */
    private static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(part));
    }

    @Test
    public void getInstanceCreatesTheSdkOnce() {
        // Before any getInstance(app, key) has run, the no-argument form gives null and logs
        // 10001. An empty key also gives null, and logs 10003.
        assertNull(LinkAccount.getInstance());
        assertTrue(logged("LinkAccount", "10001"));
        assertNull(LinkAccount.getInstance(app, ""));
        assertTrue(logged("LinkAccount", "10003"));

        // The SDK is expected to read the OAID from this property and save it to SharedPrefs off
        // the test thread, hence the await below. Clearing it in finally keeps it out of later
        // tests.
        System.setProperty("device.oaid", "oaid-of-device");
        try {
            LinkAccount linkAccount = LinkAccount.getInstance(app, KEY);
            assertSame(linkAccount, LinkAccount.getInstance(app, KEY));
            assertSame(linkAccount, LinkAccount.getInstance());
            await(() -> SharedPrefs.getInstance(app).getOaid().equals("oaid-of-device"));
        } finally {
            System.clearProperty("device.oaid");
        }
    }

    @Test
    public void environmentChecksReachTheListener() {
        LinkAccount linkAccount = start();
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Each check removes one precondition and expects that call's ability number (0 pre-login,
        // 1 login token, 2 mobile code) with its own code. It then restores the condition so that
        // the next check fails for its own reason only.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        linkAccount.preLogin(3000);
        awaitHeard("failed 0 {\"code\":10015");
        shadowOf(connectivity).setActiveNetworkInfo(network);

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        linkAccount.getLoginToken(3000);
        awaitHeard("failed 1 {\"code\":10019");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);

        shadowOf(telephony).setDataEnabled(false);
        linkAccount.getMobileCode(3000);
        awaitHeard("failed 2 {\"code\":10018");
        shadowOf(telephony).setDataEnabled(true);

        // With no listener the failure has nowhere to go, so the test expects it as a 10008 log
        // line instead.
        linkAccount.setTokenResultListener(null);
        linkAccount.getLoginToken(3000);
        assertTrue(logged("LinkAccount", "10008"));
    }

    @Test
    public void setDebugSwitchesTheLogs() {
        LinkAccount linkAccount = start();
        // AuthnHelper logs only when its static debugMode is true, so the "prefetch" line shows
        // that setDebug passed the switch on to AuthnHelper.
        linkAccount.setDebug(true);
        linkAccount.preLogin(3000);
        awaitHeard("success 0");
        assertTrue(logged("LinkAccount", "开始预取号"));
        assertTrue(logged("AuthnHelper", "prefetch"));

        linkAccount.setDebug(false);
        // Clearing first leaves only the second pre-login's logs to check. Error-level lines are
        // still allowed; only lines below ERROR from the two tags must be gone.
        ShadowLog.clear();
        linkAccount.preLogin(3000);
        // heard already holds "success 0" from the first pre-login, so a size of 2 means the
        // second one has answered.
        await(() -> heard.size() == 2);
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.type < Log.ERROR
                && (log.tag.equals("LinkAccount") || log.tag.equals("AuthnHelper"))));
    }

    @Test
    public void destroyReleasesTheCellularRequests() throws InterruptedException {
        LinkAccount linkAccount = LinkAccount.getInstance(app, KEY);
        // Polls up to 300 × 10 ms for the SDK to register its cellular network callback. await()
        // is not used because it answers each callback with onAvailable.
        for (int i = 0; i < 300 && shadowOf(connectivity).getNetworkCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // The callback list must be empty right after destroy, with no looper run in between.
        linkAccount.destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void activitiesSendLifecycleReports() {
        start();
        // setup() brings the activity to resumed, which must send a log_type=2 report at once;
        // log_type=1 must not have gone out yet.
        Robolectric.buildActivity(Activity.class).setup();
        awaitRequest("/log/lifecycle?app_key=" + KEY + "&log_type=2");
        assertFalse(server.requests.stream().anyMatch(request -> request.contains("/log/lifecycle?app_key=" + KEY + "&log_type=1")));
        // Moving the main looper's clock five seconds on releases the delayed log_type=1 report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitRequest("/log/lifecycle?app_key=" + KEY + "&log_type=1");
    }
}
