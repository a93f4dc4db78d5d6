/*
 * Tests the kw_pay Flutter plugin's pay method. The plugin is attached to a BinaryMessenger and to
 * an ActivityPluginBinding that the test keeps. call() sends a method call on the kw_pay channel
 * and appends each answer to answers, which is never cleared. Tests cover a missing type, a
 * missing wallet app and an unknown method. They also follow the wallet path from starting the
 * wallet with the right extras to its reply arriving through the binding's onActivityResult.
 */
package com.zaltavex.kw_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KwPayPluginTest {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<String> answers = new ArrayList<>();
    private Activity activity;
    /**
     * Kept so that the test can hand an activity result to the listener the plugin registered on
     * it.
     */
    private ActivityPluginBinding activityBinding;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activityBinding = new ActivityPluginBinding(activity);
        KwPayPlugin plugin = new KwPayPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(activityBinding);
    }

    /**
     * Unlike the kawa_umeng call(), this neither clears answers nor waits. Answers accumulate and
     * are checked right after each call, which works only if the plugin answers before
     * invokeMethod returns.
     */
    private void call(String method, String... keysAndValues) {
        Map<String, String> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        messenger.invokeMethod("kw_pay", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(String.valueOf(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answers.add("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        });
    }

    /**
     * Registers package com.unionpay with the shadow package manager, the name
     * UPPayAssistEx.checkWalletInstalled looks up.
     */
    private void installWallet() {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.unionpay";
        shadowOf(activity.getPackageManager()).installPackage(wallet);
    }

    @Test
    public void payNeedsATypeAndTheWallet() {
        call("pay", "orderId", "T1");
        // Without a type, pay answers error -1 before anything else.
        assertEquals("[error -1 请提交支付类型]", answers.toString());

        // Without the wallet the plugin shows a toast, starts nothing and answers nothing:
        // refund's notImplemented below lands at index 1, right after the first error.
        call("pay", "type", "upPay", "orderId", "T1");
        assertEquals("请先安装云闪付后", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        call("refund");
        assertEquals("notImplemented", answers.get(1));
    }

    @Test
    public void upPayStartsTheWalletAndAnswersItsReply() {
        installWallet();
        // A null mode and "dev" must both give mode 01, and "prod" must give 00.
        String[][] modes = {{null, "01"}, {"dev", "01"}, {"prod", "00"}};
        for (String[] mode : modes) {
            call("pay", "type", "upPay", "orderId", "T2", "mode", mode[0]);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("com.unionpay", started.intent.getPackage());
            assertEquals("T2", started.intent.getStringExtra("tn"));
            assertEquals(mode[1], started.intent.getStringExtra("mode"));
        }
        // 10 is UPPayAssistEx.REQUEST_CODE. The reply's pay_result extra is answered as a map, and
        // it is the only answer even though three pays were started, so starting a pay answers
        // nothing.
        activityBinding.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals("[{result=success}]", answers.toString());
    }
}
