/*
 * Base fixture for the SDK tests. Before each test it clears the SDK's singletons by reflection,
 * starts a fresh SdkServer, points the SDK at it through the linkaccount.host property, and gives
 * the shadow TelephonyManager a ready SIM with data on. Subclasses create the SDK with start() and
 * collect listener answers in heard. They wait with await(), which also answers every pending
 * cellular network request with onAvailable and runs the main looper. awaitRequest and awaitHeard
 * are await() over the server's request log and over heard.
 */
package cc.selvozo.linkaccount;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cc.selvozo.linkaccount.callback.TokenResult;
import cc.selvozo.linkaccount.callback.TokenResultListener;
import cc.selvozo.linkaccount.config.SharedPrefs;
import cc.selvozo.linkaccount.request.requestcore.RequestCache;
import cc.selvozo.linkaccount.util.DeviceInfo;
import cc.selvozo.linkaccount.util.Logger;
import cc.selvozo.linkaccount.util.NetworkCallbackManager;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** An app on a China Mobile SIM whose SDK talks to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The key the server in setUpDevice is built for; the refusal test shows that another key gets
     * a 403.
     */
    protected static final String KEY = "test-app-key";

    protected SdkServer server;
    protected Application app;
    protected TelephonyManager telephony;
    protected ConnectivityManager connectivity;
    /** What the listener heard: "success ability mobile token" or "failed ability json". */
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * The ability argument is the kind of call; tests see 0 for pre-login, 1 for login token, 2
     * for mobile code and 3 for a config failure.
     */
    protected final TokenResultListener listener = new TokenResultListener() {
        @Override
        public void onSuccess(int ability, TokenResult result, String authLogId) {
            heard.add("success " + ability + " " + result.getResultCode() + " " + result.getMobile() + " " + result.getToken());
        }

        @Override
        public void onFailed(int ability, String msg) {
            heard.add("failed " + ability + " " + msg);
        }
    };

    @Before
    public void setUpDevice() throws Exception {
        // Each of these classes keeps its singleton in a static field named instance. Nulling it
        // makes the next getInstance build a new one, so only SharedPrefs content and other static
        // state carry over between tests. setAccessible lets the write work whatever the field's
        // access.
        for (Class<?> singleton : new Class<?>[] {LinkAccount.class, LocalBroadcastManager.class, DeviceInfo.class,
                NetworkCallbackManager.class, RequestCache.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        server = new SdkServer(KEY);
        // The property must hold the new server's URL so that the SDK sends to this test's server.
        System.setProperty("linkaccount.host", server.getUrl());
        app = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Default device: SIM ready, operator 46000 (the 移动 row), number 13800138000, mobile data
        // on. Each test changes one of these to reach another path.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        sim("46000");
        shadowOf(telephony).setDataEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop();
        // Logger's debug flag is static and is not among the reset singletons, so it is switched
        // off here for the next test.
        Logger.setDebugEnabled(false);
    }

    /**
     * Also resets the line number, so every operator change pairs with 13800138000.
     */
    protected void sim(String operator) {
        shadowOf(telephony).setSimOperator(operator);
        shadowOf(telephony).setLine1Number("13800138000");
    }

    /** Creates the SDK as an app does, and waits until its config is saved and its pre-fetch done. */
    protected LinkAccount start() {
        LinkAccount linkAccount = LinkAccount.getInstance(app, KEY);
        linkAccount.setTokenResultListener(listener);
        // Only the saved secret is polled; an empty secret means the config answer has not been
        // stored yet.
        await(() -> !SharedPrefs.getInstance(app).getAppSecret().isEmpty());
        return linkAccount;
    }

    /** Runs the main looper, the system answering each request for a cellular network, until the condition holds. */
    protected void await(BooleanSupplier condition) {
        // At most 500 rounds about 10 ms apart, roughly five seconds. Each round answers every
        // registered callback with the active network, runs the main looper's due tasks, and
        // sleeps so the SDK's worker threads can progress. The list is copied since callbacks may
        // change it. The final assert fails the test on timeout, and the last idle runs whatever
        // the satisfying step posted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the SDK run on for a while: for what should not happen. */
    protected void settle() {
        // An array because a lambda cannot change a local variable. The count passes 30 on the
        // 31st check, so await runs 30 rounds, about 300 ms.
        int[] rounds = {0};
        await(() -> ++rounds[0] > 30);
    }

    protected void awaitRequest(String part) {
        await(() -> server.requests.stream().anyMatch(request -> request.contains(part)));
    }

    protected void awaitHeard(String part) {
        await(() -> heard.stream().anyMatch(event -> event.contains(part)));
    }
}
