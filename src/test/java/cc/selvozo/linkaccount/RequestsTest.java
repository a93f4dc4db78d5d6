/*
 * Checks the traffic between the SDK and SdkServer: the config fetch and its cache, a refused key,
 * the accurate-ID call, the usage, device, event and biz reports, access tokens, and how requests
 * wait for a cellular network. The server records each request as a string with its status, path
 * and body, so tests match fragments with sent() or awaitRequest(). sim() picks the carrier by an
 * operator code from SimLoginSdk's table.
 */
package cc.selvozo.linkaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cc.selvozo.linkaccount.config.SharedPrefs;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

public class RequestsTest extends SdkTestBase {

    /**
     * Looks only at requests recorded so far, without waiting. It therefore proves an absence only
     * once the SDK has had time to send.
     */
    private boolean sent(String part) {
        return server.requests.stream().anyMatch(request -> request.contains(part));
    }

    @Test
    public void initialiseSavesTheConfigAndPreFetches() throws Exception {
        LinkAccount linkAccount = start();
        SharedPrefs prefs = SharedPrefs.getInstance(app);
        // The secret and sign in the server's config answer must be saved unchanged.
        assertEquals(server.config.getString("app_secret"), prefs.getAppSecret());
        assertEquals(server.config.getString("sign"), prefs.getAppSign());
        // 40210 ran the pre-fetch: a mobile code needs its result.
        linkAccount.getMobileCode(3000);
        awaitHeard("success 2 6666 138****8000");

        // Created again with the config cached for the same key: no config request.
        setUpDevice();
        linkAccount = start();
        linkAccount.getMobileCode(3000);
        awaitHeard("success 2");
        assertFalse(sent("config_info"));
    }

    @Test
    public void aRefusedKeyFails() {
        // A key the server does not know gets a 403. The failure reaches the listener as ability 3
        // with code 10000, even though the listener is set only after creation.
        LinkAccount.getInstance(app, "unknown-key").setTokenResultListener(listener);
        awaitHeard("failed 3 {\"code\":10000");
        assertTrue(sent("403 /sdk/config_info"));
    }

    @Test
    public void accurateIdComesFromTheServer() {
        // The OAID goes out with the masked number. The ID returned must equal what
        // SdkServer.accurateId computes from the same two values.
        System.setProperty("device.oaid", "oaid-7");
        List<String> ids = new ArrayList<>();
        try {
            start().getAccurateId((id, msg) -> ids.add(id));
            await(() -> !ids.isEmpty());
        } finally {
            System.clearProperty("device.oaid");
        }
        assertTrue(sent("/sdk/accurate_id {\"app_key\":\"" + KEY + "\",\"insensitive_number\":\"138****8000\",\"oaid\":\"oaid-7\"}"));
        assertEquals(SdkServer.accurateId("138****8000", "oaid-7"), ids.get(0));

        List<String> failures = new ArrayList<>();
        // Without a SIM the id is an empty string, since null would make "null|". The message is
        // the 10019 JSON.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        LinkAccount.getInstance().getAccurateId((id, msg) -> failures.add(id + "|" + msg));
        await(() -> !failures.isEmpty());
        assertTrue(failures.get(0).startsWith("|{\"code\":10019"));
    }

    @Test
    public void reportsReachTheServer() {
        LinkAccount linkAccount = start();
        // With the default activity off, getLoginToken answers the listener with the token
        // directly, so heard.get(1) holds it.
        linkAccount.useDefaultAuthActivity(false);
        awaitRequest("/log/usage?app_key=" + KEY + "&log_type=0");
        // The device report is delayed. Moving the main looper five seconds on sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitRequest("/log/device?brand=");

        linkAccount.preLogin(3000);
        awaitRequest("/log/usage?app_key=" + KEY + "&log_type=1");
        awaitRequest("/log/event?");
        linkAccount.getLoginToken(3000);
        awaitHeard("success 1");
        // heard.get(1) reads "success 1 code mobile token", so split index 4 is the token; index 0
        // holds the pre-login's answer.
        String token = heard.get(1).split(" ")[4];
        // Decoded by the server from the params PayloadEncoder encoded.
        awaitRequest("200 /sdk/access_token {\"app_key\":\"" + KEY + "\",\"access_type\":\"cm\",\"access_token\":\"" + token + "\"");
        awaitRequest("/log/biz?app_key=" + KEY + "&biz_type=6&log_type=2&cm=success");
    }

    @Test
    public void accessTokensAreDroppedWhileAuthIsDisabled() throws Exception {
        // auth_enabled false must stop the access_token upload while the biz log still goes out.
        // settle() then gives any late upload time to show up.
        server.config.put("auth_enabled", false);
        LinkAccount linkAccount = start();
        linkAccount.useDefaultAuthActivity(false);
        linkAccount.getLoginToken(3000);
        awaitHeard("success 1");
        awaitRequest("/log/biz?");
        settle();
        assertFalse(sent("access_token"));
    }

    @Test
    public void theBizLogGoesOutWhenEveryCarrierFails() {
        // 310260 is in no row of SimLoginSdk's table, so each carrier fails only after its
        // timeout. The five-second advance runs those delayed failures, and the biz log then
        // carries an empty cm.
        sim("310260");
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitRequest("/log/biz?app_key=" + KEY + "&biz_type=6&log_type=1&cm=");
    }

    @Test
    public void mobileRequestsWaitForACellularNetwork() throws Exception {
        // 46001 is in UnicomLogin's row. With a SIM present, config_info must wait: it is not sent
        // while the network callback is registered but unanswered. It goes out once await answers
        // the callback with onAvailable.
        sim("46001");
        LinkAccount linkAccount = LinkAccount.getInstance(app, KEY);
        linkAccount.setTokenResultListener(listener);
        linkAccount.useDefaultAuthActivity(false);
        for (int i = 0; i < 300 && shadowOf(connectivity).getNetworkCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertFalse(sent("config_info"));
        await(() -> sent("config_info"));

        linkAccount.getLoginToken(3000);
        awaitHeard("success 1");
        // No cellular network comes: the Unicom access-token request goes out unbound.
        await(() -> {
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                callback.onUnavailable();
            }
            return sent("/sdk/access_token");
        });
        assertTrue(sent("\"access_type\":\"cu\""));
        assertTrue(sent("network_type=1"));
    }

    @Test
    public void withoutASimRequestsGoOutAtOnce() {
        // With no SIM, no network callback may be registered and config_info goes out directly.
        // The loop idles the looper itself, because await would answer callbacks.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        LinkAccount.getInstance(app, KEY);
        for (int i = 0; i < 300 && !sent("config_info"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(sent("config_info"));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
