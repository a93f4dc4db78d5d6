/*
 * Tests the kawa_umeng Flutter plugin. The plugin is attached first to an engine binding on a
 * BinaryMessenger and then to a Robolectric activity, as Flutter does. call() sends a method call
 * on the kawa_umeng channel and returns the first answer, tagged with whether it came on the main
 * thread. Tests check that init and openDebug reach UMConfigure, that oaid answers on the main
 * thread, and that page and event calls answer, with the event attributes read back from the log.
 */
package com.zaltavex.kawa_umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.umeng.commonsdk.UMConfigure;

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
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KawaUmengPluginTest {
    private final BinaryMessenger messenger = new BinaryMessenger();
    /** Each answer, and whether it came on the main thread. */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KawaUmengPlugin plugin = new KawaUmengPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
    }

    /**
     * keysAndValues alternate key then value; an odd count throws at i + 1. Answers are cleared
     * first, so index 0 is this call's answer. The main looper is idled up to 300 times, 10 ms
     * apart, for answers posted there. With no answer the result is "no answer" rather than a
     * failure.
     */
    private String call(String method, String... keysAndValues) {
        Map<String, String> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        answers.clear();
        messenger.invokeMethod("kawa_umeng", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // Comparing loopers tells the main thread apart from any worker thread the plugin
                // used.
                answers.add(result + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main"));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answers.add("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        });
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return answers.isEmpty() ? "no answer" : answers.get(0);
    }

    @Test
    public void initAndDebugConfigureUmeng() {
        // init must answer true on the main thread and leave the key and channel in UMConfigure's
        // static fields.
        assertEquals("true on main", call("init", "appkey", "5f3a1b2c", "channel", "store"));
        assertTrue(UMConfigure.getInitStatus());
        assertEquals("5f3a1b2c", UMConfigure.sAppkey);
        assertEquals("store", UMConfigure.sChannel);

        // isDebug comes as the string "1" or "0"; "1" turns UMConfigure's debug log on and "0"
        // turns it off again.
        call("openDebug", "isDebug", "1");
        assertTrue(UMConfigure.isDebugLog());
        assertEquals("true on main", call("openDebug", "isDebug", "0"));
        assertFalse(UMConfigure.isDebugLog());
    }

    @Test
    public void oaidAnswersOnTheUiThread() {
        call("init", "appkey", "5f3a1b2c", "channel", "store");
        // A null result prints as "null"; it must still arrive on the main thread.
        assertEquals("null on main", call("oaid"));
    }

    @Test
    public void eventsReachMobclickAgent() {
        call("init", "appkey", "5f3a1b2c", "channel", "store");
        assertEquals("true on main", call("pageStart", "page", "home"));
        assertEquals("true on main", call("pageEnd", "page", "home"));
        assertEquals("true on main", call("event", "key", "open"));
        assertEquals("true on main", call("eventCount", "key", "buy", "item", "book"));
        // The key is taken out of the attributes that go with the event.
        assertTrue(ShadowLog.getLogsForTag("buy").stream().anyMatch(log -> log.msg.equals("{item=book}")));
        // An unknown method still answers true rather than notImplemented.
        assertEquals("true on main", call("somethingElse"));
    }
}
