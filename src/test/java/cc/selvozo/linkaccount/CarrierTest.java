/*
 * Robolectric tests of the SDK's carrier flows, driven through LinkAccount against the fake server
 * of SdkTestBase. They cover pre-login, login token and mobile code across SIMs, timeouts,
 * disabled carriers and the broadcasts these cause. Listener answers land in heard as text lines.
 * awaitHeard and settle wait for those lines, and the main looper's shadow clock advances time to
 * the exact millisecond.
 */
package cc.selvozo.linkaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cc.selvozo.linkaccount.carrier.PreFetchResult;
import cc.selvozo.linkaccount.config.SharedPrefs;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarrierTest extends SdkTestBase {

    /**
     * Records only two events from the main-action broadcasts: 40201, with its PreFetchResult's
     * operator type and mobile, and 40215, with its boolean. broad_object is read for every code
     * but used only for 40201, so codes that carry no PreFetchResult do no harm.
     */
    private List<String> listenToBroadcasts() {
        List<String> broadcasts = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = intent.getIntExtra("code", 0);
                PreFetchResult result = intent.getParcelableExtra("broad_object");
                if (code == 40201) {
                    broadcasts.add(code + " " + result.getOperatorType() + " " + result.getMobile());
                } else if (code == 40215) {
                    broadcasts.add(code + " " + intent.getBooleanExtra("broad_arg1", false));
                }
            }
        }, new IntentFilter("cc.linkedme.linkaccount.MAIN_ACTION"));
        return broadcasts;
    }

    @Test
    public void preLoginOnEachCarriersSim() throws Exception {
        String[] sims = {"46000", "46001", "46003"};
        // operatorType runs from 1 to 3 and picks the matching SIM code, so each pass expects its
        // 40201 broadcast to carry that same number.
        for (int operatorType = 1; operatorType <= 3; operatorType++) {
            setUpDevice();
            sim(sims[operatorType - 1]);
            LinkAccount linkAccount = start();
            // Listening starts only after start(), so only this pre-login's broadcasts are
            // compared.
            List<String> broadcasts = listenToBroadcasts();
            linkAccount.preLogin(3000);
            awaitHeard("success 0 6666 138****8000");
            assertEquals("[40201 " + operatorType + " 138****8000, 40215 true]", broadcasts.toString());
            // Cleared so that the next pass's awaitHeard is not satisfied by a line from this
            // pass.
            heard.clear();
        }
    }

    @Test
    public void whileTheOperatorIsUnknownTheFirstSuccessAnswers() {
        // Neither sim() nor start() is used here, so the operator is not known when the pre-login
        // begins.
        LinkAccount linkAccount = LinkAccount.getInstance(app, KEY);
        linkAccount.setTokenResultListener(listener);
        linkAccount.preLogin(3000);
        awaitHeard("success 0");
        // The other carriers' gateways fail once their 5 s have passed; their failures are only kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(1, heard.size());
        // The slower carriers' failures must neither reach the listener nor cause a log/biz
        // request.
        assertFalse(server.requests.stream().anyMatch(request -> request.contains("/log/biz")));
    }

    @Test
    public void withNoCarrierAnsweringPreLoginFailsAfterFiveSeconds() {
        LinkAccount linkAccount = LinkAccount.getInstance(app, "unknown-key");
        linkAccount.setTokenResultListener(listener);
        // The unknown key's own failure is heard and then cleared, so only the pre-login's answer
        // is counted.
        awaitHeard("10000");
        heard.clear();
        linkAccount.preLogin(3000);
        settle();
        // Nothing may be heard before the 5 s pass, and exactly one failure carrying 10005 must
        // arrive once they do.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("failed 0 {\"code\":10005"));
    }

    @Test
    public void loginTokenAfterAPreLogin() {
        LinkAccount linkAccount = start();
        linkAccount.useDefaultAuthActivity(false);
        linkAccount.preLogin(3000);
        awaitHeard("success 0");
        linkAccount.getLoginToken(3000);
        awaitHeard("success 1 6666 138****8000");
        assertNull(shadowOf(app).getNextStartedActivity());
        // The fifth space-separated field of a heard line holds the token, so the pre-login and
        // login tokens must differ.
        String preFetchToken = heard.get(0).split(" ")[4];
        String loginToken = heard.get(1).split(" ")[4];
        assertNotEquals(preFetchToken, loginToken);
        // The login token must also appear as access_token in a request sent to the server.
        awaitRequest("\"access_token\":\"" + loginToken + "\"");

        // Asked while a pre-login runs: replayed once it succeeds.
        heard.clear();
        // getLoginToken is called before the pre-login answers, and the pre-login's success must
        // still be heard first.
        linkAccount.preLogin(3000);
        linkAccount.getLoginToken(3000);
        awaitHeard("success 1");
        assertTrue(heard.get(0).startsWith("success 0"));
    }

    @Test
    public void loginTokenBeforeAnyPreLoginStartsOne() {
        LinkAccount linkAccount = LinkAccount.getInstance(app, KEY);
        linkAccount.setTokenResultListener(listener);
        linkAccount.useDefaultAuthActivity(false);
        linkAccount.getLoginToken(3000);
        awaitHeard("success 1");
        assertTrue(heard.get(0).startsWith("success 0"));
    }

    @Test
    public void mobileCodeNeedsAPreLogin() {
        LinkAccount linkAccount = LinkAccount.getInstance(app, KEY);
        linkAccount.setTokenResultListener(listener);
        linkAccount.getMobileCode(3000);
        awaitHeard("failed 2 {\"code\":10011");

        start().preLogin(3000);
        awaitHeard("success 0");
        linkAccount.getMobileCode(3000);
        awaitHeard("success 2 6666 138****8000");
    }

    @Test
    public void aDisabledCarrierEndsTheCall() throws Exception {
        // With cm_disabled in the served config, each call fails with its own code: 10007 for the
        // mobile code, 10006 for the login token and 10005 for pre-login.
        server.config.put("cm_disabled", true);
        LinkAccount linkAccount = start();
        linkAccount.getMobileCode(3000);
        awaitHeard("failed 2 {\"code\":10007,\"originMsg\":\"该应用移动运营商已被禁用");
        linkAccount.getLoginToken(3000);
        awaitHeard("failed 1 {\"code\":10006,\"originMsg\":\"该应用移动运营商已被禁用");
        linkAccount.preLogin(3000);
        awaitHeard("failed 0 {\"code\":10005,\"originMsg\":\"该应用移动运营商已被禁用");

        // Another carrier disabled does not end a China Mobile call.
        setUpDevice();
        // Clearing the cache drops the saved config, so the next start picks up the config with
        // the other carriers disabled.
        SharedPrefs.getInstance(app).clearCache();
        server.config.put("ct_disabled", true).put("cu_disabled", true);
        start().preLogin(3000);
        awaitHeard("success 0");
    }

    @Test
    public void timeoutsAreClampedBeforeTheHelper() {
        sim("46001");
        LinkAccount linkAccount = start();
        // A China Mobile SIM now: the Unicom gateway fails only once the helper's timeout has passed.
        sim("46000");
        // Each pair is the timeout passed in and the millisecond at which the failure must arrive;
        // for example, asking for 9000 must fail at exactly 8000.
        int[][] clamps = {{1000, 2000}, {3000, 5000}, {9000, 8000}};
        for (int[] clamp : clamps) {
            linkAccount.preLogin(clamp[0]);
            assertFailsAfter(clamp[1], "failed 0 {\"code\":10005");
            linkAccount.getMobileCode(clamp[0]);
            assertFailsAfter(clamp[1], "failed 2 {\"code\":10007");
        }
    }

    /**
     * Checks that the failure lands at exactly millis: nothing is heard at millis - 1, and one
     * millisecond later the failure is the first line heard.
     */
    private void assertFailsAfter(int millis, String failure) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis - 1));
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(heard.remove(0).startsWith(failure));
    }
}
