/*
 * Stands in for a Flutter host under Robolectric. One messenger and one activity binding are
 * shared by both plugins, which are attached to the engine and then to the activity before any
 * call. call() packs key-value pairs into a MethodCall, sends it through the messenger and prints
 * whichever Result method answers. The payment flow installs the wallet package between two pay
 * calls, reads the intent the plugin started for a result, and then feeds a success reply back
 * through the binding's onActivityResult.
 */
package com.zaltavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unionpay.UPPayAssistEx;
import com.zaltavex.kawa_umeng.KawaUmengPlugin;
import com.zaltavex.kw_pay.KwPayPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Plays the Flutter engine: attaches both plugins to an activity, calls their channels, prints each answer. */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
    /**
     * Both plugins register their channels on this one messenger, so call() reaches either plugin
     * just by channel name.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same binding goes to both plugins, so the onActivityResult at the end reaches
        // whichever of them listens for it.
        ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
        KawaUmengPlugin umeng = new KawaUmengPlugin();
        umeng.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        umeng.onAttachedToActivity(activityBinding);
        KwPayPlugin pay = new KwPayPlugin();
        pay.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        pay.onAttachedToActivity(activityBinding);

        // Each umeng call is waited on in call() until one of its Result methods fires or about
        // three seconds pass.
        call("kawa_umeng", "init", "appkey", "5f3a1b2c", "channel", "example");
        call("kawa_umeng", "event", "key", "open");
        call("kawa_umeng", "eventCount", "key", "buy", "item", "book");
        call("kawa_umeng", "pageStart", "page", "home");
        call("kawa_umeng", "pageEnd", "page", "home");
        call("kawa_umeng", "oaid");

        // This first pay runs before the wallet package exists on the shadowed package manager;
        // whatever it answers is printed as is.
        call("kw_pay", "pay", "orderId", "T100");
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = UPPayAssistEx.WALLET_PACKAGE;
        // Installing a package under the wallet's name lets the next pay find the wallet and start
        // it for a result.
        shadowOf(activity.getPackageManager()).installPackage(wallet);
        call("kw_pay", "pay", "type", "upPay", "orderId", "T100");
        // Read from the shadow rather than from a Result, because pay calls are not waited on. tn
        // and mode are extras on the intent the plugin started.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("wallet started for order " + started.getStringExtra("tn") + ", mode " + started.getStringExtra("mode"));
        System.out.println("the wallet replies: pay_result success");
        // Sent with the wallet's request code, so the reply reaches the result listeners
        // registered on the binding.
        activityBinding.onActivityResult(UPPayAssistEx.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
    }

    /**
     * keysAndValues alternates keys and values, so it must have an even length; an odd one throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private void call(String channel, String method, String... keysAndValues) throws InterruptedException {
        Map<String, String> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Printed as, for example, kawa_umeng.event{key=open}. The map is a HashMap, so several
        // arguments print in hash order, not in the order given.
        final String name = channel + "." + method + arguments;
        // A one-element array because the anonymous Result can only capture effectively final
        // locals; any of the three callbacks marks the call answered.
        final boolean[] answered = {false};
        messenger.invokeMethod(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answered[0] = true;
                System.out.println(name + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answered[0] = true;
                System.out.println(name + " -> error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                answered[0] = true;
                System.out.println(name + " -> not implemented");
            }
        });
        // The oaid answer comes later, on the UI thread; the wallet's answer comes with its reply.
        for (int i = 0; i < 300 && !answered[0] && !method.equals("pay"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
